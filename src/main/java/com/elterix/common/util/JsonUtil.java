package com.elterix.common.util;

import com.google.gson.Gson;

/**
 * JSON of the wallet's beans, through Gson. A null object gives "null", unparsable text throws.
 */
public class JsonUtil {
    private static final JsonUtil INSTANCE = new JsonUtil();
    private final Gson gson = new Gson();

    public static JsonUtil getInstance() {
        return INSTANCE;
    }

    public String serializeObject(Object object) {
        return gson.toJson(object);
    }

    public <T> T deSerializeString(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
