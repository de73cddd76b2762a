/*
 * Reports binding with a result code on success or an error code.
 */
package com.yunos.cloudkit.api.callback;

public interface BindingListener extends ResponseCode {

	public void onSuccess(int result);

	/**
	 * 
	 * @param errCode
	 *            文档定义错误码
	 */
	public void onFail(int errCode);
}
