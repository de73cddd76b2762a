/*
 * Wraps app-to-cloud requests in a lazily created singleton. Most request methods build a JSON
 * parameter object and hand it, with the caller's callback or a thin wrapper, to CmnsProxy or
 * CloudDataCenter. When building the JSON fails, most of them report FAIL_PARAM without sending
 * anything. The upload and raw-data queries first check the login key from CloudKitProfile and
 * record analytics events through UTMini around each outcome. The location lookup pairs an
 * outgoing push with a one-shot observer on the device connection, because the answer arrives
 * later as a separate server message.
 */
package com.yunos.cloudkit.cloud.api;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.cmns.CmnsProxy;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.impl.DeviceConnectionImplBase;
import com.yunos.cloudkit.devices.impl.ServerDataObserverModel;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.OSUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***************************************************************
 * @Description：与服务端通道的封装
 *
 ****************************************************************/
public class CloudManager {
    protected static final String TAG = CloudManager.class.getSimpleName();

    private static CloudManager sInstance = null;

    private CloudManager(){

    }

    /**
     * Synchronized so that concurrent first calls create only one instance; every later call
     * returns that same object.
     */
    public synchronized static CloudManager instance() {
        if (sInstance == null) {
            sInstance = new CloudManager();
        }
        return sInstance;
    }

    /**
     * 上传数据到云端
     * @param cuuid 必填,表示数据是那个设备上报
     * @param type 必填,上传数据的类型
     * @param json 必填,上传数据的具体内容
     * @param errTime 必填,数据发生时间
     * @param callback 结果回调，未设置kp时返回-25
     */
    public void syncDatatoCloud(String json, String type, final String cuuid, long errTime, final CallCloudCallback callback) {
        // The attempt event is recorded before the login check, so calls rejected for a missing
        // key are still counted.
        Map<String, String> args = new HashMap<String, String>();
        args.put("uuid", cuuid);
        UTMini.sendUTData("ck_cloudManager_syncDatatoCloud_dbus", args);
        String tprefer = CloudKitProfile.getKp();
        // A null or empty key means not logged in: the callback gets FAIL_UNLOGINED synchronously
        // and nothing is uploaded.
        if (tprefer == null || "".equalsIgnoreCase(tprefer)){
            callback.onFail(ResponseCode.FAIL_UNLOGINED);
            return;
        }
        // The wrapper passes the result to the caller first and only then records a success or
        // failure event; on failure the response code is attached as ck_code.
        CmnsProxy.instance().uploadDataToServer(json, type, cuuid, errTime, new CallCloudCallback() {

            @Override
            public void onSuccess(String data) {
                callback.onSuccess(data);
                Map<String, String> args = new HashMap<String, String>();
                args.put("uuid", cuuid);
                UTMini.sendUTData("ck_cloudManager_syncDatatoCloud_dbus_success", args);
            }

            @Override
            public void onFail(int reponseCode) {
                callback.onFail(reponseCode);
                Map<String, String> args = new HashMap<String, String>();
                args.put("uuid", cuuid);
                args.put("ck_code", reponseCode+"");
                UTMini.sendUTData("ck_cloudManager_syncDatatoCloud_dbus_failed", args);
            }
        });
    }

	/**
	 * 应用获取上传原始数据，可以根据需求获取指定设备上传的数据
	 * @param cuuids 设备cuuid
	 * @param uploadTypes 上传类型
	 * @param orderType 排序方式
	 * @param startTime
	 * @param endTime
	 * @param currentPage
	 * @param pageSize
	 * @param callback
     */
	public void getUploadRawData(String cuuids, String uploadTypes, int orderType, long startTime,
                                 long endTime, int currentPage, int pageSize, final CallCloudCallback callback){
		Map<String,String> args = new HashMap<String,String>();
		args.put("uuid", cuuids);
		UTMini.sendUTData("ck_cloudManager_getUploadRawData_dbus", args);
		String tprefer = CloudKitProfile.getKp();
		// Same login gate as syncDatatoCloud: without a key the callback fails with FAIL_UNLOGINED
		// and no query is sent.
		if(tprefer == null || "".equalsIgnoreCase(tprefer)){
			callback.onFail(ResponseCode.FAIL_UNLOGINED);
			return ;
		}
		// Ordering, time range and page values go to the proxy unchanged; no range checks are made
		// here.
		CmnsProxy.instance().getUploadRawData(cuuids,uploadTypes,orderType,startTime,endTime, currentPage, pageSize, new CallCloudCallback() {
			@Override
			public void onSuccess(String data) {
				callback.onSuccess(data);
				Map<String, String> args = new HashMap<String, String>();
				args.put("uuid", cuuids);
				UTMini.sendUTData("ck_cloudManager_getUploadRawData_dbus_success", args);
			}
			@Override
			public void onFail(int reponseCode) {
				callback.onFail(reponseCode);
				Map<String, String> args = new HashMap<String, String>();
				args.put("uuid", cuuids);
				args.put("ck_code", reponseCode+"");
				UTMini.sendUTData("ck_cloudManager_getUploadRawData_dbus_failed", args);
			}
		});
	}

