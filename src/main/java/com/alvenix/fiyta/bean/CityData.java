package com.alvenix.fiyta.bean;

/**
 * A city of the second time zone list: its zone id, display name, offset from UTC in hours and
 * the pinyin letter it sorts under.
 */
public class CityData {
    String id;
    String name;
    float time;
    String sortKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getTime() {
        return time;
    }

    public void setTime(float time) {
        this.time = time;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }
}
