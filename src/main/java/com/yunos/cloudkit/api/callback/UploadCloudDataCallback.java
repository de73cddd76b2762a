/*
 * Reports an upload as sent with an integer snid, or failed with an error string.
 */
package com.yunos.cloudkit.api.callback;

public interface UploadCloudDataCallback {
	public void onSendSuccess(int snid);

	public void onSendError(String errstr);
}
