/*
 * Sends a bind-authorization command over the Bluetooth connection and, only after the device
 * reports success, opens the payment app's binding page. Before the page is opened, GetAlipayState
 * checks the payment app's install state and version code, and any nonzero state goes to the
 * callback instead. Failures are reported through the same OnResultCallback, with send error codes
 * mapped as described below.
 */
package com.yunos.cloudkit.devices.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.AlipayBinder;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;

import org.json.JSONObject;

public class AlipayBinderImpl implements AlipayBinder {
    final String TAG = "AlipayBinderImpl";
    BluetoothDeviceConnection mBleConnection = null;

    AlipayBinderImpl(BluetoothDeviceConnection conn) {
        mBleConnection = conn;
    }

    @Override
    public void bindAlipay(final Activity activity, final OnResultCallback callback) {
        String deviceId= CloudKitProfile.instance().getDeviceId();
        JSONObject chData = BleDeviceCommand.packBindAuthInfo("alipay", 0,deviceId);
        // A null packed command or a missing connection is reported as FAIL_PARAM, and nothing is
        // sent.
        if (chData != null && mBleConnection != null) {
            mBleConnection.sendData(chData, 15, new SendDataCallback(15, 5*1000) {
                @Override
                public void onSuccess(String object) {
                    // The app check and page launch run only on device success, so a failed send
                    // never leaves the app.
                    startAlipayBindPage(activity, callback);
                }

                @Override
                public void onFail(int errCode) {
                    CKLOG.Debug(TAG, "onFail failCode:" + errCode + ",tid=" + getSeqId());
                    // Codes -1, -100, -200 and -300 pass through unchanged, -2 is folded into -3,
                    // and any other code such as -5 becomes FAIL_OTHER.
                    switch (errCode) {
                        case -1:
                        case -100:
                        case -200:
                        case -300:
                            callback.onResult(errCode);
                            break;

                        case -3:
                        case -2:
                            callback.onResult(-3);
                            break;

                        default:
                            callback.onResult(ResponseCode.FAIL_OTHER);
                            break;
                    }
                }
            });

        } else {
            callback.onResult(ResponseCode.FAIL_PARAM);
        }
    }

    @Override
    public int GetAlipayState() {
        // 0: Alipay installed and new enough, 210001: not installed, 210002: version too old
        int code = 0;
        PackageManager pManager = CloudKitProfile.instance().getContext().getPackageManager();
        try {
            PackageInfo packInfo = pManager.getPackageInfo("com.eg.android.AlipayGphone", 0);
            CKLOG.Debug(TAG, "alipay versionName=" + packInfo.versionName + ", versionCode=" + packInfo.versionCode);
            // A version code of 78 or lower gives 210002 and 79 gives 0.
            if (packInfo.versionCode <= 78) {
                code = 210002;
            }
        } catch (PackageManager.NameNotFoundException e) {
            code = 210001;
        }
        return code;
    }

    private void startAlipayBindPage(Activity activity, OnResultCallback callback) {
        int resultCode = GetAlipayState();

        // A nonzero state skips the launch and is handed to the callback instead.
        if (resultCode != 0) {
            callback.onResult(resultCode);
        } else {
            Intent intent = new Intent();
            intent.setData(Uri.parse("alipays://platformapi/startapp?appId=20000523"));
            // The page's outcome comes back to the activity's onActivityResult under request code
            // 204, while the callback only learns that binding has begun.
            activity.startActivityForResult(intent, 204);
            callback.onResult(AlipayBinder.ALIPAY_BIND_BEGIN);
        }
    }
}
