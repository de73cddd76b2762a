/*
 * Builders for the JSON commands the app sends to the watch band. Each method makes a new
 * JSONObject, puts fixed keys with string or number values and returns it, or returns null when a
 * put throws, which is why HomeUtils checks for null before queuing. Three builders wrap their
 * fields in a nested "content" object next to a numeric "catigory" key; the others put their keys
 * at top level. Two builders are instance methods, and nothing is shared between calls.
 */
package com.alvenix.fiyta.ActUtils;

import com.alvenix.fiyta.utils.L;

import org.json.JSONObject;

public class JsonUtils {

	/**
	 * Both values go in unchanged as strings; for example weekday "3" gives
	 * {"time":time,"weekday":"3"}.
	 */
	public static JSONObject getTimeSendFromApp(String time,String weekday){
        JSONObject object = null;
        try{
        	object = new JSONObject();
        	object.put("time", time);
        	object.put("weekday", weekday);
        }catch(Exception e){
        	e.printStackTrace();
        	object = null;
        }
        return object;
	}
	
	/**
	 * Every flag is stored as the string "on" or "off". The notification switches go in a nested
	 * "notificationsetting" object, while vibration, step count, link loss and the offset sit at
	 * top level.
	 */
	public static JSONObject getSettingSendFromApp(boolean isAll,boolean isCall,boolean isMessage,
			boolean isWechat,boolean isQQ,boolean isTaobao,boolean isAlipay,boolean isOhters,boolean isVibrator,
			boolean isStepcount,boolean isMissphone,int time){
		JSONObject object = null;
		try{
			JSONObject notificationsettings = new JSONObject();
			notificationsettings.put("all", isAll?"on":"off");
			notificationsettings.put("call", isCall?"on":"off");
			notificationsettings.put("message", isMessage?"on":"off");
			notificationsettings.put("wechat", isWechat?"on":"off");
			notificationsettings.put("qq",isQQ?"on":"off");
			notificationsettings.put("taobao", isTaobao?"on":"off");
			notificationsettings.put("alipay", isAlipay?"on":"off");
			notificationsettings.put("others", isOhters?"on":"off");
			notificationsettings.put("misscall", isCall?"on":"off");
			
			object = new JSONObject();
			object.put("notificationsetting", notificationsettings);
			object.put("vibrator", isVibrator?"on":"off");
			object.put("stepcount", isStepcount?"on":"off");
			object.put("linklost", isMissphone?"on":"off");
			// The int is turned into a string, so an offset of 480 is sent as
			// "dualtimeoffset":"480".
			object.put("dualtimeoffset", time+"");
		}catch(Exception e){
			e.printStackTrace();
			object = null;
		}
		return object;
	}
	
	/**
	 * An instance method, so it needs a JsonUtils object. isAdd picks "add" or "remove" for
	 * details, and the content is wrapped under catigory 1003.
	 */
	public JSONObject getNotificationSendFromApp(String type,boolean isAdd){
		JSONObject object = null;
		try{
			JSONObject Contents = new JSONObject();
			Contents.put("type", type);
			Contents.put("details", isAdd?"add":"remove");
			
			object = new JSONObject();
			object.put("catigory", 1003);
			object.put("content", Contents);
		}catch(Exception e){
			e.printStackTrace();
			object = null;
		}
		return object;
	}
	
	//----------------------------------------------------------
	//手机端主动向手环发送命令(离线解析规则)
	//获得电池信息
	public static JSONObject getBatterySendFromApp(){
        // Asks the band for both battery and charging state with the value "get".
        JSONObject object = null;
        try{
        	object = new JSONObject();
        	object.put("batcmd","get");
        	object.put("chargecmd", "get");
        }catch(Exception e){
        	e.printStackTrace();
        	object = null;
        }
        return object;
	}


	/**
	 * starttime is sent exactly as given, with no format check.
	 */
	public static JSONObject getStepDeviceSendFromApp(String starttime){
		JSONObject object = null;
		try{
			object = new JSONObject();
			object.put("stepcmd", "get");
			object.put("starttime",starttime);
		}catch(Exception e){
			e.printStackTrace();
			object = null;
		}
		return object;
	}
	
	// {"cmd":"ota"}
	public static JSONObject getOTA(){
        JSONObject object = null;
        try{
        	object = new JSONObject();
        	object.put("cmd","ota");
        }catch(Exception e){
        	e.printStackTrace();
        	object = null;
        }
        return object;
	}

	
	public static JSONObject getFlasherase(){
        JSONObject object = null;
        try{
        	object = new JSONObject();
        	object.put("flasherase", "uuidsig");
        }catch(Exception e){
        	e.printStackTrace();
        	object = null;
        }
        return object;
	}
	
//	{"catigory":1009,"content":{"sensor_cfm":"start"}}
	public static JSONObject getSensor(){
        JSONObject object = null;
        try{
        	JSONObject Contents = new JSONObject();
        	Contents.put("sensor_cfm", "start");
        	
        	object = new JSONObject();
        	object.put("catigory", 1009);
        	object.put("content", Contents);
        }catch(Exception e){
        	e.printStackTrace();
        	object = null;
        }
        return object;
	}

	/**
	 * s is stored unchanged under the "apdu" key.
	 */
	public static JSONObject getApud(String s){
		JSONObject object = null;
		try{
			object = new JSONObject();
			object.put("apdu",s);
		}catch(Exception e){
			e.printStackTrace();
			object = null;
		}
		return object;
	}

	//{"type":"111","details":"aaa"} 通用格式
    public static JSONObject getNotificationFromApp(String type,String details){
		JSONObject object = null;
		try{
			object = new JSONObject();
			object.put("type",type);
			object.put("details",details);
			L.d("getNotificationFromApp : " + object.toString());
		}catch(Exception e){
			e.printStackTrace();
			object = null;
		}
		return object;
	}

	//校准指针 {"cmd":cmd}
     public static JSONObject getClibrateHandsSendFromApp(String cmd){
		JSONObject object = null;
		try{
			object = new JSONObject();
			object.put("cmd",cmd);
		}catch(Exception e){
			e.printStackTrace();
			object = null;
		}
		return object;
	}

	//发给设备{"data":"111"}
	public static JSONObject getSendTimeSendFromApp(String data){
		JSONObject object = null;
		try{
			object = new JSONObject();
			object.put("data",data);
		}catch(Exception e){
			e.printStackTrace();
			object = null;
		}
		return object;
	}

	//主动向手环发送命令(离线解析规则)
	public JSONObject getTimeSendFromApp1(){
        JSONObject object = null;
        try{
        	object = new JSONObject();
        	JSONObject Contents = new JSONObject();
        	Contents.put("batcmd","get");
        	Contents.put("chargecmd","get");
        	
        	object.put("catigory",1004);
        	object.put("content", Contents);
        }catch(Exception e){
        	e.printStackTrace();
        	object = null;
        }
        return object;
	}
}
