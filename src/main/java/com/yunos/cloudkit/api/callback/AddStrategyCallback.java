/*
 * Reports adding a strategy: its new id on success, or an error code.
 */
package com.yunos.cloudkit.api.callback;

public interface AddStrategyCallback extends ResponseCode{
	public void onSuccess(long strategyId);

	public void onFail(int errorCode);
}
