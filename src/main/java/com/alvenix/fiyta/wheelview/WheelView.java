package com.alvenix.fiyta.wheelview;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's picker wheel, on the picker library's wheel: its items come from a WheelAdapter, and
 * every change of the current item, by scrolling or by setCurrentItem, is told to the changing
 * listeners with the old and new index. TEXT_SIZE (text size in pixels) and ADDITIONAL_ITEM_HEIGHT
 * (space between items in pixels) hold for every wheel of this kind and are read when it is
 * measured and drawn.
 */
public class WheelView extends com.bigkoo.pickerview.lib.WheelView {
    public static int TEXT_SIZE = 24;
    public static int ADDITIONAL_ITEM_HEIGHT = 15;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(final WheelAdapter wheelAdapter) {
        maxTextWidth = 0;
        setAdapter(new com.bigkoo.pickerview.adapter.WheelAdapter<String>() {
            @Override
            public int getItemsCount() {
                return wheelAdapter.getItemsCount();
            }

            @Override
            public String getItem(int index) {
                return wheelAdapter.getItem(index);
            }
        });
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    @Override
    public void setCurrentItem(int index) {
        int old = getCurrentItem();
        super.setCurrentItem(index);
        if (old != index) {
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    /** Takes the current TEXT_SIZE and ADDITIONAL_ITEM_HEIGHT before each measure and draw. */
    @Override
    protected int itemHeight() {
        textSize = TEXT_SIZE;
        itemSpace = ADDITIONAL_ITEM_HEIGHT;
        return super.itemHeight();
    }
}
