/* Stand-in for the UT analytics SDK (shared/DESIGN.md): accepts the calls and logs each hit. */
package com.ut.mini;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class UTTracker {
    private final String trackId;
    private final Map<String, String> globals = new HashMap<String, String>();

    UTTracker(String trackId) {
        this.trackId = trackId;
    }

    public synchronized void setGlobalProperty(String key, String value) {
        if (key != null && value != null) {
            globals.put(key, value);
        }
    }

    /** Adds the global properties and logs the hit. */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(globals);
        all.putAll(hit);
        if ("2001".equals(all.get("_field_event_id"))) {
            UTPageHitHelper.getInstance().setCurrentPage(all.get("_field_page"));
        }
        Log.d("UT", trackId + " " + all);
    }
}
