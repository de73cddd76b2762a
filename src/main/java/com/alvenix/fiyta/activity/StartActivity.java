/*
 * Splash screen that waits two seconds, then routes the user by first-run state, account SDK
 * status and saved profile, and closes itself. A stored version code that differs from the
 * installed one leads to the welcome pages. Otherwise a logged-in account goes through
 * loginSuccess, and every other case goes to the login screen.
 */
package com.alvenix.fiyta.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.bean.BodyData;
import com.alvenix.fiyta.bean.PersonalData;
import com.alvenix.fiyta.utils.AppUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.SPUtils;
import com.alvenix.fiyta.utils.T;
import com.yunos.cloudkit.account.api.AccountManager;

/*
* 启动界面
*
* */
public class StartActivity extends BaseActivity {

    private static final String TAG = "StartActivity";
    private static final int DELAYED_TIME = 2000;
    AccountManager mAccountMgr = AccountManager.instance(AccountManager.AccountType.OpenAccount);
    /**
     * The delayed runnable is never removed from the handler, so this flag stops it from opening
     * screens after the activity was destroyed, for example when the user leaves during the splash
     * delay.
     */
    boolean isActDestory = false;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        L.d(TAG, "StartActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                JumpActivity();
            }
        }, DELAYED_TIME);
    }

    private void JumpActivity() {
        L.d(TAG, "isActDestory = " + isActDestory);

        if (!isActDestory) {
            // Defaults to 0 when nothing is stored, so a first install does not match the version
            // code. WelcomeActivity writes the current version here.
            int spCode = (int) SPUtils.get(this, "SP_FRIST_INSTALL",0);
            L.d(TAG, "spCode = " + spCode);
            if (spCode != AppUtils.getVersionCode(this)) {
                startActivity(new Intent(this, WelcomeActivity.class));
            } else if (app.sdkInitErrorCode.equals("00000")) {
                L.d(TAG, "mAccountMgr.isLogin() = " + mAccountMgr.isLogin());
                if (mAccountMgr.isLogin()) {
                    loginSuccess();
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
            } else {
                // Only code "20000" gets a no-network hint; any other failure code goes to login
                // without a message.
                if (app.sdkInitErrorCode.equals("20000")) {
                    T.show(getString(R.string.not_net));
                }
                startActivity(new Intent(this, LoginActivity.class));
            }
            finish();
        }
    }

    private void loginSuccess() {

        PersonalData persionData = PersionUtis.getPersionData(this, mAccountMgr.getUserId());

        L.d(TAG, "persionData = " + persionData.toString());
        // Checked in order: no bound MAC leads to device search, any empty body field leads to the
        // profile form with param1 set, and otherwise the user goes home.
        if (TextUtils.isEmpty(persionData.getMacAdress())) {
            //如果绑定的蓝牙MAC为空跳转至绑定界面
            Intent bintent = new Intent(StartActivity.this,
                    FindDeviceActivity.class);
            startActivity(bintent);
        } else {
            BodyData bodyData = persionData.getBodyData();
            if (bodyData.getBirth().equals("") || bodyData.getLevel().equals("") || bodyData.getWeight().equals("")
                    || bodyData.getHeight().equals("") || bodyData.getSex().equals("")) {
                Intent intent = new Intent(this, SelfInfoActivity.class);
                intent.putExtra("param1", true);
                startActivity(intent);
            } else {
                Intent bintent = new Intent(this, HomeActivity.class);
                startActivity(bintent);
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.d(TAG, "StartActivity onDestroy");
        isActDestory = true;
    }
}
