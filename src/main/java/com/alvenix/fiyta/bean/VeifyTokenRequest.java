/*
 * Mutable request bean with eight string fields: sign type and data, device id, charset, two
 * serial numbers, a result and sp_id. It inherits Serializable from BaseModol and has no
 * validation or toString.
 */
package com.alvenix.fiyta.bean;

public class VeifyTokenRequest extends BaseModol {
    /**
     * The signature fields are opaque strings; nothing here computes or checks a signature.
     */
    private String sign_type;
    private String sign_data;
    private String device_id;
    private String charset;
    /**
     * biz_serial_no and out_serial_no are independent fields, and neither is derived from the
     * other.
     */
    private String biz_serial_no;
    private String out_serial_no;
    /**
     * The result is free text, with no check on its value.
     */
    private String result;
    private String sp_id;

    public String getBiz_serial_no() {
        return biz_serial_no;
    }

    public void setBiz_serial_no(String biz_serial_no) {
        this.biz_serial_no = biz_serial_no;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getSign_type() {
        return sign_type;
    }

    public void setSign_type(String sign_type) {
        this.sign_type = sign_type;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getSign_data() {
        return sign_data;
    }

    public void setSign_data(String sign_data) {
        this.sign_data = sign_data;
    }

    public String getOut_serial_no() {
        return out_serial_no;
    }

    public void setOut_serial_no(String out_serial_no) {
        this.out_serial_no = out_serial_no;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getSp_id() {
        return sp_id;
    }

    public void setSp_id(String sp_id) {
        this.sp_id = sp_id;
    }
}
