/*
 * Extending LitePal's DataSupport makes each instance a table row whose fields are its columns; id
 * has no setter because LitePal fills it in when the row is saved.
 */
package com.alvenix.fiyta.bean;

import org.litepal.crud.DataSupport;

/**
 * One day's step count of one user, a row of the local database: date is "yyyyMMdd".
 */
public class StepData extends DataSupport {
    long id;
    String date;
    String userId;
    int stepNumber;

    public long getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * userId is written but has no getter here; queries can still match on its column.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    public void setStepNumber(int stepNumber) {
        this.stepNumber = stepNumber;
    }

    @Override
    public String toString() {
        return "StepData{" +
                "id=" + id +
                ", date='" + date + '\'' +
                ", userId='" + userId + '\'' +
                ", stepNumber=" + stepNumber +
                '}';
    }
}
