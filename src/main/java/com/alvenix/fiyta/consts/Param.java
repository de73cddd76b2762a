/*
 * Key names for Intent extras; ParameterFragment returns the chosen second city's id, name and
 * time under the PARAM_CITY_* keys.
 */
package com.alvenix.fiyta.consts;

public class Param {
    public static final String PARAM1 = "param1";
    public static final String CARD_NUMBER="card_number";//卡号
    public static final String PARAM_CITY_ID="param_city_id";//第二城市Id
    public static final String PARAM_CITY_NAME="param_city_name";//第二城市名称
    public static final String PARAM_CITY_TIME="param_city_time";//第二城市设置时间
}
