package com.yunos.cloudkit.lifecard.storage;

/**
 * Columns of the now-data table, created by the version-12 upgrade. data_id is UNIQUE, so a second
 * row with the same id fails to insert. status defaults to 1 when a row omits it.
 */
public enum NowDataField implements Field{
	// 1. 数据库表的自增的ID
    id("INTEGER PRIMARY KEY AUTOINCREMENT", 0),
    
	// 2. 数据库表的内容
    data_id("TEXT  UNIQUE", 1),
    rel_id("TEXT", 2), 			// 关联ID						关联表
    res_type("INTEGER", 3), 		// 资源类型(NowDataInfo.DataType)	数据类型
    sub_type("TEXT", 4), 		// 扩展序号						索引条件，支持块操作和覆盖
    content_type("TEXT", 5), 	// 内容类型
    content("TEXT", 6),			// 资源内容						资源内容
    ownerid("TEXT", 7),			// 用户ID
    start_time("INTEGER", 8),	// 开始时间						从何时开始数据有效
    end_time("INTEGER", 9),		// 结束时间						数据的有效期
    score("DOUBLE", 10),			// 数据优先级						
    status("INTEGER default 1", 11), // 状态
    
    gmt_create("INTEGER", 12), // 服务器创建时间
    gmt_modify("INTEGER", 13), // 服务器修改时间
    
    local_createtime("INTEGER", 14), // 本地数据的创建时间
    // 3. 数据库表的ORD字段    
    local_modifydate("INTEGER", 15),   // 本地数据的最后一次修改时间
    arg0("INTEGER", 16),
    arg1("TEXT", 17);

    private String dbtype;
    private int index;

    private NowDataField() {}
    private NowDataField(String dbtype, int index) {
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
