/*
 * Key names for stored preference values such as person, protocol, version time, today's data and
 * first install; each key string equals its constant's name.
 */
package com.alvenix.fiyta.consts;

public class SpConst {
    public static final String SP_PERSION = "SP_PERSION";
    public static final String SP_VERSION_TIME = "SP_VERSION_TIME";
    public static final String SP_PROTOCOL = "SP_PROTOCOL";
    public static final String SP_APP_DOWN = "SP_APP_DOWN";
    public static final String SP_TODAY_DATA = "SP_TODAY_DATA";//今天的数据
    public static final String SP_FRIST_INSTALL = "SP_FRIST_INSTALL";//第一次安装app
}
