/*
 * An unfinished order whose fields are all read-only except status, status description and
 * instance. It has no constructor with arguments, so the fields start null until something fills
 * them.
 */
package com.alvenix.fiyta.bean;

/**
 * An order that did not complete: order_type "1" open, "2" recharge, otherwise both;
 * order_amount in cents; instance is the card it belongs to.
 */
public class ExceptionOrderData {
    String biz_serial_no;
    String order_type;
    String order_time;
    /**
     * Cents as text, for example "2000" is 20.00.
     */
    String order_amount;
    String order_status;
    String order_status_desc;
    String instance;

    public String getBiz_serial_no() {
        return biz_serial_no;
    }

    public String getOrder_type() {
        return order_type;
    }

    public String getOrder_time() {
        return order_time;
    }

    public String getOrder_amount() {
        return order_amount;
    }

    public String getOrder_status() {
        return order_status;
    }

    /**
     * Status and description can be set after the fact, so a shown order can reflect a later
     * state.
     */
    public void setOrder_status(String order_status) {
        this.order_status = order_status;
    }

    public String getOrder_status_desc() {
        return order_status_desc;
    }

    public void setOrder_status_desc(String order_status_desc) {
        this.order_status_desc = order_status_desc;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }
}
