package com.alvenix.fiyta.event;

/**
 * Posted when the city list is filtered: count is the number of cities that match.
 */
public class EventSearchData {
    int count;

    public EventSearchData(int count) {
        this.count = count;
    }
}
