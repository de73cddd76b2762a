/*
 * Mutable order request holding sixteen string fields for card, payment, amount, device and
 * package details, each with a plain getter and setter. Nothing validates, trims or converts a
 * value, so callers must supply every field already formatted, and unset fields stay null. It
 * inherits Serializable from BaseModol and defines no toString, equals or hashCode, so two
 * requests compare by identity.
 */
package com.alvenix.fiyta.bean;

public class GetOrderRequest extends BaseModol{
    /**
     * Field names keep their snake_case form; any serializer that derives keys from field names
     * depends on them, so renaming a field changes the key it produces.
     */
    private String card_no;
    private String pay_type;
    private String card_type;
    /**
     * One of two amount fields; it is independent of txn_amt, and setting one never updates the
     * other.
     */
    private String card_txn_amt;
    private String city_bus_code;
    private String order_number;
    private String sp_id;
    private String activity_flag;
    /**
     * Has the same field name as in CplcData, but the two classes share no code, so copying a
     * value between them is up to the caller.
     */
    private String cplc;
    private String txn_amt;
    /**
     * Device details from here to payment_channel are stored exactly as set; nothing in this class
     * fills them in.
     */
    private String imei;
    private String mobile_model;
    private String mobile_vendor;
    private String package_name;
    private String instance_id;
    private String payment_channel;

    public String getPayment_channel() {
        return payment_channel;
    }

    public void setPayment_channel(String payment_channel) {
        this.payment_channel = payment_channel;
    }

    public String getInstance_id() {
        return instance_id;
    }

    public void setInstance_id(String instance_id) {
        this.instance_id = instance_id;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getMobile_vendor() {
        return mobile_vendor;
    }

    public void setMobile_vendor(String mobile_vendor) {
        this.mobile_vendor = mobile_vendor;
    }

    public String getMobile_model() {
        return mobile_model;
    }

    public void setMobile_model(String mobile_model) {
        this.mobile_model = mobile_model;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getTxn_amt() {
        return txn_amt;
    }

    public void setTxn_amt(String txn_amt) {
        this.txn_amt = txn_amt;
    }

    public String getCplc() {
        return cplc;
    }

    public void setCplc(String cplc) {
        this.cplc = cplc;
    }

    public String getCard_no() {
        return card_no;
    }

    public void setCard_no(String card_no) {
        this.card_no = card_no;
    }

    public String getPay_type() {
        return pay_type;
    }

    public void setPay_type(String pay_type) {
        this.pay_type = pay_type;
    }

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    public String getCard_txn_amt() {
        return card_txn_amt;
    }

    public void setCard_txn_amt(String card_txn_amt) {
        this.card_txn_amt = card_txn_amt;
    }

    public String getCity_bus_code() {
        return city_bus_code;
    }

    public void setCity_bus_code(String city_bus_code) {
        this.city_bus_code = city_bus_code;
    }

    public String getOrder_number() {
        return order_number;
    }

    public void setOrder_number(String order_number) {
        this.order_number = order_number;
    }

    public String getSp_id() {
        return sp_id;
    }

    public void setSp_id(String sp_id) {
        this.sp_id = sp_id;
    }

    public String getActivity_flag() {
        return activity_flag;
    }

    public void setActivity_flag(String activity_flag) {
        this.activity_flag = activity_flag;
    }
}
