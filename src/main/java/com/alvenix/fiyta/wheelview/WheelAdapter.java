/*
 * Supplies a wheel with item labels by index, the item count and a maximum length.
 */
package com.alvenix.fiyta.wheelview;

public interface WheelAdapter {
    String getItem(int index);

    int getItemsCount();

    int getMaximumLength();
}
