/*
 * Drives WheelView with synthetic touch drags over a 24-item hours adapter that shows three rows.
 * It checks which item the wheel settles on and which change events it reports, both when the
 * wheel wraps around (cyclic) and when the ends stop it.
 */
package com.alvenix.fiyta.wheelview;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WheelViewTest {
    /**
     * A fresh wheel is built before each test, so the cyclic setting and current item never carry
     * over from one test to the next.
     */
    private WheelView wheel;
    private final List<String> changes = new ArrayList<>();

    @Before
    public void setUp() {
        String[] hours = new String[24];
        for (int i = 0; i < hours.length; i++) {
            hours[i] = "" + i;
        }
        wheel = new WheelView(RuntimeEnvironment.getApplication());
        wheel.setVisibleItems(3);
        // Each change event is logged as old>new, and setCurrentItem fires it too, which is why
        // the cyclic test's log begins with 0>5.
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView w, int oldValue, int newValue) {
                changes.add(oldValue + ">" + newValue);
            }
        });
        wheel.setAdapter(new ArrayWheelAdapter<String>(hours, hours.length));
    }

    /** Drags the wheel by dy pixels (negative is up, towards later items) and lets go. */
    private void drag(float dy) {
        // All three events share one down time and move only vertically, 10 ms apart, so the wheel
        // sees a single short drag from y=200.
        long t = SystemClock.uptimeMillis();
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 200 + dy, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 200 + dy, 0));
    }

    @Test
    public void dragSettlesOnTheNearestItemAndWrapsWhenCyclic() {
        // One item's height in pixels; each drag is given as a multiple of it.
        int item = WheelView.TEXT_SIZE + WheelView.ADDITIONAL_ITEM_HEIGHT;
        wheel.setCyclic(true);
        wheel.setCurrentItem(5);
        // Dragging up by 2⅓ items from 5 settles on 7, because the leftover third of an item is
        // rounded away.
        drag(-2 * item - item / 3f);
        assertEquals(7, wheel.getCurrentItem());
        // Dragging down nine items from 7 goes past item 0 and wraps: 7 − 9 = −2, which is item 22
        // on a 24-item wheel.
        drag(9 * item);
        assertEquals(22, wheel.getCurrentItem());
        // A third of an item is too little to move, so the wheel stays on 22 and no change is
        // logged.
        drag(item / 3f);
        assertEquals(22, wheel.getCurrentItem());
        assertEquals("[0>5, 5>7, 7>22]", changes.toString());
    }

    @Test
    public void withoutCyclicTheWheelStopsAtTheEnds() {
        int item = WheelView.TEXT_SIZE + WheelView.ADDITIONAL_ITEM_HEIGHT;
        wheel.setCyclic(false);
        wheel.setCurrentItem(2);
        // Five items down from 2 would reach −3, but without wrapping the wheel stops at 0.
        drag(5 * item);
        assertEquals(0, wheel.getCurrentItem());
        // Thirty items up from 0 would go past the end, so the wheel stops at the last item, 23.
        drag(-30 * item);
        assertEquals(23, wheel.getCurrentItem());
    }
}
