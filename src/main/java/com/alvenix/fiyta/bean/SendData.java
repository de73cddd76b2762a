/*
 * Carries a JSONObject payload together with a category number, an isEventBus flag and an int
 * type, all of them mutable. The three-argument constructor leaves type at 0, matching the field
 * initializer, while the four-argument one sets it explicitly.
 */
package com.alvenix.fiyta.bean;

import org.json.JSONObject;

public class SendData {
    private JSONObject jsonObject;
    private int category;
    /**
     * Only stored and returned here; nothing in this class acts on the flag.
     */
    private boolean isEventBus;
    private int type=0;

    public SendData(JSONObject jsonObject, int category, boolean isEventBus) {
        this.jsonObject = jsonObject;
        this.category = category;
        this.isEventBus = isEventBus;
    }

    public SendData(JSONObject jsonObject, int category, boolean isEventBus,int type) {
        this.jsonObject = jsonObject;
        this.category = category;
        this.isEventBus = isEventBus;
        this.type=type;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public boolean isEventBus() {
        return isEventBus;
    }

    public void setEventBus(boolean eventBus) {
        isEventBus = eventBus;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // The payload prints through JSONObject.toString as compact JSON text, or as null when
        // none was given.
        return "SendData{" +
                "jsonObject=" + jsonObject +
                ", category=" + category +
                ", isEventBus=" + isEventBus +
                ", type=" + type +
                '}';
    }
}
