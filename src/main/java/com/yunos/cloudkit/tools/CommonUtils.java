/*
 * Converts DeviceInfo to and from JSON. parseDeviceInfo reads the same keys that packDeviceInfo
 * writes, such as internal_name, devDeviceToken, packageName and btmac. parseDeviceInfoBySearchKey
 * instead reads deviceInnerModel, appPackage and mac, and fills the token and phone number with
 * empty strings. Both parsers use optString, so missing keys become empty strings rather than
 * errors, and an empty detail is stored as "{}".
 */
package com.yunos.cloudkit.tools;

import com.yunos.cloudkit.devices.device.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
	static final String TAG = "CommonUtils";

	/**
	 * It returns null when av is null. Malformed JSON prints a stack trace and also returns null
	 * rather than throwing.
	 */
	public static DeviceInfo parseDeviceInfo(String av) {
		DeviceInfo device = null;
		try {
			if (av != null) {
				JSONObject jo;
				jo = new JSONObject(av);
				device = parseDeviceInfo(jo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return device;

	}

	/**
	 * A null jDevice throws NullPointerException, because there is no null check before the
	 * optString calls.
	 */
	public static DeviceInfo parseDeviceInfo(JSONObject jDevice) {
		String cuuid = jDevice.optString("cuuid");
		String type = jDevice.optString("deviceType");
		String manufacturer = jDevice.optString("manufacturer");
		String model = jDevice.optString("model");
		String deviceModel = jDevice.optString("deviceModel");
		String version = jDevice.optString("osVersion");
		String internalVersion = jDevice.optString("osInnerVersion");
		String internalName = jDevice.optString("internal_name");
		String osType = jDevice.optString("osType");
		String token = jDevice.optString("devDeviceToken");
		String packagename = jDevice
				.optString("packageName");
		String imei = jDevice.optString("imei");
		String mac = jDevice.optString("btmac");
		String phonenumber = jDevice.optString("phoneNumber");
		String detail = jDevice.optString("detail");
		String bleVersion = jDevice.optString("bleVersion");
		CKLOG.Debug(TAG, "cuuid=" + cuuid + "; deviceToken=" + token
				+ ";packageName=" + packagename);
		// optString yields "" for a missing key, so a record without "detail" goes through the
		// empty check and is stored as "{}".
		DeviceInfo device = new DeviceInfo(type,manufacturer,model,deviceModel,internalName,osType,version,internalVersion,bleVersion,
				(detail == null || detail.length() == 0) ? "{}" : detail);
		device.SetExInfo(cuuid, packagename, token, imei, mac, phonenumber);
		return device;
	}
	
	/**
	 * The key names differ from parseDeviceInfo: for example, the MAC comes from "mac", not
	 * "btmac", and the package from "appPackage", not "packageName".
	 */
	public static DeviceInfo parseDeviceInfoBySearchKey(JSONObject jDevice) {
		String cuuid = jDevice.optString("cuuid");
		String type = jDevice.optString("deviceType");
		String manufacturer = jDevice.optString("manufacturer");
		String model = jDevice.optString("model");
		String deviceModel = jDevice.optString("deviceModel");
		String version = jDevice.optString("osVersion");
		String internalVersion = jDevice.optString("osInnerVersion");
		String internalName = jDevice.optString("deviceInnerModel");
		String osType = jDevice.optString("osType");
		String token = "";//searchkey device not contain the token
		String packagename = jDevice
				.optString("appPackage");
		String imei = jDevice.optString("imei");
		String mac = jDevice.optString("mac");
		jDevice.optString("chipId");
		String bleVersion = jDevice.optString("bleVersion");
		String detail = jDevice.optString("detail");
		CKLOG.Debug(TAG, "cuuid=" + cuuid + ";packageName=" + packagename);
		DeviceInfo device = new DeviceInfo(type,manufacturer,model,deviceModel,internalName,osType,version,internalVersion,bleVersion,
				(detail == null || detail.length() == 0) ? "{}" : detail);
		// The phone number is always passed as "" because search-key records are not read for one.
		device.SetExInfo(cuuid, packagename, token, imei, mac, "");
		return device;
	}

	/**
	 * Under org.json, putting a null value removes the key, so null getters simply leave their
	 * keys out. If a JSONException occurs, the result stays "{}".
	 */
	public static String packDeviceInfo(DeviceInfo device) {

		String jsonstring = "{}";
		try {
			JSONObject jsdevice = new JSONObject();
			jsdevice.put("cuuid",device.getCuuid());
			jsdevice.put("deviceType", device.getType());
			jsdevice.put("manufacturer",device.getManufacturer());
			jsdevice.put("model", device.getModel());
			jsdevice.put("deviceModel", device.getDeviceModel());
			jsdevice.put("osVersion", device.getVersion());
			jsdevice.put("osInnerVersion", device.getInternalVersion());
			jsdevice.put("internal_name", device.getInternalName());
			jsdevice.put("osType", device.getOsType());
			jsdevice.put("bleVersion", device.getBleVersion());
			jsdevice.put("devDeviceToken", device.getDeviceToken());
			jsdevice.put("packageName", device.getPackageName());
			jsdevice.put("imei", device.getImei());
			jsdevice.put("btmac", device.getMac());
			jsdevice.put("phoneNumber", device.getPhoneNumber());
			jsdevice.put("detail", device.getDetail());
			jsdevice.put("bleVersion", device.getBleVersion());
			jsonstring = jsdevice.toString();
		} catch (JSONException e) {
			
		}
		return jsonstring;
	};
}