    /**
     * 存键值对，保存成功后可以根据设备和keys取值
     * @param cuuid
     * @param kv
     * @param callback
     */
    public void dkvSave(final String cuuid,JSONArray kv, final CallCloudCallback callback){
        // Builds the payload {cuuid, cells: kv}. kv is sent as given, so the layout of each cell
        // is up to the caller.
        JSONObject par = new JSONObject();
        try {
            par.put("cuuid", cuuid);
            par.put("cells", kv);
        } catch (JSONException e) {
            callback.onFail(ResponseCode.FAIL_PARAM);
            return;
        }
        // The caller's callback goes straight to the proxy and receives the raw reply. The same
        // fixed 0 and 15000 arguments are used by every dkv and kv method in this class.
        CmnsProxy.instance().sendDBusCommondToIdc("yunos.idc.dkv.save", par, 0, 15000, callback);
    }

    /**
     * 根据设备Id与Key数组获取键值对
     * @param cuuid
     * @param keys
     * @param call
     */
    public void dkvGet(String cuuid,List<String> keys,final CallCloudCallback call){
        JSONObject par = new JSONObject();
        try {
            par.put("cuuid", cuuid);
            JSONArray keyArr = new JSONArray();
            // Each key becomes its own object; for example, keys ["a","b"] give cells
            // [{"key":"a"},{"key":"b"}]. An empty list sends an empty cells array.
            for (String k : keys) {
                keyArr.put(new JSONObject().put("key", k));
            }
            par.put("cells", keyArr);
        } catch (JSONException e) {
            call.onFail(ResponseCode.FAIL_PARAM);
            return;
        }

        CmnsProxy.instance().sendDBusCommondToIdc("yunos.idc.dkv.search", par, 0, 15000, call);
    }


    /**
     * 存键值对，保存成功后可以根据keys取值
     * @param kv
     * @param callback
     */
    public void kvSave(JSONArray kv, final CallCloudCallback callback){
        // There is no cuuid here, unlike dkvSave, so the stored cells are not tied to a device.
        JSONObject par = new JSONObject();
        try {
            par.put("cells", kv);
        } catch (JSONException e) {
            callback.onFail(ResponseCode.FAIL_PARAM);
            return;
        }
        CmnsProxy.instance().sendDBusCommondToIdc("yunos.idc.kv.save", par, 0, 15000, callback);
    }

    /**
     * 删除指定Keys的键值对
     * @param list
     * @param call
     */
    public void kvDelete(List<String> list,final CallCloudCallback call){
        JSONObject par = new JSONObject();
        try {
            JSONArray keyArr = new JSONArray();
            // Builds the same key-only cells as kvGet; only the command sent differs.
            for (String k : list) {
                keyArr.put(new JSONObject().put("key", k));
            }
            par.put("cells", keyArr);
        } catch (JSONException e) {
            call.onFail(ResponseCode.FAIL_PARAM);
            return;
        }
        CmnsProxy.instance().sendDBusCommondToIdc("yunos.idc.kv.delete", par, 0, 15000, call);
    }
    /**
     * 根据Keys获取键值对
     * @param list
     * @param call
     */
    public void kvGet(List<String> list, final CallCloudCallback call){
        JSONObject par = new JSONObject();
        try {
            JSONArray keyArr = new JSONArray();
            for (String k : list) {
                keyArr.put(new JSONObject().put("key", k));
            }
            par.put("cells", keyArr);
        } catch (JSONException e) {
            call.onFail(ResponseCode.FAIL_PARAM);
            return;
        }
        CmnsProxy.instance().sendDBusCommondToIdc("yunos.idc.kv.search", par, 0, 15000, call);
    }


