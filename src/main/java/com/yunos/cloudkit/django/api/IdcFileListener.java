/*
 * Receives transfer progress as a percentage and final download or upload results with status
 * codes.
 */
package com.yunos.cloudkit.django.api;

public interface IdcFileListener {
	public void onProgress(int progress);

	public void onDownLoadResult(boolean success, int code, String fileName);

	public void onUpLoadResult(boolean success, int code, String fileCode);
}
