/*
 * Result codes shared by the callback interfaces that extend this one. 0 means success, and the
 * failures are negative except one, grouped by source: Bluetooth sending, connection and parsing
 * (-2, -3, -13), server and device parsing (-42, -43), session expiry (-41) and device binding
 * (-44 to -47).
 */
package com.yunos.cloudkit.api.callback;

public interface ResponseCode {
	/**
	 * TRUE and FALSE reuse 0 and -1, so TRUE equals SUCCESS and FALSE equals FAIL_TIMEOUT; one
	 * switch cannot list both constants of either pair as separate cases.
	 */
	public static final int TRUE = 0;
	public static final int FALSE = -1;

	public static final int SUCCESS = 0; // 成功
	public static final int FAIL_TIMEOUT = -1; // 超时
	public static final int FAIL_SENDING_BT_REQ = -2; // 发送bluetooth请求失败
	public static final int FAIL_BT_CONNECTION = -3; // 蓝牙连接错误
	public static final int FAIL_EMPTYVALUE = -4; // 参数为空
	public static final int FAIL_DEV_INFO = -18;
	public static final int FAIL_GET_CUUID = -16; // 无法获取CUUID
	public static final int FAIL_GET_DEVICE_ID = -17;
	public static final int FAIL_CATEGORY = -6;
	public static final int FAIL_HTTP_REQ = -7;

	public static final int FAIL_BT_RESPONSE_ERROR = -13; // 蓝牙返回消息解析错误
	public static final int FAIL_SERVER_RESPONSE_ERROR = -42; // 服务器返回消息解析错误
	public static final int FAIL_DEVICE_RESPONSE_ERROR = -43; // 设备返回消息解析错误

	public static final int FAIL_JSON = -100; // JSON读取出错
	public static final int FAIL_PARAM = -200; // 参数错误
	public static final int FAIL_CMNS = -300; // 勿打扰失败
	public static final int FAIL_CALLBAICHUN = -40; // 呼叫摆春
	
	public static final int FAIL_WIFI_NOT_CONNECTED = -400; // 连接失败
	public static final int FAIL_CAPTIVE_NET_RESPONSE_TIMEOUT = -401; // post无响应

	public static final int FAIL_EMPTY_CALENDAR = -8; // 空日程表

	public static final int FAIL_REMOTE_EXCEPTION = -12; // 场景添加远程服务异常

	public static final int FAIL_SESSION_EXPIRED = -41; // Session过期

	public static final int FAIL_REGISTER_DEVICE = -44; // 该设备已经被绑定
	public static final int FAIL_DEVICE_REJEST = -45; // 设备拒绝 服务器响应异常
	public static final int FAIL_DEVICE_LOWPOWER = -46; // 设备低电平,服务器响应异常
	public static final int FAIL_DEVICE_BINDTIMEOUT = -47; // 设备超时,服务器响应异常
	/**
	 * Unlike the other failure codes this binding timeout is positive, so a check for a negative
	 * value alone will not catch it.
	 */
	public static final int FAIL_BIND_WAITDEVICERESPONSE = 530; // 绑定设备时服务器回复超时

	public static final int FAIL_DUPLICATE_WORK = -14; // 已有相同任务在进行
	public static final int FAIL_INIT_CUUID = -15; // 初始化CUUID失败
	public static final int FAIL_OTHER = -10000; // 其它错误
	public static final int FAIL_UNLOGINED = -25;
	public static final int FAIL_DEVICEOFFLINE = -9; // 设备不在线
}
