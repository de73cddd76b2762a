/*
 * Handles the update screen for a device reached over a BLE command channel. It checks for updates
 * through the update service. To push firmware, it first asks the device for its MAC address over
 * conn, then opens a file-transfer connection to it. Cancelling has no effect here.
 */
package com.yunos.cloudkit.fota;

import android.os.RemoteException;

import com.yunos.cloudkit.R;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.impl.BleDeviceCommand;
import com.yunos.cloudkit.tools.CKLOG;

import org.json.JSONException;
import org.json.JSONObject;

public class FotaUpdateObandActivity extends FotaUpdateActivity {
    private static String TAG = FotaUpdateObandActivity.class.getSimpleName();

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
     * The reply is expected to be JSON with content.mac_address. A malformed reply is only logged,
     * so no panel changes; a failed request shows the Bluetooth notice panel.
     */
    @Override
    protected void updateNewVersionToDevice() {
        BleDeviceCommand.getDeviceAddr( new SendDataCallback(8) {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String mac_address = jsonObject.getJSONObject("content").optString("mac_address");
                    mBTFileTransferManager.connect(mac_address);
                } catch (JSONException e) {
                    CKLOG.Error(TAG, "Get watch mac failed. " + e.getMessage());
                }
            }

            @Override
            public void onFail(int errorCode) {
                UI_downloadErrorPanelShow(R.string.aliws_bt_notice);
            }
        }, conn);
    }

    @Override
    protected void cancelUpdateNewVersionToDevice() {}
}
