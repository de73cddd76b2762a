/*
 * Builds the order-system endpoint URLs from one configurable base address.
 */
package com.alvenix.fiyta.consts;

public class Urls {

    /**
     * Read from the Urls.URL system property, with a built-in default; each endpoint below joins
     * its path to this value once, when the class loads, so changing the property later has no
     * effect.
     */
    public static final String URL = System.getProperty("Urls.URL", "http://rtsm.example");
    // 退款申请
    public static final String REFUND_APPLAY_WS = URL + "/ordersystem/refund/refund_apply_ws";
    // 卡激活
    public static final String CARD_FEE = URL + "/ordersystem/card/cardFee";
    // 充值卡充值
    public static final String RECHARGE_COUPON = URL + "/ordersystem/card/rechargeFee";

    // 查询异常订单结果页面
    public static final String QUERY_EXCETION_ORDER = URL + "/ordersystem/payment/queryExceptionOrder";
    // 生存订单号
    public static final String OUT_TRADE_NO = URL+ "/ordersystem/payment/out_trade_no";
}
