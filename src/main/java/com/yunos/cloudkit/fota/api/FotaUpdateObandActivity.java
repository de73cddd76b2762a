/*
 * Checks for a new version through updateService. To install it, the activity asks the watch over
 * BLE for its Bluetooth MAC and connects mBTFileTransferManager to that address. If the address
 * request fails, the Bluetooth error panel is shown.
 */
package com.yunos.cloudkit.fota.api;

import android.os.RemoteException;

import com.yunos.cloudkit.R;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.impl.BleDeviceCommand;
import com.yunos.cloudkit.fota.FotaUpdateActivity;
import com.yunos.cloudkit.tools.CKLOG;

import org.json.JSONException;
import org.json.JSONObject;

public class FotaUpdateObandActivity extends FotaUpdateActivity {
    private static String TAG = FotaUpdateObandActivity.class.getSimpleName();

    @Override
    protected void checkNewVersion() {
        try {
            int iRet = updateService.checkUpdate();
            CKLOG.Debug(TAG, "checkupdate: "+ iRet);
        } catch (RemoteException e) {
            UI_downloadErrorPanelShow(R.string.aliws_lack_info_notice);
            return;
        }
        UI_updateCheckingPanelShow();
    }

    @Override
    protected void updateNewVersionToDevice() {
        //向watch获取通过蓝牙连接的mac地址
        BleDeviceCommand.getDeviceAddr(new SendDataCallback(8) {
            @Override
            public void onSuccess(String result) {
                try {
                    // The reply is expected as {"content":{"mac_address":...}}. A missing
                    // "content" object throws and is only logged, with no panel change. A missing
                    // "mac_address" gives "", which is still passed to connect.
                    JSONObject jsonObject = new JSONObject(result);
                    String bt_mac = jsonObject.getJSONObject("content")
                                              .optString("mac_address");
                    //连接watch，用于传输升级文件
                    mBTFileTransferManager.connect(bt_mac);
                } catch (JSONException e) {
                    CKLOG.Error(TAG,
                            "Get watch mac failed. " + e.getMessage());
                    return;
                }
            }

            @Override
            public void onFail(int errorCode) {
                UI_downloadErrorPanelShow(R.string.aliws_bt_notice);
            }
        }, conn);
    }

    @Override
    protected void cancelUpdateNewVersionToDevice() {

    }

}
