package com.alvenix.fiyta.event;

/**
 * Result of one item sent to the watch: its category, whether the watch answered, the answer
 * (or the failure code) and the sender's own sub-type (0 when none was given).
 */
public class EventSendData {
    int category;
    boolean success;
    String content;
    int type;

    public EventSendData(int category, boolean success, String content) {
        this(category, success, content, 0);
    }

    public EventSendData(int category, boolean success, String content, int type) {
        this.category = category;
        this.success = success;
        this.content = content;
        this.type = type;
    }

    public int getCategory() {
        return category;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }
}