    /**
     * 获取配置列表
     */
    public void getConfigList(final CallCloudCallback call){
        // Every query field is a fixed constant, so callers cannot filter or page this list; the
        // values are sent exactly as written.
        JSONObject par = new JSONObject();
        try {
            par.put("dataType", "S00000000002");
            par.put("categoryCode", "0");
            par.put("startGmtModified", 0);
            par.put("pageIndex", 0);
            par.put("pageSize", 0);
        } catch (JSONException e) {
            call.onFail(ResponseCode.FAIL_PARAM);
            return;
        }

        CmnsProxy.instance().sendDBusCommondToIdc("yunos.idc.biz.list", par, 0, 15000, call);
    }

    /**
     * 设置用户信息
     * @param call
     */
    public void saveUserInfo(String phone, final OnResultCallback call){

        // The mobileOs value comes from OSUtils and is sent together with the given phone.
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("phone", phone);
            jsonobj.put("mobileOs", OSUtils.getOsTypeString());
        } catch (JSONException e) {
            call.onResult(ResponseCode.FAIL_PARAM);
            return;
        }
        // The reply body is dropped; the caller only learns SUCCESS or the failure code through
        // OnResultCallback.
        CloudDataCenter.instance().PushMessageToIdc("idc.user.save", jsonobj, new CallCloudCallback() {

            @Override
            public void onSuccess(String data) {
                call.onResult(ResponseCode.SUCCESS);
            }

            @Override
            public void onFail(int reponseCode) {
                call.onResult(reponseCode);
            }
        });
    }


    /**
     * The location does not come back in the push reply. It arrives as a "result.position.get"
     * server message, so the listener is called from the observer, from the observer's timeout, or
     * from a push failure. A successful push is only logged.
     */
    public void getDeviceLocationInfo(Device device, CallCloudCallback listener){
        UTMini.sendUTData("ck_cloudManager_getDeviceLocation");
        final CallCloudCallback tlistener = listener;
        JSONObject params = new JSONObject();
        try {
            params.put("cuuid", device.getCuuid());
            // If the device has no default connection, no observer is registered, and the listener
            // then hears back only if the push fails.
            final DeviceConnectionImplBase conn = ((DeviceConnectionImplBase) device.getDefaultDeviceConnection());
            // This one-slot array lets the push callback, an anonymous class, see whether an
            // observer was registered; it stays null when there is no connection.
            final DeviceConnection.ServerDataObserver[] registered = new DeviceConnection.ServerDataObserver[1];
            if(conn != null){
                DeviceConnection.ServerDataObserver observer = new DeviceConnection.ServerDataObserver(){
                    @Override
                    public void onReceiveData(String data, String cmd, String occurTime) {
                        CKLOG.Debug(TAG, "ServerDataObserver onReceiveData...data=" + data);
                        // Unregistering before notifying makes the observer one-shot, so a later
                        // result message cannot call the listener again.
                        conn.unRegisterServerDataObserver(this, "result.position.get");
                        tlistener.onSuccess(data);
                        UTMini.sendUTData("ck_cloudManager_getDeviceLocation_success");
                    }
                };
                // On timeout the wrapper removes the same observer instance and reports -1 to the
                // listener.
                conn.registerServerDataObserver(new ServerDataObserverModel(observer, -1) {
                    @Override
                    public void onTimeout() {
                        CKLOG.Info(TAG, "getDeviceLocationInfo timeout");
                        conn.unRegisterServerDataObserver(observer, "result.position.get");
                        tlistener.onFail(-1);
                        UTMini.sendUTData("ck_cloudManager_getDeviceLocation_failed", -1, "time out");
                    }
                }, "result.position.get");
                // Set only after registration, so the push failure path removes exactly this
                // observer.
                registered[0] = observer;
            }
            CloudDataCenter.instance().PushMessageToIdc("yunos.idc.position.device.get", params, new CallCloudCallback(){
                @Override
                public void onSuccess(String data) {
                    CKLOG.Debug(TAG, "PushMessageToIdc yunos.idc.position.device.get...success="+ data);
                }
                @Override
                public void onFail(int reponseCode) {
                    // Removing the observer when the push fails keeps a later result message from
                    // calling the listener after failure has already been reported.
                    if (registered[0] != null) {
                        conn.unRegisterServerDataObserver(registered[0], "result.position.get");
                    }
                    tlistener.onFail(reponseCode);
                    UTMini.sendUTData("ck_cloudManager_getDeviceLocation_failed", reponseCode, "PushMessageToIdc error");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // Only the cuuid put can throw, and it runs before any observer is registered, so
            // there is nothing to remove. The caller gets -1 here, not FAIL_PARAM.
            tlistener.onFail(-1);
        }

    }


    /**
     * 推送消息
     * @param cuuid 消息是推送给谁的
     * @param noticeName 消息名称
     * @param dataType  消息类型
     * @param content 内容，jsonObject
     * @param receiverScope 消息接受范围
     * @param receiverType 消息接受人的身份标识
     * @param callback
     */
    public void pushNotice(String cuuid, String noticeName, int dataType, JSONObject content, int receiverScope, int receiverType,
                           final OnResultCallback callback) {
        // "from" is always 0, and content is nested as a JSON object rather than a string.
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("cuuid", cuuid).put(
                    "dataType", dataType).put(
                    "from", 0).put(
                    "noticeName", noticeName).put(
                    "content", content).put(
                    "receiverScope", receiverScope).put(
                    "receiverType", receiverType);
        } catch (JSONException e) {
            callback.onResult(ResponseCode.FAIL_PARAM);
            return;
        }
        // Reply data is dropped; the caller gets SUCCESS or the failure code.
        CloudDataCenter.instance().PushMessageToIdc("idc.notice.push", jsonobj, new CallCloudCallback() {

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


    /**
     * 向应用的某个设备推送消息
     * @param cuuid String cuuid接受设备的cuuid
     * @param packageName String packageName接受设备上包名
     * @param noticeName String noticeName 消息的名称
     * @param dataType int dataType 消息类型
     * @param jsonObject JSONObject 内容
     * @param callback  返回码 0 成功，非0 失败
     *
     */
    public void pushNotice(String cuuid, String packageName, String noticeName, int dataType, JSONObject jsonObject,
                           final OnResultCallback callback){
        // Unlike the other overload, this addresses one device and one app package. It fixes
        // receiverType to 1 and adds this app's device token as sendInfo.
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("receiverCuuid", cuuid)
                    .put("receiverAppPackage", packageName)
                    .put("dataType", dataType)
                    .put("from", 0)
                    .put("sendInfo", CloudKitProfile.getAppDeviceToken())
                    .put("noticeName", noticeName)
                    .put("content", jsonObject)
                    .put("receiverType", 1);
        } catch (JSONException e) {
            callback.onResult(ResponseCode.FAIL_PARAM);
            return;
        }
        // As in the other overload, the caller only receives SUCCESS or the failure code.
        CloudDataCenter.instance().PushMessageToIdc("idc.notice.push2Device", jsonobj, new CallCloudCallback() {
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

    /**
     * 删除指定设备在云端的数据项
     * @param cuuid
     * @param callback
     */
    public void clearAllDataByCuuid(String cuuid, CallCloudCallback callback) {
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("cuuid", cuuid);
        } catch (JSONException e) {
            // On a JSON error the method returns without calling the callback, so the caller never
            // gets a result.
            return;
        }
        // The callback is passed through unchanged and receives the raw reply.
        CloudDataCenter.instance().PushMessageToIdc("idc.data.washByCuuid", jsonobj, callback);
    }

    /**
     * 获取Notice消息列表
     * @param cuuid
     * @param dataType
     * @param limit
     * @param callback
     */
    public void getNoticeList(String cuuid, int dataType, int limit, final CallCloudCallback callback) {
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("cuuid", cuuid).put(
                    "dataType", dataType).put("limit", limit);
        } catch (JSONException e) {
            // As in clearAllDataByCuuid, a JSON error returns silently and the callback is never
            // called.
            return;
        }
        CloudDataCenter.instance().PushMessageToIdc("idc.notice.messageList", jsonobj, callback);
    }

}
