/*
 * Checks that LazyFragment subclasses call lazyLoad only for the page the ViewPager shows, even
 * when every page is created up front. Three Tab fragments append to the shared static calls list.
 * They log load with their index, with a ? suffix if isVisible was false, and log hide from
 * onInvisible. The whole sequence is compared as one string.
 */
package com.alvenix.fiyta.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LazyFragmentTest {
    /**
     * Shared by all tabs and the test; entries accumulate in call order.
     */
    static final List<String> calls = new ArrayList<>();

    public static class Tab extends LazyFragment {
        @Override
        protected void lazyLoad() {
            assertNotNull(getActivity());
            // The ? suffix would reveal a load while isVisible is false; the expected strings
            // contain none, so every load here happens while the tab is visible.
            calls.add("load" + getArguments().getInt("i") + (isVisible ? "" : "?"));
        }

        @Override
        protected void onInvisible() {
            // super runs first, so the base class's handling precedes the log entry.
            super.onInvisible();
            calls.add("hide" + getArguments().getInt("i"));
        }
    }

    @Test
    public void eachTabLoadsWhenItBecomesThePageShown() {
        final Fragment[] tabs = new Fragment[3];
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = new Tab();
            android.os.Bundle args = new android.os.Bundle();
            args.putInt("i", i);
            tabs[i].setArguments(args);
        }
        // As HomeActivity joins its tabs: a state pager adapter with every page kept alive.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setId(android.R.id.list);
        activity.setContentView(pager);
        pager.setAdapter(new FragmentStatePagerAdapter(activity.getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }
        });
        // A limit of 3 keeps all three pages attached, so only changes of the shown page, not page
        // creation, can trigger loads.
        pager.setOffscreenPageLimit(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Only page 0 is shown at first, so only it loads even though all three exist.
        assertEquals("[load0]", calls.toString());

        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Jumping to 2 hides 0 and loads 2, and returning hides 2 and loads 0 again, so a tab
        // loads each time it becomes the shown page, not just once.
        assertEquals("[load0, hide0, load2, hide2, load0]", calls.toString());
    }
}
