/*
 * Hands out up to sixteen APDU service categories from a shared static table, one slot per
 * session.
 */
package com.yunos.cloudkit.devices.device.bluetoothdevice;

import android.util.Log;

public class SnowballCateUtils {
	static int used[] = new int[16];
	private static final String TAG = SnowballCateUtils.class.getSimpleName();

	/**
	 * Takes the first free slot i and returns 1010 + i, so slot 0 gives 1010 and slot 15 gives
	 * 1025; when all slots are taken it returns -1.
	 */
	static synchronized int open(){
		int cate = 0;
		int i = 0;
		for(i=0;i<used.length;i++){
			if(used[i] == 0){
				cate = i+1010;
				used[i] = 1;
				break;
			}
		}
		if(i == used.length){
			cate = -1;
			 Log.e("TAG","ServiceCategory.CATEGORY_FIYTA_APDU too many");	
		}
		return cate;
	}
	
	/**
	 * Clears the first occupied slot found, and only logs when none is occupied.
	 */
	static synchronized void close(){
		int i = 0;
		for (i = 0; i < used.length; i++) {
			if (used[i] == 1) {
				used[i] = 0;
				break;
			}
		}
		if (i == used.length) {
			Log.e("TAG","ServiceCategory.CATEGORY_FIYTA_APDU release channel error");
		}
	}
	
}
