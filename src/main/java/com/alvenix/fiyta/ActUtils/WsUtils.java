/*
 * Static helpers that read the secure element's CPLC string and call a wallet backend for bus-card
 * orders, refunds, applet download, exception-order lookup, card fees and recharge coupons. The
 * CPLC is taken from the persisted PersionUtis.persionData when present; otherwise it is fetched
 * through SnowballService's wallet service provider and written back into that record. Most server
 * calls follow one pattern: build a JSON body, put the sp id and CPLC in headers, then call
 * buildParam and requestServer on the GetServerData singleton. Those two calls must stay paired
 * and in that order. Every method except getCacheCplc catches exceptions and reports failure
 * through its return value, and most also show a toast via T.
 */
package com.alvenix.fiyta.ActUtils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.bean.BaseResponse;
import com.alvenix.fiyta.bean.CityBusCardData;
import com.alvenix.fiyta.bean.CplcData;
import com.alvenix.fiyta.bean.ExceptionOrderData;
import com.alvenix.fiyta.bean.OrderData;
import com.alvenix.fiyta.consts.Urls;
import com.alvenix.fiyta.utils.GetServerData;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.SetBean;
import com.alvenix.fiyta.utils.T;
import com.elterix.business.bean.ServerResponse;
import com.elterix.business.common.SnowballService;
import com.elterix.common.util.JsonUtil;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.api.DeviceProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WsUtils {

    private static final String TAG = "WsUtils";

    /**
     * Returns the cached CPLC without any device or network call, or null when nothing is cached.
     * For the one listed instance id it returns only characters 4 to 35, because the substring end
     * is exclusive: 32 characters. The cached value must then be at least 36 characters long, or
     * substring throws StringIndexOutOfBoundsException, which this method does not catch;
     * instance_id must be non-null.
     */
    public static String getCacheCplc(Context mContext,String instance_id) {
        String cplc = null;
        if (PersionUtis.persionData != null && !TextUtils.isEmpty(PersionUtis.persionData.getCpcl())) {
            cplc = PersionUtis.persionData.getCpcl();
            if (instance_id.equals("315041592E5359532E4444463031") ) {
                cplc = cplc.substring(4, 36);
            }
        }
        return cplc;
    }

    /**
     * Works like getCacheCplc but falls back to the wallet service provider when nothing is
     * cached. cplc starts as "", so when no data comes back, or an exception is thrown before
     * assignment, the caller gets an empty string.
     */
    public static String getCplc(Context mContext,String instance_id) {
        L.d(TAG, "查询cplc");

        String cplc = "";
        try {
            if (PersionUtis.persionData != null && !TextUtils.isEmpty(PersionUtis.persionData.getCpcl())) {
                cplc = PersionUtis.persionData.getCpcl();
                if (instance_id.equals("315041592E5359532E4444463031") ) {
                    cplc = cplc.substring(4, 36);
                }

                L.d(TAG, "缓存：" + cplc);
            } else {
                String result = SnowballService.getInstance(mContext).getWalletServiceProvider().getCplc();
                L.d(TAG, "查询cplc : " + result);
                // The provider returns a JSON envelope whose data field is itself a JSON string,
                // so it is deserialized twice: first into BaseResponse, then data into CplcData.
                BaseResponse baseResponse = JsonUtil.getInstance().deSerializeString(result, BaseResponse.class);
                if (baseResponse != null &&
                        baseResponse.getData() != null) {
                    cplc = JsonUtil.getInstance().deSerializeString(baseResponse.getData(), CplcData.class).getCplc();
                    // The full, untrimmed CPLC is cached before the instance-specific trim below,
                    // so later calls can still trim it for either instance id. If persionData is
                    // null, nothing is stored and the next call asks the provider again.
                    if (PersionUtis.persionData != null) {
                        PersionUtis.persionData.setCpcl(cplc);
                        PersionUtis.savePersionData(mContext);
                    }
                    if (instance_id.equals("315041592E5359532E4444463031") ) {
                        cplc = cplc.substring(4, 36);
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return cplc;
    }

    /**
     * Posts a refund request for biz_serial_no to REFUND_APPLAY_WS and returns true only for
     * result_code "0000". Any other code returns false with no toast. An exception, including one
     * from a null response, shows the refund-error toast and also returns false.
     */
    public static boolean refund(Context mContext,String biz_serial_no,String pay_type,String cplc) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("payment_channel", "02");
            jsonObject.put("biz_serial_no", biz_serial_no);
            jsonObject.put("pay_type", pay_type);

            String param = jsonObject.toString();
            L.d("param = " + param);

            String url = Urls.REFUND_APPLAY_WS;
            Map<String, String> requestHeadParam = new HashMap<>();
            requestHeadParam.put("x-snbps-spid", "YOUR_SP_ID");
            requestHeadParam.put("x-snbps-cplc", cplc);

            GetServerData.getInstance().buildParam(url, requestHeadParam, param, mContext);
            ServerResponse response = GetServerData.getInstance().requestServer();

            L.d("退款结果");

            L.d(response.getResult_code());
            L.d(response.getResult_msg());
            L.d(response.getResponse_time_stamp());
            L.d("data" + response.getData());

            // Only this exact code counts as success here; getOrder also accepts "0".
            if (response.getResult_code().equals("0000")) {//请求成功
                T.show(mContext.getString(R.string.refund_success));
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
            T.show(mContext.getString(R.string.refund_error));
        }
        return false;
    }

    /**
     * Builds an order body from the instance id, amount, CPLC, device IMEI, pay type, city code,
     * card number and activity flag via SetBean, then posts it to OUT_TRADE_NO. It returns the
     * parsed OrderData on success, otherwise null after a toast. TELEPHONY_SERVICE is the
     * system-service name the caller passes in. money is turned into text by concatenation, e.g.
     * 100 becomes "100".
     */
    public static OrderData getOrder(Context mContext,String TELEPHONY_SERVICE,String instance_id,int money,String cplc
            ,String cityCode,String card_number,String pay_type,String activity_flag){
        OrderData orderData = null;
        try {
            L.d("获取订单");

            // getDeviceId needs the READ_PHONE_STATE permission; without it the call throws, and
            // the catch below shows the order-error toast and returns null.
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(TELEPHONY_SERVICE);
            //IMEI
            String imei = tm.getDeviceId();

            String param = SetBean.getInstance().buildOrderRequest(instance_id
                    , money + "", cplc, imei, pay_type, cityCode,card_number,activity_flag);

            L.d("param : "+param);

            String url = Urls.OUT_TRADE_NO;
            Map<String, String> requestHeadParam = new HashMap<>();
            requestHeadParam.put("x-snbps-spid", "YOUR_SP_ID");
            requestHeadParam.put("x-snbps-cplc", cplc);

            GetServerData.getInstance().buildParam(url, requestHeadParam, param, mContext);
            L.d(TAG,"444");
            ServerResponse response = GetServerData.getInstance().requestServer();
            L.d(TAG,"555");

            L.d(TAG,response.getResult_code()+","+response.getResult_msg());

            // Accepts both "0" and "0000" as success. A success response whose data cannot be
            // mapped still returns null, but with its own toast.
            if (response.getResult_code().equals("0") || response.getResult_code().equals("0000")) {//请求成功
                orderData = JsonUtil.getInstance().deSerializeString(response.getData(), OrderData.class);
                if (orderData == null) {
                    T.show(mContext.getString(R.string.get_order_error));
                }
            }else{

                // Other codes are turned into a user message by CodeUtils.getWSCode, using the
                // server's code and message.
                T.show(CodeUtils.getWSCode(response.getResult_code(), response.getResult_msg()));
            }
        }catch (Exception e){
            e.printStackTrace();
            T.show(mContext.getString(R.string.get_order_error));

        }
        return orderData;
    }


    /**
     * Asks the wallet service provider to load and install the applet for the card's instance id,
     * and returns true only when the provider's result_code is "0". For one instance id, the
     * request also carries the city code, e.g. city code 1234 gives "extra_info":"city_code=1234".
     * Field values are spliced into the JSON text unescaped, so they must not contain quote
     * characters.
     */
    public static boolean downCard(Context mContext, CityBusCardData cityBusCard){
        boolean status = false;
        try {
            L.d("卡片下载");

            String result;
            if (cityBusCard.getInstance_id().equals("5943542E55534552")){
                String param = "{" +
                        "\"instance_id\":\""+cityBusCard.getInstance_id()+"\"," +
                        "\"category\":\"loadinstall\"," +
                        "\"extra_info\":\"city_code="+cityBusCard.getCityCode()+"\"" +
                        "}";

                L.d(param);

                result = SnowballService.getInstance(mContext).getWalletServiceProvider().appletManage(param);
            }else{
                result = SnowballService.getInstance(mContext).getWalletServiceProvider().appletManage(
                        "{" +
                                "\"instance_id\":\""+cityBusCard.getInstance_id()+"\"," +
                                "\"category\":\"loadinstall\"" +
                                "}");
            }
            L.d("卡片下载" + result);
            Gson gson = new Gson();
            // Gson returns null for a null result, so getResult_code then throws, and the catch
            // shows the applet-download error toast.
            BaseResponse responeData = gson.fromJson(result, BaseResponse.class);
            if (responeData.getResult_code().equals("0")) {
                status = true;
            }else {
                T.show(CodeUtils.getWSCode(responeData.getResult_code(), (responeData.getResult_msg())));
            }
        } catch (Exception e){
            L.d("333");
            e.printStackTrace();
            T.show(mContext.getString(R.string.applet_down_error));
        }
        return status;
    }


    /**
     * Queries exception orders for the CPLC and instance id. It returns the parsed orders list on
     * "0000", an empty list when data is empty or the literal text "null", and null on any other
     * code or exception. Callers must therefore tell null (failure) apart from empty (no orders).
     */
    public static List<ExceptionOrderData> getExceptionOrders(Context mContext,String cplc,String instance_id) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cplc", cplc);
            jsonObject.put("instance_id", instance_id);
            jsonObject.put("count ","100");

            String param = jsonObject.toString();
            L.d("param = " + param);

            String url = Urls.QUERY_EXCETION_ORDER;
            Map<String, String> requestHeadParam = new HashMap<>();
            requestHeadParam.put("x-snbps-spid", "YOUR_SP_ID");
            requestHeadParam.put("x-snbps-cplc", cplc);

            GetServerData.getInstance().buildParam(url, requestHeadParam, param, mContext);
            ServerResponse response = GetServerData.getInstance().requestServer();
            if (response == null) {
                L.d("response null");
            }
            if (response.getResult_code().equals("0000")) {//请求成功
                L.d("获取订单成功");
                if(!TextUtils.isEmpty(response.getData()) && !response.getData().equals("null")) {
                    Gson gson = new Gson();
                    JSONObject jsonObject1 = new JSONObject(response.getData());
                    // data holds a JSON object whose orders field is read as a string. Gson needs
                    // the TypeToken because List<ExceptionOrderData> loses its element type at
                    // runtime.
                    return (List<ExceptionOrderData>)gson.fromJson(jsonObject1.getString("orders"), new TypeToken<List<ExceptionOrderData>>(){}.getType());
                }else{
                    return new ArrayList<>();
                }
            } else {
                L.d(TAG ,response.getResult_code() + " , " + response.getResult_msg());
                // This code gets the network-initialization message; every other failure code gets
                // the generic data-error toast.
                if (response.getResult_code().equals("400814")){
                    T.show(mContext.getString(R.string.init_net_fail));
                }else {
                    T.show(mContext.getString(R.string.get_data_error));
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            T.show(mContext.getString(R.string.get_data_error));
        }
        return null;
    }


    /**
     * Sends card_id plus the model of the device found by the stored MAC address to CARD_FEE,
     * using the caller's sp id. The raw ServerResponse is returned without checking its result
     * code, leaving that to the caller. Any exception, for example from the device lookup or a
     * null response at the log call, yields null.
     */
    public static ServerResponse cardFee(Context mContext,String sp_id,String cplc,String card_id){
        ServerResponse serverResponse = null;
        try {
            L.d(TAG, "-------开卡收费------");

            String url = Urls.CARD_FEE;
            Map<String, String> requestHeadParam = new HashMap<>();
            requestHeadParam.put("x-snbps-spid", sp_id);
            requestHeadParam.put("x-snbps-cplc", cplc);

            Device mDevice = DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress());
            DeviceProperty vProperty = mDevice.getDeviceProperty();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("card_id", card_id);
            jsonObject.put("mobile_model",vProperty.getDeviceModel());
            String param = jsonObject.toString();

            GetServerData.getInstance().buildParam(url, requestHeadParam, jsonObject.toString(), mContext);
            serverResponse = GetServerData.getInstance().requestServer();

            L.d(TAG, serverResponse.toString());

        }catch (Exception e){
            e.printStackTrace();
            serverResponse = null;
        }

        return serverResponse;
    }

    /**
     * Same request shape and null-on-exception rule as cardFee, but posted to RECHARGE_COUPON.
     */
    public static ServerResponse rechargeCoupon(Context mContext,String sp_id,String cplc,String card_id){
        ServerResponse serverResponse = null;
        try {
            L.d(TAG, "-------开卡收费------");

            String url = Urls.RECHARGE_COUPON;
            Map<String, String> requestHeadParam = new HashMap<>();
            requestHeadParam.put("x-snbps-spid", sp_id);
            requestHeadParam.put("x-snbps-cplc", cplc);

            Device mDevice = DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress());
            DeviceProperty vProperty = mDevice.getDeviceProperty();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("card_id", card_id);
            jsonObject.put("mobile_model",vProperty.getDeviceModel());
            String param = jsonObject.toString();

            GetServerData.getInstance().buildParam(url, requestHeadParam, jsonObject.toString(), mContext);
            serverResponse = GetServerData.getInstance().requestServer();

            L.d(TAG, serverResponse.toString());

        }catch (Exception e){
            e.printStackTrace();
            serverResponse = null;
        }

        return serverResponse;
    }
}
