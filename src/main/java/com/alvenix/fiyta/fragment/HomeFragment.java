/*
 * Drives the home screen of a watch companion app: it shows connection and battery state, sends
 * vibration, step-count and second-city settings to the watch, and runs the watch firmware update
 * from start to finish. Settings and queries go out as SendData entries through SendDataUtils.
 * Their outcomes come back as EventBus events to the two onEventMainThread handlers, which use
 * sendCompound, isCheck and the shared mLoading dialog to finish each request. A firmware update
 * runs in this order: a version check through FotaUpdate, download and unzip, an OTA command over
 * the normal link, and then a separate GATT link through BluetoothLeService, where otaManager
 * writes the BLE image and then the MCU image while a polling thread feeds progress to mHandler.
 * The stage reached is saved in otaStatusData so that a restart can resume it, and a failed link
 * is retried up to a limit before a recovery dialog appears.
 */
package com.alvenix.fiyta.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quintic.libota.BluetoothLeInterface;
import com.quintic.libota.bleGlobalVariables;
import com.quintic.libota.otaManager;
import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.DeviceModel;
import com.alvenix.fiyta.ActUtils.HomeUtils;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.activity.BluetoothLeService;
import com.alvenix.fiyta.activity.FindDeviceActivity;
import com.alvenix.fiyta.activity.GeneralActivity;
import com.alvenix.fiyta.activity.LazyFragment;
import com.alvenix.fiyta.activity.LostActivity;
import com.alvenix.fiyta.activity.SecondCityActivity;
import com.alvenix.fiyta.activity.SetTimeActivity;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.BaseSendData;
import com.alvenix.fiyta.bean.BatData;
import com.alvenix.fiyta.bean.EventData;
import com.alvenix.fiyta.bean.OtaStatusData;
import com.alvenix.fiyta.bean.SendData;
import com.alvenix.fiyta.bean.SettingData;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.consts.TypeCode;
import com.alvenix.fiyta.event.EventSendData;
import com.alvenix.fiyta.utils.AppUtils;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.NetUtils;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.SPUtils;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.utils.TimeProcess;
import com.alvenix.fiyta.views.CustomClipLoading;
import com.alvenix.fiyta.views.LoadDialog;
import com.alvenix.fiyta.views.OTAProgressDialog;
import com.alvenix.fiyta.views.PopNotCloseDialog;
import com.alvenix.fiyta.views.QAnalogClock;
import com.alvenix.fiyta.views.SwitchButton;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.api.DeviceProperty;
import com.yunos.cloudkit.fota.api.FotaUpdate;
import com.yunos.cloudkit.fota.api.OnDownloadCallback;
import com.yunos.cloudkit.fota.api.OnQueryNewVersionCallback;
import com.yunos.cloudkit.tools.CKUserTrackUtils;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * lazyLoad and onInvisible, overridden from LazyFragment, start and stop the 10-second battery
 * poll, together with onResume and onPause.
 */
public class HomeFragment extends LazyFragment {
    SwitchButton sbVibration, sbStep;
    TextView tvCon,tvPower;
    ImageView noLevelImageView;
    CustomClipLoading ccPower;
    ViewPager bannerViewPager;
    TextView tvSetTime, tvDeviceName, tvSecondCity;
    HomeUtils homeUtils;
    BaseApplication app;
    boolean isCheck;
    private SwipeRefreshLayout srlHome;
    /**
     * Records which setting the last CATEGORY_NOTICE send was for (sendVibration, sendStep or
     * sendCity). The notice result handler uses it to decide which stored flag to update or which
     * switch to roll back. Each new send overwrites it, so only the latest request is tracked.
     */
    private int sendCompound;
    /**
     * Distinct values used only as case labels for sendCompound; each assignment stores a single
     * one of them.
     */
    private final static int sendVibration = 1, sendStep = 2, sendCity = 4;
    /**
     * One loading dialog shared by every request in this class. The code that finishes a request
     * dismisses it and sets it to null. Most code that opens a dialog checks for null first, so
     * two overlapping requests do not stack dialogs.
     */
    Dialog mLoading;
    QAnalogClock timeClock;
    View view,viewTime;
    FotaUpdate fotaUpdate;
    String mDefaultFirmwarePath;
    private final static String TAG = "HomeFragment";
    private final static String TAG_OTA = "OTA_STEP";
    /**
     * Each endpoint can be overridden through the Java system property of the same name; otherwise
     * the built-in default is used.
     */
    static final String VERSION_URL = System.getProperty("HomeFragment.VERSION_URL", "https://www.watchmaker.example/in/version.html");
    static final String APP_URL = System.getProperty("HomeFragment.APP_URL", "https://www.watchmaker.example/in/app/");
    /**
     * Paths of the MCU image and the BLE image found while unzipping the last firmware package. An
     * empty or null bleFileName makes isOTABle return false, so only the MCU image is sent.
     */
    private String binFileName, bleFileName;
    /**
     * Last battery percentage parsed from the watch. It also gates the firmware download in
     * showNewVersionNote.
     */
    int batLevel = 0;
    /**
     * isFrist makes the first-connection burst run once per fragment instance. isNeedShowDialog
     * lets one programmatic switch change skip the loading dialog. isCharging lets the 10-second
     * poll query the battery only while the watch charges.
     */
    boolean isFrist = true, isNeedShowDialog = true, isCharging = false;
    LinearLayout llSet;
    RelativeLayout rlSecondCity;
    /**
     * Saved firmware-update stage, loaded in checkOTAStatus and saved through PersionUtis after
     * each change so an interrupted update can resume. Its status values are compared numerically
     * with MCU_BEGIN, so their order matters.
     */
    OtaStatusData otaStatusData;
    /**
     * Set after an update finishes or after the BLE-stage recovery. The next connection event then
     * shows a loading dialog and reads the device info again.
     */
    Boolean isNeedRefreshDevice = false;
    private otaManager updateManager = new otaManager();
    ImageView appUpdateImageView,devUpdateImageView;
    /**
     * isDevUpdate and updateDevInfo hold the last positive version-check result, so the upgrade
     * button can reopen the prompt without querying the server again.
     */
    boolean isDevUpdate = false;
    String version = "";
    JSONObject updateDevInfo;
     /**
      * Set by isOTABle when the BLE image must be sent before the MCU image. The progress bar is
      * then split: the BLE image fills 0 to 50 and the MCU image fills 50 to 100.
      */
     boolean isUpdateTwoFile = false;
    /**
     * Concrete BluetoothLeInterface passed to otaManager.otaStart. A new instance is bound to the
     * current GATT of BluetoothLeService for each image.
     */
    private class updateInstance extends BluetoothLeInterface {
        @Override
        public boolean bleInterfaceInit(BluetoothGatt bluetoothGatt) {
            return super.bleInterfaceInit(bluetoothGatt);
        }
    }

