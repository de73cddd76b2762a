/*
 * Shows a terms text under a fixed title and records the user's acceptance. Tapping the confirm
 * view stores true under the "SP_PROTOCOL" preference key and returns result code 10 to the
 * caller. The back arrow closes the screen without storing anything or setting a result.
 */
package com.alvenix.fiyta.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.utils.SPUtils;

public class OpenProtocolActivity extends BaseActivity{

    private ImageView ivBack;
    private TextView tvTitle,tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_protocol);
        initUi();
        initValue();
    }

    private void initUi() {
        tvInfo = (TextView)findViewById(R.id.tvInfo);
        tvTitle  = (TextView)findViewById(R.id.tvTitle);
        ivBack = (ImageView)findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tvSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before setResult and finish, so it persists even if the
                // caller ignores result code 10.
                SPUtils.put(OpenProtocolActivity.this,"SP_PROTOCOL",true);
                setResult(10);
                finish();

            }
        });
    }

    private void initValue() {
        tvTitle.setText("示例智能手表深圳通业务使用须知");
        // The body text comes from the terms_and_conditions string resource, while the title is
        // fixed in code.
        tvInfo.setText(getString(R.string.terms_and_conditions));
    }
}
