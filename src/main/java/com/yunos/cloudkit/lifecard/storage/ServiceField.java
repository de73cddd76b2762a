package com.yunos.cloudkit.lifecard.storage;

/** Columns of the service table; the upgrades add vendor, arg0, arg1 (version 9) and app_package, publickey, url (version 15) in this order. */
public enum ServiceField implements Field {
    id("INTEGER PRIMARY KEY AUTOINCREMENT", 0),
    service_id("TEXT UNIQUE", 1),
    local_createtime("INTEGER", 2),
    local_modifydate("INTEGER", 3),
    vendor("TEXT", 4),
    arg0("INTEGER", 5),
    arg1("TEXT", 6),
    app_package("TEXT", 7),
    publickey("TEXT", 8),
    url("TEXT", 9);

    private final String dbtype;
    private final int index;

    private ServiceField(String dbtype, int index) {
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
