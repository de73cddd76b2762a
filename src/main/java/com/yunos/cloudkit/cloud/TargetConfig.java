/*
 * Maps each message channel to the name of its server-side target, picking one of two fixed
 * strings per channel from a single static flag. turnOnSandbox sets that flag for the whole
 * process, and every getter reads it at call time, so the flag must be set before targets are
 * resolved.
 */
package com.yunos.cloudkit.cloud;

/***************************************************************
 * @Description 消息目标定义，具体通道使用 
 *
 ****************************************************************/
public class TargetConfig {

	/**
	 * Process-wide state read by every getter; it stays false, giving the non-sandbox names, until
	 * turnOnSandbox is called.
	 */
	private static boolean mbSandboxMode = false;
	
	/**
	 * Passing false switches back to the normal names; names already returned to callers are plain
	 * strings and do not follow later changes.
	 */
	public static void turnOnSandbox(final boolean bSandboxBool){
		mbSandboxMode = bSandboxBool;
	}
	
	public static boolean isSandboxMode(){
		return mbSandboxMode;
	}
	
	// 沙箱模式下使用带 -sandbox 后缀的 topic
	
    //获取上传参数
	public static String getTargetName_upload(){
		return !mbSandboxMode ? "yunos-iot-data-upload-get" : "yunos-iot-data-upload-get-sandbox";
	}
    
    //绑定用户上报
	public static String getTargetName_user(){
		return !mbSandboxMode ? "yunos-iot-data-user-bind" : "yunos-iot-data-user-bind-sandbox";
	}
    
    //绑定设备上报
	public static String getTargetName_device(){
		return !mbSandboxMode ? "yunos-iot-data-device-bind" : "yunos-iot-data-device-bind-sandbox";
	}
    
    //获取绑定信息
	public static String getTargetName_userbind(){
		return !mbSandboxMode ? "yunos-iot-data-userbind-get" : "yunos-iot-data-userbind-get-sandbox";
	}
    
    //获取云端返回数据
	public static String getTargetName_result(){
		return !mbSandboxMode ? "yunos-iot-data-result-get" : "yunos-iot-data-result-get-sandbox";
	}
    
    //获取设备信息
	public static String getTargetName_device_get(){
		return !mbSandboxMode ? "yunos-iot-data-device-get" : "yunos-iot-data-device-get-sandbox";
	}
    
	//应用端下行处理分发
	public static String getTargetName_handler(){
		return !mbSandboxMode ? "yunos-iot-idc-handler" : "yunos-iot-idc-handler-sandbox";
	}	
	
	
}
