/*
 * Builds a request JSON object with cardName and phoneNumber fields, returning null if putting
 * either value throws JSONException.
 */
package com.alvenix.fiyta.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class WatcherInfo {

	public static JSONObject getRequestJson(String cardName,String phoneNumber) {
		JSONObject jsonObject;
		try{		
				jsonObject=new JSONObject();
				jsonObject.put("cardName",cardName);
				jsonObject.put("phoneNumber",phoneNumber);
		} catch(JSONException e){
			jsonObject=null;
		}
		return jsonObject ;
	}

}
