package com.yunos.cloudkit.api.callback;

/**
 * 给设备发送命令时的回调， 收到设备的响应为成功
 * 
 */
public abstract class CallCloudCallback implements ResponseCode {

	/**
	 * Only cancelTask sets this, and the methods shown here never clear it once set.
	 */
	protected boolean mCanceled;

	public CallCloudCallback() {
		mCanceled = false;
	}

	/**
	 * 给设备发命令成功， 收到设备的响应为成功
	 * 
	 * @param result
	 */
	public abstract void onSuccess(String result);

	/**
	 * 失败后回调此方法，只要参数code的返回值不为0即认为失败
	 * 
	 * @param errCode
	 *            错误码 不为0 ：其它错误， 参考错误码 注意 当为 FAIL_DUPLICATE_WORK
	 *            -14，表示工作进程已经存在，需要取消，停止工作
	 */
	public abstract void onFail(int errCode);

	/**
	 * 调用此方法取消发送
	 */
	public void cancelTask() {
		mCanceled = true;
	}
}
