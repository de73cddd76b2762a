/*
 * Stand-in for the life-card service (shared/DESIGN.md), RPC target "yunos-iot-lifecard-get"
 * (RpcStandIn hands it the "query"). Card vendors publish cards per kp on POST /lifecard/cards
 * {"kp","card":{cardId, serviceId, gmtModify, gmtExpire, ...}} (a card with a known cardId
 * replaces it). A query gets, for its kp and serviceIdList, the unexpired cards (syncFlag
 * "S_EXPIRE") or those modified after gmtFlag ("S_MODIFY"), oldest change first, count of them
 * from offset; the answer is {"model":"<json {last_uptime, CardList}>"}, last_uptime being
 * gmtFlag while pages remain and the newest change on the last page.
 */
package standin.cloud;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LifeCardStandIn {

    static final String TARGET = "yunos-iot-lifecard-get";

    /** Cards by kp, then by card id. */
    private final Map<String, Map<String, JSONObject>> cards = new LinkedHashMap<String, Map<String, JSONObject>>();

    void register(CloudStandIn cloud) {
        cloud.route("/lifecard/cards", exchange -> {
            try {
                JSONObject body = new JSONObject(new String(CloudStandIn.readBody(exchange), StandardCharsets.UTF_8));
                publish(body.getString("kp"), body.getJSONObject("card"));
            } catch (Exception e) {
                CloudStandIn.reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                return;
            }
            CloudStandIn.replyJson(exchange, "{\"code\":0}");
        });
    }

    synchronized void publish(String kp, JSONObject card) throws Exception {
        Map<String, JSONObject> own = cards.get(kp);
        if (own == null) {
            cards.put(kp, own = new LinkedHashMap<String, JSONObject>());
        }
        own.put(card.getString("cardId"), card);
    }

    synchronized String query(JSONObject query) throws Exception {
        long gmtFlag = query.optLong("gmtFlag", -1);
        boolean modified = "S_MODIFY".equals(query.optString("syncFlag"));
        Set<String> services = new HashSet<String>();
        JSONArray ids = query.optJSONArray("serviceIdList");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            services.add(ids.getString(i));
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        Map<String, JSONObject> own = cards.get(query.optString("kp"));
        long now = System.currentTimeMillis();
        for (JSONObject card : own == null ? Collections.<JSONObject>emptyList() : own.values()) {
            if (services.contains(card.optString("serviceId"))
                    && (modified ? card.optLong("gmtModify") > gmtFlag : card.optLong("gmtExpire") > now)) {
                found.add(card);
            }
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("gmtModify"), b.optLong("gmtModify"));
            }
        });
        int offset = Math.max(0, query.optInt("offset")), count = query.optInt("count", 20);
        JSONArray page = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + count; i++) {
            page.put(found.get(i));
        }
        long lastUptime = gmtFlag;
        if (offset + count >= found.size()) {
            for (JSONObject card : found) {
                lastUptime = Math.max(lastUptime, card.optLong("gmtModify"));
            }
        }
        JSONObject model = new JSONObject().put("last_uptime", lastUptime).put("CardList", page);
        return new JSONObject().put("model", model.toString()).toString();
    }
}
