/*
 * Sends usage analytics through a UT tracker: initUTmini configures the analytics instance, crash
 * handling and global properties, then custom events, page views and control clicks are built as
 * hits and all pass through trackerSend, which attaches a JSON list of the currently bound
 * devices. The static tracker is shared by every send path; sendUTData fetches it itself if still
 * null, while pageLeave and ctrlClick use it as is, so initUTmini is expected to run first. Page
 * views are timed by pairing pageEnter with pageLeave, which share synchronized static state
 * recording the open page, its start time and the previous page.
 */
package com.yunos.cloudkit.tools;

import android.content.Context;
import android.os.SystemClock;

import com.alibaba.sdk.android.AlibabaSDK;
import org.apache.http.util.TextUtils;
import com.google.gson.Gson;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;
import com.ut.mini.UTPageHitHelper;
import com.ut.mini.UTTracker;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.api.DeviceProperty;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.cloudkit.version.Version;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UTMini {
	private static final String Tag = UTMini.class.getSimpleName();
	/**
	 * Set by initUTmini, or fetched by sendUTData when still null; trackerSend dereferences it
	 * directly.
	 */
	private static UTTracker tracker = null;
	private static final String UT_APPKEY = "YOUR_UT_APPKEY";
	/**
	 * Appended to each base event name below, so LOGIN_SUCCESS is "ck_login_success" and
	 * LOGIN_FAILED is "ck_login_failed".
	 */
	public static final String SUCCESS = "_success";
	public static final String FAILED = "_failed";

	// 公共埋点
	public static final String LOGIN = "ck_login";
	public static final String LOGIN_SUCCESS = LOGIN + SUCCESS;
	public static final String LOGIN_FAILED = LOGIN + FAILED;
	public static final String LOGOUT = "ck_logout";
	public static final String LOGOUT_SUCCESS = LOGOUT + SUCCESS;
	public static final String LOGOUT_FAILED = LOGOUT + FAILED;
	public static final String BAICHUAN_INIT = "ck_init_baichuan";
	public static final String BAICHUAN_INIT_SUCCESS = BAICHUAN_INIT + SUCCESS;
	public static final String BAICHUAN_INIT_FAILED = BAICHUAN_INIT + FAILED;
	public static final String CMNS_INIT = "ck_init_cmns";
	public static final String CMNS_INIT_SUCCESS = CMNS_INIT + SUCCESS;
	public static final String CMNS_INIT_FAILED = CMNS_INIT + FAILED;
	public static final String ACTIVE_UUID = "ck_active_uuid";
	public static final String ACTIVE_UUID_SUCCESS = ACTIVE_UUID + SUCCESS;
	public static final String ACTIVE_UUID_FAILED = ACTIVE_UUID + FAILED;
	public static final String FOTA_CHECK = "ck_fota_check";
	public static final String FOTA_CHECK_SUCCESS = FOTA_CHECK + SUCCESS;
	public static final String FOTA_CHECK_FAILED = FOTA_CHECK + FAILED;
	// 蓝牙连接
	public static final String BT_CONNECT = "ck_connection_bt_connect";
	public static final String BT_CONNECT_SUCCESS = BT_CONNECT + SUCCESS;
	public static final String BT_CONNECT_FAILED = BT_CONNECT + FAILED;
	public static final String BT_DISONNECT = "ck_connection_bt_disconnect";
	public static final String BT_DISONNECT_SUCCESS = BT_DISONNECT + SUCCESS;
	public static final String BT_DISONNECT_FAILED = BT_DISONNECT + FAILED;
	// json绑定
	public static final String JSON_BIND = "ck_binder_json_bind";
	public static final String JSON_BIND_SUCCESS = JSON_BIND + SUCCESS;
	public static final String JSON_BIND_FAILED = JSON_BIND + FAILED;
	public static final String JSON_UNBIND = "ck_binder_json_unbind";
	public static final String JSON_UNBIND_SUCCESS = JSON_UNBIND + SUCCESS;
	public static final String JSON_UNBIND_FAILED = JSON_UNBIND + FAILED;
	public static final String CARRIER_CONNECT = "ck_connection_carrier_connect";

	// 蓝牙绑定埋点
	public static final String BT_BIND = "ck_binder_bt_bind";
	public static final String BT_BIND_SUCCESS = BT_BIND + SUCCESS;
	public static final String BT_BIND_FAILED = BT_BIND + FAILED;
	public static final String BT_UNBIND = "ck_binder_bt_unbind";
	public static final String BT_UNBIND_SUCCESS = BT_UNBIND + SUCCESS;
	public static final String BT_UNBIND_FAILED = BT_UNBIND + FAILED;
	public static final String CARRIER_CONNECT_SUCCESS = CARRIER_CONNECT + SUCCESS;
	public static final String CARRIER_CONNECT_FAILED = CARRIER_CONNECT + FAILED;

	// django相关埋点
	public static final String DJANGO_UPLOADFILE = "ck_django_uploadFile";
	public static final String DJANGO_UPLOADFILE_SUCCESS = DJANGO_UPLOADFILE + SUCCESS;
	public static final String DJANGO_UPLOADFILE_FAILED = DJANGO_UPLOADFILE + FAILED;
	public static final String DJANGO_DOWNLOADFILE = "ck_django_downloadFile";
	public static final String DJANGO_DOWNLOADFILE_SUCCESS = DJANGO_DOWNLOADFILE + SUCCESS;
	public static final String DJANGO_DOWNLOADFILE_FAILED = DJANGO_DOWNLOADFILE + FAILED;
	public static final String DJANGO_GETTOKEN = "ck_django_getToken";
	public static final String DJANGO_GETTOKEN_SUCCESS = DJANGO_GETTOKEN + SUCCESS;
	public static final String DJANGO_GETTOKEN_FAILED = DJANGO_GETTOKEN + FAILED;

	// 数据同步相关埋点
	public static final String UPLOAD_DATA = "ck_cloudManager_syncDatatoCloud_dbus";
	public static final String UPLOAD_DATA_SUCEESS = UPLOAD_DATA + SUCCESS;
	public static final String UPLOAD_DATA_FAILED = UPLOAD_DATA + FAILED;
	public static final String DOWNLOAD_DATA = "ck_cloudManager_getUploadRawData_dbus";
	public static final String DOWNLOAD_DATA_SUCEESS = DOWNLOAD_DATA + SUCCESS;
	public static final String DOWNLOAD_DATA_FAILED = DOWNLOAD_DATA + FAILED;

	// 设备信息相关埋点
	public static final String GET_DEVICE_LOCATION = "ck_cloudManager_getDeviceLocation";
	public static final String GET_DEVICE_LOCATION_SUCCESS = GET_DEVICE_LOCATION + SUCCESS;
	public static final String GET_DEVICE_LOCATION_FAILED = GET_DEVICE_LOCATION + FAILED;

	public static final String GET_DEVICE_CHARGE_BALANCE = "ck_deviceSimCardManager_getDevChargeBalance";
	public static final String GET_DEVICE_CHARGE_BALANCE_SUCCESS = GET_DEVICE_CHARGE_BALANCE + SUCCESS;
	public static final String GET_DEVICE_CHARGE_BALANCE_FAILED = GET_DEVICE_CHARGE_BALANCE + FAILED;

	public static final String GET_DEVICE_DATAFLOW = "ck_deviceSimCardManager_getDevDataflow";
	public static final String GET_DEVICE_DATAFLOW_SUCCESS = GET_DEVICE_DATAFLOW + SUCCESS;
	public static final String GET_DEVICE_DATAFLOW_FAILED = GET_DEVICE_DATAFLOW + FAILED;

	public static final String GET_DEVICE_PHONENUMBER = "ck_deviceSimCardManager_getDevicePhoneNumber";
	public static final String GET_DEVICE_PHONENUMBER_SUCCESS = GET_DEVICE_PHONENUMBER + SUCCESS;
	public static final String GET_DEVICE_PHONENUMBER_FAILED = GET_DEVICE_PHONENUMBER + FAILED;

	/**
	 * Configures the shared analytics instance (context, channel set to the package name, request
	 * authentication, crash listener and handler) before taking the tracker, so the tracker comes
	 * from the configured instance.
	 */
	public static void initUTmini(Context context) {
		UTAnalytics.getInstance().setContext(context);

		UTAnalytics.getInstance().setChannel(context.getPackageName());

		UTAnalytics.getInstance().turnOnDebug();

		// Built from the same UT_APPKEY that is used below and in sendUTData to get the tracker.
		AdvancedUTSecuritySDKRequestAuthentication authImpl = new AdvancedUTSecuritySDKRequestAuthentication(UT_APPKEY, context);

		UTAnalytics.getInstance().setRequestAuthentication(authImpl);

		UTAnalytics.getInstance().setCrashCaughtListener(
				new CrashUtils());
		IdcUTMiniCrashHandler crashHandler = new IdcUTMiniCrashHandler();
		crashHandler.turnOn();
		tracker = UTAnalytics.getInstance().getTracker(UT_APPKEY);

		// Four global properties are set on the tracker: package name, the app key read from
		// AlibabaSDK's global properties, the library version and protocol type.
		tracker.setGlobalProperty("ck_package", context.getPackageName());
		tracker.setGlobalProperty("ck_appkey",
				AlibabaSDK.getGlobalProperty("com.alibaba.app.appkey"));
		tracker.setGlobalProperty("ck_version", Version.getVersion());
		tracker.setGlobalProperty("ck_protocol", Version.getProtocolType());
	}

	/**
	 * Passes straight through to UTAnalytics; no local state changes.
	 */
	public static void userRegister(String nickName) {
		UTAnalytics.getInstance().userRegister(nickName);

	}

	public static void updateUserAccount(String nick, String userId) {
		UTAnalytics.getInstance().updateUserAccount(nick, userId);
	}

	/**
	 * Builds a "bind_devices" property holding a JSON array with one UtDeviceInfo per bound
	 * device, added only when the list is non-null and non-empty, then sets it on the builder
	 * after any properties the caller already set and sends the built hit.
	 */
	private static void trackerSend(UTHitBuilders.UTHitBuilder aHitBuilder) {
		Map<String, String> aLogMap = new HashMap<String, String>();
		DeviceManager manager = DeviceManager.instance();

		// 添加绑定设备信息
		List<Device> deviceList = manager.getBindedDevices();
		if (deviceList != null) {
			List<UtDeviceInfo> deviceInfoList = new LinkedList<UtDeviceInfo>();
			for (Device device : deviceList) {
				deviceInfoList.add(new UtDeviceInfo(device));
			}
			if (deviceInfoList.size() > 0) {
				// Gson serializes UtDeviceInfo's private fields; the constructor never fills imsi,
				// imei, btmac or wifimac, so they stay null and Gson's default settings leave them
				// out of the JSON.
				aLogMap.put("bind_devices", new Gson().toJson(deviceInfoList));
			}
		}
		aHitBuilder.setProperties(aLogMap);
		tracker.send(aHitBuilder.build());
	}

	/**
	 * Any exception thrown while building or sending is caught and dropped, so a failed send is
	 * silent to the caller.
	 */
	public static void sendUTData(String aEventId, Map<String, String> aProperties) {
		try {
			if (tracker == null){
				tracker = UTAnalytics.getInstance().getTracker(UT_APPKEY);
			}
			UTHitBuilders.UTCustomHitBuilder aHitBuilder =
					new UTHitBuilders.UTCustomHitBuilder(aEventId);
			aHitBuilder.setProperties(aProperties);
			trackerSend(aHitBuilder);
		} catch (Exception e) {
		}
	}

	public static void sendUTData(String aEventId) {
		sendUTData(aEventId, null);
	}
	/**
	 * Example: aCode 404 and aMsg "timeout" give ck_code "404" and ck_msg "code=404;msg=timeout".
	 */
	public static void sendUTData(String aEventId, int aCode, String aMsg) {
		Map<String, String> aProperties = new HashMap<String, String>();
		aProperties.put("ck_code", String.valueOf(aCode));
		aProperties.put("ck_msg", "code=" + aCode + ";msg=" + aMsg);
		sendUTData(aEventId, aProperties);
	}
	/**
	 * Page timing state guarded by the class lock through the synchronized page methods;
	 * mStartTime 0 means no page is currently open, mLastPage holds the last sent page name
	 * already carrying the "Page_" prefix.
	 */
	private static Map<String, String> mProperties = null;
	private static long mStartTime = 0;
	private static String mEnterPage = null;
	private static String mLastPage = null;

	public static synchronized void pageEnter(String pageName) {
		pageEnter(pageName, null);
	}
	/**
	 * An empty name is logged and ignored. If a page is still open, it is closed first via
	 * pageLeave so its hit is sent before the new page's properties, start time and name replace
	 * the old ones; elapsedRealtime is monotonic, so durations are not affected by wall-clock
	 * changes.
	 */
	public static synchronized void pageEnter(String pageName, Map<String, String> aProperties) {
		if(TextUtils.isEmpty(pageName)){
			CKLOG.Error(Tag, "pageEnter pageName isEmpty");
			return;
		}
		if (!TextUtils.isEmpty(mEnterPage) && mStartTime != 0) {
			pageLeave(mEnterPage);
		}
		mProperties = aProperties;
		mStartTime = SystemClock.elapsedRealtime();
		mEnterPage = pageName;
	}

	/**
	 * Rejects an empty name, a repeated leave (mStartTime already 0) and, once any page has been
	 * sent, a name that differs from the entered one. Example: pageEnter("Home") then
	 * pageLeave("Home") 1500 ms later sends a page hit "Page_Home" with duration 1500 and the
	 * previous page as referrer, then resets mStartTime and stores "Page_Home" in mLastPage.
	 */
	public static synchronized void pageLeave(String pageName) {
		if (TextUtils.isEmpty(pageName)){
			CKLOG.Error(Tag, "pageLeave pageName isEmpty");
			return;
		}

		// Compared against the unprefixed mEnterPage before the prefix is added; while mLastPage
		// is still empty (the first leave), any name is accepted.
		if (!TextUtils.isEmpty(mLastPage) && !pageName.equals(mEnterPage)) {
			CKLOG.Error(Tag, "pageLeave pageName is not equals");
			return;
		}
		if (mStartTime == 0) {
			CKLOG.Error(Tag, "pageLeave mStartTime is 0");
			return;
		}
		if (!pageName.startsWith("Page_")) {
			pageName = "Page_" + pageName;
		}

		UTHitBuilders.UTPageHitBuilder utPageHitBuilder = new UTHitBuilders.UTPageHitBuilder(pageName);

		// Null on the first leave, so no referrer is set; values stored by this method already
		// start with "Page_", so the prefix step only matters for values not set here.
		String lastPageName = mLastPage;
		if (!TextUtils.isEmpty(lastPageName)) {
			if(!mLastPage.startsWith("Page_")){
				lastPageName = "Page_" + lastPageName;
			}
		}
		utPageHitBuilder.setReferPage(lastPageName);

		// Duration in milliseconds since the matching pageEnter.
		utPageHitBuilder.setDurationOnPage(SystemClock.elapsedRealtime() - mStartTime);
		utPageHitBuilder.setProperties(mProperties);

		trackerSend(utPageHitBuilder);
		// 重设状态
		mStartTime = 0;
		mLastPage = pageName;
	}

	/**
	 * Hit builder for control clicks: sets "_field_page", "_field_event_id" to "2101" and
	 * "_field_arg1" to page name, underscore, control name, e.g. "Page_Home" and "Button-OK" give
	 * "Page_Home_Button-OK". Both constructors throw IllegalArgumentException on an empty name.
	 */
	public static class UTControlHitBuilder extends UTHitBuilders.UTHitBuilder {
		public UTControlHitBuilder(String aControlName) {
			if (UTMCStringUtils.isEmpty(aControlName)) {
				throw new IllegalArgumentException("Control name can not be empty.");
			}
			// 获取当前页面
			String lPageName = UTPageHitHelper.getInstance().getCurrentPage();
			if (UTMCStringUtils.isEmpty(lPageName)) {
				throw new IllegalArgumentException("Please call in at PageAppear and PageDisAppear.");
			}
			String lFullControlName = lPageName + "_" + aControlName;
			super.setProperty("_field_page", lPageName);
			super.setProperty("_field_event_id", "2101");
			super.setProperty("_field_arg1", lFullControlName);
		}

		public UTControlHitBuilder(String aPageName, String aControlName) {
			if (UTMCStringUtils.isEmpty(aControlName)) {
				throw new IllegalArgumentException("Control name can not be empty.");
			}
			if(UTMCStringUtils.isEmpty(aPageName)){
				throw new IllegalArgumentException("Page name can not be empty.");
			}
			String lFullControlName = aPageName + "_" + aControlName;
			super.setProperty("_field_page", aPageName);
			super.setProperty("_field_event_id", "2101");
			super.setProperty("_field_arg1", lFullControlName);
		}
	}

	public static void ctrlClick(String aPageName, String aControlName) {
		ctrlClick(aPageName, aControlName, null);
	}

	/**
	 * An empty control name is logged and dropped; otherwise "Button-" and "Page_" prefixes are
	 * added when missing. Example: ctrlClick("Home", "OK") builds page "Page_Home" with arg1
	 * "Page_Home_Button-OK". Exceptions from the builder constructors are not caught here.
	 */
	public static void ctrlClick(String aPageName, String aControlName, Map<String, String> aPropMap) {
		if(TextUtils.isEmpty(aControlName)){
			CKLOG.Error(Tag, "UAHelper ctrlClick, controlName is Null");
			return;
		}
		if(aControlName.startsWith("Button-") == false){
			aControlName = "Button-" + aControlName;
		}
		// Turns "" into null so that both an empty and a null page name take the current-page
		// branch.
		if(TextUtils.isEmpty(aPageName)){
			aPageName = null;
		}
		if(aPageName == null){
			UTControlHitBuilder uaHitBuilder = new UTControlHitBuilder(aControlName);
			uaHitBuilder.setProperties(aPropMap);
			trackerSend(uaHitBuilder);
		}else{
			if(aPageName.startsWith("Page_") == false){
				aPageName = "Page_" + aPageName;
			}
			UTControlHitBuilder uaHitBuilder = new UTControlHitBuilder(aPageName, aControlName);
			uaHitBuilder.setProperties(aPropMap);
			trackerSend(uaHitBuilder);
		}
	}

	/**
	 * Snapshot of one bound device, serialized with Gson into the "bind_devices" property of every
	 * hit.
	 */
	private static class UtDeviceInfo {

		private String cuuid;
		private String manufacturer;
		private String deviceModel;
		private String osVersion;
		private String imsi;
		private String imei;
		private String btmac;
		private String blemac;
		private String wifimac;

		/**
		 * Falls back to the cuuid saved in SharedPreferencesUtil under the device's address when
		 * the device has none. blemac is copied from the device address only when a DeviceProperty
		 * exists, so a device without properties contributes just its cuuid.
		 */
		public UtDeviceInfo(Device device) {
			// UUID
			this.cuuid = device.getCuuid();
			if(TextUtils.isEmpty(this.cuuid)) {
				// 本地获取
				this.cuuid = SharedPreferencesUtil.getCuuid(device.getAddress());
			}

			DeviceProperty property = device.getDeviceProperty();
			if(property != null){
				this.manufacturer = property.getManufacturer();
				this.deviceModel = property.getDeviceModel();
				this.osVersion = property.getVersion();
				this.blemac    = device.getAddress();
			}

		}

		/**
		 * Plain accessors; Gson reads and writes the fields directly, so these are not involved in
		 * serialization.
		 */
		public String getCuuid() {
			return cuuid;
		}

		public void setCuuid(String cuuid) {
			this.cuuid = cuuid;
		}

		public String getManufacturer() {
			return manufacturer;
		}

		public void setManufacturer(String manufacturer) {
			this.manufacturer = manufacturer;
		}

		public String getDeviceModel() {
			return deviceModel;
		}

		public void setDeviceModel(String deviceModel) {
			this.deviceModel = deviceModel;
		}

		public String getOsVersion() {
			return osVersion;
		}

		/**
		 * Stores into osVersion despite the parameter name.
		 */
		public void setOsVersion(String osInnerVersion) {
			this.osVersion = osInnerVersion;
		}

		public String getImsi() {
			return imsi;
		}

		public void setImsi(String imsi) {
			this.imsi = imsi;
		}

		public String getImei() {
			return imei;
		}

		public void setImei(String imei) {
			this.imei = imei;
		}

		public String getBtmac() {
			return btmac;
		}

		public void setBtmac(String btmac) {
			this.btmac = btmac;
		}

		public String getBlemac() {
			return blemac;
		}

		public void setBlemac(String blemac) {
			this.blemac = blemac;
		}

		public String getWifimac() {
			return wifimac;
		}

		public void setWifimac(String wifimac) {
			this.wifimac = wifimac;
		}

	}

}
