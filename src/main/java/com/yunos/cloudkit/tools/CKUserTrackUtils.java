/*
 * Static pass-throughs to UTMini for custom events, page enter and leave, and control clicks. The
 * one-argument pageEnter forwards null properties, and the overloads differ only in whether a
 * property map is passed on.
 */
package com.yunos.cloudkit.tools;

import java.util.Map;

public class CKUserTrackUtils {
	public static void  sendUTData(String evt, Map<String, String> map){
		UTMini.sendUTData(evt, map);
	}
	
	public static void sendUTData(String pageName){
		UTMini.sendUTData(pageName);
	}
	
	public static void pageEnter(String pageName){
		UTMini.pageEnter(pageName,null);
	}
	
	public static void pageLeave(String pageName){
		UTMini.pageLeave(pageName);
	}
	
	public static void pageEnter(String pageName, Map<String, String> aProperties){
		UTMini.pageEnter(pageName, aProperties);
	}
	
	public static void ctrlClick(String pageName, String controlName){
		UTMini.ctrlClick(pageName, controlName);
	}
	
	public static void ctrlClick(String pageName, String controlName, Map<String, String> propMap){
		UTMini.ctrlClick(pageName, controlName, propMap);
	}
}
