/*
 * Checks under Robolectric that JsonUtils.getSettingSendFromApp turns its twelve flags and offset
 * into the settings JSON the app sends.
 */
package com.alvenix.fiyta.ActUtils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonUtilsTest {
    /** The settings packet carries each switch as set: vibration off, step count and anti-lost on. */
    @Test
    public void settingsPacketCarriesEachSwitch() throws Exception {
        // Only five keys are checked: message sits in a nested notificationsetting object, and the
        // last argument, -60, must read back as "-60" through getString.
        JSONObject sent = JsonUtils.getSettingSendFromApp(true, false, true, false, false, false, false, false,
                false, true, true, -60);
        assertEquals("off", sent.getString("vibrator"));
        assertEquals("on", sent.getString("stepcount"));
        assertEquals("on", sent.getString("linklost"));
        assertEquals("on", sent.getJSONObject("notificationsetting").getString("message"));
        assertEquals("-60", sent.getString("dualtimeoffset"));
    }
}
