/* Stand-in for the UT analytics SDK (shared/DESIGN.md): accepts the calls and logs each hit. */
package com.ut.mini;

import java.util.HashMap;
import java.util.Map;

/**
 * In this stub each builder only collects string pairs, silently skipping a null key or value, and
 * build returns a copy; the custom and page builders preset _field_event_id to 19999 and 2001.
 */
public class UTHitBuilders {
    public static class UTHitBuilder {
        private final Map<String, String> properties = new HashMap<String, String>();

        public UTHitBuilder setProperty(String key, String value) {
            if (key != null && value != null) {
                properties.put(key, value);
            }
            return this;
        }

        public UTHitBuilder setProperties(Map<String, String> values) {
            if (values != null) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    setProperty(entry.getKey(), entry.getValue());
                }
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(properties);
        }
    }

    public static class UTCustomHitBuilder extends UTHitBuilder {
        public UTCustomHitBuilder(String eventLabel) {
            setProperty("_field_event_id", "19999");
            setProperty("_field_arg1", eventLabel);
        }

        public UTCustomHitBuilder setDurationOnEvent(long duration) {
            setProperty("_field_arg3", String.valueOf(duration));
            return this;
        }
    }

    public static class UTPageHitBuilder extends UTHitBuilder {
        public UTPageHitBuilder(String pageName) {
            setProperty("_field_event_id", "2001");
            setProperty("_field_page", pageName);
        }

        public UTPageHitBuilder setReferPage(String referPage) {
            setProperty("_field_arg1", referPage);
            return this;
        }

        public UTPageHitBuilder setDurationOnPage(long duration) {
            setProperty("_field_arg3", String.valueOf(duration));
            return this;
        }
    }
}
