/*
 * Forwards clearable status-bar notifications to a connected Bluetooth device as JSON messages
 * made of a category and an action. On a post, onNotificationPosted reads the ticker text and
 * extras, then sendNotice maps the package to a category, throttles each category through the
 * shared timestamp fields, and checks that category's user setting before sendData queues the
 * message. On a removal, a "remove" for the mapped category is sent only when DeviceModel.isYK()
 * is true, with no throttle and no setting check. sendData queues nothing unless the JSON builds,
 * Bluetooth is on and the device is connected.
 */
package com.alvenix.fiyta.activity;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.DeviceModel;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.PersonalData;
import com.alvenix.fiyta.bean.SendData;
import com.alvenix.fiyta.bean.SettingData;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class NTFCEService extends NotificationListenerService {

	private static final String TAG = "NTFCEService";

	/**
	 * These package names select the four named categories; every other package maps to "others".
	 */
	private final String QQ = "com.tencent.mobileqq";
	private final String WX = "com.tencent.mm";
	private final String ZFB = "com.eg.android.AlipayGphone";
	private final String TAOBAO = "com.taobao.taobao";
	BaseApplication app;

	/**
	 * Minimum gap in milliseconds between two accepted posts of one category. Each timestamp below
	 * holds its category's last accepted post time and starts at 0, so the first post passes.
	 * Example: with wxTime at 1000, a post at 1300 gives 300, which is not over 400, so it is
	 * skipped; a post at 1401 passes.
	 */
	Long spanTime = 400L;
	long wxTime = 0;
	long qqTime = 0;
	long zfbTime = 0;
	long taobaoTime = 0;
	long otherTime = 0;

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		try {
			app = (BaseApplication)getApplication();
			L.d(TAG, "onNotificationPosted");
			Notification n = sbn.getNotification();
			if (n != null) {
				String title = "";
				// A null ticker leaves title empty, and sendNotice treats an empty value as
				// missing when it handles the "others" category.
				if(n.tickerText!=null){
					title = n.tickerText.toString();
				}
				long when = n.when;//时间戳
				//title -> ticker = 标题
				//when -> 时间戳
				Bundle bundle = null;
				// On API 18 the extras field is read by reflection; on later versions the public
				// field is read directly.
				if(Build.VERSION.SDK_INT==Build.VERSION_CODES.JELLY_BEAN_MR2){
					try{
						Field field = Notification.class.getDeclaredField("extras");
						bundle = (Bundle)field.get(n);
					}catch (NoSuchFieldException e){
						e.printStackTrace();
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}else if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2){
					bundle = n.extras;
				}

				// These are the standard notification extras keys. Null values become empty
				// strings, and only contentTitle is passed on; the text and subtext are only
				// logged.
				String contentTitle = bundle.getString("android.title");
				if(contentTitle==null)contentTitle="";
				String contentText = bundle.getString("android.text");
				if(contentText==null)contentText="";
				String contentSubtext = bundle.getString("android.subText");
				if(contentSubtext==null)contentSubtext="";

				L.d(TAG,"notify msg: name = " + sbn.getPackageName()
						+" , title=" + title
						+" ,when="+when
						+" ,contentTitle="+contentTitle
						+" ,contentText="+contentText
						+" ,contentSubtext="+contentSubtext
						+",sbn.isClearable() = "+sbn.isClearable());

				// Only clearable notifications are forwarded; ongoing ones are logged and ignored.
				if(sbn.isClearable()){
					sendNotice(sbn,sbn.getPackageName(),title,contentTitle);
				}

			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		//移除本条通知栏更新
		try {
			L.d(TAG, "onNotificationRemoved");
			Notification n = sbn.getNotification();
			if (n != null) {
				String title = "";
				if(n.tickerText!=null){
					title = n.tickerText.toString();
				}
				long when = n.when;//时间戳
				//title -> ticker = 标题
				//when -> 时间戳
				Bundle bundle = null;
				if(Build.VERSION.SDK_INT==Build.VERSION_CODES.JELLY_BEAN_MR2){
					try{
						Field field = Notification.class.getDeclaredField("extras");
						bundle = (Bundle)field.get(n);
					}catch (NoSuchFieldException e){
						e.printStackTrace();
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}else if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2){
					bundle = n.extras;
				}

				String contentTitle = bundle.getString("android.title");
				if(contentTitle==null)contentTitle="";
				String contentText = bundle.getString("android.text");
				if(contentText==null)contentText="";
				String contentSubtext = bundle.getString("android.subText");
				if(contentSubtext==null)contentSubtext="";

				L.d(TAG,"notify msg: name = " + sbn.getPackageName()
						+" , title=" + title
						+" ,when="+when
						+" ,contentTitle="+contentTitle
						+" ,contentText="+contentText
						+" ,contentSubtext="+contentSubtext
						+",sbn.isClearable() = "+sbn.isClearable());

				//判断此设备是否支持此状态操作
				if(sbn.isClearable()){
					// Removals reuse the same package-to-category mapping as posts, but skip both
					// the throttle and the per-category setting.
					if(DeviceModel.isYK()){
						try{
							String pageName = sbn.getPackageName();
							if(pageName.equals(WX)){
								sendData("wechat","remove");
							}else if(pageName.equals(QQ)){
								sendData("qq","remove");
							}else if(pageName.equals(ZFB)){
								sendData("alipay","remove");
							}else if(pageName.equals(TAOBAO)){
								sendData("taobao","remove");
							}else{
								sendData("others","remove");
							}
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}
			}

		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Sends nothing if the personal data or its settings are null. The category timestamp is
	 * updated before the setting is checked, so a post in a disabled category still restarts that
	 * category's throttle window.
	 */
	private void sendNotice(StatusBarNotification sbn,String pageName,String title,String contentTitle)throws Exception{
		PersonalData persionData = PersionUtis.persionData;
		if(persionData!=null){
			SettingData settingData = persionData.getSettingData();
			if(settingData!=null){
				if (pageName.equals(WX)) {
					if(System.currentTimeMillis()-wxTime>spanTime){
						wxTime = System.currentTimeMillis();
						if(settingData.isWechat()){
							L.d(TAG,"wx 通知");
							sendData("wechat","add");
						}else{
							L.d(TAG,"wx 关");
						}
					}else{
						L.d(TAG,"wx 1分钟内不重复震动");
					}
				}else if(pageName.equals(QQ)){
					if(System.currentTimeMillis()-qqTime>spanTime){
						qqTime = System.currentTimeMillis();
						if(settingData.isQq()){
							L.d(TAG,"qq 通知");
							sendData("qq","add");
						}else{
							L.d(TAG,"qq 关");
						}
					}else{
						L.d(TAG,"qq 1分钟内不重复震动");
					}

				}else if(pageName.equals(ZFB)){
					if(System.currentTimeMillis()-zfbTime>spanTime){
						zfbTime = System.currentTimeMillis();
						if(settingData.isAlipay()){
							L.d(TAG,"zfb 通知");
							sendData("alipay","add");
						}else{
							L.d(TAG,"zfb 关");
						}
					}else{
						L.d(TAG,"zfb 1分钟内不重复震动");
					}

				}else if(pageName.equals(TAOBAO)){
					if(System.currentTimeMillis()-taobaoTime>spanTime){
						taobaoTime = System.currentTimeMillis();
						if(settingData.isTaobao()){
							L.d(TAG,"taobao 通知");
							sendData("taobao","add");
						}else{
							L.d(TAG,"taobao 关");
						}
					}else{
						L.d(TAG,"taobao 1分钟内不重复震动");
					}

				}else{
					if(sbn.isClearable()){
						// An "others" notification with both an empty ticker and an empty content
						// title is dropped before the throttle check, so it does not use up the
						// category's window.
						if(TextUtils.isEmpty(title)&&TextUtils.isEmpty(contentTitle)){
							L.d(TAG,"没有标题的通知舍弃");
						}else{
							if(System.currentTimeMillis()-otherTime>spanTime){
								otherTime = System.currentTimeMillis();
								if(settingData.isOther()){
									L.d(TAG,"other 通知");
									sendData("others","add");
								}else{
									L.d(TAG,"other 关");
								}
							}else{
								L.d(TAG,"others 1分钟内不重复震动");
							}
						}


					}else{
						//持续通知
						L.d(TAG,"其他常住通知栏舍弃");
					}


				}
			}
		}
	}

	/**
	 * Same flow as MsgListener.sendData: the JSON is built from type and details and queued as a
	 * notification-category SendData only when Bluetooth is open and the device is connected; a
	 * null JSON is logged and dropped.
	 */
	public void sendData(String type,String details) throws Exception {
		JSONObject non = JsonUtils.getNotificationFromApp(type,details);

		if (non == null) {
			L.d("json_data_error");
			return;
		}
		if (BluetoothUtils.isBluetoothOpen()) {
			if(DevConUtils.instance().isConnected()){
				SendData send = new SendData(non, SendCategory.CATEGORY_NOTIFICATION, false);
				SendDataUtils.instance().addSendData(send, false);
			}

		}
	}
}
