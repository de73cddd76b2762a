/*
 * Builds a map of device identity values from the first registered device's default connection,
 * which is looked up once and cached; null is returned when no device or connection is found.
 */
package com.elterix.apdu.mcu_oma.env;

import com.elterix.common.IEnvParam;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

public class BuildEnvParam implements IEnvParam {
    /**
     * Reused on later calls without checking the device list again.
     */
    private DeviceConnection conn;

    @Override
    public Map<String, String> fetchEnv() {
        if (conn == null) {
            if (DeviceManager.instance().getDevice(0) == null) {
                return null;
            }
            conn = DeviceManager.instance().getDevice(0).
                    getDefaultDeviceConnection();
            if (conn == null) { //获取失败
                return null;
            }
        }
        // Model and manufacturer come from stored info keyed by the connection address, not from
        // the live device.
        DeviceInfo deviceInfo = SharedPreferencesUtil.getDeviceInfo(conn.getAddress());
        Map<String, String> env = new HashMap<String, String>();
        env.put("x-snbps-imei", conn.getCuuid()); // 设备识别码;
        env.put("x-snbps-mobmod", deviceInfo.getDeviceModel()); // 设备型号;
        env.put("x-snbps-mobvdr", deviceInfo.getManufacturer());//设备厂商;
        return env;
    }
}
