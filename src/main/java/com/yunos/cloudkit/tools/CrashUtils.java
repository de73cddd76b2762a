/*
 * Supplies extra data to the UT crash handler when a crash is caught. The map carries the host
 * package name, and any failure, such as YunOSCloudKit.mContext being null, makes it return null
 * instead.
 */
package com.yunos.cloudkit.tools;

import com.ut.mini.crashhandler.IUTCrashCaughtListner;
import com.yunos.cloudkit.init.YunOSCloudKit;

import java.util.HashMap;
import java.util.Map;

public class CrashUtils implements IUTCrashCaughtListner {

	@Override
	public Map<String, String> onCrashCaught(Thread thread, Throwable throwable) {
		Map<String, String> map = null;
		try {

			// A throwable with no message is logged as "crsh info=null".
			CKLOG.Debug("CrashUtils",
					"crsh info=" + throwable.getMessage());

			map = new HashMap<String, String>();
			map.put("package", YunOSCloudKit.mContext.getPackageName());

		} catch (Exception e) {
			map = null;
		}
		return map;
	}
}
