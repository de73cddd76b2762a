/*
 * Lists card view actions with the integer codes stored as act_type; fromInt maps a code back.
 */
package com.yunos.cloudkit.lifecard.action;

public enum ActionType {


	UNKOWN(0),
	
	// 由不在可视区域进入到可以区域
	SLIDEIN(1),
	
	// 由可视区域到不可以区域
	SLIDEOUT(2),
	
	 // 越过冲越过了可视区域
 	CROSSED(3),
 	
 	// 由不可视区域到可视区域，然后由可视区域滑出
 	SHOWED(4),
 	
 	CLICKED(5),
	
	SELFDEF(6);
		
	private int type;
	
	ActionType(int type){
		this.type = type;
	}
	
	
	public int getTypeValue(){
		return type;
	}
	
	/**
	 * Linear search over the values; an unmatched code such as 9 returns UNKOWN.
	 */
	public static ActionType fromInt(int val) {
		for (ActionType item : ActionType.values()) {
			if (item.type == val) {
				return item;
			}
		}
		
		return UNKOWN;
	}
	
}
