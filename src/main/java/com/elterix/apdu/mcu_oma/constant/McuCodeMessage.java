/*
 * Error codes and their English messages for device communication failures: each code constant
 * from 420001 to 420008 is followed by a _MSG constant holding its text, so callers can report
 * both together.
 */
package com.elterix.apdu.mcu_oma.constant;

/**
 * Codes are strings, not numbers, and are numbered consecutively; a new entry should keep the
 * pattern of a code followed by its matching _MSG constant.
 */
public class McuCodeMessage {

    /**
     * 初始化错误码
     */
    public static final String INIT_SNOWBALLAPDU_FAILD = "420001";
    /**
     * Only this message ends with a space, so text appended after it stays separated.
     */
    public static final String INIT_SNOWBALLAPDU_FAILD_MSG = "init snowballapdu failed ";

    /**
     * 回调超时错误码
     */
    public static final String FAIL_TIMEOUT = "420002";
    public static final String FAIL_TIMEOUT_MSG = "fail connect timeout";

    /**
     * 蓝牙发送错误码
     */
    public static final String FAIL_SENDING_BT_REQ = "420003";
    public static final String FAIL_SENDING_BT_REQ_MSG = "blue tooth send faild";

    /**
     * 蓝牙连接错误
     */
    public static final String FAIL_BT_CONNECTION = "420004";
    public static final String FAIL_BT_CONNECTION_MSG = "blue tooth disconnect";

    /**
     * 蓝牙返回数据空错误
     */
    public static final String FAIL_EMPTYVALUE = "420005";
    public static final String FAIL_EMPTYVALUE_MSG = "blue tooth data empty";

    /**
     * Json解析异常错误
     */
    public static final String FAIL_JSON = "420006";
    public static final String FAIL_JSON_MSG = "parser json fialed";

    /**
     * 接收请求异常错误
     */
    public static final String FAIL_CATEGORY = "420007";
    public static final String FAIL_CATEGORY_MSG = "callback category error";

    /**
     * 蓝牙返回数据错误
     */
    public static final String FAIL_BT_RESPONSE_ERROR = "420008";
    public static final String FAIL_BT_RESPONSE_ERROR_MSG = "blue tooth back data error";

}
