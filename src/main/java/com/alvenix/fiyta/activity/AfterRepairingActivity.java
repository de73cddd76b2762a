/*
 * Builds the after-sales help screen from a string array of question titles, with one extra footer
 * row under them. The footer is added to the list as a non-selectable row with its own click
 * listener, so the list's item click listener only ever sees the question rows. Each question row
 * passes its 1-based position as "type" to the detail screen.
 */
package com.alvenix.fiyta.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.fiyta.R;

/**
 * After-sales questions: the titles of after_repairing_list; a row opens QuestionInfoActivity
 * with its type (1-based position). The row below them opens ContactUsActivity.
 */
public class AfterRepairingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_repairing);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.after_sales);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView lvInfo = (ListView) findViewById(R.id.lvInfo);
        // Inflating with the list as parent but without attaching gives the footer the list's
        // layout params. It uses the same row layout as the questions, so it looks like one of
        // them.
        TextView contact = (TextView) getLayoutInflater().inflate(R.layout.item_after_repairing, lvInfo, false);
        contact.setText(R.string.contact_us);
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AfterRepairingActivity.this, ContactUsActivity.class));
            }
        });
        // The footer is added before setAdapter; older platform versions accept footers only at
        // that point. Passing false as isSelectable keeps its taps away from onItemClick, so its
        // own listener handles them.
        lvInfo.addFooterView(contact, null, false);
        lvInfo.setAdapter(new ArrayAdapter<>(this, R.layout.item_after_repairing,
                getResources().getStringArray(R.array.after_repairing_list)));
        lvInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AfterRepairingActivity.this, QuestionInfoActivity.class);
                // List positions start at 0, so the first title sends type 1, the second type 2,
                // and so on.
                intent.putExtra("type", position + 1);
                startActivity(intent);
            }
        });
    }
}
