/*
 * Returns true only when the first device held by DeviceManager has a model other than "A1001".
 * Model "A1001", or a missing device, property or model, returns false, and each outcome is
 * logged.
 */
package com.alvenix.fiyta.ActUtils;

import com.alvenix.fiyta.utils.L;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;

public class DeviceModel {

    private static final String TAG = "DeviceModel";

    public static boolean isYK() {
        boolean isYk= false;
        Device mDevice = DeviceManager.instance().getDevice(0);
        if(mDevice!=null && mDevice.getDeviceProperty() != null && mDevice.getDeviceProperty().getDeviceModel() != null) {
            if(mDevice.getDeviceProperty().getDeviceModel().equals("A1001")){
                L.d(TAG,"elink 不发移除通知");
            }else{
                L.d(TAG,"亿科移除通知");
                isYk=true;
            }
        }else{
            L.d(TAG,"数据不完整");
        }
        return  isYk;
    }

}