    /**
     * Only inflates and keeps the root view. Children are looked up later from this field by
     * initUI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d(TAG, "onCreateView");
        view = inflater.inflate(R.layout.fragment_home, container, false);
        return view;
    }

    /**
     * initUI must run before initValue, because initValue reads the switches, text views and
     * viewTime that initUI assigns.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI();
        initValue();
    }

    /**
     * Handles the result of SecondCityActivity, which the second-city row starts with request code
     * 1; result code 1 means a city was picked. If Bluetooth is off or the watch is not connected,
     * the choice is not saved and only a Bluetooth prompt or a reconnect starts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 1) {
            if (!BluetoothUtils.isBluetoothOpen()) {
                BluetoothUtils.openBluetooth(getActivity());
            } else if (!DevConUtils.instance().isConnected()) {
                T.show(getString(R.string.connect_device_fail));
                DevConUtils.instance().connect();
            } else {
                String city = data.getStringExtra("param_city_name");
                String cityId = data.getStringExtra("param_city_id");
                int cityTime = data.getIntExtra("param_city_time", 0);

                L.d(TAG, city + " / " + cityId + " / " + cityTime);
                data.getIntExtra("param_city_time", 0);
                // The city is saved locally before the watch confirms it, so it stays saved even
                // if the send below fails; the failure only leads to a set_notice_error message.
                PersionUtis.persionData.setSecondCityName(city);
                PersionUtis.persionData.setSecondTime(cityTime);
                PersionUtis.persionData.setSecondCityId(cityId);
                PersionUtis.savePersionData(getActivity());
                tvSecondCity.setText(city);
                SettingData settingData = PersionUtis.persionData.getSettingData();
                // Every current notice flag is sent in one message, together with the new
                // second-city time offset, so that the flags on the watch are rewritten unchanged.
                JSONObject jsonObject = JsonUtils.getSettingSendFromApp(settingData.isAll(), settingData.isCall(), settingData.isMessage(), settingData.isWechat(), settingData.isQq(), settingData.isTaobao(), settingData.isAlipay(), settingData.isOther(), settingData.isVibrator(), settingData.isStepcount(), settingData.isMissphone(), PersionUtis.persionData.getSecondTime());
                if (jsonObject == null) {
                    T.show(getActivity().getString(R.string.json_data_error));
                } else {
                    if (mLoading == null) {
                        mLoading = LoadDialog.createLoadingDialog(getActivity(), getString(R.string.note), getString(R.string.set_notice_ing));
                        mLoading.show();
                    }
                    // Marks this send as the city change, so that the result handler only closes
                    // the dialog and refreshes the settings, without touching any switch.
                    sendCompound = sendCity;
                    SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_NOTICE, true);
                    SendDataUtils.instance().addSendData(sendData);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Receives link changes on the main thread. Type 0 means connected, 1 disconnected, and 21 a
     * request to turn step counting on. Any other type is ignored.
     */
    public void onEventMainThread(EventData eventData) {
        if (eventData.getType() == 0) { // 蓝牙已连接
            L.d(TAG, "蓝牙已连接");
            setLevelEnabled(true);
            // On the first connection of this instance, the send queue is started, the clock and
            // notices are synced, the battery is read with a dialog, today's and the last seven
            // days' step data are queued, and device info is requested. Later connections skip the
            // seven-day fetch, and they skip device info unless isNeedRefreshDevice is set.
            if (isFrist) {
                L.d(TAG, "第一次连接");
                SendDataUtils.instance().setStart();
                homeUtils.sendTime(getActivity());
                //向手表同步通知开关
                homeUtils.synNoticeToDevice(getActivity());
                getBattery(true, 1);
                JSONObject jsonObject = JsonUtils.getStepDeviceSendFromApp(TimeProcess.getTodayStartTime());
                SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_STEP, true, TypeCode.MOVE_REFRESH_TODAY);
                SendDataUtils.instance().addSendData(sendData);
                jsonObject = JsonUtils.getStepDeviceSendFromApp(TimeProcess.getSevenStartDay());
                SendData sendData1 = new SendData(jsonObject, SendCategory.CATEGORY_STEP, true, TypeCode.MOVE_GET_SEVEN_DAY);
                SendDataUtils.instance().addSendData(sendData1);
                refreshDeviceProperty();
                isFrist = false;
            } else {
                getBattery(false, 1);
                L.d(TAG, "蓝牙连接 isNeedRefreshDevice = " + isNeedRefreshDevice);
                // The flag is cleared before the refresh, so a single update or recovery triggers
                // only one device-info read.
                if (isNeedRefreshDevice) {
                    mLoading = LoadDialog.createLoadingDialog(getActivity(), getString(R.string.note), getString(R.string.device_version_refresh));
                    mLoading.show();
                    isNeedRefreshDevice = false;
                    refreshDeviceProperty();
                }
                homeUtils.sendTime(getActivity());
                //向手表同步通知开关
                homeUtils.synNoticeToDevice(getActivity());
                JSONObject jsonObject = JsonUtils.getStepDeviceSendFromApp(TimeProcess.getTodayStartTime());
                SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_STEP, true, TypeCode.MOVE_REFRESH_TODAY);
                SendDataUtils.instance().addSendData(sendData);
            }
        } else if (eventData.getType() == 1) {// 蓝牙连接断开
            L.d(TAG, "蓝牙断开");
            setLevelEnabled(false);
        } else if (eventData.getType() == 21) {//需要时开启运动检测
            // Checking the switch fires sbStepOnCheckedChangeListener, which sends the setting.
            // Clearing isNeedShowDialog first makes that send skip the loading dialog, and the
            // listener sets the flag back to true right away.
            if (sbStep.isChecked()) {// 不必开启运动检测
                L.d(TAG, "不必开启运动检测");
            } else {//需要开启运动检测
                isNeedShowDialog = false;
                L.d(TAG, "开启运动检测");
                sbStep.setChecked(true);
            }
        }
    }

    /**
     * Receives the result of each queued send on the main thread and dispatches it by category:
     * time, battery, notice settings, OTA command and device-info refresh.
     */
    public void onEventMainThread(EventSendData eventSendData) {
        if (eventSendData.getCategory() == SendCategory.CATEGORY_TIME) {
            // A successful time sync needs no UI. Only a failure closes a dialog that may be
            // showing.
            if (eventSendData.isSuccess()) {
            } else {
                if (mLoading != null) {
                    L.d(TAG, "mLoading dismiss");
                    mLoading.dismiss();
                    mLoading = null;
                }
            }
        } else if (eventSendData.getCategory() == SendCategory.CATEGORY_APDU_BATTERY) {//电量
            // getType carries the type passed to getBattery: 1 for user-visible reads and 0 for
            // the silent charging poll.
            if (eventSendData.isSuccess()) {
                getBatterSuccess(eventSendData.getContent(), eventSendData.getType());
            } else {
                getBatteryFail(eventSendData.getType());
            }
        } else if (eventSendData.getCategory() == SendCategory.CATEGORY_NOTICE) {//设置
            // sendCompound tells which control made this request. If two setting sends overlap,
            // the result is matched to whichever was sent last.
            switch (sendCompound) {
                case sendVibration:
                    if (eventSendData.isSuccess()) {
                        SettingData settingData = PersionUtis.persionData.getSettingData();
                        // isCheck is the value the user asked for; it is stored only now that the
                        // watch has accepted it.
                        settingData.setVibrator(isCheck);
                        PersionUtis.savePersionData(getActivity());
                        if (mLoading != null) {
                            L.d(TAG, "mLoading dismiss");
                            mLoading.dismiss();
                            mLoading = null;
                        }
                        L.d(TAG, "sendVibration");
                        homeUtils.updateSet(getActivity());
                    } else {
                        // On failure the switch is put back to the opposite of the requested value
                        // without firing its listener, so no new send starts.
                        notiFail(sbVibration, isCheck ? false : true, sbVibrationOnCheckedChangeListener);
                        T.show(getActivity().getString(R.string.set_notice_error));
                        if (mLoading != null) {
                            L.d(TAG, "mLoading dismiss");
                            mLoading.dismiss();
                            mLoading = null;
                        }
                    }
                    break;
                case sendStep:
                    if (eventSendData.isSuccess()) {
                        SettingData settingData = PersionUtis.persionData.getSettingData();
                        settingData.setStepcount(isCheck);
                        PersionUtis.savePersionData(getActivity());
                        L.d(TAG, "sbStep ,  pd = close");
                        if (mLoading != null) {
                            L.d(TAG, "mLoading dismiss");
                            mLoading.dismiss();
                            mLoading = null;
                        }
                        L.d(TAG, "sendStep");
                        homeUtils.updateSet(getActivity());
                    } else {
                        notiFail(sbStep, isCheck ? false : true, sbStepOnCheckedChangeListener);
                        T.show(getActivity().getString(R.string.set_notice_error));
                        L.d(TAG, "sbStep ,  pd = close");
                        if (mLoading != null) {
                            L.d(TAG, "mLoading dismiss");
                            mLoading.dismiss();
                            mLoading = null;
                        }
                    }
                    break;
                case sendCity:
                    if (eventSendData.isSuccess()) {
                        if (mLoading != null) {
                            L.d(TAG, "mLoading dismiss");
                            mLoading.dismiss();
                            mLoading = null;
                        }
                        L.d(TAG, "sendCity");
                        homeUtils.updateSet(getActivity());
                    } else {
                        T.show(getActivity().getString(R.string.set_notice_error));
                        if (mLoading != null) {
                            L.d(TAG, "mLoading dismiss");
                            mLoading.dismiss();
                            mLoading = null;
                        }
                    }
                    break;
            }
        } else if (eventSendData.getCategory() == SendCategory.CATEGORY_OTA) {
            if (eventSendData.isSuccess()) {
                L.d(TAG_OTA, "OTA onSuccess,开始连接手表");
                // The watch accepted the OTA command. The normal link is closed, and 5 seconds
                // later conDevice opens the dedicated OTA GATT link.
                DevConUtils.instance().disconnectCon();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        conDevice();
                    }
                }, 5000);

            } else {
                L.d(TAG_OTA, "OTA onFail:");
                T.show(getString(R.string.send_ota_error));
                if (mLoading != null) {
                    L.d(TAG, "mLoading dismiss");
                    mLoading.dismiss();
                    mLoading = null;
                }
            }
        }else if (eventSendData.getCategory() == SendCategory.CATEGORY_UPDATE_DEVICE_INFO) {//刷新手表信息
            if (eventSendData.isSuccess()) {
                L.d(TAG, "刷新手表信息成功" + isNeedRefreshDevice);
                if (mLoading != null) {
                    L.d(TAG, "mLoading dismiss");
                    mLoading.dismiss();
                    mLoading = null;
                }
                // The version in the device record is saved locally. Then the server is asked,
                // without a dialog, whether newer firmware exists; that check only shows or hides
                // the update badge.
                Device mDevice = DeviceManager.instance().addDevice(PersionUtis.persionData.getMacAdress(), BindType.BINDER_BLE);
                DeviceProperty deviceProperty = mDevice.getDeviceProperty();
                PersionUtis.persionData.setDeviceVersion(deviceProperty.getVersion());
                PersionUtis.savePersionData(getActivity());
                getUploadInfo(PersionUtis.persionData.getMacAdress(),false);
            } else {
                if (mLoading != null) {
                    L.d(TAG, "mLoading dismiss");
                    mLoading.dismiss();
                    mLoading = null;
                }
                T.show(getString(R.string.device_version_fail));
            }
        }
    }

    /**
     * Queues a battery read. isShowDialog opens the loading dialog unless one is already showing.
     * type travels with the SendData and comes back in the result event, where 1 enables error
     * messages and low-battery warnings. Without a link only a reconnect starts, and with
     * Bluetooth off nothing is sent.
     */
    private void getBattery(boolean isShowDialog, int type) {
        try {
            DevConUtils.instance().setCycle(true);
            L.d(TAG, "getBattery");
            if (BluetoothUtils.isBluetoothOpen()) {
                if (!DevConUtils.instance().isConnected()) {
                    T.show(getString(R.string.connect_device_fail));
                    DevConUtils.instance().connect();
                } else {
                    JSONObject jsonObject = JsonUtils.getBatterySendFromApp();
                    if (jsonObject == null) {
                        getBatteryFail(type);
                        T.show(getString(R.string.json_data_error));
                    } else {
                        if ((mLoading == null || !mLoading.isShowing()) && isShowDialog) {
                            mLoading = LoadDialog.createLoadingDialog(getActivity(), getString(R.string.note), getString(R.string.get_power_ing));
                            mLoading.show();
                        }
                        SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_APDU_BATTERY, true, type);
                        SendDataUtils.instance().addSendData(sendData);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures of the silent poll (type 0) are ignored. Other failures close the dialog and show
     * get_bat_error. runOnUiThread lets callers on any thread use this method.
     */
    private void getBatteryFail(int type) {
        if (type != 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLoading != null) {
                        L.d(TAG, "mLoading dismiss");
                        mLoading.dismiss();
                        mLoading = null;
                    }
                    T.show(getString(R.string.get_bat_error));
                }
            });
        }
    }

    /**
     * Parses the battery JSON into BaseSendData<BatData>, updates the gauge and the label, and
     * warns about low battery on a type 1 read. Any exception, such as a non-numeric level or a
     * missing charge status, switches the gauge to the gray error state.
     */
    private void getBatterSuccess(String json, int type) {
        try {
            ccPower.setVisibility(View.VISIBLE);
            noLevelImageView.setVisibility(View.GONE);
            tvPower.setTextColor(getActivity().getResources().getColor(R.color.orange));
            if (mLoading != null) {
                L.d(TAG, "mLoading dismiss");
                mLoading.dismiss();
                mLoading = null;
            }
            Gson gson = new Gson();
            BaseSendData<BatData> baseSendData = gson.fromJson(json, new TypeToken<BaseSendData<BatData>>() {
            }.getType());
            BatData batData = baseSendData.getContent();
            // batlevel arrives as a string, so a value that is not an integer goes to the catch
            // block.
            batLevel = Integer.valueOf(batData.getBatlevel());
            if (batData.getChargestatus().equals("nocharge")) {
                isCharging = false;
                ccPower.goToProgress(batLevel, false);
                // Warnings are shown only for type 1 reads, so the background poll never opens
                // these dialogs.
                if (type == 1) {
                    // When DeviceModel.isYK() is true, the strong warning appears at 10 percent or
                    // less and the milder one up to 20; otherwise the limits are 5 and 10. For
                    // example, at 15 percent the first case shows low_power_15 and the second
                    // shows nothing.
                    if(DeviceModel.isYK()){
                        if (batLevel <= 10) {
                            // setContentView after show replaces the window content with
                            // dialog_update, so the title and the button come from that layout.
                            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                            dialog.setCancelable(false);
                            dialog.show();
                            dialog.setTitle(R.string.warn);
                            dialog.setContentView(R.layout.dialog_update);
                            TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
                            tvTitle.setText(R.string.warn);
                            TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);
                            tvContent.setText(R.string.low_power_content);
                            TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
                            tvDelete.setText(R.string.sure);
                            tvDelete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                        } else if (batLevel <= 20) {
                            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                            dialog.setCancelable(false);
                            dialog.show();
                            dialog.setTitle(R.string.warn);
                            dialog.setContentView(R.layout.dialog_update);
                            TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
                            tvTitle.setText(R.string.warn);
                            TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);
                            tvContent.setText(R.string.low_power_15);
                            TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
                            tvDelete.setText(R.string.sure);
                            tvDelete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }
                    }else {
                        if (batLevel <= 5) {
                            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                            dialog.setCancelable(false);
                            dialog.show();
                            dialog.setTitle(R.string.warn);
                            dialog.setContentView(R.layout.dialog_update);
                            TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
                            tvTitle.setText(R.string.warn);
                            TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);
                            tvContent.setText(R.string.low_power_content);
                            TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
                            tvDelete.setText(R.string.sure);
                            tvDelete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                        } else if (batLevel <= 10) {
                            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                            dialog.setCancelable(false);
                            dialog.show();
                            dialog.setTitle(R.string.warn);
                            dialog.setContentView(R.layout.dialog_update);
                            TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
                            tvTitle.setText(R.string.warn);
                            TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);
                            tvContent.setText(R.string.low_power_15);
                            TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
                            tvDelete.setText(R.string.sure);
                            tvDelete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }
                    }


                }
            } else if (batData.getChargestatus().equals("charging")) {
                // While charging, the gauge animates, except at 100 percent, where it stays still.
                // An unknown status string draws the level without animation and leaves isCharging
                // unchanged.
                isCharging = true;
                batLevel = getBat(batLevel);
                if (batLevel == 100) {
                    ccPower.goToProgress(batLevel, false);
                } else {
                    ccPower.goToProgress(batLevel, true);
                }
            } else {
                ccPower.goToProgress(batLevel, false);
            }
            tvPower.setText(getString(R.string.battery) + batLevel + "%");
        } catch (Exception e) {
            e.printStackTrace();
            ccPower.setVisibility(View.GONE);
            noLevelImageView.setVisibility(View.VISIBLE);
            tvPower.setTextColor(getActivity().getResources().getColor(R.color.gray));
            tvPower.setText(R.string.get_bat_error);
            T.show(getString(R.string.get_bat_error));
        }
    }

    private int getBat(int batLevel) {
        return batLevel;
    }

    /**
     * Queues a CATEGORY_UPDATE_DEVICE_INFO request with an empty body. Its result arrives in
     * onEventMainThread, which saves the device version and runs a silent version check.
     */
    private void refreshDeviceProperty(){
        SendData sendData = new SendData(new JSONObject(), SendCategory.CATEGORY_UPDATE_DEVICE_INFO, true);
        SendDataUtils.instance().addSendData(sendData);
    }

    /**
     * Asks FotaUpdate whether newer watch firmware exists. isOpenDialog is true for user-driven
     * checks: it shows a loading dialog, and a found update opens the prompt. When it is false,
     * the check only toggles the badge. The check time is written to SP_VERSION_TIME, so
     * checkVersion skips a repeat while the stamp matches.
     */
    private void getUploadInfo(final String macAddr, final boolean isOpenDialog) {
        L.d(TAG, "getUploadInfo 更新了 ： "+ macAddr);
        if (mLoading == null&&isOpenDialog) {
            mLoading = LoadDialog.createLoadingDialog(getActivity(), getString(R.string.note), getString(R.string.check_device_version));
            mLoading.show();
        }
        fotaUpdate.checkNewVersion(new OnQueryNewVersionCallback() {
            @Override
            public void onResult(int code, final JSONObject updateInfo) {
                L.d(TAG, "OTA onResult = " + code);
                SPUtils.put(getActivity(), "SP_VERSION_TIME", TimeProcess.getUploadTime());
                // Code 0 means an update is available. Any other code is handled as "no update or
                // error" after a one-second delay.
                if (code == 0) {
                    updateDevInfo = updateInfo;
                    isDevUpdate = true;
                    L.d(TAG, "服务器有版本更新");
                    L.d(TAG, "backupInfo : " + updateInfo.toString());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The prompt is shown after one second, and the loading dialog is
                            // closed 200 ms later, so the prompt appears before the dialog goes
                            // away.
                            if (isOpenDialog) {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                       L.d(TAG, "延迟显示1s");
                                        showNewVersionNote(macAddr,updateInfo);
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                if (mLoading != null) {
                                                    L.d(TAG, "先显示窗口，在 mLoading dismiss");
                                                    mLoading.dismiss();
                                                    mLoading = null;
                                                }
                                            }
                                        }, 200);
                                    }
                                }, 1000);
                            } else {
                                devUpdateImageView.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                } else {
                    // The no-update path clears isDevUpdate and hides the badge. For user-driven
                    // checks it also names the current device version. Exceptions, such as a
                    // missing device record, are only printed.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            isDevUpdate = false;
                            L.d(TAG, "没有升级包或者查询出错");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (mLoading != null) {
                                            L.d(TAG, "mLoading dismiss");
                                            mLoading.dismiss();
                                            mLoading = null;
                                        }
                                        devUpdateImageView.setVisibility(View.GONE);
                                        Device mDevice = DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress());
                                        DeviceProperty deviceProperty = mDevice.getDeviceProperty();
                                        if(isOpenDialog){
                                            T.show(deviceProperty.getVersion() + " ，"+getString(R.string.device_version_new));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }, 1000);
                }
                fotaUpdate.checkNewVersion(null);
            }
        });
    }

    /**
     * Builds the update prompt from the server's size, update_tip and version fields. version is
     * kept in a field so it can be saved when the MCU image finishes. A missing field leaves its
     * part of the text empty.
     */
    private void showNewVersionNote(final String macAddr, JSONObject updateInfo) {
        String size = "";
        String update_tip = "";
        try {
            size = updateInfo.getString("size");
            update_tip = updateInfo.getString("update_tip");
            version = updateInfo.getString("version");
        } catch (Exception e) {
            e.printStackTrace();
        }
        L.d(TAG, "有新版本");
        String content = "版本号：" + version + "\n版本大小：" + size + "M\n更新内容："+ update_tip+"\n(升级过程中，请保持手表靠近手机，并将APP保持在升级界面及蓝牙始终处于连接状态)";
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setCancelable(false);
        dialog.show();
        dialog.setTitle(R.string.note);
        dialog.setContentView(R.layout.dialog_update);
        TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);
        tvContent.setText(content);
        TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                Device mDevice = DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress());
                DeviceProperty deviceProperty = mDevice.getDeviceProperty();
                // The battery gate applies only while the status is NORMAL. Model A1001 needs 50
                // to 90 percent; other models need at least 50. For example, an A1001 at 95
                // percent is refused, while another model at 95 percent starts the download.
                if(deviceProperty.getDeviceModel().equals("A1001")){
                    boolean isLevel = false;
                    if (batLevel < 50||batLevel > 90) {
                        isLevel = true;
                    }
                    if (otaStatusData.getStatus() == otaStatusData.NORMAL &&isLevel ) {
                        T.show(getString(R.string.bat_level_50));
                    } else {
                        L.d(TAG, "xiazai");
                        downUploadInfo(macAddr);
                    }


                }else {
                    boolean isLevel = false;
                    if (batLevel < 50) {
                        isLevel = true;
                    }
                    if (otaStatusData.getStatus() == otaStatusData.NORMAL &&isLevel) {
                        T.show(getString(R.string.bat_level_a002_50));
                    } else {
                        L.d(TAG, "xiazai");
                        downUploadInfo(macAddr);
                    }
                }



            }
        });
        // While the MCU image is partly written (MCU_ING), the prompt has no cancel button, so the
        // user can only continue the update.
        if (otaStatusData.getStatus() != otaStatusData.MCU_ING) {
            TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
            tvCancel.setVisibility(View.VISIBLE);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Downloads the package through FotaUpdate behind a loading dialog. On code 0, the archive is
     * unzipped next to itself, which sets binFileName and bleFileName, and message 5 continues on
     * mHandler. An unzip error, including an entry outside the folder, closes the dialog and shows
     * resolve_device_version_fail.
     */
    private void downUploadInfo(final String macAddr) {
        mLoading = LoadDialog.createLoadingDialog(getActivity(), getString(R.string.note), getString(R.string.down_device_version));
        mLoading.show();
        fotaUpdate.startDownload(new OnDownloadCallback() {
            @Override
            public void onDownloadFinish(int code, String path) {
                if (code == 0) {
                    L.d(TAG, "OTA onDownloadFinish : i =  " + code + " , 保存在s = " + path);
                    mDefaultFirmwarePath = path;
                    try {
                        // The target folder is the path up to and including the last slash; for
                        // example, /a/b/fw.zip unzips into /a/b/.
                        String fold = path.substring(0, path.lastIndexOf("/") + 1);
                        File file = new File(path);
                        upZipFile(file, fold);
                        mHandler.sendEmptyMessage(5);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        T.show(getString(R.string.resolve_device_version_fail));
                        if (mLoading != null) {
                            L.d(TAG, "mLoading dismiss");
                            mLoading.dismiss();
                            mLoading = null;
                        }
                    }
                } else {
                    L.d("下载失败，reason：" + code);
                    T.show(getString(R.string.down_device_version_fail));
                    if (mLoading != null) {
                        L.d(TAG, "mLoading dismiss");
                        mLoading.dismiss();
                        mLoading = null;
                    }
                }
            }

            @Override
            public void downloadingProgress(float v) {
                L.d("下载了 ： " + v);
            }
        });
    }

    /**
     * Resets the retry counter for a new session and queues the OTA command over the normal link.
     * Its result arrives as CATEGORY_OTA in onEventMainThread.
     */
    private void OTA() {
        otaAgainNumber = 0;
        JSONObject jsonObject = JsonUtils.getOTA();
        if (jsonObject == null) {
            T.show(getString(R.string.get_ota_json_fail));
            if (mLoading != null) {
                L.d(TAG, "mLoading dismiss");
                mLoading.dismiss();
            }
        } else {
            SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_OTA, true);
            SendDataUtils.instance().addSendData(sendData);
        }
    }

    /**
     * Runs when the OTA GATT link reports its services. If the OTA service is present, it sends
     * the BLE image first when isOTABle says one is needed; otherwise it posts message 6 to go
     * straight to the MCU image. Without the service it only closes the loading dialog.
     */
    private void startOTA() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLoading != null) {
                        L.d(TAG, "mLoading dismiss");
                        mLoading.dismiss();
                        mLoading = null;
                    }
                }
            });
            L.d(TAG_OTA, "isOtaServiceSupported() = " + isOtaServiceSupported());
            if (isOtaServiceSupported()) {
                L.d(TAG_OTA, "开始OTA");
                isOTADouble = false;
                if (isOTABle()) {
                    startOtaBLEUpdate(bleFileName);
                } else {
                    mHandler.sendEmptyMessage(6);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLoading != null) {
                        L.d(TAG, "mLoading dismiss");
                        mLoading.dismiss();
                        mLoading = null;
                    }
                }
            });
            T.show(getString(R.string.resolve_device_version_fail));
        }
    }

    /**
     * Decides whether the BLE image must be sent. The new version is the text between the last "_"
     * and the last "." of bleFileName; for example, ble_12.bin gives 12. With the watch at 11, it
     * returns true, unless the saved status has already reached MCU_BEGIN. It also sets
     * isUpdateTwoFile. Any parse or lookup error returns false, so only the MCU image is sent.
     */
    private boolean isOTABle() {
        boolean isUpdate = false;
        try {
            if (TextUtils.isEmpty(bleFileName)) {
                L.d(TAG, "不需要升级ble，升级nfc");
            } else {
                Device mDevice = DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress());
                DeviceProperty deviceProperty = mDevice.getDeviceProperty();
                String bleOldVersion = deviceProperty.getBleVersion();
                String bleNewVersion = bleFileName.substring(bleFileName.lastIndexOf("_") + 1, bleFileName.lastIndexOf("."));
                L.d(TAG, "bleNewVersion = " + bleNewVersion + " , bleOldVersion = " + bleOldVersion);
                int newBleVersion = Integer.parseInt(bleNewVersion);
                int watchBleVersion = Integer.parseInt(bleOldVersion);
                if (newBleVersion > watchBleVersion) {
                    Log.d(TAG, "otaStatusData.getStatus() = "+otaStatusData.getStatus());
                    if (otaStatusData.getStatus() < otaStatusData.MCU_BEGIN) {
                        L.d(TAG, "开始BLE升级");
                        isUpdate = true;
                        isUpdateTwoFile = true;
                    } else {
                        L.d(TAG, "BLE已经升级成功 ： ");
                    }
                } else {
                    L.d(TAG, "BLE不需要升级");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUpdate;
    }

    /**
     * Opens the dedicated OTA link: it registers mGattUpdateReceiver and binds BluetoothLeService,
     * whose onServiceConnected then connects to the saved address. Clearing isTryAgainOTA lets the
     * next failure schedule a new retry.
     */
    private void conDevice() {
        isTryAgainOTA = false;
        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        getActivity().bindService(gattServiceIntent, mServiceConnection, getActivity().BIND_AUTO_CREATE);
    }

    /**
     * Sends the MCU image. The status moves to MCU_BEGIN and is saved, unless it is already past
     * MCU_BEGIN, so a resumed update keeps MCU_ING. isUpdateBle false makes mHandler treat the
     * progress as MCU progress.
     */
    private void startOtaMCUUpdate(String filename) {
        isUpdateBle = false;
        // Start OTA for the MCU
        L.d(TAG_OTA, "startOtaMCUUpdate filename = " + filename);
        if (otaStatusData.getStatus() > otaStatusData.MCU_BEGIN) {
            L.d(TAG_OTA, "设备在MCU状态");
        } else {
            otaStatusData.setStatus(otaStatusData.MCU_BEGIN);
            PersionUtis.savePersionData(getActivity());
        }
        File file = new File(filename);
        if (file.exists()) {
            L.d(TAG_OTA, "文件存在");
            updateInstance ins = new updateInstance();
            ins.bleInterfaceInit(mBluetoothLeService.getBluetoothGatt());
            // otaStart only begins the transfer. Progress is read afterwards by the polling thread
            // that updateProgress starts.
            if (updateManager.otaStart(filename, ins) == bleGlobalVariables.otaResult.OTA_RESULT_SUCCESS) {
                updateProgress("MCU 升级", generateDisplayMsg("MCU 升级中...", 0, 0));
            } else {
                L.d(TAG_OTA, "开始MCU升级失败");
                T.show(getString(R.string.start_mcu_ota_fail));
            }
        } else {
            L.d(TAG_OTA, "MCU文件不存在");
            T.show(getString(R.string.not_find_mcu));
        }
    }

    /**
     * Sends the BLE image. The status is set to BLE and saved, so a restart or showRebootDialog
     * knows which stage was cut off.
     */
    private void startOtaBLEUpdate(String filename) {
        // Start OTA for the BLE
        isUpdateBle = true;
        otaStatusData.setStatus(otaStatusData.BLE);
        PersionUtis.savePersionData(getActivity());
        L.d(TAG_OTA, "startOtaBLEUpdate filename = " + filename);
        File file = new File(filename);
        if (file.exists()) {
            L.d(TAG_OTA, "BLE文件存在");
            updateInstance ins = new updateInstance();
            ins.bleInterfaceInit(mBluetoothLeService.getBluetoothGatt());
            if (updateManager.otaStart(filename, ins) == bleGlobalVariables.otaResult.OTA_RESULT_SUCCESS) {
                updateProgress("BLE 升级", generateDisplayMsg("BLE 升级中...", 0, 0));
            } else {
                if (mLoading != null) {
                    L.d(TAG, "mLoading dismiss");
                    mLoading.dismiss();
                }
                L.d(TAG_OTA, "开始BLE升级失败");
                T.show(getString(R.string.start_ble_ota_fail));
            }
        } else {
            L.d(TAG_OTA, "BLE文件不存在");
            T.show(getString(R.string.not_find_ble));
            if (mLoading != null) {
                L.d(TAG, "mLoading dismiss");
                mLoading.dismiss();
            }
        }
    }

    /**
     * Actions of the OTA link, each handled in mGattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quintic.ble.ota.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.quintic.ble.ota.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.quintic.ble.ota.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.quintic.ble.ota.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.quintic.ble.ota.ACTION_WRITE_STATUS");
        return intentFilter;
    }

    /**
     * True when the connected GATT offers the OTA service UUID; startOTA sends nothing without it.
     */
    private boolean isOtaServiceSupported() {
        BluetoothGattService localBluetoothGattService = mBluetoothLeService.getGattService(bleGlobalVariables.UUID_QUINTIC_OTA_SERVICE);
        if (localBluetoothGattService == null)
            return false;
        return true;
    }

    /**
     * Starts a new polling thread and shows the progress dialog, or reuses it if it is showing.
     * Assigning updateThread also retires an earlier poller, because its loop runs only while it
     * is the current updateThread; this is how the BLE poller stops when the MCU stage starts.
     */
    public void updateProgress(String title, String message) {
        L.d(TAG_OTA, "updateProgress");
        mStopUpdate = false;
        updateThread = new Thread(update);
        updateThread.start();
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new OTAProgressDialog(getActivity());
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
        }
        progressDialog.setMessage(message);
        progressDialog.setTitle(title);
    }

    /**
     * Connects as soon as the service is bound. An initialize failure is only reported through
     * L.d, and connect is still called.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            L.d(TAG_OTA, "onServiceConnected");
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                L.d(TAG_OTA, "Unable to initialize Bluetooth");
            }
            mBluetoothLeService.connect(PersionUtis.persionData.getMacAdress());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            L.d(TAG_OTA, "onServiceDisconnected");
            mBluetoothLeService = null;
        }
    };

    /**
     * Drives the OTA link. A disconnect stops otaManager and the poller and schedules a retry.
     * Service discovery starts the update. Notifications and write completions are passed back to
     * otaManager.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status;
            final String action = intent.getAction();
            if ("com.quintic.ble.ota.ACTION_GATT_CONNECTED".equals(action)) {

            } else if ("com.quintic.ble.ota.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A dropped OTA link ends this attempt; againOTA decides whether to reconnect or
                // to ask for Bluetooth.
                L.d(TAG_OTA, "ACTION_GATT_DISCONNECTED");
                updateManager.otaStop();
                mStopUpdate = true;
                L.d(TAG_OTA, "连接失败");
                L.d(TAG_OTA, "PersionUtis.persionData.isOTA() = "+otaStatusData.toString());
                againOTA();

            } else if ("com.quintic.ble.ota.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                L.d(TAG_OTA, "ACTION_GATT_SERVICES_DISCOVERED");
                startOTA();

            } else if ("com.quintic.ble.ota.ACTION_DATA_AVAILABLE".equals(action)) {

                L.d(TAG_OTA, "BluetoothLeService.ACTION_DATA_AVAILABLE");
                byte[] notifyData = intent.getByteArrayExtra("com.quintic.ble.ota.EXTRA_DATA");
                updateManager.otaGetResult(notifyData);

            } else if ("com.quintic.ble.ota.ACTION_WRITE_STATUS".equals(action)) {

                // 0 means the write succeeded. The 0xFF default makes a missing extra count as a
                // failure, which stops polling and shows the error in the progress dialog.
                status = intent.getIntExtra("com.quintic.ble.ota.ACTION_WRITE_STATUS", 0xFF);
                if (status == 0) {
                    updateManager.notifyWriteDataCompleted();
                } else {
                    String errCode = "Gatt write fail,errCode:" + String.valueOf(status);
                    SendUpdateMsg(ERROR_CODE, "ERROR_CODE", errCode);
                    mStopUpdate = true;
                }

            }
        }
    };

    /**
     * Ends the polling loop after completion, an error or a disconnect.
     */
    private boolean mStopUpdate = false;
    private volatile Thread updateThread;
    /**
     * Tells mHandler which image is being sent, so progress and completion map to the right stage.
     */
    private boolean isUpdateBle = true;
    /**
     * Runs on the thread started by updateProgress. Every 100 ms it reads progress from otaManager
     * into extra, whose first three slots hold percent, byte rate and elapsed time, and posts it
     * as UPDATE_DATA. Any non-success result stops the transfer and schedules againOTA on the UI
     * thread.
     */
    Runnable update = new Runnable() {
        @Override
        public void run() {
            int[] extra = new int[8];
            while (!mStopUpdate && Thread.currentThread() == updateThread) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!Thread.currentThread().isInterrupted()) {
                    bleGlobalVariables.otaResult ret = updateManager.otaGetProcess(extra);
                    if (ret == bleGlobalVariables.otaResult.OTA_RESULT_SUCCESS) {
                        SendUpdateMsg(UPDATE_DATA, "UPDATE_DATA", extra);
                    } else {
                        L.d(TAG_OTA, "OTA_RESULT_SUCCESS 失败" + otaError2String(ret));
                        updateManager.otaStop();
                        mStopUpdate = true;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                againOTA();
                            }
                        });
                    }
                }
            }
        }
    };
    /**
     * Static, so one progress dialog is shared by every instance of this fragment.
     */
    private static OTAProgressDialog progressDialog;
    boolean isOTADouble = false;
    /**
     * Runs on the looper of the thread that creates the fragment and steps through the OTA stages:
     * UPDATE_DATA progress, ERROR_CODE text, 5 after download, and 6 to start the MCU image.
     * percent, byteRate and elapsedTime keep the last progress, so an error message can reuse it.
     */
    private Handler mHandler = new Handler() {
        int percent = 0, byteRate = 0, elapsedTime = 0;

        @Override
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isInterrupted())
                return;
            switch (msg.what) {
                case UPDATE_DATA:
                    int[] extras = msg.getData().getIntArray("UPDATE_DATA");
                    percent = extras[0];
                    byteRate = extras[1];
                    elapsedTime = extras[2];
                    L.d(TAG_OTA, "percent = " + percent + " , byteRate = " + byteRate + " , elapsedTime = " + elapsedTime);
                    // The stage is saved on every update. For the MCU image, percent 0 means
                    // MCU_BEGIN until writing has started; after that the status stays MCU_ING
                    // even if 0 is reported again.
                    if(isUpdateBle){
                        otaStatusData.setStatus(otaStatusData.BLE);
                    }else {
                        if (percent == 0&&otaStatusData.getStatus()!=otaStatusData.MCU_ING) {
                            otaStatusData.setStatus(otaStatusData.MCU_BEGIN);
                        } else {
                            otaStatusData.setStatus(otaStatusData.MCU_ING);
                        }
                    }
                    PersionUtis.savePersionData(getActivity());
                    // With two images, each fills half of the bar: BLE at 40 percent shows 20, and
                    // MCU at 40 percent shows 70.
                    if (isUpdateTwoFile){
                        if (isUpdateBle) {
                            progressDialog.setProgress(percent/2);
                        } else {
                            progressDialog.setProgress(percent/2+50);
                        }
                        progressDialog.setMessage(generateDisplayMsg("更新中...", elapsedTime, byteRate));
                    }else {
                        progressDialog.setProgress(percent);
                        progressDialog.setMessage(generateDisplayMsg("更新中...", elapsedTime, byteRate));
                    }
                        // isOTADouble lets the 100% branch run only once, even if several 100%
                        // reports arrive. Any lower percentage, and each start (startOTA), rearms it.
                        if (percent == 100) {
                            if(!isOTADouble){
                                isOTADouble = true;
                                // BLE finished: message 6 starts the MCU image on the same link.
                                if(isUpdateBle){
                                    mHandler.sendEmptyMessage(6);
                                }else {
                                    L.d(TAG_OTA, "OTA 完毕");
                                    L.d(TAG_OTA, "保存最新的版本信息");
                                    // MCU finished: the OTA link is released. Two seconds later
                                    // the stage goes back to NORMAL, the new version is saved, the
                                    // normal link is reopened with isNeedRefreshDevice set so
                                    // device info is read again, and a success record is sent
                                    // through CKUserTrackUtils.
                                    mStopUpdate = true;
                                    closeService();
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            if(progressDialog!=null){
                                                progressDialog.dismiss();
                                            }
                                            otaStatusData.setStatus(otaStatusData.NORMAL);
                                            PersionUtis.persionData.setDeviceVersion(version);
                                            PersionUtis.savePersionData(getActivity());
                                            T.show(getString(R.string.ota_success));
                                            isDevUpdate = false;
                                            devUpdateImageView.setVisibility(View.GONE);
                                            isNeedRefreshDevice = true;
                                            DevConUtils.instance().connect(PersionUtis.persionData.getMacAdress());
                                            DevConUtils.instance().setCycle(true);
                                            Device mDevice = DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress());
                                            DeviceProperty deviceProperty = mDevice.getDeviceProperty();
                                            Map<String, String> map = new HashMap();
                                            map.put("success", "1");
                                            map.put("ota_version", version);
                                            map.put("watch_model", deviceProperty.getDeviceModel());
                                            CKUserTrackUtils.sendUTData("watch_ota_update", map);
                                        }
                                    }, 2000);

                                }
                            }

                        }else {
                            isOTADouble = false;
                        }

                    break;
                // Shows the write error together with the last known percent, time and rate.
                case ERROR_CODE:
                    String errStr = "Update Fail: " + msg.getData().getString("ERROR_CODE");
                    progressDialog.setProgress(percent);
                    progressDialog.setMessage(generateDisplayMsg(errStr, elapsedTime, byteRate));
                    break;

                // After the download, status MCU_ING opens the OTA link directly without sending
                // the OTA command; any other status sends the command first.
                case 5:{
                    if(otaStatusData.getStatus()==otaStatusData.MCU_ING){
                        conDevice();
                    }else {
                        OTA();
                    }
                }

                    break;
                // Starts the MCU image, either after the BLE image finished or when no BLE image
                // is needed.
                case 6:
                    startOtaMCUUpdate(binFileName);
                    break;
            }
        }
    };
    public final static int UPDATE_DATA = 1;
    public final static int ERROR_CODE = 2;

    /**
     * Builds the three-line dialog text; for example, title, 12 and 3400 give the title, then "12
     * s", then "3400 Bps".
     */
    private static String generateDisplayMsg(String title, int elapsedTime, int byteRate) {
        return new String(title + "\n" + elapsedTime + " s\n" + byteRate + " Bps");
    }

    /**
     * Releases the OTA link. Unregistering a receiver that was never registered throws, so that
     * error is swallowed, and all other errors here are swallowed too.
     */
    private void closeService() {
        try {
            if (mGattUpdateReceiver != null) {
                try {
                    getActivity().unregisterReceiver(mGattUpdateReceiver);
                } catch (Exception ex) {
                }
            }
            if (mServiceConnection != null) {
                getActivity().unbindService(mServiceConnection);
            }
            mBluetoothLeService = null;
        } catch (Exception e) {
        }
    }

    /**
     * Releases the OTA link and FotaUpdate when the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closeService();
        try {
            if (fotaUpdate != null) {
                fotaUpdate.Destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BluetoothLeService mBluetoothLeService;

    /**
     * Wraps progress or error data in a Message for mHandler, under the key the handler reads
     * back.
     */
    private void SendUpdateMsg(int type, String key, int[] value) {
        Message msg = new Message();
        msg.what = type;
        msg.getData().putIntArray(key, value);
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    private void SendUpdateMsg(int type, String key, String text) {
        Message msg = new Message();
        msg.what = type;
        msg.getData().putString(key, text);
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Turns an otaManager result into readable text for the L.d message in the polling loop.
     */
    private static String otaError2String(bleGlobalVariables.otaResult ret) {
        String result;
        L.d(TAG_OTA, "ret = " + ret);
        switch (ret) {
            case OTA_RESULT_SUCCESS:
                result = "SUCCESS";
                break;
            case OTA_RESULT_META_RESPONSE_TIMEOUT:
                L.d(TAG_OTA, "版本最新");
                result = "Wait meta packet response timeout";
                break;
            case OTA_RESULT_DATA_RESPONSE_TIMEOUT:
                L.d(TAG_OTA, "蓝牙断开连接");
                result = "Wait data packet response timeout";
                break;
            case OTA_RESULT_OPEN_FIRMWAREFILE_ERROR:
                result = "Open firmware file failed";
                break;
            case OTA_RESULT_SEND_META_ERROR:
                result = "Send meta data error";
                break;
            case OTA_RESULT_FW_SIZE_ERROR:
                result = "Transmission is failed,firmware file size error";
                break;
            case OTA_RESULT_FW_VERIFY_ERROR:
                result = "Transmission is failed,verify failed";
                break;
            case OTA_RESULT_PKT_CHECKSUM_ERROR:
                result = "Transmission is failed,firmware checksum error";
                break;
            case OTA_RESULT_DEVICE_NOT_SUPPORT_OTA:
                result = "The OTA function is disabled by the server";
                break;
            case OTA_RESULT_PKT_LEN_ERROR:
                result = "Transmission is failed,packet length error";
                break;
            case OTA_RESULT_RECEIVED_INVALID_PACKET:
                result = "Transmission is failed,received invalid packet";
                break;
            default:
                result = "Unknown error";
                break;
        }
        return result;
    }

    //解压缩功能
    //将zipFile的文件解压缩至folderPath目录下
    public void upZipFile(File zipFile, String folderPath) throws Exception {
        // Extracts every entry into folderPath, creating folders as needed, and records which
        // entries are the MCU image and the BLE image. Each target is checked with
        // checkInsideFolder before it is created, so any entry that resolves outside the folder
        // aborts the whole unzip with IOException.
        L.d(TAG, "folderPath = " + folderPath);
        File desDir = new File(folderPath);
        if (!desDir.exists()) {
            desDir.mkdirs();
        }
        ZipFile zf = new ZipFile(zipFile);
        try {
            for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                if (entry.isDirectory()) {
                    String tmpStr = folderPath + File.separator + entry.getName();
                    // Entry names are read as ISO-8859-1 bytes and decoded as GB2312 before they
                    // become file paths.
                    String tmpStr_GBK = new String(tmpStr.getBytes("8859_1"), "GB2312");
                    File entryDir = new File(tmpStr_GBK);
                    checkInsideFolder(desDir, entryDir);
                    entryDir.mkdirs();
                    continue;
                }
                String str = folderPath + entry.getName();
                checkInsideFolder(desDir, new File(new String(str.getBytes("8859_1"), "GB2312")));
                InputStream in = zf.getInputStream(entry);
                try {
                    String zName = entry.getName();
                    L.d(TAG, "zName = " + zName);
                    // The first match wins: a name containing wearable_ref_device becomes the MCU
                    // image, and one containing ble_ becomes the BLE image. Both keep the path
                    // before re-encoding. If an archive has neither, the fields keep their earlier
                    // values.
                    if (zName.indexOf("wearable_ref_device") > -1) {
                        binFileName = str;
                        L.d(TAG, "binFileName = " + binFileName);
                    } else if (zName.indexOf("ble_") > -1) {
                        bleFileName = str;
                        L.d(TAG, "bleFileName = " + bleFileName);
                    }
                    str = new String(str.getBytes("8859_1"), "GB2312");//转换文件名编码
                    File desFile = new File(str);
                    // An existing file is overwritten, since FileOutputStream truncates it.
                    if (!desFile.exists()) {
                        desFile.createNewFile();
                    }
                    OutputStream out = new FileOutputStream(desFile);
                    try {
                        byte buffer[] = new byte[1024];
                        int realLength;
                        while ((realLength = in.read(buffer)) > 0) {
                            out.write(buffer, 0, realLength);
                            out.flush();
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            zf.close();
        }
    }

    /**
     * Compares canonical paths, so ".." parts and links are resolved first. With dir /a/b, the
     * file /a/b/x passes, while /a/bx and /a/c fail.
     */
    private static void checkInsideFolder(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
            throw new IOException("Zip entry outside target folder: " + file.getPath());
        }
    }

    /**
     * isTryAgainOTA merges several failure signals from one broken link, such as a disconnect
     * broadcast and a poll error, into one retry. otaAgainNumber counts retries since the last
     * OTA() call or manual resume.
     */
    boolean isTryAgainOTA = false;
    int otaAgainNumber = 0;
    int otaAgainMaxNumber = 4;

    /**
     * Schedules one retry per broken link: the counter goes up, and after 2 seconds the OTA link
     * is released. If Bluetooth is on, againConDevice reopens it; otherwise the user is asked to
     * turn Bluetooth on.
     */
    private void againOTA() {
        if(!isTryAgainOTA){
            otaAgainNumber = otaAgainNumber + 1;
            L.d(TAG_OTA, "againOTA, isTryAgainOTA = "+ isTryAgainOTA + " , otaAgainNumber = "+ otaAgainNumber);
            isTryAgainOTA = true;
            L.d(TAG_OTA, "暂停，等待所有的触发，等待2s");
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    L.d(TAG_OTA, "释放蓝牙连接后，等待2s");
                    closeService();
                    L.d(TAG_OTA, "判断蓝牙状态");
                    if (BluetoothUtils.isBluetoothOpen()) {
                        againConDevice();
                    } else {
                        noteBluetoothClose();
                    }
                }
            }, 2000);
        }

    }

    /**
     * Waits 5 seconds, then reconnects unless the counter exceeds otaAgainMaxNumber. With a limit
     * of 4, failures 1 to 4 each reconnect, and the fifth shows the recovery dialog.
     */
    private void againConDevice() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (otaAgainNumber > otaAgainMaxNumber) {
                    showRebootDialog();
                } else {
                    conDevice();
                }
            }
        }, 5000);
    }
    PopNotCloseDialog popNotCloseDialog;
    /**
     * Shown when Bluetooth is off during a retry. Its button does nothing but call T.show until
     * Bluetooth is on; then it resets the counter and reconnects.
     */
    private void noteBluetoothClose() {
        if (progressDialog != null) {
            L.d(TAG_OTA, "进度条消失");
            progressDialog.dismiss();
        }
        L.d(TAG_OTA, "开启新的弹框");
        popNotCloseDialog = new PopNotCloseDialog();
        popNotCloseDialog.show(getActivity(), view, R.string.ota_error_bluetooth_disconnect, R.string.sure);
        popNotCloseDialog.setOnClickListener(new PopNotCloseDialog.OnClickListener() {
            @Override
            public void delete() {
                if (!BluetoothUtils.isBluetoothOpen()) {
                    T.show(getString(R.string.ota_bluth_close));
                } else {
                    otaAgainNumber = 0;
                    popNotCloseDialog.close();
                    if (mLoading == null) {
                        mLoading = LoadDialog.createLoadingDialog(getActivity(), getString(R.string.note), getString(R.string.ota_connect_bluetooth));
                        mLoading.show();
                    }
                    conDevice();
                }
            }
        });
    }

    /**
     * Final recovery after too many retries; the advice depends on the stage. For BLE or
     * MCU_BEGIN, the button reconnects the normal link and resets the stage to NORMAL. For
     * MCU_ING, the button closes every activity and kills the process after 500 ms, leaving
     * MCU_ING saved so checkOTAStatus resumes on the next launch.
     */
    private void showRebootDialog() {
        if (mLoading != null) {
            mLoading.dismiss();
            mLoading = null;
        }
        if (progressDialog != null) {
            L.d(TAG_OTA, "进度条消失");
            progressDialog.dismiss();
        }
        popNotCloseDialog = new PopNotCloseDialog();
        if (otaStatusData.getStatus()==otaStatusData.BLE||otaStatusData.getStatus()==otaStatusData.MCU_BEGIN) {
            L.d(TAG_OTA, "提示手表可以还原");
            if(DeviceModel.isYK()){
                popNotCloseDialog.show(getActivity(), view, R.string.ota_ble_a1002_fail, R.string.sure);
            }else {
                popNotCloseDialog.show(getActivity(), view, R.string.ota_ble_fail, R.string.sure);
            }
        }else if(otaStatusData.getStatus()==otaStatusData.MCU_ING){
            L.d(TAG_OTA, "提示手表重启自动升级");
            if(DeviceModel.isYK()) {
                popNotCloseDialog.show(getActivity(), view, R.string.restart_app_a1002, R.string.sure);
            }else {
                popNotCloseDialog.show(getActivity(), view, R.string.restart_app, R.string.sure);
            }
        }
        // Records a failed update with the version the watch still reports.
        Device mDevice = DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress());
        DeviceProperty deviceProperty = mDevice.getDeviceProperty();
        Map<String, String> map = new HashMap();
        map.put("success", "0");
        map.put("ota_version", deviceProperty.getVersion());
        map.put("watch_model", deviceProperty.getDeviceModel());
        CKUserTrackUtils.sendUTData("watch_ota_update", map);
        popNotCloseDialog.setOnClickListener(new PopNotCloseDialog.OnClickListener() {
            @Override
            public void delete() {
                popNotCloseDialog.close();
                if (otaStatusData.getStatus()==otaStatusData.BLE||otaStatusData.getStatus()==otaStatusData.MCU_BEGIN) {
                    L.d(TAG,"BLE连接手表");
                    isNeedRefreshDevice = true;
                    DevConUtils.instance().setCycle(true);
                    DevConUtils.instance().connect(PersionUtis.persionData.getMacAdress());
                    otaStatusData.setStatus(otaStatusData.NORMAL);
                    PersionUtis.savePersionData(getActivity());
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            app.finishAllActivity();
                            app.killProcess();
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * Loads the saved stage. MCU_ING means the MCU image was cut off, so a user-driven version
     * check starts after 500 ms to resume it; any other stage opens the normal link.
     */
    private void checkOTAStatus() {
        otaStatusData = PersionUtis.persionData.getOtaStatusData();
        L.d(TAG, otaStatusData.toString());
        if (otaStatusData.getStatus()==otaStatusData.MCU_ING) {//mcu升级失败了必须继续OTA
            L.d(TAG, "mcu升级失败了必须继续OTA");
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    getUploadInfo(PersionUtis.persionData.getMacAdress(),true);
                }
            }, 500);
        } else {
            DevConUtils.instance().connect(PersionUtis.persionData.getMacAdress());
            DevConUtils.instance().setCycle(true);
        }

    }
    /**
     * Builds HomeUtils, the banner and the second-city label, restores the switch states, runs the
     * first-connection burst if already connected, and then checks the bound device, creates
     * FotaUpdate and resumes any pending update. An exception ends the method, so any later step
     * is skipped.
     */
    private void initValue() {
        try {
            homeUtils = new HomeUtils(getActivity(),app);
            homeUtils.checkSdkInit(viewTime);
            L.d(TAG, "initValue");
            homeUtils.showBanner(bannerViewPager, new int[]{R.drawable.banner_new1, R.drawable.banner_new2});
            String secondCity = homeUtils.getSecondCity(getActivity(), PersionUtis.persionData.getSecondCityId());
            if (TextUtils.isEmpty(secondCity)) {
                if (TextUtils.isEmpty(PersionUtis.persionData.getSecondCityName())) {
                    tvSecondCity.setText("");
                } else {
                    tvSecondCity.setText(PersionUtis.persionData.getSecondCityName());
                }
            } else {
                // getSecondCity returns "name,offsetHours". The stored offset is the city's
                // minutes minus the phone's minutes, including DST; for example, a phone at UTC+8
                // (480) and a city at -5 (-300) give -780.
                tvSecondCity.setText(secondCity.split(",")[0]);
                TimeZone tz = TimeZone.getDefault();
                int minNow = tz.getRawOffset() / (60 * 1000);
                if (tz.inDaylightTime(new Date())) {
                    minNow += tz.getDSTSavings() / (60 * 1000);
                }
                int minSecond = (int) (Float.valueOf(secondCity.split(",")[1]) * 60);
                PersionUtis.persionData.setSecondTime(minSecond - minNow);

            }
            // Listeners are attached after setChecked, so restoring the saved values does not send
            // them to the watch.
            SettingData settingData = PersionUtis.persionData.getSettingData();
            if (settingData == null) {
                settingData = new SettingData();
                PersionUtis.persionData.setSettingData(settingData);
            }
            sbVibration.setChecked(settingData.isVibrator());
            sbStep.setChecked(settingData.isStepcount());
            sbVibration.setOnCheckedChangeListener(sbVibrationOnCheckedChangeListener);
            sbStep.setOnCheckedChangeListener(sbStepOnCheckedChangeListener);
            if (DevConUtils.instance().isConnected()) {
                setLevelEnabled(true);
                if (isFrist) {
                    L.d(TAG, "第一次连接");
                    SendDataUtils.instance().setStart();
                    homeUtils.sendTime(getActivity());
                    //向手表同步通知开关
                    homeUtils.synNoticeToDevice(getActivity());
                    getBattery(true, 1);
                    JSONObject jsonObject = JsonUtils.getStepDeviceSendFromApp(TimeProcess.getTodayStartTime());
                    SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_STEP, true, TypeCode.MOVE_REFRESH_TODAY);
                    SendDataUtils.instance().addSendData(sendData);
                    jsonObject = JsonUtils.getStepDeviceSendFromApp(TimeProcess.getSevenStartDay());
                    SendData sendData1 = new SendData(jsonObject, SendCategory.CATEGORY_STEP, true, TypeCode.MOVE_GET_SEVEN_DAY);
                    SendDataUtils.instance().addSendData(sendData1);
                    refreshDeviceProperty();
                    isFrist = false;
                }
            } else {
                setLevelEnabled(false);
            }
            setDeviceModel();
            fotaUpdate = new FotaUpdate(getActivity(), PersionUtis.persionData.getMacAdress());
            checkOTAStatus();
            getVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables the switches only while connected. On disconnect the gauge turns gray, and the label
     * says connecting if Bluetooth is on, or not connected if it is off.
     */
    private void setLevelEnabled(boolean isEnabled) {
        sbVibration.setEnabled(isEnabled);
        sbStep.setEnabled(isEnabled);
        if (isEnabled) {
            tvCon.setText(R.string.connection);
        } else {
            ccPower.setVisibility(View.GONE);
            noLevelImageView.setVisibility(View.VISIBLE);
            tvPower.setTextColor(getActivity().getResources().getColor(R.color.gray));
            tvPower.setText(R.string.get_bat_ing);
            if (BluetoothUtils.isBluetoothOpen()) {
                tvCon.setText(R.string.connectioning);
            } else {
                tvCon.setText(R.string.un_connection);
            }

        }

    }

    /**
     * If no device record or model exists, clears the binding and opens FindDeviceActivity.
     * Otherwise shows "TIMEPIECE · " plus characters 8 to 11 of the MAC address without colons;
     * for example, AA:BB:CC:DD:EE:FF gives EEFF. Model A1001 hides the second-city row, the
     * set-time entry and the time view.
     */
    private void setDeviceModel() {
        try {
            L.d(TAG, "setDeviceModel adress = " + PersionUtis.persionData.getMacAdress());
            Device mDevice = DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress());
            if (mDevice == null || mDevice.getDeviceProperty() == null || mDevice.getDeviceProperty().getDeviceModel() == null) {
                PersionUtis.clearBindData(getActivity());
                app.finishAllActivity();
                startActivity(new Intent(getActivity(), FindDeviceActivity.class));
                DevConUtils.instance().disconnectCon();
            } else {
                DeviceProperty deviceProperty = mDevice.getDeviceProperty();
                L.d(TAG, deviceProperty.toString());
                String macName = "";
                String macAdress = "";
                if (!TextUtils.isEmpty(PersionUtis.persionData.getMacAdress())) {
                    macAdress = PersionUtis.persionData.getMacAdress().replace(":", "").substring(8, 12);
                }
                if (deviceProperty.getDeviceModel().equals("A1001")) {
                    rlSecondCity.setVisibility(View.GONE);
                    tvSetTime.setVisibility(View.GONE);
                    viewTime.setVisibility(View.GONE);
                    macName = "TIMEPIECE · " + macAdress;

                } else {
                    rlSecondCity.setVisibility(View.VISIBLE);
                    tvSetTime.setVisibility(View.VISIBLE);
                    viewTime.setVisibility(View.VISIBLE);
                    macName = "TIMEPIECE · " + macAdress;
                }
                tvDeviceName.setText(macName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean isAppUpdate = false;
    String name;
    /**
     * Registers for EventBus, finds the views and wires the clicks. Most buttons are disabled for
     * enabledFalseTime ms after a tap, so a double tap runs the action once.
     */
    private void initUI() {
        app = (BaseApplication) getActivity().getApplication();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        noLevelImageView = (ImageView) view.findViewById(R.id.noLevelImageView);
        timeClock = (QAnalogClock) view.findViewById(R.id.timeClock);
        tvDeviceName = (TextView) view.findViewById(R.id.tvDeviceName);
        tvPower = (TextView) view.findViewById(R.id.tvPower);
        tvCon = (TextView) view.findViewById(R.id.tvCon);
        tvSecondCity = (TextView) view.findViewById(R.id.tvSecondCity);
       final TextView tvPersionInfo = (TextView) view.findViewById(R.id.tvPersionInfo);
        tvPersionInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvPersionInfo.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tvPersionInfo.setEnabled(true);
                    }
                }, enabledFalseTime);
                homeUtils.showPersionInfo();
            }
        });
        final TextView tvMovingTarget = (TextView) view.findViewById(R.id.tvMovingTarget);
        tvMovingTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvMovingTarget.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tvMovingTarget.setEnabled(true);
                    }
                }, enabledFalseTime);
                homeUtils.showMoveTarget(getActivity());
            }
        });
        viewTime = view.findViewById(R.id.viewTime);
        rlSecondCity = (RelativeLayout) view.findViewById(R.id.rlSecondCity);
        rlSecondCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlSecondCity.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        rlSecondCity.setEnabled(true);
                    }
                }, enabledFalseTime);
                startActivityForResult(new Intent(getActivity(), SecondCityActivity.class), 1);
            }
        });

        final TextView tvLostPhone = (TextView) view.findViewById(R.id.tvLostPhone);
        tvLostPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvLostPhone.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tvLostPhone.setEnabled(true);
                    }
                }, enabledFalseTime);
                startActivity(new Intent(getActivity(), LostActivity.class));
            }
        });
        tvSetTime = (TextView) view.findViewById(R.id.tvSetTime);
        tvSetTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvSetTime.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tvSetTime.setEnabled(true);
                    }
                }, enabledFalseTime);
                startActivity(new Intent(getActivity(), SetTimeActivity.class));
            }
        });
        llSet = (LinearLayout) view.findViewById(R.id.llSet);
        final TextView tvRemindNoti = (TextView) view.findViewById(R.id.tvRemindNoti);
        tvRemindNoti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvRemindNoti.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tvRemindNoti.setEnabled(true);
                    }
                }, enabledFalseTime);
                homeUtils.showNotice(getActivity());
            }
        });
        sbVibration = (SwitchButton) view.findViewById(R.id.sbVibration);
        sbStep = (SwitchButton) view.findViewById(R.id.sbStep);
        final TextView tvUpgrade = (TextView) view.findViewById(R.id.tvUpgrade);//手表升级按钮
        tvUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvUpgrade.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tvUpgrade.setEnabled(true);
                    }
                }, enabledFalseTime);
                // Checks the network, Bluetooth and the link, in that order. A cached update
                // reopens its prompt. Otherwise a user-driven check runs, unless
                // app.sdkInitErrorCode equals "20000".
                if (!NetUtils.isConnected(getActivity())) {
                    T.show(getString(R.string.not_net));
                }else if (!BluetoothUtils.isBluetoothOpen()) {
                    T.show(getString(R.string.home_blue_off));
                } else if (!DevConUtils.instance().isConnected()) {
                    T.show(getString(R.string.home_need_reconn));
                } else if(isDevUpdate) {//有升级包
                    showNewVersionNote(PersionUtis.persionData.getMacAdress(),updateDevInfo);
                }else {
                    if(app.sdkInitErrorCode.equals("20000")){
                        T.show(getString(R.string.init_net_fail));
                    }else {
                        getUploadInfo(PersionUtis.persionData.getMacAdress(),true);
                    }
                }
            }
        });
        ccPower = (CustomClipLoading) view.findViewById(R.id.ccPower);
        bannerViewPager = (ViewPager) view.findViewById(R.id.bannerViewPager);
        srlHome = (SwipeRefreshLayout) view.findViewById(R.id.srlHome);
        srlHome.setColorSchemeColors(Color.BLACK);
        // A refresh re-syncs the time and reads the battery. The spinner stops at once, because
        // the results arrive as events. When DeviceModel.isYK() is true, the second-city offset is
        // recomputed as in initValue and the notices are resent with it.
        srlHome.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                homeUtils.sendTime(getActivity());
                getBattery(true, 1);
                srlHome.setRefreshing(false);
                if(DeviceModel.isYK()){
                    String secondCity = homeUtils.getSecondCity(getActivity(), PersionUtis.persionData.getSecondCityId());
                    L.d(TAG, "secondCity = "+secondCity);
                    if (!TextUtils.isEmpty(secondCity)){
                        TimeZone tz = TimeZone.getDefault();
                        int minNow = tz.getRawOffset() / (60 * 1000);
                        if (tz.inDaylightTime(new Date())) {
                            minNow += tz.getDSTSavings() / (60 * 1000);
                        }
                        int minSecond = (int) (Float.valueOf(secondCity.split(",")[1]) * 60);
                        PersionUtis.persionData.setSecondTime(minSecond - minNow);
                    }
                    homeUtils.synNoticeToDevice(getActivity());
                }

            }
        });
        appUpdateImageView = (ImageView) view.findViewById(R.id.appUpdateImageView);
        devUpdateImageView = (ImageView) view.findViewById(R.id.devUpdateImageView);
        final TextView tvAppUpgrade = (TextView) view.findViewById(R.id.tvAppUpgrade);
        tvAppUpgrade.setOnClickListener(new View.OnClickListener() {//APP 升级按钮
            @Override
            public void onClick(View v) {
                tvAppUpgrade.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tvAppUpgrade.setEnabled(true);
                    }
                }, enabledFalseTime);

                if (!NetUtils.isConnected(getActivity())) {
                    T.show(getString(R.string.not_net));
                }else if (isAppUpdate) {
                    showUpdateDialog(name);
                } else {
                    T.show(getString(R.string.is_new_version));
                }
            }
        });
        view.findViewById(R.id.tvGeneral).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), GeneralActivity.class));
            }
        });
    }



    String value;
    /**
     * Fetches the app version page on a background thread. Only the text from the first "{" to the
     * first "}" is parsed, so the JSON must be flat; value and name are read from it. If value as
     * a float is above the installed versionName, for example 1.3 over 1.2, the badge and the
     * dialog appear on the UI thread. Any error is only printed.
     */
    private void getVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpurlconnection = null;
                BufferedReader br = null;
                try {
                    URL url = new URL(VERSION_URL);
                    httpurlconnection = (HttpURLConnection) url.openConnection();
                    httpurlconnection.setRequestMethod("GET");
                    httpurlconnection.setReadTimeout(5000);
                    br = new BufferedReader(new InputStreamReader(httpurlconnection.getInputStream()));
                    StringBuffer sb = new StringBuffer();
                    String string;
                    while ((string = br.readLine()) != null) {
                        sb.append(string);
                    }
                    String str = sb.toString();
                    int start = str.indexOf("{");
                    int end = str.indexOf("}");
                    str = str.substring(start, end + 1);
                    L.d(TAG, str);
                    JSONObject jsonObject = new JSONObject(str);
                    value = jsonObject.getString("value");
                    name = jsonObject.getString("name");
                    String versionName = AppUtils.getVersionName(getActivity());
                    float serviceValue = Float.valueOf(value);//服务器
                    float locatValue = Float.valueOf(versionName);//本地
                    if (serviceValue > locatValue) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isAppUpdate = true;
                                appUpdateImageView.setVisibility(View.VISIBLE);
                                if (isAppUpdate) {
                                    showUpdateDialog(name);
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (httpurlconnection != null) {
                        httpurlconnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * The confirm button opens APP_URL plus the URL-encoded name through ACTION_VIEW; the cancel
     * button only closes the dialog.
     */
    private void showUpdateDialog(final String name) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setCancelable(false);
        dialog.show();
        dialog.setTitle(R.string.note);
        dialog.setContentView(R.layout.dialog_update);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.note);
        TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);
        tvContent.setText(getString(R.string.is_update_app));
        TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
        tvDelete.setText(R.string.sure);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                Uri uri = Uri.parse(APP_URL + Uri.encode(name));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        tvCancel.setText(R.string.cancel);
        tvCancel.setVisibility(View.VISIBLE);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Sets the switch without firing its listener: the listener is detached, the value is set, and
     * the listener is reattached, so a rollback does not send again.
     */
    private void notiFail(final SwitchButton switchButton, final boolean b, final CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "notiFail : b = " + b);
                switchButton.setOnCheckedChangeListener(null);
                switchButton.setChecked(b);
                switchButton.setOnCheckedChangeListener(onCheckedChangeListener);
            }
        });
    }

    /**
     * Vibration toggle. With Bluetooth off or no link, the switch flips back and a Bluetooth
     * prompt or a reconnect starts. Otherwise every notice flag is sent with the new vibration
     * value, and the saved setting changes only when the result event succeeds.
     */
    CompoundButton.OnCheckedChangeListener sbVibrationOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!BluetoothUtils.isBluetoothOpen()) {
                BluetoothUtils.openBluetooth(getActivity());
                notiFail(sbVibration, isChecked ? false : true, sbVibrationOnCheckedChangeListener);
            } else if (!DevConUtils.instance().isConnected()) {
                T.show(getString(R.string.connect_device_fail));
                DevConUtils.instance().connect();
                notiFail(sbVibration, isChecked ? false : true, sbVibrationOnCheckedChangeListener);
            } else {
                SettingData settingData = PersionUtis.persionData.getSettingData();
                if (settingData == null) {
                    // A new SettingData supplies default flags for this send only; it is not
                    // stored.
                    settingData = new SettingData();
                }
                JSONObject jsonObject = JsonUtils.getSettingSendFromApp(settingData.isAll(), settingData.isCall(), settingData.isMessage(), settingData.isWechat(), settingData.isQq(), settingData.isTaobao(), settingData.isAlipay(), settingData.isOther(), isChecked, settingData.isStepcount(), settingData.isMissphone(), PersionUtis.persionData.getSecondTime());
                if (jsonObject == null) {
                    notiFail(sbVibration, isChecked ? false : true, sbVibrationOnCheckedChangeListener);
                    T.show(getActivity().getString(R.string.json_data_error));
                } else {
                    if (mLoading == null) {
                        mLoading = LoadDialog.createLoadingNoTextDialog(getActivity(), getString(R.string.note), getString(R.string.set_notice_ing));
                        mLoading.show();
                    }
                    isCheck = isChecked;
                    sendCompound = sendVibration;
                    SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_NOTICE, true);
                    SendDataUtils.instance().addSendData(sendData);
                }
            }
        }
    };

    /**
     * Step-count toggle. It follows the same rules as the vibration toggle, and it also sends the
     * chosen state through CKUserTrackUtils.ctrlClick.
     */
    CompoundButton.OnCheckedChangeListener sbStepOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!BluetoothUtils.isBluetoothOpen()) {
                BluetoothUtils.openBluetooth(getActivity());
                notiFail(sbStep, isChecked ? false : true, sbStepOnCheckedChangeListener);
            } else if (!DevConUtils.instance().isConnected()) {
                T.show(getString(R.string.connect_device_fail));
                DevConUtils.instance().connect();
                notiFail(sbStep, isChecked ? false : true, sbStepOnCheckedChangeListener);
            } else {
                SettingData settingData = PersionUtis.persionData.getSettingData();
                if (settingData == null) {
                    settingData = new SettingData();
                }
                JSONObject jsonObject = JsonUtils.getSettingSendFromApp(settingData.isAll(), settingData.isCall(), settingData.isMessage(), settingData.isWechat(), settingData.isQq(), settingData.isTaobao(), settingData.isAlipay(), settingData.isOther(), settingData.isVibrator(), isChecked, settingData.isMissphone(), PersionUtis.persionData.getSecondTime());
                if (jsonObject == null) {
                    notiFail(sbStep, isChecked ? false : true, sbStepOnCheckedChangeListener);
                    T.show(getActivity().getString(R.string.json_data_error));
                } else {
                    // isNeedShowDialog is false only when event type 21 turned the switch on. It
                    // is restored at once, so later taps show the dialog.
                    if (mLoading == null && isNeedShowDialog) {
                        mLoading = LoadDialog.createLoadingNoTextDialog(getActivity(), getString(R.string.note), getString(R.string.set_notice_ing));
                        mLoading.show();
                    }
                    isNeedShowDialog = true;
                    isCheck = isChecked;
                    sendCompound = sendStep;
                    SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_NOTICE, true);
                    SendDataUtils.instance().addSendData(sendData);
                    Map<String, String> map = new HashMap();
                    map.put("count_step", isCheck ? "1" : "0");
                    CKUserTrackUtils.ctrlClick(getClass().getName(), "count_step", map);
                }
            }
        }
    };

    /**
     * Unregisters from EventBus, matching the registration in initUI, and closes the clock view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        timeClock.close();

    }

    int enabledFalseTime = 200;
    @Override
    protected void lazyLoad() {
        try {
            L.d(TAG, "DeviceManager.instance().getAllDevices().size() = " + DeviceManager.instance().getAllDevices().size());
            Device mDevice ;
            if (DeviceManager.instance().getAllDevices().size() > 0) {
                mDevice = DeviceManager.instance().getDevice(0);
                if (mDevice == null) {
                    L.d(TAG, "Device NULL");
                } else {
                    L.d(TAG, mDevice.toString());
                    if (mDevice.getDeviceProperty() == null) {
                        L.d(TAG, "mDevice.getDeviceProperty() NULL");
                    } else {
                        L.d(TAG, mDevice.getDeviceProperty().toString());
                        if (mDevice.getDeviceProperty().getDeviceModel() == null) {
                            L.d(TAG, "mDevice.getDeviceProperty().getDeviceModel() NULL");
                        } else {
                            L.d(TAG, "mDevice.getDeviceProperty().getDeviceModel() = " + mDevice.getDeviceProperty().getDeviceModel());
                        }
                    }

                }
            }
            mDevice = DeviceManager.instance().getDevice(0);
            if (mDevice == null || mDevice.getDeviceProperty() == null || mDevice.getDeviceProperty().getDeviceModel() == null) {
                PersionUtis.clearBindData(getActivity());
                app = (BaseApplication) getActivity().getApplication();
                app.finishAllActivity();
                startActivity(new Intent(getActivity(), FindDeviceActivity.class));
                DevConUtils.instance().disconnectCon();
            } else {
                DeviceProperty deviceProperty = mDevice.getDeviceProperty();
                Map<String, String> map = new HashMap();
                map.put("ota_version", deviceProperty.getVersion());
                map.put("watch_model", deviceProperty.getDeviceModel());
                CKUserTrackUtils.pageEnter("Page_Homepage", map);
                isShow = true;
                startGetBattery();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the battery poll and sends a page-leave record when the page is hidden.
     */
    @Override
    protected void onInvisible() {
        super.onInvisible();
        isShow = false;
        stopGetBattery();
        CKUserTrackUtils.pageLeave("Page_Homepage");
    }

    Timer timer;
    boolean isShow = true;

    Handler tickHandler;

    /**
     * Starts the 10-second poll at most once; tickHandler being non-null marks it as running.
     */
    private void startGetBattery() {
        L.d(TAG, "startGetBattery");
        if (tickHandler == null && isShow) {
            tickHandler = new Handler();
            tickHandler.postDelayed(tickRunnable, 10000);
        }
    }

    private void stopGetBattery() {
        L.d(TAG, "stopGetBattery");
        if (tickHandler != null) {
            tickHandler.removeCallbacks(tickRunnable);
            tickHandler = null;
        }
    }

    /**
     * Every 10 seconds, while connected and charging, queues a silent read (type 0) if fewer than
     * 5 sends are pending, so polls do not pile up behind other sends. It reschedules itself even
     * after an exception, until stopGetBattery removes it.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (DevConUtils.instance().isConnected()) {
                    if (isCharging) {
                        L.d(TAG, "SendDataUtils.instance().sendDatas.size() = " + SendDataUtils.instance().sendDatas.size());
                        if (SendDataUtils.instance().sendDatas.size() < 5) {
                            L.d(TAG, "startGetBattery getBattery");
                            getBattery(false, 0);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            tickHandler.postDelayed(tickRunnable, 10000);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Advances the banner every 5 seconds from a Timer thread, posting the page change to the
        // UI thread; onPause cancels it.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bannerViewPager.setCurrentItem(bannerViewPager.getCurrentItem() + 1);
                    }
                });

            }
        }, 5000, 5000);
        homeUtils.backupInfo(getActivity());
        startGetBattery();
        if (DevConUtils.instance.isConnected()) {
            Log.d(TAG, "连接");
            setLevelEnabled(true);
        } else {
            Log.d(TAG, "未连接");
        }
        checkVersion();
    }
    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        stopGetBattery();
    }
    /**
     * Public entry that queues a notification for the watch. It passes false to both SendData and
     * addSendData, where the settings sends pass true.
     */
    public void sendData(String type, String details) {
        JSONObject jsonObject = JsonUtils.getNotificationFromApp(type, details);
        if (jsonObject == null) {
            L.d("json_data_error");
        } else {
            SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_NOTIFICATION, false);
            SendDataUtils.instance().addSendData(sendData, false);
        }
    }
    /**
     * Runs a silent version check when SP_VERSION_TIME differs from TimeProcess.getUploadTime. It
     * happens at most once per value of that stamp, because getUploadInfo writes the stamp when
     * the server answers.
     */
    public void checkVersion() {
        try {
            L.d(TAG, "checkVersion");
            String time = (String) SPUtils.get(getActivity(), "SP_VERSION_TIME", "");
            L.d(TAG, "time = " + time+" , "+TimeProcess.getUploadTime());
            if (!time.equals(TimeProcess.getUploadTime())) {
                getUploadInfo(PersionUtis.persionData.getMacAdress(),false);
            } else {
                L.d(TAG, "不用刷新版本");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
