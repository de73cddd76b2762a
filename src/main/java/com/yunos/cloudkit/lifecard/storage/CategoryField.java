/*
 * Describes the columns of the category table. Each constant's name is the column name, dbtype is
 * its SQL type, and index is its position, equal to the declaration order from 0 to 14. Rows have
 * an autoincrement id, with no uniqueness constraint on cat_id.
 */
package com.yunos.cloudkit.lifecard.storage;

public enum CategoryField implements Field{
	id("INTEGER PRIMARY KEY AUTOINCREMENT", 0),
    service_id("INTEGER", 1),			// 所属互联网分类ID
	cat_parent("TEXT", 2),				// 上级分类节点ID
	cat_id("TEXT", 3),					// 分类CID号
	cat_name("TEXT", 4),				// 分类名称
	cat_logo("TEXT", 5),				// Logo地址
	cat_imgurl("TEXT", 6),				// 分类的首页效果图
	cat_order("INTEGER", 7),			// 分类顺序
    
    is_leaf("TEXT", 8),					// 是否是子分类(YES/NO)
    qry_cond("INTEGER", 9),				// 查询结构:1-逐级查询；2-扁平查询
    
    cat_desc("TEXT", 10),				// 描述
    gmt_create("INTEGER", 11),
    gmt_modify("INTEGER", 12),
    
    local_createtime("INTEGER", 13),		// 本地数据的创建时间
    // 3. 数据库表的ORD字段
    local_modifydate("INTEGER", 14);		// 本地数据的修改时间

    private String dbtype;
    private int index;

    private CategoryField(String dbtype, int index) {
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
