/*
 * Integer category codes that tag what is sent to the device: time and step sync, notices,
 * notifications, battery, steps, OTA, APDU commands and a simulated device-info update.
 */
package com.alvenix.fiyta.consts;

/**
 * The codes are not consecutive, so code that switches on them must list each value.
 */
public class SendCategory {
    // 同步时间 步数
    public static final int CATEGORY_TIME = 1001;
    // 通知消息
    public static final int CATEGORY_NOTICE = 1002;
    // 通知       短信、电话 微信、QQ、Facebook、twitter、line、linkin、skype…
    public static final int CATEGORY_NOTIFICATION = 1003;
    // 更新电量
    public static final int CATEGORY_APDU_BATTERY = 1004;
    // 更新步数
    public static final int CATEGORY_STEP = 1005;
    // 发送时间
    public static final int CATEGORY_SEND_TIME = 1006;
    // 发送ota升级命令
    public static final int CATEGORY_OTA = 1007;

    // 发送APDU命令
    public static final int CATEGORY_APDU = 1020;

    // 模拟更新设备信息
    public static final int CATEGORY_UPDATE_DEVICE_INFO = 6001;
}
