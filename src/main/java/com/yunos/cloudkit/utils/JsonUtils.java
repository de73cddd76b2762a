/*
 * Static helpers that read, merge and build org.json values without throwing. Most of them catch
 * the lookup or parse exception, log it (some only in debug mode) and return null, a caller-given
 * default or the input unchanged. getCardFromJSON instead maps a card object onto ContentValues
 * columns and lets JSONException propagate. The merge helpers differ: joinJSONArray builds a new
 * array, while dumpToArray and dumpToObj write into their first argument.
 */
package com.yunos.cloudkit.utils;

import android.content.ContentValues;

import com.yunos.cloudkit.init.YunOSCloudKit;
import com.yunos.cloudkit.lifecard.storage.LifeCardField;
import com.yunos.cloudkit.tools.CKLOG;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final String TAG = JsonUtils.class.getSimpleName();

    /**
     * Joins the arrays by writing each element's text, comma separated, inside brackets and
     * parsing the result again. For example [{"a":1}] and [{"b":2}] give [{"a":1},{"b":2}]. The
     * comma between the halves is added only when both halves are non-empty. Every element must be
     * a JSONObject: another element type, a null argument or a parse failure makes the method
     * return null. Neither input is changed.
     */
    public static JSONArray joinJSONArray(JSONArray mData, JSONArray array) {
        StringBuffer buffer = new StringBuffer();
        JSONArray array1 = null;
        try {
            int len = mData.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = (JSONObject) mData.get(i);
                if (i == len - 1) {
                    buffer.append(obj.toString());
                } else {
                    buffer.append(obj.toString()).append(",");
                }

            }
            len = array.length();
            if (len > 0 && buffer.length() > 0) {
                buffer.append(",");
            }
            for (int i = 0; i < len; i++) {
                JSONObject obj = (JSONObject) array.get(i);
                if (i == len - 1) {
                    buffer.append(obj.toString());
                } else {
                    buffer.append(obj.toString()).append(",");
                }

            }
            // Brackets are added last, so two empty inputs still give "[]", an empty array.
            buffer.insert(0, "[").append("]");
            array1 = new JSONArray(buffer.toString());
        } catch (Exception e) {
        }
        return array1;
    }

    /**
     * Appends part's elements to array in place and returns it. A null array returns part itself,
     * not a copy, so later appends through the result change part. A null part returns array
     * unchanged.
     */
    public static JSONArray dumpToArray(JSONArray array, JSONArray part) {
        if (part != null) {
            if (array == null) {
                array = part;
            } else {
                int len;
                try {
                    len = part.length();
                    for (int i = 0; i < len; i++) {
                        Object obj = part.get(i);
                        array.put(obj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return array;
    }

    /**
     * Returns the element at index only when it is a JSONObject; an out-of-range index, a null
     * array or any other element type gives null.
     */
    public static JSONObject getJSONObject(JSONArray array, int index) {
        Object object = getObject(array, index);
        if (object instanceof JSONObject) {
            object = (JSONObject) object;
        } else {
            object = null;
        }
        return (JSONObject) object;
    }

    /**
     * Catches Exception, not only JSONException, so a null array also yields null; the error is
     * logged only in debug mode.
     */
    public static Object getObject(JSONArray array, int index) {
        Object value = null;
        try {
            value = array.get(index);
        } catch (Exception e) {
            if (YunOSCloudKit.isDebugModeOn())
                CKLOG.Error(TAG, "exception" + e.getMessage());
            value = null;
        }
        return value;
    }

    /**
     * obj must not be null, since only JSONException is caught; a missing key or a value that is
     * not an array returns null.
     */
    public static JSONArray getJSONArray(JSONObject obj, String name) {
        JSONArray jsonArray = null;
        try {
            jsonArray = obj.getJSONArray(name);
        } catch (JSONException e) {
            if (YunOSCloudKit.isDebugModeOn())
                CKLOG.Error(TAG, "exception" + e.getMessage());
            jsonArray = null;
        }

        return jsonArray;
    }

    /**
     * Copies every key of part into obj, overwriting keys obj already has, and returns obj itself.
     * A null obj returns part itself; a null part returns obj unchanged. A failure midway leaves
     * the keys copied so far in obj.
     */
    public static JSONObject dumpToObj(JSONObject obj, JSONObject part) {

        if (part != null) {
            if (obj == null) {
                obj = part;
            } else {

                try {
                    Iterator<String> iter = part.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        obj.putOpt(key, part.get(key));
                    }
                } catch (JSONException e) {
                    if (YunOSCloudKit.isDebugModeOn())
                        CKLOG.Error(TAG, "exception " + e.getMessage());
                }

            }
        }

        return obj;
    }

    public static String getString(JSONObject obj, String key) {
        return getString(obj, key, "");
    }

    /**
     * def is returned when obj is null, key is absent, or reading the value fails.
     */
    public static String getString(JSONObject obj, String key, String def) {
        String value = def;

        if (obj != null && obj.has(key)) {
            try {
                value = obj.getString(key);
            } catch (JSONException e) {
                CKLOG.Error(TAG, "json error." + e.getMessage());
            }
        }

        return value;
    }

    /**
     * Returns the raw value, or null when obj is null, key is absent or the read fails; getData
     * does the same.
     */
    public static Object get(JSONObject obj, String key) {
        Object value = null;

        if (obj != null && obj.has(key)) {
            try {
                value = obj.get(key);
            } catch (JSONException e) {
                CKLOG.Error(TAG, "json error.");
            }
        }

        return value;
    }

    public static Object getData(JSONObject contentData, String key) {
        Object value = null;
        if (contentData != null && contentData.has(key)) {
            try {
                value = contentData.get(key);
            } catch (JSONException e) {
                CKLOG.Error(TAG, "json error.");
            }
        }
        return value;
    }

    /**
     * Copies the card fields present in jsonObject into columns named by LifeCardField. logo_url
     * goes to logourl and occurTime to occurtime, and onList keeps its literal key. gmtexpired and
     * ownerid can each be filled from two keys, and the later put wins: with both "gmtexpired" and
     * "gmt_expire" present, the gmt_expire value is stored. A missing sync_status is stored as
     * "n".
     */
    public static ContentValues getCardFromJSON(JSONObject jsonObject) throws JSONException {

        ContentValues values = new ContentValues();

        if (jsonObject.has(LifeCardField.type.name()))
            values.put(LifeCardField.type.name(), jsonObject.getString(LifeCardField.type.name()));
        if (jsonObject.has(LifeCardField.card_id.name()))
            values.put(LifeCardField.card_id.name(),
                jsonObject.getString(LifeCardField.card_id.name()));
        if (jsonObject.has(LifeCardField.title.name()))
            values.put(LifeCardField.title.name(), jsonObject.getString(LifeCardField.title.name()));
        if (jsonObject.has(LifeCardField.content.name()))
            values.put(LifeCardField.content.name(),
                jsonObject.getString(LifeCardField.content.name()));
        if (jsonObject.has("logo_url"))
            values.put(LifeCardField.logourl.name(), jsonObject.getString("logo_url"));
        if (jsonObject.has("occurTime"))
            values.put(LifeCardField.occurtime.name(), jsonObject.getString("occurTime"));
        if (jsonObject.has(LifeCardField.service_id.name()))
            values.put(LifeCardField.service_id.name(),
                jsonObject.getString(LifeCardField.service_id.name()));
        if (jsonObject.has("onList"))
            values.put("onList", jsonObject.getString("onList"));
        if (jsonObject.has(LifeCardField.location.name()))
            values.put(LifeCardField.location.name(),
                jsonObject.getString(LifeCardField.location.name()));
        if (jsonObject.has(LifeCardField.gmtexpired.name()))
            values.put(LifeCardField.gmtexpired.name(),
                jsonObject.getString(LifeCardField.gmtexpired.name()));
        if (jsonObject.has("gmt_expire"))
            values.put(LifeCardField.gmtexpired.name(), jsonObject.getString("gmt_expire"));
        if (jsonObject.has("gmt_modify"))
            values.put(LifeCardField.gmt_modify.name(), jsonObject.getString("gmt_modify"));
        if (jsonObject.has(LifeCardField.ownerid.name()))
            values.put(LifeCardField.ownerid.name(),
                jsonObject.getString(LifeCardField.ownerid.name()));
        if (jsonObject.has("owner_id"))
            values.put(LifeCardField.ownerid.name(), jsonObject.getString("owner_id"));
        if (jsonObject.has(LifeCardField.status.name()))
            values.put(LifeCardField.status.name(), jsonObject.getString(LifeCardField.status.name()));
        if (jsonObject.has(LifeCardField.biz_status.name()))
            values.put(LifeCardField.biz_status.name(), jsonObject.getString(LifeCardField.biz_status.name()));

        if (jsonObject.has(LifeCardField.tpl_id.name()))
            values.put(LifeCardField.tpl_id.name(), jsonObject.getString(LifeCardField.tpl_id.name()));

        if (jsonObject.has(LifeCardField.sync_status.name()))
            values.put(LifeCardField.sync_status.name(),
                jsonObject.getString(LifeCardField.sync_status.name()));
        else
            values.put(LifeCardField.sync_status.name(), "n");

        return values;
    }

    /**
     * True only when "message" is "SUCCESS" and "code" is "0"; a null object or a missing key
     * gives false.
     */
    public static boolean isJsonResultValid(JSONObject detailJson) {
        boolean result = false;
        if (detailJson != null) {
            try {
                String code = detailJson.getString("code");
                if (detailJson.getString("message").equals("SUCCESS") && code.equals("0")) {
                    result = true;
                }
            } catch (JSONException e) {
                if (YunOSCloudKit.isDebugModeOn())
                    CKLOG.Error(TAG, "json result valid exception" + e.getMessage());
                result = false;
            }

        }
        return result;
    }

    /**
     * type 0 parses an object and any other type parses an array. A null string or text that does
     * not parse gives null, and the caller must cast the result.
     */
    public static Object getJson(String jsonStr, int type) {
        Object value = null;

        if (jsonStr != null) {
            try {
                if (type == 0)
                    value = new JSONObject(jsonStr);
                else {
                    JSONArray arry = new JSONArray(jsonStr);
                    value = arry;
                }
            } catch (JSONException e) {
                if (YunOSCloudKit.isDebugModeOn())
                    CKLOG.Error(TAG, "exception " + e.getMessage());
                value = null;
            }
        }

        return value;
    }

    /**
     * Does nothing when obj, name or value is null; a value that is rejected is only printed.
     */
    public static void put(JSONObject obj, String name, Object value) {

        if (obj != null && name != null && value != null) {
            try {
                obj.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * value is the fallback: it is returned when jsonObject is null, key is empty, key is missing,
     * or its value is not an object.
     */
    public static JSONObject getJSONObject(JSONObject jsonObject, String key, JSONObject value) {
        if (jsonObject != null && !StringUtils.isEmpty(key)) {
            try {
                value = jsonObject.getJSONObject(key);
            } catch (JSONException e) {
                if (YunOSCloudKit.isDebugModeOn())
                    CKLOG.Warning(TAG, "get JSON object error ");
            }
        }

        return value;
    }

}
