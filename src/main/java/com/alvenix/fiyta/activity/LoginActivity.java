/*
 * Gates login behind network, device-clock, SDK-init and Bluetooth checks, runs the account login
 * screen, then syncs the device list and per-user data before choosing the next screen. login()
 * runs the checks in order and either reuses an existing session or registers a one-shot login
 * listener; both paths end in loginSuccess(). loginSuccess() shows a loading dialog, waits one
 * second and syncs the device list: with no devices it goes to device discovery, otherwise it
 * stores the first device's address and starts three data fetches. The three volatile flags are
 * shared by those fetch callbacks and getFromService(), which dismisses the dialog and calls
 * turnActivity() once all three have reported back.
 */
package com.alvenix.fiyta.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.openaccount.ui.LayoutMapping;
import com.alibaba.sdk.android.openaccount.ui.widget.SmsCodeInputBox;
import com.alvenix.fiyta.ActUtils.SynUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.BodyData;
import com.alvenix.fiyta.bean.PersonalData;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.NetUtils;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.views.LoadDialog;
import com.alvenix.fiyta.views.PopSureDialog;
import com.alvenix.fiyta.views.QAnalogClock;
import com.yunos.cloudkit.account.OpenAccountManager;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.devices.api.DeviceManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginActivity extends BaseActivity implements AccountManager.LogoutListener{

    private static final String TAG = "LoginActivity";
    /**
     * Read once at class load from a JVM system property of the same name, falling back to the
     * built-in default when the property is unset.
     */
    static final String PROBE_URL = System.getProperty("LoginActivity.PROBE_URL", "https://www.baidu.com");
    Dialog mLoading;
    AccountManager mAccountMgr = AccountManager.instance(AccountManager.AccountType.OpenAccount);
    /**
     * Completion flags for the three fetches in loginSuccess(); they start true, are cleared
     * together on a background thread, set again by each fetch callback and read in
     * getFromService(), so volatile keeps those writes visible across threads.
     */
    volatile boolean isBody = true;
    volatile boolean isSet = true;
    volatile boolean isStep = true;
    QAnalogClock timeClock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        timeClock = (QAnalogClock) findViewById(R.id.timeClock);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        // When the launching intent carries isLoginOut=true the current account is logged out on
        // entry; the anonymous listener registered here, not this activity, receives the result,
        // so the outcome is only logged.
        boolean isLoginOut = getIntent().getBooleanExtra("isLoginOut", false);
        if( isLoginOut ) {
            AccountManager.LogoutListener listener = new AccountManager.LogoutListener() {
                public void onLogoutSuccess(){
                    L.d("logout","onLogoutSuccess");
                }
                public void onLogoutFailed(int code, String msg)
                {
                    L.d("logout","onLogoutFailed = " + code + " , " + msg);
                }
            };
            mAccountMgr.setLogoutListener(listener);
            mAccountMgr.logout(this);
        }

        // Bluetooth is requested on entry as well, but login() checks it again, so a refused
        // request still blocks login until Bluetooth is on.
        if (!BluetoothUtils.isBluetoothOpen()) {
            BluetoothUtils.openBluetooth(this);
        }
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        String Imei = telephonyManager.getDeviceId();
        L.d(TAG, "Imei = " + Imei);
    }

    private void testHttp(){
        //1.创建OkHttpClient对象
        OkHttpClient mOkHttpClient = new OkHttpClient();
//2.创建Request
        Request request = new Request.Builder().url(PROBE_URL).build();
//3.新建一个call对象
        Call call = mOkHttpClient.newCall(request);
//4.请求加入调度
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String htmlStr =  response.body().string();
                L.d(TAG,htmlStr);
            }
        });
    }


    /**
     * Checks run in a fixed order: network, device clock, SDK init error code, Bluetooth; the
     * first failing check shows its prompt or action and no login happens on that tap.
     */
    public void login() {
        if (!NetUtils.isConnected(LoginActivity.this)) {
            T.show(getString(R.string.not_net));
        } else {
            BaseApplication app = (BaseApplication)this.getApplication();
            // A wrong clock opens a dialog; confirming opens the system date settings, then closes
            // every activity and ends the process, so the app has to be started again after the
            // time is corrected.
            if(!app.isTimeCorrect)
            {
                PopSureDialog popSureDialog=new PopSureDialog();
                popSureDialog.show(this,findViewById(R.id.btnLogin),R.string.sdk_init_time_prompt,R.string.sdk_init_time_go);
                popSureDialog.setOnClickListener(new PopSureDialog.OnClickListener() {
                    @Override
                    public void delete() {
                        Intent intent=new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
                        LoginActivity.this.startActivity(intent);
                        L.d("设置时间");
                        app.finishAllActivity();
                        app.killProcess();
                    }
                });
            }
            else if( app.sdkInitErrorCode.equals("20000"))
            {
                // When SDK init recorded error code "20000" the init-network-failure message is
                // shown instead of the login screen.
                T.show(getString(R.string.init_net_fail));
            } else if (!BluetoothUtils.isBluetoothOpen()) {
                // With Bluetooth still off another enable request is made and this tap ends; the
                // user must press login again afterwards.
                BluetoothUtils.openBluetooth(this);
            } else {
                Log.d(TAG, "mAccountMgr.isLogin() = " + mAccountMgr.isLogin());
                // An existing session skips the login UI and goes straight to the post-login sync.
                if (mAccountMgr.isLogin()) {
                    L.d("mAccountMgr.getUserId()" + mAccountMgr.getUserId() );
                    loginSuccess();
                } else {
                    // The SDK's login activity and SMS code input box are remapped to this app's
                    // layouts; the mapping must be in place before showOpenAccountLogin() opens
                    // that screen.
                    LayoutMapping.put(com.alibaba.sdk.android.openaccount.ui.ui.LoginActivity.class,R.layout.ali_sdk_openaccount_login_bak);
                    LayoutMapping.put(SmsCodeInputBox.class,R.layout.ali_sdk_openaccount_sms_code_input_box_bak);
                    AccountManager.instance(AccountManager.AccountType.OpenAccount).setLoginListener( new AccountManager.LoginListener() {
                        @Override
                        public void onLoginSuccess() {
                            // 注意：回调可能不是主线程，根据需求需切换到主线程
                            LoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "登录成功");
                                    // The listener is detached after success so a later login
                                    // event does not run loginSuccess() a second time from this
                                    // activity.
                                    AccountManager.instance(AccountManager.AccountType.OpenAccount).setLoginListener(null);
                                    loginSuccess();
                                }
                            });
                        }

                        @Override
                        public void onLoginFailed(final int code, final String msg) {
                            // 注意：回调可能不是主线程，根据需求需切换到主线程
                            LoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "登录失败,code = " + code + ", msg = " + msg);
                                    // Failure code 10003 produces no toast; every other failure
                                    // code shows the generic login-failure message.
                                    if (10003 != code) {
                                        T.show(getString(R.string.login_fail));
                                    }
                                }
                            });
                        }
                    });

                    // The result arrives later through the listener above; onActivityResult()
                    // forwards activity results to the SDK so those callbacks can fire.
                    OpenAccountManager.instance().showOpenAccountLogin(this);
                }
            }
        }
    }

    private void loginSuccess() {
        Log.d(TAG, "mAccountMgr.getUserId() = " + mAccountMgr.getUserId() );
        // The dialog stays up until the sync fails, no device is found, or getFromService()
        // dismisses it before navigating.
        mLoading = LoadDialog.createLoadingDialog(LoginActivity.this, getString(R.string.note), getString(R.string.down));
        mLoading.show();
        L.d(TAG, "同步前：DeviceManager.instance().getAllDevices()" + DeviceManager.instance().getAllDevices());
        // The return value is ignored here; the call is made for its effect on PersionUtis before
        // the sync callback below writes the device address into PersionUtis.persionData.
        PersionUtis.getPersionData(LoginActivity.this, mAccountMgr.getUserId());
        // The device list sync starts after a fixed 1000 ms delay posted on the main thread's
        // looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceManager.instance().SyncDeviceList(new OnResultCallback() {
                    @Override
                    public void onResult(int i) {
                        L.d(TAG, "i = " + i);
                        // A result of 0 is treated as success; any other value shows the
                        // no-network message, dismisses the dialog and leaves the user on this
                        // screen.
                        if (i == 0) {
                            L.d(TAG, "同步后：DeviceManager.instance().getAllDevices()" + DeviceManager.instance().getAllDevices());
                            // For example, an empty list after sync opens FindDeviceActivity and
                            // closes this screen; a list of any size above zero binds the device
                            // at index 0.
                            if (DeviceManager.instance().getAllDevices().size() == 0) {
                                startActivity(new Intent(LoginActivity.this, FindDeviceActivity.class));
                                if (mLoading != null) {
                                    mLoading.dismiss();
                                    mLoading = null;
                                }
                                finish();
                            } else {
                                // Only the device at index 0 is used: its address is stored, the
                                // cpcl field is reset to an empty string, and the record is saved
                                // before the fetches start.
                                final String adress=  DeviceManager.instance().getDevice(0).getAddress();
                                PersionUtis.persionData.setMacAdress(adress);
                                PersionUtis.persionData.setCpcl("");
                                PersionUtis.savePersionData(LoginActivity.this);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // All three flags are cleared before any request starts,
                                            // and each is set again in its callback. getFromService()
                                            // moves on only when all three are true, so the last
                                            // callback to arrive triggers the navigation.
                                            isBody = false;
                                            isSet = false;
                                            isStep = false;
                                            // Each over() callback sets its flag whatever
                                            // isSuccess says, so a failed fetch still counts as
                                            // finished and navigation goes ahead.
                                            new SynUtils().getBody(getApplicationContext(), new SynUtils.OnOverListener() {
                                                @Override
                                                public void over(boolean isSuccess) {
                                                    isBody = true;
                                                    getFromService();
                                                }
                                            });
                                            new SynUtils().getSet(getApplicationContext(), new SynUtils.OnOverListener() {
                                                @Override
                                                public void over(boolean isSuccess) {
                                                    isSet = true;
                                                    getFromService();
                                                }
                                            });
                                            new SynUtils().getStep(new SynUtils.OnOverListener() {
                                                @Override
                                                public void over(boolean isSuccess) {
                                                    isStep = true;
                                                    getFromService();
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        } else {
                            T.show(getString(R.string.init_not_net));
                            if (mLoading != null) {
                                mLoading.dismiss();
                                mLoading = null;
                            }
                        }
                    }
                });
            }
        }, 1000);
    }
    /**
     * Synchronized so the all-true check and the reset of isBody happen as one step; after the
     * reset any further call fails the test, so navigation runs at most once per round. For
     * example, body returns first (true, false, false) and logs a wait, step next (true, false,
     * true) waits again, set last makes all true and navigates.
     */
    private synchronized void getFromService() {
        if (isBody && isSet && isStep) {
            isBody = false;
            // The fetch callbacks may run off the main thread, so the dialog and activity changes
            // are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLoading != null) {
                        mLoading.dismiss();
                        mLoading = null;
                    }
                    turnActivity();
                }
            });
        } else {
            L.d(TAG, "等待其他接口回调");
        }
    }
    /**
     * Reloads the current user's record; if any of birth, level, weight, height or sex is an empty
     * string the user goes to SelfInfoActivity with param1=true, otherwise to HomeActivity, and
     * this screen is closed either way.
     */
    private void turnActivity() {
        PersonalData persionData = PersionUtis.getPersionData(LoginActivity.this, mAccountMgr.getUserId());
        BodyData bodyData = persionData.getBodyData();
        if (bodyData.getBirth().equals("") || bodyData.getLevel().equals("") || bodyData.getWeight().equals("") || bodyData.getHeight().equals("") || bodyData.getSex().equals("")) {
            Intent intent = new Intent(LoginActivity.this,SelfInfoActivity.class);
            intent.putExtra("param1",true);
            startActivity(intent);
        } else {
            Intent bintent = new Intent(LoginActivity.this,HomeActivity.class);
            startActivity(bintent);
        }
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded to the SDK's CallbackContext first so results from the SDK login screen reach
        // the login listener registered in login().
        CallbackContext.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLogoutSuccess() {
        // Logout result handlers that show a toast when this activity is the registered logout
        // listener.
        T.show("Openaccount logout success...");
    }

    @Override
    public void onLogoutFailed(int code, String msg) {
        T.show("Openaccount logout failed...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timeClock.close();
    }
}
