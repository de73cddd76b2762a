package com.yunos.cloudkit.lifecard.storage;

/** Columns of the template table; vendor is added by the version-15 upgrade. */
public enum TemplateField implements Field {
    id("INTEGER PRIMARY KEY AUTOINCREMENT", 0),
    tpl_id("TEXT UNIQUE", 1),
    local_createtime("INTEGER", 2),
    local_modifydate("INTEGER", 3),
    vendor("TEXT", 4);

    private final String dbtype;
    private final int index;

    private TemplateField(String dbtype, int index) {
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
