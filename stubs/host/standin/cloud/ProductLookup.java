/*
 * Cloud stand-in part: the product lookup behind the scanning library's api3 gateway. It answers
 * the api "kakalib.product.get" (parameters api, v, data={"barcode":...} in the query or a form
 * body) from the catalogue it keeps, in the gateway's envelope: {"success":true,"data":{product}}
 * or {"success":false,"errCode":...,"errInfo":...}.
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class ProductLookup implements HttpHandler {

    public static final String PATH = "/rest/api3.do";
    private static final String API = "kakalib.product.get";

    private final Map<String, JSONObject> catalogue = new HashMap<String, JSONObject>();

    public ProductLookup() {
        add("6901234567892", "Green tea 500 ml", "3.50", "2.80");
        add("4006381333931", "Ballpoint pen, blue", "1.20", "1.00");
    }

    private void add(String barcode, String name, String shopPrice, String onlinePrice) {
        JSONObject product = new JSONObject();
        product.put("barcode", barcode);
        product.put("title", name);
        product.put("keyword", name);
        product.put("offLinePrice", shopPrice);
        product.put("onLinePrice", onlinePrice);
        catalogue.put(barcode, product);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = "POST".equals(exchange.getRequestMethod())
                ? new String(CloudStandIn.readBody(exchange), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject answer = new JSONObject();
        boolean known = API.equals(params.get("api"));
        JSONObject data = known ? JSON.parseObject(params.get("data")) : null;
        String barcode = data == null ? null : data.getString("barcode");
        JSONObject product = catalogue.get(barcode);
        answer.put("success", product != null);
        if (product != null) {
            answer.put("data", product);
        } else {
            answer.put("errCode", known ? "FAIL_NOT_FOUND" : "FAIL_API_UNKNOWN");
            answer.put("errInfo", known ? "no product with bar code " + barcode : "no such api: " + params.get("api"));
        }
        CloudStandIn.replyJson(exchange, answer.toJSONString());
    }
}
