package com.yunos.cloudkit.django.api;

import com.yunos.cloudkit.django.api.impl.NetFileManagerImpl;

import java.io.File;

/**
 * 
 * NetFileManager 
 */
public abstract class NetFileManager {

	/**
	 * 上传文件接口(同步接口)
	 * 
	 * @param cuuid cuuid
	 * @param file 需要上传的文件
	 * @return boolean
	 */
	public abstract boolean uploadFile(String cuuid, File file, IdcFileListener listener);

	/**
	 * 异步上传文件接口
	 * 
	 * @param cuuid cuuid
	 * @param file 需要上传的文件
	 * @param listener 监听器
	 */
	public abstract void asyncUploadFile(String cuuid, File file, IdcFileListener listener);

	/**
	 * 下载文件接口(同步接口)
	 * 
	 * @param cuuid cuuid
	 * @param id 文件ID
	 * @param listener 监听器
	 * @return 下载文件的路径
	 */
	public abstract String downloadFile(String cuuid, String id, IdcFileListener listener);

	/**
	 * 异步下载文件接口
	 * 
	 * @param cuuid cuuid
	 * @param id 文件ID
	 * @param listener 监听器
	 */
	public abstract void asyncDownloadFile(String cuuid, String id, IdcFileListener listener);
	
	private static NetFileManager instance;
	
	/**
	 * 获取NetFileManager
	 * 
	 * @return NetFileManager实例
	 */
	public static synchronized NetFileManager getInstance() {
		// Lazily creates the single NetFileManagerImpl on first call. The method lock plus the
		// inner class lock mean later calls return that same object. Its constructor reads the
		// env_mode setting once per creation.
		if (instance == null) {
			synchronized (NetFileManager.class) {
				if (instance == null) {
					instance = new NetFileManagerImpl();
				}
			}
		} 
		return instance;
	}

}
