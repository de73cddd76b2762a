package com.yunos.cloudkit.api.callback;

public interface OnResultCallback extends ResponseCode {
	/**
	 * 部分成功
	 */
	int SUCCESS_PARTLY = 5001;

	/**
	 * 操作结果
	 * 
	 * @param resultCode
	 *            操作结果码
	 */
	void onResult(int resultCode);
}
