/*
 * Binds the device whose MAC address arrives in the intent, downloads its data, and then moves to
 * the success screen. onCreate registers the device with DeviceManager as a BLE device, starts the
 * touch animation and calls bindDevice with the device's default connection. On success, the MAC
 * address is saved through PersionUtis, a loading dialog is shown, and a background thread starts
 * three SynUtils downloads: body, settings and steps. Each download callback sets its flag and
 * calls getFromService, which moves on once all three are done. If the screen is destroyed before
 * binding succeeds, the connection is dropped, the device removed and the bind cancelled.
 */
package com.alvenix.fiyta.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvenix.fiyta.ActUtils.CodeUtils;
import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.SynUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.views.LoadDialog;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceBinder;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;

public class BindResultActivity extends BaseActivity {
    /**
     * Must keep the same value as BindDeviceActivity.EXTRA_DATA, which puts the MAC address into
     * the intent.
     */
    public static final String EXTRA_DATA = "com.yunos.cloudkit.demo.mac";
    private static final String TAG = "BindResultActivity";

    Device mDevice = null;
    DeviceBinder binder;
    String mac;
    ImageView ivTouch;
    RelativeLayout rlCon;
    RelativeLayout llWait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_result);
        app.addActivity(this);
        initUI();
        initValue();
    }

    private void initUI() {
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        rlCon = (RelativeLayout) findViewById(R.id.rlCon);
        llWait = (RelativeLayout) findViewById(R.id.llWait);
        ivTouch = (ImageView) findViewById(R.id.ivTouch);
        ivProgress=(ImageView) findViewById(R.id.ivProgress);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.find_device);
    }

    private void initValue() {
        mac = getIntent().getStringExtra(EXTRA_DATA);
        L.d(TAG, "mac = " + mac);
        // Registers the device under this MAC address with the BLE bind type. onDestroy uses the
        // same address to look the device up and remove it if binding never succeeded.
        mDevice = DeviceManager.instance().addDevice(mac, BindType.BINDER_BLE);

        startCon();

        doBindDevice(mDevice);

    }

    boolean isStop = false;
    /**
     * Set once binding succeeds and the loading dialog is shown; onDestroy then keeps the
     * connection and the device.
     */
    boolean isBind = false;

    /**
     * Completion flags for the three downloads. They start true, are cleared before the downloads
     * begin, and are set true again in each callback. They are volatile because the callbacks may
     * set them on other threads.
     */
    volatile boolean isBody = true;
    volatile boolean isSet = true;
    volatile boolean isStep = true;
    // Set once the success screen is opened, so that it opens once.
    boolean isMovedOn = false;

    Dialog mLoading;
    ImageView ivProgress;

    void doBindDevice(Device dev) {
        L.d(TAG, "doBindDevice");
        binder = dev.getDeviceBinder();
        final DeviceConnection conn = dev.getDefaultDeviceConnection();

        binder.bindDevice(conn, new BindingListener() {
            @Override
            public void onSuccess(int responseCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The bound MAC address is saved and Cpcl cleared before the liveness
                            // check, so this is stored even if the screen is already gone.
                            PersionUtis.persionData.setMacAdress(dev.getAddress());
                            PersionUtis.persionData.setCpcl("");
                            PersionUtis.savePersionData(BindResultActivity.this);
                            // The dialog and the downloads start only while the activity is alive;
                            // otherwise only the saved address remains.
                            if (!BindResultActivity.this.isDestroyed()) {
                                mLoading = LoadDialog.createLoadingDialog(BindResultActivity.this, getString(R.string.note), getString(R.string.down));
                                mLoading.show();
                                isBind = true;
                                ivProgress.clearAnimation();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The downloads start after a 1000 ms pause on this
                                            // background thread, so the UI thread is not blocked.
                                            Thread.sleep(1000);

                                            // All three flags are cleared before any download
                                            // starts. Otherwise a fast first callback could find
                                            // the other two flags still true and move on early.
                                            isBody = false;
                                            isSet = false;
                                            isStep = false;
                                            new SynUtils().getBody(getApplicationContext(), new SynUtils.OnOverListener() {
                                                @Override
                                                public void over(boolean isSuccess) {
                                                    isBody = true;
                                                    getFromService();
                                                }
                                            });
                                            isSet = false;
                                            new SynUtils().getSet(getApplicationContext(), new SynUtils.OnOverListener() {
                                                @Override
                                                public void over(boolean isSuccess) {
                                                    isSet = true;
                                                    getFromService();
                                                }
                                            });

                                            isStep = false;
                                            new SynUtils().getStep(new SynUtils.OnOverListener() {
                                                @Override
                                                public void over(boolean isSuccess) {
                                                    isStep = true;
                                                    getFromService();
                                                    // A failed step download is retried once by
                                                    // againSynStep. isStep is already true at this
                                                    // point, so the success screen does not wait for the
                                                    // retry.
                                                    if (!isSuccess) {
                                                        againSynStep();
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        } catch (Exception e) {
                            // An error while handling success closes the screen. If it happens
                            // before isBind is set, onDestroy also tears down the connection and
                            // the device.
                            e.printStackTrace();
                            finish();
                        }

                    }
                });

            }

            @Override
            public void onFail(int responseCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!BindResultActivity.this.isDestroyed()) {
                            L.d(TAG, "绑定设备失败 responseCode = " + responseCode);
                            // The error text is shown only while the screen is visible, but the
                            // screen closes in either case.
                            if (!isStop)
                                T.show(CodeUtils.getBindErrorResponse(responseCode));
                            finish();
                        }

                    }
                });
            }
        });
    }

    /**
     * Retries the step download once on a new thread. Its result is ignored and no flag is
     * changed.
     */
    private void againSynStep() {
        L.d(TAG, "重新下载一次计步");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new SynUtils().getStep(new SynUtils.OnOverListener() {
                        @Override
                        public void over(boolean isSuccess) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Each of the three download callbacks calls this. Only the first call that finds all flags
     * true moves on, and it posts that work to the UI thread because the callbacks may arrive on
     * other threads.
     */
    private synchronized void getFromService() {
        if (isBody && isSet && isStep && !isMovedOn) {
            isMovedOn = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (mLoading != null) {
                        mLoading.dismiss();
                        mLoading = null;
                    }

                    Intent intent = new Intent(BindResultActivity.this, BindSuccessActivity.class);
                    startActivity(intent);
                    app.finishActivity();
                }
            });
        } else
            L.d(TAG, "等待其他接口回调");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.removeActivity(this);
        // When binding has not succeeded, leaving the screen drops the connection and removes the
        // device added in initValue. The bind is cancelled too, but only if doBindDevice got as
        // far as getting the binder.
        if (!isBind) {
            DevConUtils.instance().disconnectCon();
            DeviceManager.instance().removeDevice(DeviceManager.instance().getDeviceByAddr(mac));
            if (binder != null) {
                binder.cancel();
                L.d(TAG, "取消绑定中");
            } else {
                L.d(TAG, "没到绑定流程");
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
    }

    /**
     * The cast requires ivTouch's drawable to be an AnimationDrawable; the animation plays while
     * binding runs.
     */
    private void startCon() {
        AnimationDrawable animationDrawable = (AnimationDrawable) ivTouch.getDrawable();
        animationDrawable.start();
    }
}
