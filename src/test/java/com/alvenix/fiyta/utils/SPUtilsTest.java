/*
 * Checks that SPUtils stores int, boolean and String values under a key and returns each one as
 * the same type, and that a key never written returns the default passed to get.
 */
package com.alvenix.fiyta.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SPUtilsTest {

    @Test
    public void eachTypeReadsBackAsItselfAndUnsetKeysGiveTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing has been written in this test yet, so each get must return the default it was
        // given.
        assertEquals(0, (int) SPUtils.get(context, "SP_FRIST_INSTALL", 0));
        assertEquals(false, SPUtils.get(context, "SP_PROTOCOL", false));
        assertEquals("", SPUtils.get(context, "SP_VERSION_TIME", ""));

        // Each put overwrites the unset key read above, so the later reads must return the new
        // values instead of the defaults.
        SPUtils.put(context, "SP_FRIST_INSTALL", 7);
        SPUtils.put(context, "SP_PROTOCOL", true);
        SPUtils.put(context, "SP_VERSION_TIME", "20240301");

        assertEquals(7, (int) SPUtils.get(context, "SP_FRIST_INSTALL", 0));
        assertEquals(true, SPUtils.get(context, "SP_PROTOCOL", false));
        assertEquals("20240301", SPUtils.get(context, "SP_VERSION_TIME", ""));
    }
}
