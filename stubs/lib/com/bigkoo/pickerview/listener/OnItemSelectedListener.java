package com.bigkoo.pickerview.listener;

/**
 * Stand-in for the picker library's selection listener: told the index a wheel settles on after
 * the user scrolls it.
 */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
