/*
 * Codes identifying which table an action row's rel_id refers to; fromInt returns UNKNOWN for
 * unmatched codes, such as 7.
 */
package com.yunos.cloudkit.lifecard.action;

public enum TableId {
	
	
	UNKNOWN(0),
	
	LIFECARDINFO(1),
	
	SERVICEINFO(2),	
    
    TEMPLATEINFO(3),
    
    NOWDATAINFO(4),
    
    RULEINFO(5);


	 private int type;
		
	TableId(int type){
		this.type = type;
	}
	public static TableId fromInt(int val) {
		for (TableId item : TableId.values()) {
			if (item.type == val) {
				return item;
			}
		}
		
		return UNKNOWN;
	}
	public int getTypeValue(){
		return type;
	}

}
