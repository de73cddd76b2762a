/*
 * Describes the columns of the rule table, with one row per unique rule_id. Each constant's name
 * is the column name, dbtype is its SQL type with any default, and index is its position, equal to
 * the declaration order from 0 to 15. status takes 1 when an insert leaves it out.
 */
package com.yunos.cloudkit.lifecard.storage;

public enum RuleField implements Field{
	// 1. 数据库表的自增的ID
    id("INTEGER PRIMARY KEY AUTOINCREMENT", 0),
    // 2. 数据库表的内容
    rule_id("TEXT  UNIQUE", 1),
    rule_name("TEXT", 2),
    description("TEXT", 3),
    
    rule_type("TEXT", 4), 			// 规则类型
    content("TEXT", 5), 			// 规则内容
    dsl("TEXT", 6),					// 规则DSL描述
    
    status("INTEGER default 1", 7), 	// 状态
    version("INTEGER", 8), 		// 规则版本号
    trigger_event("INTEGER", 9), // 触发事件
    
    gmt_create("INTEGER", 10), // 服务器创建时间
    gmt_modify("INTEGER", 11), // 服务器修改时间
    
    local_createtime("INTEGER", 12), // 本地数据的创建时间
    // 3. 数据库表的ORD字段    
    local_modifydate("INTEGER", 13),   // 本地数据的最后一次修改时间
    arg0("INTEGER", 14),
    arg1("TEXT", 15);

    private String dbtype;
    private int index;

    private RuleField(String dbtype, int index) {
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
