package com.yunos.cloudkit.cmns;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.RemoteInitCallback;
import com.yunos.cloudkit.api.callback.UploadCloudDataCallback;

import org.json.JSONObject;

/**
 * Interface of the binder returned by the cmns bridge service.
 * 
 * @hide
 */
public interface ICmnsServiceBinder
{
	void init(String appkey,String uuid);
	void setInitListener(RemoteInitCallback listener);
	void setKp(String kp);
    String getAppDeviceToken();
	String getDeviceId();
	boolean isCmnsConnected(); //check if yunos cmns service is OK
    /**
     * As called from CmnsProxy, a request passes its timeout and repId 0. A response passes
     * timeout -1 and repId of the request answered. Returns a request id.
     */
    int sendDBusCommond(String sessionId,String destId,String destPackage,   String action,
            JSONObject param, int privilege,int timeout, int repId, CallCloudCallback callback);
	
	/**
	 * send a message to another device
	 * @param jsondata
	 * @param category
	 * @param destPackageName
	 * @param deviceToken
	 * @param timeout
	 * @param callback
	 */
	public void sendMessageToDevice(JSONObject jsondata,
			int category, String destPackageName,String deviceToken,int timeout, CallCloudCallback callback);
	
	public void uploadDataToServer(String data, 
            String type, String CUuid, boolean cmns, long occurTime, UploadCloudDataCallback callback);
}
