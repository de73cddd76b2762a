package com.alvenix.fiyta.activity;

import android.app.Notification;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.CallLog;
import android.util.Log;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.DeviceModel;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.bean.SendData;
import com.alvenix.fiyta.bean.SettingData;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;

import org.json.JSONObject;

public class MessageCenterService extends Service {

	private static final String TAG = "MessageCenterService";

	static final int NOTIFY_ID = 9521;
	private static MessageCenterService instance;

	public static MessageCenterService getInstance(){
		return instance;
	}
	/**
	 * 启动消息服务
	 */
	public static void start(){
		// start, stop, startKernel and stopKernel use the static instance as their Context, so
		// they only work after onCreate has run. Before that, the NullPointerException is caught
		// and only logged.
		try{
			L.d(TAG, "MessageCenterService start");
			Intent service = new Intent(instance,MessageCenterService.class);
			instance.startService(service);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 停止消息服务
	 */
	public static void stop(){
		try{
			L.d(TAG, "MessageCenterService stop");
			Intent service = new Intent(instance,MessageCenterService.class);
			instance.stopService(service);
			stopKernel();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 启动消息的核心进程
	 */
	static void startKernel(){
		try {
			L.d(TAG, "MessageCenterService startKernel");
			Intent service = new Intent(instance, KernelService.class);
			instance.startService(service);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 停止消息的核心进程
	 */
	static void stopKernel(){
		try{
			L.d(TAG, "MessageCenterService stopKernel");
			Intent kernelService = new Intent(instance,KernelService.class);
			instance.stopService(kernelService);
		}catch (Exception e){
			e.printStackTrace();
		}

	}
	@Override
	public void onCreate() {
		super.onCreate();
		L.d(TAG, "MessageCenterService onCreate");
		instance = this;
		// Only below API 18 does this service go foreground on its own at creation. onDestroy
		// undoes it under the same bound.
		if (Build.VERSION.SDK_INT < 18) {
			startForeground(NOTIFY_ID, new Notification());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		L.d(TAG, "MessageCenterService onStartCommand");
		startKernel();
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	public void onDestroy() {
		L.d(TAG, "MessageCenterService onDestroy");
		if (Build.VERSION.SDK_INT < 18) {
			stopForeground(true);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Holds the foreground state and runs the poll that reports read SMS and missed calls to the
	 * device as "remove".
	 */
	public static class KernelService extends Service {

		private static KernelService instance;

		public static KernelService getInstance() {
			L.d(TAG, "KernelService getInstance");
			return instance;
		}

		@Override
		public void onCreate() {
			super.onCreate();
			L.d(TAG, "KernelService onCreate");
			instance = this;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			super.onStartCommand(intent, flags, startId);
			try {
				L.d(TAG, "KernelService onStartCommand");
				MessageCenterService service = MessageCenterService.getInstance();
				// Both services go foreground under the same NOTIFY_ID. stopForeground(true) on
				// the outer service then removes the notification with that id, while
				// KernelService stays in the foreground. If the outer service has no instance yet,
				// the first call throws, the catch below logs it and no polling thread is started.
				service.startForeground(NOTIFY_ID, new Notification());
				startForeground(NOTIFY_ID, new Notification());
				service.stopForeground(true);

				// Poll unread SMS and missed calls; a drop in count means they were read
				new Thread(new Runnable() {
					@Override
					public void run() {

						// Runs until the process ends. Every exception is caught, so one failed
						// round does not end the loop.
						while (true) {
							try {

								int num = MessageCenterService.getUnreadSMSCount();
								// Only a drop in the count is treated as messages being read; a
								// rise is ignored here. lastSmsCount starts at 0, so the first
								// round never sends a removal. Example: 3 unread then 1 sends
								// "remove" once; 1 then 4 sends nothing.
								if (num < lastSmsCount) {
									//短信重置
									if(DeviceModel.isYK()){
										Log.d(TAG, "移除短信消息");
										try {
											if(PersionUtis.persionData!=null){
												SettingData settingData = PersionUtis.persionData.getSettingData();
												if(settingData!=null){
													L.d(TAG,"settingData.isMessage() = "+settingData.isMessage());
													if(settingData.isMessage()){
														MessageCenterService.sendData("message","remove");
													}

												}else{
													L.d(TAG,"settingData = null");
												}
											}else{
												L.d(TAG,"PersionUtis.persionData = null");
											}

										} catch (Exception e) {
											e.printStackTrace();
										}
									}

								}
								int misscall = MessageCenterService.readMissCall();
								Log.d(TAG,"未接来电消息:"+misscall);

								if(misscall<lastCallCount){
									// Removals are sent only to YK devices, and only when the
									// matching setting is on.
									if(DeviceModel.isYK()) {
										Log.d(TAG, "移除未接来电消息");
										try {
											if(PersionUtis.persionData!=null){
												SettingData settingData = PersionUtis.persionData.getSettingData();
												if(settingData!=null){
													L.d(TAG,"settingData.isMessage() = "+settingData.isCall());
													if(settingData.isCall()){
														MessageCenterService.sendData("misscall","remove");
													}

												}else{
													L.d(TAG,"settingData = null");
												}
											}else{
												L.d(TAG,"PersionUtis.persionData = null");
											}

										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								// The stored counts are only updated after the 5-second sleep. If
								// anything earlier in the round throws, the next round compares
								// against the older values.
								Thread.sleep(5 * 1000);
								lastSmsCount = num;
								lastCallCount = misscall;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return START_STICKY;
		}

		@Override
		public void onDestroy() {
			L.d(TAG, "KernelService onDestroy");
			stopForeground(true);
			instance = null;
			super.onDestroy();
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	static int lastSmsCount = 0;

	/**
	 * 获取未读短信数目
	 * @return
	 */
	private static int getUnreadSMSCount() {
		int result = 0;
		Uri SMS_INBOX = Uri.parse("content://sms");
		ContentResolver cr = instance.getContentResolver();
		Cursor c = cr.query(SMS_INBOX, null, "read=0", null, null);
		if (c != null) {
			try {
				result = c.getCount();
			} finally {
				c.close();
			}
		}
		return result;
	}

	static  int lastCallCount = 0;
	/**
	 * The notification is queued only when Bluetooth is on and the device is connected; otherwise
	 * it is dropped, not kept for later. A null JSON is logged and dropped as well.
	 */
	public  static void sendData(String type,String details) throws Exception {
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

	/**
	 * Counts call-log entries of the missed type still flagged new=1. A null cursor yields 0.
	 */
	private static int readMissCall() {
		int i = 0;
		Cursor cursor = instance.getContentResolver().query(
				android.provider.CallLog.Calls.CONTENT_URI,
				new String[] { android.provider.CallLog.Calls.TYPE },
				" type=? and new=?",
				new String[] { android.provider.CallLog.Calls.MISSED_TYPE+"","1" },
				"date desc");
		if (cursor != null) {
			i = cursor.getCount();// 获取未读的未接电话个数
			cursor.close();
		}
		return i;
	}
}
