package com.yunos.cloudkit.lifecard.now.data;

/** One row of the now-data table as the action log links to it (by data_id). */
public class NowData {
    public String data_id;
}
