package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.SimpleCallback;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.cloudkit.utils.StringUtils;

/**
 * Gives a watch that has no cuuid one from the cloud's uuid service, keyed by the watch's
 * hardware id (its Bluetooth mac as the watch reports it, else the link address).
 */
public class DeviceIDManager {
    private static DeviceIDManager sInstance;

    public String mHardwareId;

    public static synchronized DeviceIDManager instance() {
        if (sInstance == null) {
            sInstance = new DeviceIDManager();
        }
        return sInstance;
    }

    public void initCUUID(BluetoothDeviceConnection conn, final SimpleCallback callback) {
        DeviceInfo info = SharedPreferencesUtil.getDeviceInfo(conn.getAddress());
        mHardwareId = info != null && !StringUtils.isEmpty(info.getMac()) ? info.getMac() : conn.getAddress();
        CloudDataCenter.instance().generatePhoneUuid(CloudKitProfile.instance().getContext(), mHardwareId,
                new CallCloudCallback() {
                    @Override
                    public void onSuccess(String cuuid) {
                        callback.onSuccess(cuuid);
                    }

                    @Override
                    public void onFail(int code) {
                        callback.onFail("uuid service failed: " + code);
                    }
                });
    }
}
