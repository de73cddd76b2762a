/*
 * Shows the success screen after a bus card is opened or recharged, picking title, step image and
 * success image from the "isOpen" extra. The Complete button and the back arrow both go to
 * onBackPressed, which hands closing to the application's finishActivity instead of the default
 * back behaviour. The activity registers with the application in onCreate and removes itself in
 * onDestroy.
 */
package com.alvenix.fiyta.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.application.BaseApplication;

public class BusCardOpenSuccessActivity extends BaseActivity {
    String instance_id;
    BaseApplication app;
    ImageView ivStep,ivSuccess;
    TextView tvTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_card_open_success);
        app = (BaseApplication)getApplication();
        app.addActivity(this);
        ivStep =(ImageView)findViewById(R.id.ivStep);
        ivSuccess =(ImageView)findViewById(R.id.ivSuccess);

        findViewById(R.id.btnComplete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusCardOpenSuccessActivity.this.onBackPressed();
            }
        });

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusCardOpenSuccessActivity.this.onBackPressed();
            }
        });
        tvTitle =(TextView)findViewById(R.id.tvTitle);
        initValue();
    }
    private void initValue(){
        instance_id =getIntent().getStringExtra("instance_id");
        // isOpen defaults to false, so a missing extra shows the recharge variant with the step
        // image hidden.
        boolean isOpen =getIntent().getBooleanExtra("isOpen",false);
        if(isOpen){
            ivStep.setVisibility(View.VISIBLE);
            // The step image changes only for Language_type "0"; otherwise the layout's image is
            // kept.
            if(getString(R.string.Language_type).equals("0")){
                ivStep.setImageResource(R.drawable.bus_car_open1e);
            }
            tvTitle.setText(R.string.add_bus_card);
            ivSuccess.setImageResource(R.drawable.bus_open_success);
        }else{
            ivStep.setVisibility(View.GONE);
            tvTitle.setText(R.string.recharge);
            ivSuccess.setImageResource(R.drawable.recharge_success);
        }
    }

    @Override
    public void onBackPressed() {

        // No call to super: the default back handling is replaced entirely by app.finishActivity.
        app.finishActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.removeActivity(this);
    }
}
