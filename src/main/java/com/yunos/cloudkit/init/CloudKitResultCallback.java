/*
 * Reports whether the uuid and CMNS stage of YunOSCloudKit initialization succeeded.
 */
package com.yunos.cloudkit.init;

public interface CloudKitResultCallback {
	void onSuccess();
	void onFailure(String Message, int errorCode);
}
