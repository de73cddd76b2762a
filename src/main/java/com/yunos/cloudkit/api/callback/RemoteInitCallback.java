/*
 * Signals that remote initialization succeeded, or that it failed with an error code.
 */
package com.yunos.cloudkit.api.callback;

public interface RemoteInitCallback extends ResponseCode {
	public void onSuccess();

	public void onFail(int errCode);
}
