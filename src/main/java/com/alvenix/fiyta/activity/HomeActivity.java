/*
 * Hosts the app's main screen: a ViewPager of three fragments with three text tabs that switch
 * pages when tapped and show which page is current by disabling the active tab and giving it the
 * "select" underline drawable. On creation it registers with EventBus, builds the pager, asks for
 * Bluetooth to be turned on, and starts MessageCenterService. It also schedules a
 * notification-access check for two seconds later and requests a remote config list that sets the
 * shared OPEN_CARDS_STATUS flag. That flag starts at 1, becomes 2 while the request is pending,
 * then ends at 0 or 1 from the callback. The back key sends the task to the background instead of
 * finishing the activity.
 */
package com.alvenix.fiyta.activity;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alvenix.fiyta.ActUtils.DeviceModel;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.bean.EventData;
import com.alvenix.fiyta.fragment.CardFragment;
import com.alvenix.fiyta.fragment.HomeFragment;
import com.alvenix.fiyta.fragment.MoveFragment;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.views.PopSureDialog;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.cloud.api.CloudManager;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives EventData posts through onEvent only between the register call in onCreate and the
 * unregister call in onDestroy.
 */
public class HomeActivity extends BaseActivity {
    private static final String TAG = "HomeActivity";
    /**
     * Secure-settings key whose value is a colon-separated list of flattened component names that
     * hold notification access; isEnabled parses it.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    /**
     * The tab for the current page is disabled, so tapping it again fires no click until
     * setDefault re-enables it.
     */
    TextView homeTextView;//首页
    TextView movementTextView;//运动
    TextView cardTextView;//卡券

