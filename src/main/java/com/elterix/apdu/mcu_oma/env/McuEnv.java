/*
 * Builds the same three identity entries as BuildEnvParam, but looks up the first device and its
 * default connection afresh on every call, reads model and manufacturer from the live device
 * properties, and logs each step.
 */
package com.elterix.apdu.mcu_oma.env;

import com.elterix.common.env.IEnv;
import com.elterix.common.log.LogUtil;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;

import java.util.HashMap;
import java.util.Map;

public class McuEnv implements IEnv {
    private DeviceConnection conn;
private String TAG="McuEnv";
    @Override
    public void SetDevice(String device) {
    }

    @Override
    public Map<String, String> fetchEnv() {
        // 设备信息, 包含设备型号，设备品牌等;
        LogUtil.log(TAG," new Device object start ");
        Device dev= DeviceManager.instance().getDevice(0);
        // Stays null unless both the device and its default connection exist, so callers get null
        // rather than an empty map.
        Map<String, String> env=null;
        if (dev!=null){
            LogUtil.log(TAG," new Device object end ");
            LogUtil.log(TAG," new DeviceConnection object end ");
            DeviceConnection conn=dev.getDefaultDeviceConnection();
            if (conn!=null) {
                LogUtil.log(TAG," new DeviceConnection object end ");
                // Both the device and connection identifiers are read, but only the connection one
                // goes into the map; the device one is just logged beside it.
                String uuid=dev.getCuuid();
                String uuid2=conn.getCuuid();
                String deviceModel=dev.getDeviceProperty().getDeviceModel();
                String manu=dev.getDeviceProperty().getManufacturer();
                env = new HashMap<String, String>();
                env.put("x-snbps-imei", uuid2);
                LogUtil.log(TAG,"dev uuid return "+uuid+"conn uuid return "+uuid2);
                env.put("x-snbps-mobmod", deviceModel);
                LogUtil.log(TAG," deviceModel return "+deviceModel);
                env.put("x-snbps-mobvdr", manu);
                LogUtil.log(TAG," manu return "+manu);
            }
        }


        return env;
    }
}
