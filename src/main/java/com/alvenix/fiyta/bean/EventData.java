package com.alvenix.fiyta.bean;

/**
 * EventBus notice between screens. type says what happened (0 link up, 1 link down, 10-14 card
 * changes, 21 step count switched on, ...); content carries an optional detail such as a card's
 * instance id.
 */
public class EventData {
    int type;
    String content;

    public EventData(int type, String content) {
        this.type = type;
        this.content = content;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "EventData{" +
                "type=" + type +
                ", content='" + content + '\'' +
                '}';
    }
}
