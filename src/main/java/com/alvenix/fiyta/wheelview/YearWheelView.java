package com.alvenix.fiyta.wheelview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A wheel of years; OnWheelScrollListener names it beside WheelView.
 */
public class YearWheelView extends WheelView {
    public YearWheelView(Context context) {
        super(context);
    }

    public YearWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
