/*
 * Shared constants for wristband activation status, payment types, event codes, and the instance
 * ids and operation names used when installing or deleting an app.
 */
package com.alvenix.fiyta.consts;

public class Constant {
    // 状态
    public static final String STATUS_ACTIVATION_YES = "1"; // 手环已经激活
    /**
     * Status values are strings, not ints, so compare them with equals rather than ==.
     */
    public static final String STATUS_ACTIVATION_NO = "0"; // 手环没有激活

    // 支持类型 pay_type
    public static final String PAY_TYPE_OPEN = "1"; // 开卡、第一次充值
    public static final String PAY_TYPE_RECHARGE = "2"; // 充值

    public static final int EVENT_RECHARGE = 11; //充值
    public static final int EVENT_DEFAULT = 13;

    // 安装相关配置
    public static final String instance_id_sz = "535A542E57414C4C45542E454E56";
    public static final String instance_id_tz = "315041592E5359532E4444463031";
    public static final String instance_id_lnt = "5943542E55534552";
    public static final String operation = "loadinstall"; // 安装
    public static final String operation_delete = "deleteapp"; // 删除
    public static final String sp_id ="YOUR_SP_ID";
}
