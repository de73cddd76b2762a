package com.alvenix.fiyta.consts;

/**
 * move data request types
 */
public class TypeCode {

    // get today data
    public static final int MOVE_GET_TODAY = 1;
    // get seven day data
    public static final int MOVE_GET_SEVEN_DAY = 2;
    // refresh current data
    public static final int MOVE_REFRESH_TODAY = 3;
    // refresh current hour data
    public static final int MOVE_REFRESH_HOUR = 4;

}
