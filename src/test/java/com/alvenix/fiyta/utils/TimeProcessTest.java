/*
 * Checks three TimeProcess helpers: shifting a yyyyMMdd day by whole days across month, leap-day
 * and year boundaries; formatting a number of seconds as mm:ss or hh:mm:ss; and comparing a date
 * string with today.
 */
package com.alvenix.fiyta.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeProcessTest {

    @Test
    public void getDayRollsOverMonthsAndYears() throws Exception {
        // 2024 is a leap year, so the day after 20240229 is 20240301. 2023 has no 29 February, so
        // the day before 20230301 is 20230228.
        assertEquals("20240301", TimeProcess.getDay("20240229", 1));
        assertEquals("20250101", TimeProcess.getDay("20241231", 1));
        assertEquals("20230228", TimeProcess.getDay("20230301", -1));
    }

    @Test
    public void recordTimeFormatsEachRange() {
        assertEquals("00:07", TimeProcess.getRecordTime(7));
        assertEquals("02:05", TimeProcess.getRecordTime(125));
        assertEquals("01:02:05", TimeProcess.getRecordTime(3725));
        // 86400 seconds, one full day, comes back as the plain number rather than as a clock time.
        assertEquals("86400", TimeProcess.getRecordTime(86400));
    }

    @Test
    public void todayIsNotBeforeNowButYesterdayIs() {
        assertTrue(TimeProcess.isDateBigNow(TimeProcess.getDateFromTime(TimeProcess.toTime(System.currentTimeMillis()))));
        assertFalse(TimeProcess.isDateBigNow(TimeProcess.getYesterdayStartTime().substring(0, 10)));
        // Today's date counts as not before now and yesterday's does, while a string that cannot
        // be read as a date also yields true.
        assertTrue(TimeProcess.isDateBigNow("not a date"));
    }
}
