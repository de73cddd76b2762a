/*
 * Reads and writes per-device key/value properties on the server through CloudDataCenter pushes.
 * Reads parse the reply as a JSON array and give the caller only the first element's "value"
 * string. Writes turn a map into an array of key/value objects and report only a result code. A
 * JSON error while building a request reports FAIL_PARAM without sending.
 */
package com.yunos.cloudkit.cloud.api;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***************************************************************
 * @Description 设备的状态信息相关接口
 *
 ****************************************************************/
public class DeviceState {

	/**
	 * 获取指定设备的指定属性信息
	 * @param cuuid
	 * @param key
	 * @param callback
	 */
	public static void getDeviceState(String cuuid, final String key, final CallCloudCallback callback){
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("cuuid", cuuid).put("key", key);
		} catch (JSONException e1) {
			callback.onFail(ResponseCode.FAIL_PARAM);
			return;
		}
		CloudDataCenter.instance().PushMessageToIdc("idc.property.propertySearch", jsonobj, new CallCloudCallback() {

			@Override
			public void onSuccess(String data) {
				try {
					// Only the first array element is used. An empty array throws JSONException
					// here and ends as onFail(-1), unlike getDeviceStateForKey, which reports -4.
					JSONObject obj = new JSONArray(data).getJSONObject(0);
					callback.onSuccess(obj.getString("value"));
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFail(-1);
				}
			}

			@Override
			public void onFail(int reponseCode) {
				callback.onFail(reponseCode);
			}
		});
	}


	/**
	 * 获取拥有该属性key的设备的value，返回结果中的第一条，没有数据时返回-4
	 * @param key 属性名称
	 * @param callback
	 */
	public static void getDeviceStateForKey(final String key, final CallCloudCallback callback) {
		JSONObject jsonobj = new JSONObject();

		try {
			jsonobj.put("key", key);
		} catch (JSONException e1) {
			callback.onFail(ResponseCode.FAIL_PARAM);
			return;
		}

		CloudDataCenter.instance().PushMessageToIdc("idc.property.propertyDeviceSearch", jsonobj, new CallCloudCallback() {

			@Override
			public void onSuccess(String data) {
				try {
					JSONArray array = new JSONArray(data);
					// An empty result is reported as -4 rather than as a JSON error. When several
					// devices match, only the first one's value is returned.
					if(array.length() == 0){
						callback.onFail(-4);
					}else {
						JSONObject obj = array.getJSONObject(0);
						callback.onSuccess(obj.getString("value"));				
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFail(ResponseCode.FAIL_JSON);
				}
			}

			@Override
			public void onFail(int reponseCode) {
				callback.onFail(reponseCode);
			}
		});
	}



	/**
	 * 存储设备的属性信息
	 * @param cuuid 设备cuuid
	 * @param properties Key Value结构体
	 * @param callback
	 */
	public static void setDeviceState(final String cuuid, final Map<String, String> properties, final OnResultCallback callback) {
		JSONObject jsonobj = new JSONObject();

		try {
			jsonobj.put("cuuid", cuuid);
			JSONArray array = new JSONArray();
			Set<String> keys = properties.keySet();
			// Map iteration order sets the array order; for example, {"a":"1"} becomes
			// [{"key":"a","value":"1"}]. An empty map sends an empty properties array.
			for(String k : keys){
				array.put(new JSONObject().put("key", k).put("value", properties.get(k)));
			}
			jsonobj.put("properties", array);
		} catch (JSONException e1) {
			callback.onResult(ResponseCode.FAIL_PARAM);
			return;
		}
		// The reply body is dropped; the caller only receives SUCCESS or the failure code.
		CloudDataCenter.instance().PushMessageToIdc("idc.property.propertySave", jsonobj, new CallCloudCallback() {

			@Override
			public void onSuccess(String data) {
				callback.onResult(ResponseCode.SUCCESS);
			}

			@Override
			public void onFail(int reponseCode) {
				callback.onResult(reponseCode);
			}
		});
	}

}
