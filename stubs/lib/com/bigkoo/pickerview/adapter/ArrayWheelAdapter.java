package com.bigkoo.pickerview.adapter;

import java.util.List;

/**
 * Stand-in for the picker library's list adapter: the list's items, in order. length is the
 * number of items the caller expects to show and is not needed to show them.
 */
public class ArrayWheelAdapter<T> implements WheelAdapter<T> {
    private final List<T> items;

    public ArrayWheelAdapter(List<T> items, int length) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public T getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }
}
