/*
 * Builds the JSON request bodies for the order, token-issue and token-check calls, using a lazily
 * created singleton. Each builder fills a request bean from its arguments plus fixed fields and
 * serialises it with JsonUtil. buildOrderRequest also reads the device maker and model through the
 * MAC address stored in PersionUtis.persionData. The token-check builder starts from a server
 * reply when one is given.
 */
package com.alvenix.fiyta.utils;

import android.text.TextUtils;

import com.alvenix.fiyta.bean.GetOrderRequest;
import com.alvenix.fiyta.bean.GetTokenRequest;
import com.alvenix.fiyta.bean.VeifyTokenRequest;
import com.elterix.common.log.LogUtil;
import com.elterix.common.util.JsonUtil;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.api.DeviceProperty;

/**
 *设置发起请求的参数实体
 */
public class SetBean {
    public static volatile SetBean instance;
    /**
     * Double-checked creation on the volatile field; only the first call while it is null takes
     * the lock.
     */
    public static SetBean getInstance() {
        if (instance == null) {
            synchronized (SetBean.class) {
                if (instance == null) {
                    instance = new SetBean();
                }
            }
        }
        return instance;
    }

    private String tag = "elterix";
    DeviceConnection conn;


    /**
     * Empty imei or card_no falls back to fixed defaults before the bean is filled. The device
     * lookup needs PersionUtis.getPersionData to have loaded a record, and needs the bound MAC to
     * be known to DeviceManager.
     */
    public String buildOrderRequest(String instance_id, String txnamt, String cplc, String imei, String pay_type, String city_bus_code,String card_no, String activity_flag) {
        if(TextUtils.isEmpty(imei)){
            imei ="865814027346095";
        }
        if(TextUtils.isEmpty(card_no)){
            card_no = "0000000000000000";
        }

        Device mDevice = DeviceManager.instance().getDeviceByAddr( PersionUtis.persionData.getMacAdress());
        // Vendor and model in the order come from this connected device's properties, not from the
        // phone.
        DeviceProperty deviceProperty = mDevice.getDeviceProperty();
        GetOrderRequest params = null;
        if (null == params) {
            params = new GetOrderRequest();
        }
        params.setSp_id("YOUR_SP_ID");
        params.setPayment_channel("07");
        params.setInstance_id(instance_id);//业务系统唯一
        params.setPackage_name("com.ali.watchbtdaemon");
        params.setMobile_vendor(deviceProperty.getManufacturer());
        params.setMobile_model(deviceProperty.getDeviceModel());//设备型号
        params.setImei(imei);//设备imei
        params.setTxn_amt(txnamt);//金额
        params.setCplc(cplc);
        params.setCard_no(card_no);//卡号,默认为0000000000000000
        params.setPay_type(pay_type);//支付方式
        // Card type is always "2", whatever card_no is passed.
        params.setCard_type("2");
        params.setCity_bus_code(city_bus_code);
        params.setActivity_flag(activity_flag);//是否有优惠标记

        return JsonUtil.getInstance().serializeObject(params);
    }

    /**
     * The order number goes into the biz serial number field and the CPLC into device_id.
     */
    public String buildMakeTokenRequest(String orderno, String cplc, String money) {
        GetTokenRequest params = null;
        if (null == params) {
            params = new GetTokenRequest();
        }
        params.setBiz_serial_no(orderno);
        params.setDevice_id(cplc);
        params.setMoney(money);
        params.setSp_id("YOUR_SP_ID");
        return JsonUtil.getInstance().serializeObject(params);
    }

    /**
     * A non-null output is parsed as the starting bean, so its fields pass through unchanged.
     * Device id, sign type "MD5", charset "UTF-8" and the SP id are then set over them. A null
     * output starts from an empty bean.
     */
    public String buildVeifyTokenRequest(String output, String money, String cplc) {
        VeifyTokenRequest params = null;
        if (null == params) {
            params = new VeifyTokenRequest();
        }

        if(output != null) {
            params = JsonUtil.getInstance().deSerializeString(output, VeifyTokenRequest.class);
        }
        params.setDevice_id(cplc);
        params.setSign_type("MD5");
        params.setCharset("UTF-8");
        params.setSp_id("YOUR_SP_ID");
        LogUtil.log(tag + "veifyToken param is " + JsonUtil.getInstance().serializeObject(params));
        return JsonUtil.getInstance().serializeObject(params);
    }




}
