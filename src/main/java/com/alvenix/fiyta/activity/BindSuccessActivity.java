/*
 * Success screen shown after binding. It opens SelfInfoActivity with "param1" set to true and then
 * finishes, either when the button is pressed or automatically after one second.
 */
package com.alvenix.fiyta.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.alvenix.fiyta.R;

public class BindSuccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_success);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.find_device);
        // The on-screen back arrow is hidden, so the button and the auto-advance are the ways
        // forward from this screen.
        findViewById(R.id.ivBack).setVisibility(View.GONE);

        findViewById(R.id.btnSetPersion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BindSuccessActivity.this, SelfInfoActivity.class);
                intent.putExtra("param1", true);
                startActivity(intent);
                finish();
            }
        });
        // Auto-advance after 1000 ms. It is skipped once the screen is finishing or gone, for
        // example after the button was used, so SelfInfoActivity is not opened twice.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestory && !isFinishing()) {
                    Intent intent = new Intent(BindSuccessActivity.this, SelfInfoActivity.class);
                    intent.putExtra("param1", true);
                    startActivity(intent);
                    finish();
                }
            }
        }, 1000);

    }
    /**
     * Set in onDestroy; the delayed runnable reads it so that it does nothing once the screen is
     * gone.
     */
    boolean isDestory = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestory = true;
    }
}
