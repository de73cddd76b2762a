/*
 * Returns a string result on success, or a string message on failure.
 */
package com.yunos.cloudkit.api.callback;

public interface SimpleCallback extends ResponseCode{
	public void onSuccess(String resultValue);

	public void onFail(String errorMessage);
}
