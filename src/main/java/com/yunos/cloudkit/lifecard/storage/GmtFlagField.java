/*
 * Describes the columns of the update-flag table. Unlike the other field enums it has no
 * autoincrement id column, so index starts at 0 with service_id and runs to 6 in declaration
 * order.
 */
package com.yunos.cloudkit.lifecard.storage;

public enum GmtFlagField implements Field {
	// 1. 复合主键
    service_id("TEXT", 0),						// 互联网分类ID
    cat_id("TEXT", 1),							// 分类ID
    
    sub_id("TEXT", 2),							// 子场景ID
	// 2. 数据库表的内容
    gmt_flag("TEXT", 3),						// 请求数据时的更新标识符
    
    ownerid("TEXT", 4),						// 用户id
    
    // 3. 数据库表的ORD字段    
    arg0("INTEGER", 5),						// 扩展字段
    arg1("TEXT", 6);							// 扩展字段

    private String dbtype;
    private int index;

    private GmtFlagField() {}
    private GmtFlagField(String dbtype, int index) {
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
