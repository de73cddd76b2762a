/*
 * Scans for Bluetooth LE devices each time the screen resumes, keeping one entry per address whose
 * name contains a fixed substring. After a fixed period it copies the results to the application
 * object and opens BindDeviceActivity. onCreate finishes the screen if there is no adapter.
 * onResume starts the progress animation, asks to enable Bluetooth if it is off and starts the
 * scan. A delayed runnable on mHandler ends the scan. isStop, set in onStop, keeps a scan that
 * ends while the screen is hidden from opening the next screen.
 */
package com.alvenix.fiyta.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.BleDevice;
import com.alvenix.fiyta.utils.L;
import com.yunos.cloudkit.account.api.AccountManager;

import java.util.ArrayList;
import java.util.List;

/** 查找设备 */
public class FindDeviceActivity extends BaseActivity {

    private static final String TAG = "FindDeviceActivity";
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private Handler mHandler;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Scan length in milliseconds (10 seconds), used as the delay before runnable runs.
     */
    private static final long SCAN_PERIOD = 10000;
    List<BleDevice> mLeDevices = new ArrayList<>();
    /**
     * Set false in onResume and true in onStop. It is read only by runnable.
     */
    boolean isStop = false;
    ImageView ivProgress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_device);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.search_devices);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FindDeviceActivity.this.onBackPressed();
            }
        });

        ivProgress = (ImageView) findViewById(R.id.ivProgress);
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context
            .BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            L.e(TAG, "mBluetoothAdapter == null");
            finish();
        } else {
            mHandler = new Handler();
        }
    }

    private void startSearch() {
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        ivProgress.startAnimation(operatingAnim);
        ivProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Runs SCAN_PERIOD after the latest scanLeDevice(true). Unless the screen has stopped, it
     * replaces the application's device list (clear then addAll) and starts BindDeviceActivity,
     * even when no device was found. The scan is stopped in both cases.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            L.d("结束扫描");
            if(!isStop) {
                L.d("跳转界面" + mLeDevices.size());
                BaseApplication app = (BaseApplication) getApplication();
                app.mLeDevices.clear();
                app.mLeDevices.addAll(mLeDevices);
                Intent intent = new Intent(FindDeviceActivity.this, BindDeviceActivity.class);
                startActivity(intent);
            }
            mScanning = false;
            L.d(TAG, "停止扫描");
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            final BleDevice bleDevice = new BleDevice();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Unnamed devices are dropped, and the name match is case-sensitive.
                        // Duplicates are detected by address, ignoring case, so the rssi from the
                        // first report is kept and later reports are ignored.
                        if (device.getName() != null && device.getName().indexOf("Fiyta") >= 0) {
                            BluetoothDevice dev = device;
                            for (int i = 0; i < mLeDevices.size(); i++) {
                                BleDevice bleDevice1 = mLeDevices.get(i);
                                if (dev.getAddress().equalsIgnoreCase(bleDevice1.device
                                    .getAddress())) {
                                    return;
                                }
                            }
                            L.d(TAG, device.getAddress());
                            bleDevice.device = device;
                            bleDevice.rssi = rssi;
                            mLeDevices.add(bleDevice);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private void stopSearch() {
        ivProgress.clearAnimation();
        ivProgress.setVisibility(View.GONE);
    }

    /**
     * Starting removes any pending runnable and reposts it, so a new start restarts the full
     * period instead of ending early. Results from the previous scan are cleared before scanning.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.removeCallbacks(runnable);
            mHandler.postDelayed(runnable, SCAN_PERIOD);
            mLeDevices.clear();
            mScanning = true;
            L.d(TAG, "开始扫描");
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            L.d(TAG, "停止扫描");
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Each resume restarts the animation and a fresh scan. The scan starts right after the enable
     * request, without waiting for its result.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
        startSearch();
        if (!mBluetoothAdapter.isEnabled()) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
        scanLeDevice(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
    }

    /**
     * Does not call super. Both logout outcomes take the same route as the logged-out branch:
     * app.finishAllActivity, then LoginActivity. The listener is set before logout is called.
     */
    @Override
    public void onBackPressed() {
        AccountManager mAccountMgr = AccountManager.instance(AccountManager.AccountType
            .OpenAccount);
        if (mAccountMgr.isLogin()) {
            AccountManager.LogoutListener listener = new AccountManager.LogoutListener() {
                @Override
                public void onLogoutSuccess() {
                    app.finishAllActivity();
                    startActivity(new Intent(FindDeviceActivity.this, LoginActivity.class));
                }

                @Override
                public void onLogoutFailed(int i, String s) {
                    app.finishAllActivity();
                    startActivity(new Intent(FindDeviceActivity.this, LoginActivity.class));
                }
            };
            mAccountMgr.setLogoutListener(listener);
            mAccountMgr.logout(this);
        } else {
            app.finishAllActivity();
            startActivity(new Intent(FindDeviceActivity.this, LoginActivity.class));
        }
    }
}
