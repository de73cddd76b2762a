/*
 * Checks StepData persistence through LitePal. Rows are saved per user and date, found by userId
 * or by date and user, and updated by id.
 */
package com.alvenix.fiyta.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePalApplication;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = LitePalApplication.class)
public class StepDataTest {

    /**
     * Saves a row, fails the test if save returns false, and returns the saved object so its id
     * can be used.
     */
    private static StepData step(String date, String userId, int steps) {
        StepData stepData = new StepData();
        stepData.setDate(date);
        stepData.setUserId(userId);
        stepData.setStepNumber(steps);
        assertTrue(stepData.save());
        return stepData;
    }

    @Test
    public void savedDaysAreFoundByUserAndDateAndUpdatedById() {
        StepData monday = step("20240301", "u1", 4000);
        step("20240302", "u1", 5000);
        step("20240301", "u2", 9000);

        // Only u1's two rows come back, with the 20240301 row first and the 5000-step row second.
        List<StepData> mine = DataSupport.where("userId = ? ", "u1").find(StepData.class);
        assertEquals(2, mine.size());
        assertEquals("20240301", mine.get(0).getDate());
        assertEquals(5000, mine.get(1).getStepNumber());

        ContentValues values = new ContentValues();
        values.put("stepNumber", 4500);
        // update returns the number of rows changed; 1 means only the row with monday's id was
        // touched.
        assertEquals(1, DataSupport.update(StepData.class, values, monday.getId()));

        StepData found = DataSupport.where("date = ? and userId = ?", "20240301", "u1").findFirst(StepData.class);
        assertEquals(monday.getId(), found.getId());
        assertEquals(4500, found.getStepNumber());
        // u2's row on the same date keeps 9000, so the update by id did not spread to other rows
        // with that date.
        assertEquals(9000, DataSupport.where("userId=? and date=?", "u2", "20240301")
                .findFirst(StepData.class).getStepNumber());
        // findFirst returns null when no row matches, here a date u1 never saved.
        assertNull(DataSupport.where("userId=? and date=?", "u1", "20240303").findFirst(StepData.class));
    }
}