    ViewPager viewPager;
    /**
     * Slot index equals pager position: 0 home, 1 movement, 2 card. The slots are filled once in
     * initData, and the adapter hands out these same instances.
     */
    Fragment[] fragments = new Fragment[3];
    /**
     * Both drawables are shared by all three tabs. Their bounds are set in initData because
     * setCompoundDrawables, unlike the IntrinsicBounds variant, uses whatever bounds the drawable
     * already has.
     */
    Drawable selectDrawabl;
    Drawable unSelectDrawabl;
    /**
     * Static, so every instance and any other class reading it see one shared value.
     * getPreferential writes it, and getOpenCardsStatus reads it.
     */
    public static int OPEN_CARDS_STATUS = 1;//是否可以开卡 0非优惠,1优惠,2:优惠中

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FeedbackAPI.initAnnoy(getApplication(), "YOUR_FEEDBACK_APP_KEY");
        setContentView(R.layout.activity_home);
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        homeTextView = (TextView) findViewById(R.id.homeTextView);
        homeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab only moves the pager. The styling is done in onPageSelected, so taps
                // and swipes share one path.
                viewPager.setCurrentItem(0);
            }
        });
        movementTextView = (TextView) findViewById(R.id.movementTextView);
        movementTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        cardTextView = (TextView) findViewById(R.id.cardTextView);
        cardTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
            }
        });
        // Must run after the three tabs are looked up, since initData styles homeTextView and
        // attaches the pager listener.
        initData();
        // Only posts a delayed check, so the service start and config request below run first.
        setAuth();

        //启动消息监听
        startService(new Intent(HomeActivity.this, MessageCenterService.class));
        //获取优惠信息
        getPreferential();
    }

    private void initData() {
        // Bounds come from the drawable's minimum size, giving each underline its natural
        // dimensions.
        selectDrawabl = getResources().getDrawable(R.drawable.table_select_true);
        selectDrawabl.setBounds(0, 0, selectDrawabl.getMinimumWidth(), selectDrawabl.getMinimumHeight());
        unSelectDrawabl = getResources().getDrawable(R.drawable.table_select_false);
        unSelectDrawabl.setBounds(0, 0, unSelectDrawabl.getMinimumWidth(), unSelectDrawabl.getMinimumHeight());
        fragments[0] = new HomeFragment();
        fragments[1] = new MoveFragment();
        fragments[2] = new CardFragment();
        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager()));
        // Page 0 is shown first without going through this listener, so the two lines after the
        // offscreen limit give the home tab its selected look directly.
        viewPager.setOnPageChangeListener(onPageChangeListener);
        // With three pages, a limit of 3 keeps every page attached once it has been created, so
        // switching tabs does not rebuild fragments.
        viewPager.setOffscreenPageLimit(3);
        homeTextView.setEnabled(false);
        homeTextView.setCompoundDrawables(null, null, null, selectDrawabl);
        openBluetooth();
    }

    /**
     * getItem returns the prebuilt array entries rather than new fragments, and getCount follows
     * the array length of 3.
     */
    public class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // Resets all three tabs, then marks only the new page. A position outside 0–2 would
            // leave every tab unselected.
            setDefault();
            switch (position) {
                case 0:
                    homeTextView.setEnabled(false);
                    homeTextView.setCompoundDrawables(null, null, null, selectDrawabl);
                    break;
                case 1:
                    movementTextView.setEnabled(false);
                    movementTextView.setCompoundDrawables(null, null, null, selectDrawabl);
                    break;
                case 2:
                    cardTextView.setEnabled(false);
                    cardTextView.setCompoundDrawables(null, null, null, selectDrawabl);
                    break;
            }
        }
    };

    private void setDefault() {
        homeTextView.setEnabled(true);
        homeTextView.setCompoundDrawables(null, null, null, unSelectDrawabl);
        movementTextView.setEnabled(true);
        movementTextView.setCompoundDrawables(null, null, null, unSelectDrawabl);
        cardTextView.setEnabled(true);
        cardTextView.setCompoundDrawables(null, null, null, unSelectDrawabl);
    }

    /**
     * 开启蓝牙
     */
    private void openBluetooth() {
        // getDefaultAdapter returns null on hardware without Bluetooth, and then no request is
        // made.
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter != null && !mAdapter.isEnabled()) {
            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // onActivityResult ignores the request code and reacts only to the result code.
            startActivityForResult(enabler, 0);
        }
    }

    private void setAuth() {
        // The Handler is created on the UI thread, so this runnable runs there 2000 ms after
        // onCreate.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Without access, on API 18 and above it shows a confirm dialog anchored to
                // homeTextView, and below API 18 it does nothing. With access, it checks that the
                // listener service is alive and revives it if needed.
                if (!isEnabled()) {
                    if (Build.VERSION.SDK_INT >= 18) {
                        L.d(TAG,"System.err 弹出授权框 : " + Build.VERSION.SDK_INT);
                        try {
                            PopSureDialog popSureDialog = new PopSureDialog();
                            popSureDialog.show(HomeActivity.this, homeTextView, R.string.get_notice, R.string.selfInfo_confirm);
                            popSureDialog.setOnClickListener(new PopSureDialog.OnClickListener() {
                                @Override
                                public void delete() {
                                    L.d(TAG,"打开通知消息");
                                    try {
                                        // If no activity handles this action, startActivity
                                        // throws, and the catch shows the cant_get_noti message
                                        // instead of crashing.
                                        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        T.show(getString(R.string.cant_get_noti));
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                } else {
                    ensureCollectorRunning();
                }
            }
        }, 2000);
    }

    /**
     * 检查通知使用权限
     */
    private boolean isEnabled() {
        String pkgName = getPackageName();
        // Example: a value of
        // "com.alvenix.fiyta/com.alvenix.fiyta.activity.NotificationListener:x.y/x.y.Svc" splits
        // into two entries. The first entry's package equals getPackageName(), so the method
        // returns true. A null or empty value returns false.
        final String flat = Settings.Secure.getString(getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                // Entries that cannot be unflattened give null and are skipped. Only the package
                // is compared, so any component of this app counts as granted.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * onResume and onPause do nothing beyond the superclass call and a log line.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.d(TAG,"onDestroy");
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.d(TAG,"onPause");
    }

    /**
     * Treats the listener as running only if it appears in the running-service list and its pid
     * equals this process's pid. In any other case it toggles the component. A null list logs a
     * warning and returns without toggling.
     */
    private void ensureCollectorRunning() {
        ComponentName collectorComponent = new ComponentName(this, NotificationListener.class);
        L.d(TAG,"ensureCollectorRunning collectorComponent: " + collectorComponent);
        boolean collectorRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices == null) {
            Log.w(TAG, "ensureCollectorRunning() runningServices is NULL");
            return;
        }
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (service.service.equals(collectorComponent)) {
                Log.w(TAG, "ensureCollectorRunning service - pid: " + service.pid + ", currentPID: " +
                        android.os.Process.myPid() + ", clientPackage: " + service.clientPackage + ", clientCount: "
                        + service.clientCount + ", clientLabel: "
                        + ((service.clientLabel == 0) ? "0" : "(" + getResources().getString(service.clientLabel) + ")"));
                if (service.pid == android.os.Process.myPid()) {
                    collectorRunning = true;
                }
            }
        }
        if (collectorRunning) {
            L.d(TAG,"ensureCollectorRunning: collector is running");
            return;
        }
        L.d(TAG,"ensureCollectorRunning: collector not running, reviving...");
        toggleNotificationListenerService();
    }

    /**
     * Disables and then re-enables the listener component so the system drops and re-binds it.
     * DONT_KILL_APP keeps this process alive during the change, and enabling last leaves the
     * component enabled.
     */
    private void toggleNotificationListenerService() {
        L.e(TAG,"toggleNotificationListenerService");
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(this, NotificationListener.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(this, NotificationListener.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Logs the label, package name and version of each installed package, skipping packages whose
     * versionName is null.
     */
    public void queryAppInfo() {

        PackageManager pm = this.getPackageManager(); // 获得PackageManager对象
        // Return a List of all packages that are installed on the device.
        List<PackageInfo> packinfos = pm.getInstalledPackages(0);
        for (int i = 0; i < packinfos.size(); i++) {
            PackageInfo p = packinfos.get(i);
            if(p.versionName==null){
                continue ;
            }
            String appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
            String pname = p.packageName;
            String versionName = p.versionName;
            L.d(TAG,appname+" , "+pname+" ,  , " +versionName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever request produced it, a result code of 8888 jumps to page 1 without animation.
        if (resultCode == 8888) {
            viewPager.setCurrentItem(1, false);
        }

    }

    /**
     * Follows greenrobot EventBus's onEvent naming, so it runs on the posting thread. Type 22
     * returns the pager to page 0 without animation.
     */
    public void onEvent(EventData eventData) {
        if (eventData.getType() == 22) {
            viewPager.setCurrentItem(0, false);
        }
    }

    /**
     * 获取优惠信息
     */
    private void getPreferential() {
        L.d(TAG,"获取优惠信息");
        // Marks the status as pending until one of the callbacks overwrites it.
        OPEN_CARDS_STATUS = 2;//优惠中
        CloudManager.instance().getConfigList(new CallCloudCallback() {
            @Override
            public void onSuccess(String s) {
                L.d(TAG,"getPreferential onSuccess = " + s);
                try {
                    JSONObject jsonObject;
                    String status;
                    JSONArray jsonArray;
                    // The response is unwrapped twice. The first element's "value" field is a
                    // string holding another JSON array, and that array's first element's "value"
                    // is a JSON object string keyed by config id.
                    JSONArray arr = new JSONArray(s);
                    String arrStr = arr.getJSONObject(0).getString("value");
                    arr = new JSONArray(arrStr);
                    arrStr = arr.getJSONObject(0).getString("value");
                    // The device model decides which config key is read. Both branches then apply
                    // the same rules.
                    if (DeviceModel.isYK()) {
                        jsonObject = new JSONObject(arrStr).getJSONObject("A1002");
                        status = jsonObject.getString("status");
                        L.d(TAG,"status = " + status);
                        // Any status other than "disable" gives 1. For "disable", the result is 1
                        // only if this device's MAC appears in enablelist; otherwise it is 0.
                        if (status.equals("disable")) {
                            jsonArray = jsonObject.getJSONArray("enablelist");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Colons are stripped on both sides, so "AA:BB:CC:DD:EE:FF" in the
                                // list matches a stored "AA:BB:CC:DD:EE:FF". The comparison is
                                // case-sensitive.
                                String mac = jsonArray.getString(i).replace(":","");

                                L.d(TAG,"mac = " + mac);
                                if(mac.equals(PersionUtis.persionData.getMacAdress().replace(":",""))) {
                                    L.d(TAG,"可以开卡");
                                    OPEN_CARDS_STATUS = 1;
                                    // Returning here skips the fallback assignment of 0 after the
                                    // loop.
                                    return;
                                }
                            }
                            OPEN_CARDS_STATUS = 0;
                            L.d(TAG,"非优惠开卡");
                        } else {
                            OPEN_CARDS_STATUS = 1;
                            L.d(TAG,"可以开卡");
                        }

                    } else {
                        jsonObject = new JSONObject(arrStr).getJSONObject("A1001");
                        status = jsonObject.getString("status");
                        L.d(TAG,"status = " + status);
                        if (status.equals("disable")) {
                            jsonArray = jsonObject.getJSONArray("enablelist");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String mac = jsonArray.getString(i).replace(":","");

                                L.d(TAG,"mac = " + mac);
                                if(mac.equals(PersionUtis.persionData.getMacAdress().replace(":",""))) {
                                    L.d(TAG,"可以开卡");
                                    OPEN_CARDS_STATUS = 1;
                                    return;
                                }
                            }
                            OPEN_CARDS_STATUS = 0;
                            L.d(TAG,"非优惠开卡");
                        } else {
                            OPEN_CARDS_STATUS = 1;
                            L.d(TAG,"可以开卡");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    OPEN_CARDS_STATUS = 0;
                }

            }

            @Override
            public void onFail(int i) {
                L.d(TAG,"getPreferential onFail = " + i);
                OPEN_CARDS_STATUS = 0;
            }
        });
    }

    /**
     * Reads the static field, so the result can be stale while the config request is still pending
     * (value 2).
     */
    public int getOpenCardsStatus(){
        return OPEN_CARDS_STATUS;
    }

    /**
     * The back key moves the whole task to the background and returns true to consume the event,
     * keeping the activity alive. Every other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean r = true;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            this.moveTaskToBack(true);
        }else{
            r = super.onKeyDown(keyCode, event);
        }
        return r;
    }

}
