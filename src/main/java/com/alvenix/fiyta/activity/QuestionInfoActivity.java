/*
 * Shows a help page picked by the integer "type" extra, which defaults to 1. The title is entry
 * type-1 of the after_repairing_list array. The body is one of six string resources, and any value
 * other than 1 to 5 shows the low-power text.
 */
package com.alvenix.fiyta.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenix.fiyta.R;

public class QuestionInfoActivity extends BaseActivity {

    private TextView tvTitle , tvInfo;
    private ImageView ivBack;
    private String[] strs= null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_info);
        initUi();

        initValue();
    }

    private void initUi(){
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initValue(){
        // The type must be at least 1 and no larger than the array length, because the title is
        // read as strs[type-1]. For example, type 0 asks for index -1 and throws.
        int type = getIntent().getIntExtra("type" , 1);
        strs = getResources().getStringArray(R.array.after_repairing_list);
        tvTitle.setText(strs[type-1]);
        if (type==1){
            tvInfo.setText(getString(R.string.warranty));
        }else if (type==2){
            tvInfo.setText(getString(R.string.bluetooth_connect));
        }else if (type==3){
            tvInfo.setText(getString(R.string.bluetooth_connect_fail));
        }else if (type==4){
            tvInfo.setText(getString(R.string.bus_card_question));
        }else if (type==5){
            tvInfo.setText(getString(R.string.fyd_szt_notice));
        }else{
            // Reached for 6 and for any other value that passed the title lookup.
            tvInfo.setText(getString(R.string.low_power));
        }
    }
}
