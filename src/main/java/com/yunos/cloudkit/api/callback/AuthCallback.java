/*
 * Delivers one authorization result code; the 900x constants add binding outcomes to the shared
 * ResponseCode values.
 */
package com.yunos.cloudkit.api.callback;

public interface AuthCallback extends ResponseCode{

	int AUTH_ALREADY_BINDED_SUCCESS = 9001;

	int AUTH_ALREADY_BINDED_BUT_FAILED_WATCH_ID = 9002;

	int AUTH_UNBINDED = 9005;

	int AUTH_FAILED_ALREADING_BINDED_BY_OTHER = 9009;

	public void onAuthResult(int result);
}
