/*
 * Serializable request bean with four string fields: device id, business serial number, amount and
 * sp_id. It implements Serializable directly rather than extending BaseModol, and it has no
 * validation or toString.
 */
package com.alvenix.fiyta.bean;

import java.io.Serializable;

public class GetTokenRequest implements Serializable{
    private String device_id;
    private String biz_serial_no;
    /**
     * The amount is plain text, and no format or unit is checked here.
     */
    private String money;
    private String sp_id;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getBiz_serial_no() {
        return biz_serial_no;
    }

    public void setBiz_serial_no(String biz_serial_no) {
        this.biz_serial_no = biz_serial_no;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getSp_id() {
        return sp_id;
    }

    public void setSp_id(String sp_id) {
        this.sp_id = sp_id;
    }
}
