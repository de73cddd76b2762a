/*
 * Describes the columns of the action table. Each constant's name is the column name, dbtype is
 * its SQL type and constraint text, and index is its position, equal to the declaration order from
 * 0 to 12. Each action row is keyed by its unique act_id text.
 */
package com.yunos.cloudkit.lifecard.storage;

public enum ActionField implements Field{
    // 1. 数据库表的自增的ID

    id("INTEGER PRIMARY KEY AUTOINCREMENT", 0),
   

    // 2. 数据库表的内容
    act_id("TEXT UNIQUE", 1),							// 行为编号
    act_type("INTEGER", 2),							// 行为类型
    stime("INTEGER", 3),								// 开始时间
    etime("INTEGER", 4),								// 结束时间
    content("TEXT", 5),								// 内容
    ownerid("TEXT", 6),								// 用户id
    tableid("INTEGER", 7),
    
    rel_id("TEXT", 8),									// 规则编号
    
    local_createtime("INTEGER", 9),					// 本地数据的创建时间
    
    // 3. 数据库表的ORD字段
    local_modifydate("INTEGER", 10),					// 本地数据的修改时间
    arg0("INTEGER", 11),								// 扩展字段
    arg1("TEXT", 12);									// 扩展字段

    private String dbtype;
    private int index;

    private ActionField() {}
    private ActionField(String dbtype, int index) {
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
