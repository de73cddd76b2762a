/*
 * Column definitions for the sub-scene data table. Each constant pairs its SQL type with its
 * position, which readers use as the cursor column index, so the constant order and index values
 * must agree.
 */
package com.yunos.cloudkit.lifecard.storage;

/** Columns of the sub-scene data table. */
public enum SubDataField implements Field {
    id("INTEGER PRIMARY KEY AUTOINCREMENT", 0),
    data_id("TEXT UNIQUE", 1),
    local_createtime("INTEGER", 2),
    local_modifydate("INTEGER", 3);

    private final String dbtype;
    private final int index;

    private SubDataField(String dbtype, int index) {
        this.dbtype = dbtype;
        this.index = index;
    }

    public int index() {
        return index;
    }

    @Override
    public String type() {
        return dbtype;
    }
}
