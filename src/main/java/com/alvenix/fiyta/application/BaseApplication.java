/*
 * Sets up process-wide services at start: an asynchronous YunOSCloudKit init, an SMS broadcast
 * receiver, the ImageLoader singleton and a DeviceManager server-data observer. Every call to that
 * observer is treated as a forced logout: any device connection is dropped, each activity in
 * allActivitys is finished and the login screen opens with isLoginOut set. Init outcomes are
 * published through the public fields isTimeCorrect and sdkInitErrorCode. Two separate activity
 * lists are filled and emptied through the add and remove methods.
 */
package com.alvenix.fiyta.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.activity.LoginActivity;
import com.alvenix.fiyta.activity.MsgListener;
import com.alvenix.fiyta.bean.BleDevice;
import com.alvenix.fiyta.utils.L;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.init.CloudKitResultCallback;
import com.yunos.cloudkit.init.YunOSCloudKit;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePalApplication;

public class BaseApplication extends LitePalApplication {

    public boolean isTimeCorrect = true;    // 标记是否时间被修改.从错误返回值获得.
    /**
     * Starts as "0000"; the init failure callback stores the code in decimal, e.g. 20031 gives
     * "20031", and success stores "00000".
     */
    public String sdkInitErrorCode = "0000";
    private static final String TAG = "BaseApplication";

    /**
     * Nothing in this class reads or clears it; Collections.sort on it puts the highest rssi
     * first.
     */
    public List<BleDevice> mLeDevices = new ArrayList<>();//存放扫描的数据

    @Override
    public void onCreate() {
        super.onCreate();

        L.d(TAG, "BaseApplication onCreate");

        initSDK();

        initSMSListener();

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Initialized with a default configuration built from this context; this must happen
        // before any screen uses ImageLoader.
        imageLoader.init(new ImageLoaderConfiguration.Builder(this)
                .build());

        proxyDeviceChange();
    }

    private void proxyDeviceChange() {
        L.d(TAG, "proxyDeviceChange");

        DeviceManager.instance().registerServerDataObserver(serverDataObserver, "proxyDeviceChange");
    }

    DeviceManager.ServerDataObserver serverDataObserver = new DeviceManager.ServerDataObserver() {
        @Override
        public void onReceiveData(String message, String detail, int code) {
            L.d("logout", message + " , " + detail + " , " + code);
            L.d("logout", "账号在其他地方登录");

            // disconnectCon runs only when getConn returns a connection, so a logout with none
            // connected skips it.
            if (DevConUtils.instance().getConn() != null) {
                DevConUtils.instance().disconnectCon();
            }
            // Only allActivitys is finished here; activities registered only through addActivity
            // stay open.
            finishAllActivity();
            Intent intent = new Intent(getContext(), LoginActivity.class);
            intent.putExtra("isLoginOut", true);
            // Needed because the start comes from the application context, not an Activity, which
            // Android does not allow without a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    private MsgListener reciver;

    private void initSMSListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
         // The receiver is kept in a field and nothing here unregisters it, so it keeps listening
         // for the life of the process.
         reciver = new MsgListener();
        registerReceiver(reciver, filter);
    }

    public void initSDK() {
        YunOSCloudKit.turnOnDebug();
        YunOSCloudKit.asyncInit(this, new YunOSCloudKit.CloudKitInitResultCallback() {
            @Override
            public void onFailure(String message, int code) {
                Log.d("brave", "YunOSCloudKit.asyncInit CloudKitInitResultCallback onFailure var1:" + message + ":var2:" + code);
                Log.d("brave", "YunOSCloudKit.asyncInit CloudKitInitResultCallback 初始化sdk失败 onFailure var1:" + message + ":var2:" + code);
            }

            @Override
            public void onSuccess() {
                Log.d("brave", "YunOSCloudKit.asyncInit CloudKitInitResultCallback onSuccess ");
            }
        }, new CloudKitResultCallback() {
            // Only this second callback writes state; the first callback above just logs.
            @Override
            public void onFailure(String message, int code) {
                Log.d("brave", "YunOSCloudKit.asyncInit CloudKitResultCallback onFailure 初始化cmns失败 var1:" + message + ":var2:" + code);
                sdkInitErrorCode = "" + code;
                if (code == 20000) {
                    Log.d("brave", "网络错误");
                } else if (code == 20031) {
                    // Nothing in this class sets isTimeCorrect back to true, so it stays false
                    // once code 20031 has been seen.
                    isTimeCorrect = false;
                    Log.d("brave", "时间提示");
                }
            }

            @Override
            public void onSuccess() {
                Log.d("brave", "YunOSCloudKit.asyncInit CloudKitResultCallback onSuccess ");
                sdkInitErrorCode = "00000";

                /** 如果已经登录 ,则刷新设备列表. */
                if (AccountManager.instance().isLogin()) {
                    // The sync runs only when an account is already logged in; its result code is
                    // just logged, so a failed sync is not retried.
                    DeviceManager.instance().SyncDeviceList(new OnResultCallback() {
                        @Override
                        public void onResult(int code) {
                            Log.d("brave", "DeviceManager.instance().SyncDeviceList onResult code:" + code);
                        }
                    });
                }
            }
        });
        AccountManager.setInstanceType(AccountManager.AccountType.OpenAccount);
    }

    /**
     * allActivitys is the list the forced logout finishes; activitys is finished only by
     * finishActivity, and an activity may be in either list, both or neither.
     */
    private List<Activity> allActivitys = new ArrayList();
    private List<Activity> activitys = new ArrayList();

    /**
     * List.remove drops only the first matching entry, so an activity that was added twice stays
     * listed once.
     */
    public void removeAllActivity(Activity activity) {
        allActivitys.remove(activity);
    }

    public void removeActivity(Activity activity) {
        activitys.remove(activity);
    }

    public void addAllActivity(Activity activity) {
        allActivitys.add(activity);
    }

    public void addActivity(Activity activity) {
        activitys.add(activity);
    }

    /**
     * Calls finish on each non-null entry but leaves the list unchanged; entries stay until they
     * are removed.
     */
    public void finishAllActivity() {
        for (Activity activity : allActivitys) {
            if (activity != null)
                activity.finish();
        }
    }

    public void finishActivity() {
        for (Activity activity : activitys) {
            if (activity != null)
                activity.finish();
        }
    }

    /**
     * Kills only the process named exactly "com.alvenix.fiyta"; processes named with a ":suffix"
     * keep running. When that is the calling process, the call does not return.
     */
    public void killProcess() {
        ActivityManager activityMan = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> process = activityMan.getRunningAppProcesses();
        int len = process.size();
        for (int i = 0; i < len; i++) {
            if (process.get(i).processName.equals("com.alvenix.fiyta"))
                Process.killProcess(process.get(i).pid);
        }
    }
}
