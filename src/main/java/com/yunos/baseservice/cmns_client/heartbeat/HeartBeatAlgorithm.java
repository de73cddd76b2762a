package com.yunos.baseservice.cmns_client.heartbeat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Chooses the keepalive (seconds) for a network type. It starts from the defaults
 * table; a link that dies before one keepalive has passed shows that the network drops idle links
 * sooner, so that network's keepalive is cut to two thirds (never below MIN_KEEPALIVE).
 */
public class HeartBeatAlgorithm {
    private static final int MIN_KEEPALIVE = 60;
    private final JSONObject defaults;
    private final Map<String, Integer> learned = new HashMap<String, Integer>();
    private long startTime;

    public HeartBeatAlgorithm(JSONObject defaults) {
        this.defaults = defaults;
    }

    /** {"networkType": type, "keepalive": seconds}; an unknown type gets the table's smallest value. */
    public synchronized JSONObject getKeepalive(String networkType, int sim) {
        int keepalive;
        Integer known = learned.get(networkType);
        if (known != null) {
            keepalive = known;
        } else if (defaults.has(networkType)) {
            keepalive = defaults.optInt(networkType);
        } else {
            keepalive = Integer.MAX_VALUE;
            for (java.util.Iterator<String> it = defaults.keys(); it.hasNext(); ) {
                keepalive = Math.min(keepalive, defaults.optInt(it.next()));
            }
        }
        JSONObject result = new JSONObject();
        try {
            result.put("networkType", networkType);
            result.put("keepalive", keepalive);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public synchronized void start(String clientId, short keepalive, String networkType) {
        startTime = System.currentTimeMillis();
    }

    public synchronized void end(long time, String clientId, short keepalive, String networkType) {
        if (startTime > 0 && networkType != null && time - startTime < keepalive * 1000L) {
            learned.put(networkType.toLowerCase(), Math.max(MIN_KEEPALIVE, keepalive * 2 / 3));
        }
        startTime = 0;
    }
}
