/*
 * Describes the columns of the life card table that both older tables are merged into. Each
 * constant's name is the column name, dbtype is the SQL type with any default, and index is the
 * position from 0 to 26. upgrade6To7 copies rows at these indexes.
 */
package com.yunos.cloudkit.lifecard.storage;

public enum LifeCardField implements Field {
    id("INTEGER PRIMARY KEY AUTOINCREMENT", 0),
    card_id("TEXT UNIQUE", 1),
    service_id("TEXT", 2),
    type("TEXT", 3),
    ownerid("TEXT", 4),
    title("TEXT", 5),
    logourl("TEXT", 6),
    content("TEXT", 7),
    location("TEXT", 8),
    status("TEXT default 1", 9), //(Valid=1, Invalid=-1)

    biz_status("INTEGER default 1", 10),
    sync_status("TEXT default n", 11), // 是否已经同步到服务器
    occurtime("INTEGER", 12),
    gmtexpired("INTEGER", 13),
    gmt_modify("INTEGER", 14),
    gmt_create("INTEGER", 15),
    other_ext("TEXT", 16),
    local_category("INTEGER default 2", 17),
    local_createtime("INTEGER", 18),
    local_modifydate("INTEGER", 19),
    arg0("INTEGER", 20),
    arg1("TEXT", 21),
    arg2("TEXT", 22),

    /**
     * These last four columns are added with addColumn by adjustForOpenPlatform when upgrading
     * from version 6, 7 or 8.
     */
    tpl_id("TEXT", 23),
    privdata("TEXT", 24),
    tag0("INTEGER", 25),
    tag1("TEXT", 26);

    private String dbtype;
    private int index;

    private LifeCardField(String dbtype, int index) {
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
