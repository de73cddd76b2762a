package com.yunos.cloudkit.lifecard.storage;

/** Columns of the legacy tips table, in the order that the version-6 step reads them (tip_arg and other_content came last, by later upgrades). */
public enum TipsField implements Field {
    id("INTEGER PRIMARY KEY AUTOINCREMENT", 0),
    tip_id("TEXT UNIQUE", 1),
    type("TEXT", 2),
    name("TEXT", 3),
    content("TEXT", 4),
    status("TEXT default 1", 5),
    gmt_expired("INTEGER", 6),
    gmt_modify("INTEGER", 7),
    local_createtime("INTEGER", 8),
    local_modifydate("INTEGER", 9),
    tip_arg("TEXT", 10),
    other_content("TEXT", 11);

    private final String dbtype;
    private final int index;

    private TipsField(String dbtype, int index) {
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
