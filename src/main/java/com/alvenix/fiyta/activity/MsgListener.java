/*
 * Reacts to each broadcast it receives by reading the user's saved settings from the static
 * PersionUtis.persionData and, only when the message setting is on, sending a "message"/"add"
 * notification to the connected Bluetooth device. onReceive checks settings and sendData builds
 * the JSON and queues it.
 */
package com.alvenix.fiyta.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.bean.SendData;
import com.alvenix.fiyta.bean.SettingData;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;

import org.json.JSONObject;

public class MsgListener extends BroadcastReceiver {

	private static final String TAG = "MsgListener";

	@Override
	public void onReceive(Context context, Intent intent) {
		L.d(TAG, "***********来短信了**************");
		// Exceptions from the settings lookup or from sendData are caught here and only printed,
		// so a failed send ends this broadcast quietly.
		try{
			if(PersionUtis.persionData!=null){
				SettingData settingData = PersionUtis.persionData.getSettingData();
				if(settingData!=null){
					L.d(TAG,"settingData.isMessage() = "+settingData.isMessage());
					if(settingData.isMessage()){
						sendData("message","add");
					}

				}else{
					L.d(TAG,"settingData = null");
				}
			}else{
				L.d(TAG,"PersionUtis.persionData = null");
			}

		}catch (Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Builds the JSON through JsonUtils, then queues it only when Bluetooth is on and the device
	 * reports connected. If either check fails, the message is dropped without a retry; a null
	 * JSON is logged and dropped.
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
