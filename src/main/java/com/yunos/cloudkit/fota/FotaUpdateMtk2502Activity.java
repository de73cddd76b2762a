/*
 * Runs a firmware update for a watch through the wearable and FOTA libraries, on top of the shared
 * FotaUpdateActivity flow. onCreate reads the stored device MAC, initializes WearableManager and
 * registers a connection listener and a FOTA callback; onDestroy removes both. Pushing an update
 * only starts a connection. When the listener sees STATE_CONNECTED, it sends the downloaded
 * firmware file through FotaOperator. FotaOperator's progress and status callbacks then drive the
 * updating, finished and failed panels. These callbacks share the hasSend2Device flag and the
 * updateInfo kept from the latest-version panel.
 */
package com.yunos.cloudkit.fota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.mediatek.ctrl.fota.common.FotaOperator;
import com.mediatek.ctrl.fota.common.FotaVersion;
import com.mediatek.ctrl.fota.common.IFotaOperatorCallback;
import com.mediatek.wearable.WearableListener;
import com.mediatek.wearable.WearableManager;
import com.yunos.cloudkit.R;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.fota.mtk.LocalPxpFmpController;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.fotasdk.model.FotaRootXmlInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class FotaUpdateMtk2502Activity extends FotaUpdateActivity{
    private static String TAG = FotaUpdateMtk2502Activity.class.getSimpleName();
    private BluetoothDevice mDevice;
    /**
     * Set to true once FotaOperator reports status 2. Later STATE_CONNECTED events then skip
     * sending the firmware a second time.
     */
    private boolean hasSend2Device = false;
    /**
     * MAC taken from the stored DeviceInfo in onCreate and handed to connetDevice when the user
     * pushes the update.
     */
    private String mBtmac = "";

    /**
     * Registers the listener and callback on the shared WearableManager and FotaOperator
     * instances. The code relies on this pairing: every registration here is undone in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceInfo deviceInfo = SharedPreferencesUtil.getDeviceInfo(address);
        mBtmac = deviceInfo.getMac();
        CKLOG.Debug(TAG, "btmac=" + mBtmac);
        boolean isSuccess = WearableManager.getInstance().init(true, this.getApplicationContext(), "we had", R.xml.wearable_config);
        CKLOG.Debug(TAG, "WearableManager init " + isSuccess);
        LocalPxpFmpController.initPxpFmpFunctions(this);
        WearableManager.getInstance().registerWearableListener(mWearableListener);
        FotaOperator.getInstance(this).registerFotaCallback(mFotaCallback);
        CKLOG.Debug(TAG, "WearableManager init " + isSuccess);
    }

    /**
     * Unregisters both callbacks before disconnecting, so the shared instances stop calling into
     * this activity once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        WearableManager.getInstance().unregisterWearableListener(mWearableListener);
        FotaOperator.getInstance(this).unregisterFotaCallback(mFotaCallback);
        if (WearableManager.getInstance().isAvailable())  {
            WearableManager.getInstance().disconnect();
            CKLOG.Debug(TAG, "wearable is available");
        }
        super.onDestroy();
    }
    /**
     * The checkUpdate result is only logged. A RemoteException shows the error panel and returns
     * early, so the checking panel is shown only when the call went through.
     */
    @Override
    protected void checkNewVersion() {
        try {
            int result = updateService.checkUpdate();
            CKLOG.Debug(TAG, "checkupdate: " + result);
        } catch (RemoteException e) {
            UI_downloadErrorPanelShow(R.string.aliws_lack_info_notice);
            return;
        }
        UI_updateCheckingPanelShow();
    }

    /**
     * Sends nothing directly: it only starts the Bluetooth connection, and the actual transfer is
     * triggered from mWearableListener.onConnectChange.
     */
    @Override
    protected void updateNewVersionToDevice() {
        connetDevice(mBtmac);
    }

    private void connetDevice(String address) {
        // checkBluetoothAddress accepts only upper-case colon-separated form such as
        // "A1:B2:C3:D4:E5:F6". On failure only a toast is shown and the panels stay as they were.
        if(!BluetoothAdapter.checkBluetoothAddress(address)) {
            Toast.makeText(getApplicationContext(), "mac is error:"+address, Toast.LENGTH_LONG).show();
        }else {
            CKLOG.Debug(TAG, "connect device : "+address);
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = btAdapter.getRemoteDevice(address);
            WearableManager.getInstance().setRemoteDevice(device);
            WearableManager.getInstance().connect();
        }
    }

    @Override
    protected void cancelUpdateNewVersionToDevice() {
        CKLOG.Debug(TAG, "cancelUpdateNewVersionToDevice");
        finish();
    }

    /**
     * Keeps info in updateInfo, which later supplies the system version for locating the firmware
     * file and for saveVersion.
     */
    @Override
    protected void UI_LatesetVersionPanelShow(FotaRootXmlInfo info) {
        updateInfo = info;
        showPanel(true);
    }

    /**
     * Unlike the finished and failed panels, this leaves isDowningOrTransfering unchanged because
     * the transfer is still running.
     */
    private void UI_deviceUpdating() {
        UI_hideAllPanel();
        watchupdating.setVisibility(View.VISIBLE);
    }

    /**
     * Clears isDowningOrTransfering so the base activity no longer treats a transfer as in
     * progress.
     */
    private void UI_deviceUpdateFinished() {
        this.isDowningOrTransfering = false;
        UI_hideAllPanel();
        watchUpdateFinish.setVisibility(View.VISIBLE);
    }

    private void UI_deviceUpdateFailed() {
        this.isDowningOrTransfering = false;
        UI_hideAllPanel();
        watchUpdateFailed.setVisibility(View.VISIBLE);
    }

    /**
     * Only onConnectChange acts on events; the other overrides just log.
     */
    private WearableListener mWearableListener = new WearableListener() {
        @Override
        public void onDeviceScan(BluetoothDevice device) {
            CKLOG.Debug(TAG, "WearableListener onDeviceScan");
            CKLOG.Debug(TAG, device.getAddress()+":"+device.getName()+";type="+device.getType());
        }

        @Override
        public void onDeviceChange(BluetoothDevice device) {
            CKLOG.Debug(TAG, "WearableListener onDeviceChange");
        }

        // UI work is posted with runOnUiThread because this listener may be called off the UI
        // thread.
        @Override
        public void onConnectChange(int oldState, int newState) {
            CKLOG.Debug(TAG, "WearableListener onConnectChange:"+oldState+";"+newState);
            // 3: connected
            if(newState == WearableManager.STATE_CONNECTED) {
                CKLOG.Debug(TAG, "WearableListener STATE_CONNECTED");
                if (!hasSend2Device) {
                try {
                    // The firmware path combines the stored "FinalDownloadDir" preference,
                    // defaulting to "", with the system version of the pending update.
                    String downloadDir = new SharedPreferenceUtils(getApplicationContext()).getString("FinalDownloadDir", "");
                    // updateInfo is set in UI_LatesetVersionPanelShow. If it is still null, the
                    // exception is caught below, logged and ends in the failed panel.
                    String filepath = UpdateUtils.getFileLocation(downloadDir,updateInfo.getSystemVersion());
                    CKLOG.Debug(TAG,"fota file path = " + filepath);
                    // An empty path means no downloaded file was found for this version, so the
                    // download error panel is shown instead of starting a transfer.
                    if (!TextUtils.isEmpty(filepath)) {
                        FotaOperator.getInstance(FotaUpdateMtk2502Activity.this).sendFotaFirmwareData(5, filepath);
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                UI_downloadErrorPanelShow(R.string.alisw_downloading_failure_notice);
                            }
                        });
                    }
                }catch (Exception e) {
                    // Any failure while locating or sending the file ends in the failed panel.
                    CKLOG.Error(TAG, e.toString());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            UI_deviceUpdateFailed();
                        }
                    });
                }
            }
        // 4: connect failed
        }else  if(newState == WearableManager.STATE_CONNECT_FAIL) {
                // A failed connection shows a toast plus the failed panel; the user must push the
                // update again to retry.
                CKLOG.Debug(TAG, "WearableListener STATE_CONNECT_FAIL");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "failed to connect device", Toast.LENGTH_LONG).show();
                        UI_deviceUpdateFailed();
                    }
                });
            }
        }

        @Override
        public void onModeSwitch(int mode) {
            CKLOG.Debug(TAG, "WearableListener onModeSwitch");
        }
    };

    /**
     * Writes the update's system version into both version and internal version of the stored
     * DeviceInfo for address. It logs and skips the write when updateInfo is null.
     */
    private void saveVersion() {
        if (updateInfo != null) {
            DeviceInfo newdeviceInfo = SharedPreferencesUtil.getDeviceInfo(address);
            newdeviceInfo.setVersion(updateInfo.getSystemVersion());
            newdeviceInfo.setInternalVersion(updateInfo.getSystemVersion());
            SharedPreferencesUtil.setDeviceInfo(address, newdeviceInfo.toString());
            CKLOG.Debug(TAG, "set version:" + updateInfo.getSystemVersion()+",for "+address);
        } else {
            CKLOG.Debug(TAG, "update info is null");
        }
    }
    /**
     * Progress goes to the watch panel. Only onStatusReceived changes state; the remaining
     * overrides just log.
     */
    private IFotaOperatorCallback mFotaCallback = new IFotaOperatorCallback() {

        @Override
        public void onProgress(final int percent) {
            CKLOG.Debug(TAG, "IFotaOperatorCallback onProgress:" + percent);
            runOnUiThread(new Runnable() {
                public void run() {
                    UI_updateWatchPanelShow(percent);
                }
            });
        }

        @Override
        public void onConnectionStateChange(int newState) {
            CKLOG.Debug(TAG, "IFotaOperatorCallback onConnectionStateChange:" + newState);
        }

        // Codes that match no case fall to default and are ignored. Low battery (-7) only shows a
        // toast and leaves the current panel in place.
        @Override
        public void onStatusReceived(int newStatus) {
            CKLOG.Debug(TAG, "IFotaOperatorCallback onStatusReceived:" + newStatus);
            switch (newStatus) {
                // error statuses
                case -101:
                case -100:
                case -6:
                case -5:
                case -4:
                case -3:
                case -2:
                case -1:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            UI_deviceUpdateFailed();
                        }
                    });
                    break;
                // low battery
                case -7:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "low battery", Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
                // firmware is being transferred
                case 2:
                    // Set on the callback thread before the UI post, so a reconnect that arrives
                    // meanwhile already sees the flag.
                    hasSend2Device = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            UI_deviceUpdating();
                        }
                    });
                    break;
                // update finished
                case 3:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The finished panel is shown before the new version is saved. Both
                            // run on the UI thread, in this order.
                            UI_deviceUpdateFinished();
                            saveVersion();
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFotaTypeReceived(int type) {
            CKLOG.Debug(TAG, "IFotaOperatorCallback onFotaTypeReceived:" + type);
        }

        @Override
        public void onFotaVersionReceived(FotaVersion fotaVersion) {
            CKLOG.Debug(TAG, "IFotaOperatorCallback onFotaVersionReceived:" + fotaVersion.toString());
        }

        @Override
        public void onCustomerInfoReceived(String customerInfo) {
            CKLOG.Debug(TAG, "IFotaOperatorCallback onCustomerInfoReceived:" + customerInfo);
        }
    };
    /**
     * Returns "" for empty input, for invalid JSON and for a missing "btmac" key. optString gives
     * "", and getMac passes it through unchanged.
     */
    private String getBtmac(String devicejson) {
        String btmac = "";
        if (TextUtils.isEmpty(devicejson)) {
            return btmac;
        }
        String mac;
        try {
            JSONObject json = new JSONObject(devicejson);
            mac = json.optString("btmac");
            btmac = getMac(mac);
        } catch (JSONException e) {
        }
        return btmac;
    }

    /**
     * Strings shorter than 12 characters are returned as given. Longer ones keep the extra
     * characters after the last pair.
     */
    private String getMac(String mac) {
        if (mac.length() >= 12) {
            StringBuilder sb = new StringBuilder(mac.toUpperCase());
            // Colons are inserted from the right so earlier indexes stay valid. For example,
            // "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6".
            sb.insert(10, ":");
            sb.insert(8, ":");
            sb.insert(6, ":");
            sb.insert(4, ":");
            sb.insert(2, ":");
            return sb.toString();
        } else {
            return mac;
        }
    }
}
