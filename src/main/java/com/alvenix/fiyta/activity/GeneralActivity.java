/*
 * Settings-style screen: some entries open AboutActivity or AfterRepairingActivity, and the others
 * pass feedback, device unbinding and logout to HomeUtils. Each entry disables itself for
 * enabledFalseTime milliseconds after a tap, absorbing rapid repeat taps. Unbind and logout first
 * need a network connection and an SDK init code other than "20000". homeUtils is assigned in
 * initValue, which onCreate calls right after initUI attaches the listeners, before any tap can
 * arrive.
 */
package com.alvenix.fiyta.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenix.fiyta.ActUtils.HomeUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.utils.NetUtils;
import com.alvenix.fiyta.utils.T;
import com.yunos.cloudkit.account.api.AccountManager;

/**
 * Description：综合
 */
public class GeneralActivity extends BaseActivity {

    private TextView tvTitle;
    private ImageView ivBack;
    /**
     * Account manager for the OpenAccount type. It is handed to HomeUtils for unbinding and
     * logout.
     */
    AccountManager mAccountMgr = AccountManager.instance(AccountManager.AccountType.OpenAccount);
    HomeUtils homeUtils;
    /**
     * Milliseconds a tapped entry stays disabled. With 200, a second tap 150 ms after the first is
     * ignored, while one at 250 ms goes through.
     */
    int enabledFalseTime = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        initUI();
        initValue();
    }

    private void initUI() {

        tvTitle = ((TextView) findViewById(R.id.tvTitle));
        tvTitle.setText(R.string.general);

        ivBack = ((ImageView) findViewById(R.id.ivBack));
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralActivity.this.finish();
            }
        });

        final TextView tvUnBind = (TextView) findViewById(R.id.tvUnBind);
        tvUnBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetUtils.isConnected(GeneralActivity.this)) {
                    T.show(getString(R.string.not_net));
                } else if (app.sdkInitErrorCode.equals("20000")) {
                    T.show(getString(R.string.init_net_fail));
                } else {
                    // The button is disabled only when the checks pass, so rejected taps leave it
                    // enabled. Each tap posts to a new Handler on the UI thread's looper.
                    tvUnBind.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvUnBind.setEnabled(true);
                        }
                    }, enabledFalseTime);
                    // ivBack is passed along as the view argument together with the account
                    // manager.
                    homeUtils.unBindDeviceDialog(ivBack, mAccountMgr);
                }
            }
        });

        final TextView tvAbout = (TextView) findViewById(R.id.tvAbout);
        tvAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvAbout.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvAbout.setEnabled(true);
                    }
                }, enabledFalseTime);
                startActivity(new Intent(GeneralActivity.this, AboutActivity.class));
            }
        });

        final TextView tvAftermarket = (TextView) findViewById(R.id.tvAftermarket);
        tvAftermarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvAftermarket.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvAftermarket.setEnabled(true);
                    }
                }, enabledFalseTime);
                startActivity(new Intent(GeneralActivity.this, AfterRepairingActivity.class));
            }
        });

        final TextView tvFeedback = (TextView) findViewById(R.id.tvFeedback);
        tvFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvFeedback.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvFeedback.setEnabled(true);
                    }
                }, enabledFalseTime);
                homeUtils.feedback();
            }
        });

        // Uses the same checks and short disable as unbind, then passes this activity, ivBack and
        // the account manager to showLoginDialog.
        final TextView btnLogout = (TextView) findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetUtils.isConnected(GeneralActivity.this)) {
                    T.show(getString(R.string.not_net));
                } else if (app.sdkInitErrorCode.equals("20000")) {
                    T.show(getString(R.string.init_net_fail));
                } else {
                    btnLogout.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnLogout.setEnabled(true);
                        }
                    }, enabledFalseTime);
                    homeUtils.showLoginDialog(GeneralActivity.this, ivBack, mAccountMgr);
                }
            }
        });
    }

    /**
     * Creates HomeUtils with this activity and the app object. Every listener except back and
     * about relies on it.
     */
    private void initValue() {
        homeUtils = new HomeUtils(GeneralActivity.this, app);
    }
}
