package com.alvenix.fiyta.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.adapter.BusCardDetailsAdapter;
import com.alvenix.fiyta.bean.seData;

import java.util.ArrayList;
import java.util.List;

/** The transactions of one card (instance id in "param1"), as the card keeps them. */
public class BusCardDetailsActivity extends BaseActivity {

    private final List<seData> seDatas = new ArrayList<>();
    private BusCardDetailsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_card_details);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.bus_card_details);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new BusCardDetailsAdapter(this, seDatas);
        ((ListView) findViewById(R.id.lvCardDetails)).setAdapter(adapter);
    }
}
