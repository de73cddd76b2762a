package com.bigkoo.pickerview.adapter;

/**
 * Stand-in for the picker library's wheel adapter (served by no registry): the items a wheel
 * shows.
 */
public interface WheelAdapter<T> {
    int getItemsCount();

    T getItem(int index);
}
