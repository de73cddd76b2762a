/*
 * Stand-in for the transit-card issuer (shared/DESIGN.md), part of the cloud stand-in: it answers
 * the wallet's /cardissuer/{applet,issue,topup} with GlobalPlatform-style scripts for the watch's
 * secure element (install or delete an applet on the issuer domain, personalise a card with a new
 * number, credit the paid amount), as ServerResponse JSON with the script as data. Card writes
 * need an order that the order system holds as paid; /cardissuer/result takes their outcome.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CardIssuer {
    static final String ISD = "A000000151000000";

    private final OrderSystem orders;
    /** Personalisation scripts by order no, so a failed write is tried again with the same card. */
    private final Map<String, String> issued = new HashMap<>();
    /** The applets installed, by device (CPLC) and AID. */
    private final Set<String> installed = new HashSet<>();
    private long nextCardNumber = 1;

    private CardIssuer(OrderSystem orders) {
        this.orders = orders;
    }

    public static void register(CloudStandIn cloud, OrderSystem orders) {
        CardIssuer issuer = new CardIssuer(orders);
        cloud.route("/cardissuer/", exchange -> {
            try {
                issuer.handle(exchange);
            } catch (RuntimeException e) {
                CloudStandIn.replyJson(exchange, OrderSystem.answer("400801", "bad request: " + e, null));
            }
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/cardissuer/".length());
        JsonObject in = JsonParser.parseString(
                new String(CloudStandIn.readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        String aid = OrderSystem.text(in, "instance_id");
        String reply;
        if (path.equals("result")) {
            orders.written(PushStandIn.form(OrderSystem.text(in, "token")).get("biz_serial_no"),
                    OrderSystem.text(in, "result_code").equals("0"));
            reply = OrderSystem.answer("0", "success", null);
        } else if (!orders.products.containsKey(aid) || OrderSystem.text(in, "cplc").isEmpty()) {
            reply = OrderSystem.answer("400802", "unknown card product", null);
        } else if (path.equals("applet")) {
            reply = applet(aid, OrderSystem.text(in, "category"), OrderSystem.text(in, "cplc"));
        } else if (path.equals("issue") || path.equals("topup")) {
            reply = write(aid, path.equals("issue"), PushStandIn.form(OrderSystem.text(in, "token")));
        } else {
            reply = OrderSystem.answer("400800", "no such service " + path, null);
        }
        CloudStandIn.replyJson(exchange, reply);
    }

    private synchronized String applet(String aid, String category, String cplc) {
        String lc = len(aid);
        if (category.equals("loadinstall") && !installed.add(cplc + aid)) {
            return script(ISD); // installed before (an opening not paid): nothing to do
        }
        if (category.equals("loadinstall")) {
            // INSTALL [for install and make selectable]: no load file or module, the applet AID,
            // privileges 00, empty parameters C9, no token.
            String data = "0000" + lc + aid + "0100" + "02C900" + "00";
            return script(ISD, "80E60C00" + len(data) + data);
        }
        if (category.equals("deleteapp")) {
            installed.remove(cplc + aid);
            return script(ISD, "80E40000" + len("4F" + lc + aid) + "4F" + lc + aid);
        }
        return OrderSystem.answer("400801", "unknown category " + category, null);
    }

    private synchronized String write(String aid, boolean issue, Map<String, String> token) {
        String no = token.get("biz_serial_no");
        String refused = orders.take(no, token.get("device_id"), aid, issue ? "1" : "2");
        if (refused != null) {
            return refused;
        }
        if (issue && issued.containsKey(no)) {
            return issued.get(no);
        }
        if (issue) {
            // INSTALL [for personalisation] of the applet, then STORE DATA: card number (BCD,
            // 16 digits) and validity (yyyyMMdd, five years on).
            Calendar validity = Calendar.getInstance();
            validity.add(Calendar.YEAR, 5);
            String number = String.format("3100%012d", nextCardNumber++);
            orders.cards.put(token.get("device_id") + aid, number);
            String perso = "0000" + len(aid) + aid + "000000";
            String data = number + new SimpleDateFormat("yyyyMMdd").format(validity.getTime());
            String reply = script(ISD, "80E62000" + len(perso) + perso, "80E28000" + len(data) + data);
            issued.put(no, reply);
            return reply;
        }
        // INITIALIZE FOR LOAD (key 01, amount, terminal), then CREDIT FOR LOAD (date, time, MAC2).
        long amount = orders.orders.get(no).amount;
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        return script(aid, "805000020B01" + String.format("%08X", amount) + "000000000001",
                "805200000B" + time + "00000000");
    }

    private static String len(String hex) {
        return String.format("%02X", hex.length() / 2);
    }

    private static String script(String aid, String... commands) {
        JsonArray list = new JsonArray();
        for (int i = 0; i < commands.length; i++) {
            JsonObject command = new JsonObject();
            command.addProperty("command", commands[i]);
            command.addProperty("progress", String.valueOf(100 * (i + 1) / commands.length));
            list.add(command);
        }
        JsonObject content = new JsonObject();
        content.addProperty("instance_id", aid);
        content.add("command_list", list);
        return OrderSystem.answer("0", "success", content.toString());
    }
}
