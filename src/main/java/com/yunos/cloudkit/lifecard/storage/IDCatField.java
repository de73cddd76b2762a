/*
 * Describes the columns of the table that links an owner to a service, a category, a slot and a
 * sub-scene. Each constant's name is the column name, dbtype is its SQL type, and index is its
 * position, equal to the declaration order from 0 to 13.
 */
package com.yunos.cloudkit.lifecard.storage;

public enum IDCatField implements Field{
	id("INTEGER PRIMARY KEY AUTOINCREMENT", 0),
    owner_type("INTEGER", 1),			// 用户类型
    owner_id("TEXT", 2),				// 用户ID
    
    service_id("TEXT", 3),				// 服务ID
	cat_id("TEXT", 4),					// 分类CID号
    
    slot_id("TEXT", 5),					// 槽位编号
    slot_no("INTEGER", 6),				// 槽位顺序号
    
    sub_id("TEXT", 7),					// 子场景ID
    sub_name("TEXT", 8),				// 场景名
    qry_cond("INTEGER", 9),				// 查询结构
    gmt_create("INTEGER", 10),
    gmt_modify("INTEGER", 11),
    
    local_createtime("INTEGER", 12),		// 本地数据的创建时间
    // 3. 数据库表的ORD字段
    local_modifydate("INTEGER", 13);		// 本地数据的修改时间

    private String dbtype;
    private int index;

    private IDCatField(String dbtype, int index) {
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
