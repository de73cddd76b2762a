/*
 * Describes the columns of the older card table that the version 6 upgrade reads from. Each
 * constant's name is the column name, dbtype is its SQL type and default, and index is its
 * position from 0 to 16. copyDB reads cursor columns at these indexes, so the order must match the
 * stored table.
 */
package com.yunos.cloudkit.lifecard.storage;

public enum CardField implements Field {
    id("INTEGER PRIMARY KEY AUTOINCREMENT", 0),
    card_id("TEXT  UNIQUE", 1),//卡片ID
    service_id("TEXT", 2),//服务ID
    type("TEXT", 3), //卡片类型(CardInfo.CardType)
    ownerid("TEXT", 4),//所属用户ID
    title("TEXT", 5),//标题
    logourl("TEXT", 6),//icon
    content("TEXT", 7),//内容
    location("TEXT", 8),//跳转URL
    status("TEXT default 0", 9),//卡片状态
    occurtime("INTEGER", 10), //发生时间
    is_sync("TEXT default n", 11),//是否已经同步 (Status.NO)
    is_draft("TEXT default n", 12),//是否草稿(Status.NO)
    gmtexpired("INTEGER", 13),//失效时间
    gmt_modify("INTEGER", 14), //服务器修改时间
    local_createtime("INTEGER", 15), // 本地数据的创建时间
    local_modifydate("INTEGER", 16); // 本地数据的最后一次修改时间

    private String dbtype;
    private int index;

    private CardField() {}
    private CardField(String dbtype, int index) {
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
