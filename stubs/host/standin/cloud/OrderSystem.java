/*
 * Stand-in for the transit-card order system (shared/DESIGN.md), part of the cloud stand-in: it
 * keeps the card products with their fees and the orders (created, paid, done, refunded) and
 * answers /ordersystem/... as ServerResponse JSON (result_code "0000" on success, data as JSON
 * text). A top-up order names a card the issuer wrote. Orders are paid by the payment stand-in's
 * notice to /ordersystem/payment/notify; a paid order whose card write failed stays refundable
 * and can be written again.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OrderSystem {
    public static final String CREATED = "1000", PAID = "1001", DONE = "1002", WRITING = "1003",
            REFUNDED = "1004", WRITE_FAILED = "1006";

    /** A transit card the order system sells: fees in yuan, as the app reads them. */
    static final class Product {
        final String instanceId, cardId, chargeAmount, activityFlag, activityAmount, rechargeAmount;

        Product(String instanceId, String cardId, String chargeAmount, String activityFlag,
                String activityAmount, String rechargeAmount) {
            this.instanceId = instanceId;
            this.cardId = cardId;
            this.chargeAmount = chargeAmount;
            this.activityFlag = activityFlag;
            this.activityAmount = activityAmount;
            this.rechargeAmount = rechargeAmount;
        }
    }

    static final class Order {
        String no, instanceId, cplc, payType, time, status;
        long amount;
    }

    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    /** The number of each card the issuer wrote, by device (CPLC) and product: top-ups name it. */
    final Map<String, String> cards = new HashMap<>();
    private int sequence;

    private OrderSystem() {
        add(new Product("535A542E57414C4C45542E454E56", "90000025", "20.00", "0", "0", "10,20,50,100"));
        add(new Product("315041592E5359532E4444463031", "90000026", "15.00", "1", "0.01", "10,20,50,100"));
        add(new Product("5943542E55534552", "90000027", "18.00", "0", "0", "10,30,50,100"));
    }

    private void add(Product p) {
        products.put(p.instanceId, p);
    }

    /** Registers /ordersystem/ and returns the order system, which the card issuer consults. */
    public static OrderSystem register(CloudStandIn cloud) {
        OrderSystem system = new OrderSystem();
        cloud.route("/ordersystem/", exchange -> {
            try {
                system.handle(exchange);
            } catch (RuntimeException e) {
                CloudStandIn.replyJson(exchange, answer("400801", "bad request: " + e, null));
            }
        });
        return system;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/ordersystem/".length());
        String body = new String(CloudStandIn.readBody(exchange), StandardCharsets.UTF_8);
        if (path.equals("payment/notify")) {
            CloudStandIn.reply(exchange, 200, "text/plain", paid(PushStandIn.form(body)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject in = JsonParser.parseString(body).getAsJsonObject();
        String reply;
        switch (path) {
            case "payment/out_trade_no":
                reply = newOrder(in, "http://" + exchange.getRequestHeaders().getFirst("Host"));
                break;
            case "payment/queryExceptionOrder":
                reply = exceptionOrders(in);
                break;
            case "refund/refund_apply_ws":
                reply = refund(in);
                break;
            case "card/cardFee":
            case "card/rechargeFee":
                reply = fee(in, path.equals("card/cardFee"));
                break;
            default:
                reply = answer("400800", "no such service " + path, null);
        }
        CloudStandIn.replyJson(exchange, reply);
    }

    private String newOrder(JsonObject in, String base) throws IOException {
        Product product = products.get(text(in, "instance_id"));
        if (product == null) {
            return answer("400802", "unknown card product", null);
        }
        String payType = text(in, "pay_type");
        long amount;
        try {
            amount = Long.parseLong(text(in, "txn_amt"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0 || text(in, "cplc").isEmpty() || !(payType.equals("1") || payType.equals("2"))) {
            return answer("400801", "bad order parameters", null);
        }
        if (payType.equals("2") && !text(in, "card_no").equals(cards.get(text(in, "cplc") + product.instanceId))) {
            return answer("400806", "card not found", null);
        }
        Order order = new Order();
        order.no = "SNB" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++sequence);
        order.instanceId = product.instanceId;
        order.cplc = text(in, "cplc");
        order.payType = payType;
        order.amount = amount;
        order.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        order.status = CREATED;
        orders.put(order.no, order);
        String signed = "app_id=standin&out_trade_no=" + order.no
                + "&total_amount=" + String.format("%d.%02d", amount / 100, amount % 100)
                + "&subject=" + URLEncoder.encode(product.cardId, "UTF-8")
                + "&notify_url=" + URLEncoder.encode(base + "/ordersystem/payment/notify", "UTF-8");
        JsonObject data = new JsonObject();
        data.addProperty("snbOrderNo", order.no);
        data.addProperty("signedData", signed);
        return answer("0000", "success", data.toString());
    }

    private String paid(Map<String, String> notice) {
        Order order = orders.get(notice.get("out_trade_no"));
        if (order == null || !order.status.equals(CREATED) || !"TRADE_SUCCESS".equals(notice.get("trade_status"))
                || Math.round(Double.parseDouble(notice.get("total_amount")) * 100) != order.amount) {
            return "fail";
        }
        order.status = PAID;
        return "success";
    }

    private String exceptionOrders(JsonObject in) {
        JsonArray list = new JsonArray();
        for (Order o : orders.values()) {
            if (o.cplc.equals(text(in, "cplc")) && o.instanceId.equals(text(in, "instance_id"))
                    && (o.status.equals(PAID) || o.status.equals(WRITE_FAILED) || o.status.equals(REFUNDED))) {
                JsonObject item = new JsonObject();
                item.addProperty("biz_serial_no", o.no);
                item.addProperty("order_type", o.payType);
                item.addProperty("order_time", o.time);
                item.addProperty("order_amount", String.valueOf(o.amount));
                item.addProperty("order_status", o.status);
                item.addProperty("order_status_desc", o.status.equals(REFUNDED) ? "refunded"
                        : o.status.equals(PAID) ? "paid, card not written" : "card write failed");
                list.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("orders", list);
        return answer("0000", "success", data.toString());
    }

    private String refund(JsonObject in) {
        Order order = orders.get(text(in, "biz_serial_no"));
        if (order == null) {
            return answer("400804", "order not found", null);
        }
        if (!order.status.equals(PAID) && !order.status.equals(WRITE_FAILED)) {
            return answer("400803", "order can't be refunded", null);
        }
        order.status = REFUNDED;
        return answer("0000", "success", null);
    }

    private String fee(JsonObject in, boolean opening) {
        Product product = null;
        for (Product p : products.values()) {
            if (p.cardId.equals(text(in, "card_id"))) {
                product = p;
            }
        }
        if (product == null) {
            return answer("400802", "unknown card product", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("activity_flag", product.activityFlag);
        if (opening) {
            data.addProperty("charge_amount", product.chargeAmount);
            data.addProperty("activity_amount", product.activityAmount);
        } else {
            data.addProperty("recharge_amount", product.rechargeAmount);
            StringBuilder activity = new StringBuilder();
            for (String amount : product.rechargeAmount.split(",")) {
                activity.append(activity.length() == 0 ? "" : ",").append(
                        product.activityFlag.equals("0") ? amount : String.valueOf(Integer.parseInt(amount) - 1));
            }
            data.addProperty("activity_amount", activity.toString());
        }
        return answer("0000", "success", data.toString());
    }

    /**
     * Takes the paid order no for a card write: it must be this device's and product's, of this
     * pay type, and paid (or its last write failed). Returns null and marks it in writing, or the
     * error's ServerResponse.
     */
    synchronized String take(String no, String deviceId, String instanceId, String payType) {
        Order order = orders.get(no);
        if (order == null || !order.cplc.equals(deviceId) || !order.instanceId.equals(instanceId)
                || !order.payType.equals(payType)) {
            return answer("400804", "order not found", null);
        }
        if (!order.status.equals(PAID) && !order.status.equals(WRITE_FAILED)) {
            return answer("400805", "order not paid", null);
        }
        order.status = WRITING;
        return null;
    }

    /** The outcome of an order's card write. */
    synchronized void written(String no, boolean ok) {
        Order order = orders.get(no);
        if (order != null && order.status.equals(WRITING)) {
            order.status = ok ? DONE : WRITE_FAILED;
        }
    }

    static String text(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : "";
    }

    static String answer(String code, String msg, String data) {
        JsonObject out = new JsonObject();
        out.addProperty("result_code", code);
        out.addProperty("result_msg", msg);
        out.addProperty("response_time_stamp", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        out.addProperty("data", data);
        return out.toString();
    }
}
