package com.alipay.sdk.app;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the payment SDK's PayTask (shared/DESIGN.md): no payment is made. It answers
 * unpaid (resultStatus "6001", cancelled) unless a test's own call to answerPaid(true) says the
 * user paid; then it tells the merchant the order is paid, as the payment service does, by posting
 * out_trade_no and total_amount to the notify_url of the order string.
 */
public class PayTask {
    private static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    /** For tests only: whether the next payments succeed. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("memo", "");
        result.put("result", "");
        if (!paid) {
            result.put("resultStatus", "6001");
            return result;
        }
        try {
            Map<String, String> order = new HashMap<String, String>();
            for (String pair : orderInfo.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    order.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            HttpURLConnection http = (HttpURLConnection) new URL(order.get("notify_url")).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            OutputStream out = http.getOutputStream();
            out.write(("trade_status=TRADE_SUCCESS&out_trade_no=" + order.get("out_trade_no")
                    + "&total_amount=" + order.get("total_amount")).getBytes("UTF-8"));
            out.close();
            if (http.getResponseCode() != 200) {
                throw new IllegalStateException("notify refused " + http.getResponseCode());
            }
            result.put("resultStatus", "9000");
            result.put("result", orderInfo);
        } catch (Exception e) {
            result.put("resultStatus", "6002");
            result.put("memo", e.toString());
        }
        return result;
    }
}
