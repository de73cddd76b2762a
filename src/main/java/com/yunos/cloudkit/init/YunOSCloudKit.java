/*
 * Initializes the SDK in two asynchronous stages. asyncInit stores the application context,
 * returns early outside the main process or after a completed init, picks the server environment
 * from app meta-data and starts AlibabaSDK. On success it notifies the first callback and then
 * gets a device uuid, either cached in shared preferences or generated from a security token. CMNS
 * is started with that uuid, and the outcome goes to the second callback. Static flags record each
 * stage, and hasInit exposes the first.
 */
package com.yunos.cloudkit.init;

import android.content.Context;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ConfigManager;
import com.alibaba.sdk.android.Environment;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.taobao.dp.DeviceSecuritySDK;
import com.taobao.dp.client.IInitResultListener;
import com.taobao.dp.http.IUrlRequestService;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.RemoteInitCallback;
import com.yunos.cloudkit.cloud.TargetConfig;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.cmns.CmnsProxy;
import com.yunos.cloudkit.devices.connection.bluetooth.AliBluetoothManager;
import com.yunos.cloudkit.devices.impl.DeviceManagerImpl;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.OSUtils;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.cloudkit.utils.StringUtils;
import com.yunos.cloudkit.version.Version;

public class YunOSCloudKit {
	
	/**
	 * Callback for the AlibabaSDK stage; a failure there arrives with code ALIBABASDK_INIT_FAIL.
	 */
	public static abstract class CloudKitInitResultCallback {
		public static final int ALIBABASDK_INIT_FAIL = 12001;
		public abstract void onSuccess();
		public abstract void onFailure(String msg, int code);
	}

	/**
	 * Application context, stored on any asyncInit call with a non-null context; the later uuid
	 * and CMNS steps read it.
	 */
	public static Context mContext;
	/**
	 * Set only by the AlibabaSDK success callback and cleared on failure; read by the repeat-init
	 * guard and by hasInit.
	 */
	private static boolean sdk_inited = false;
	/**
	 * Keeps DeviceManagerImpl init to a single run however often CMNS reports success.
	 */
	private static boolean cmns_inited = false;
	private static final String TAG = YunOSCloudKit.class.getSimpleName();
	/**
	 * Nothing in this class changes it, so getUseBT always returns true.
	 */
	private static boolean useBT = true;
	public static boolean showDebug = false;


	public synchronized static void asyncInit(Context context,final CloudKitInitResultCallback callback,final CloudKitResultCallback cloudCallback) {
		CKLOG.Info("[CLOUDKIT_DEBUG]","CloudKit asyncInit start...SDK Ver: " + Version.getVersion());

		// These steps run before the null checks, so a non-null context is stored even when the
		// call then returns because callback is null.
		if(context != null) {
			mContext = context.getApplicationContext();
			CloudKitProfile.instance().setContext(mContext);
			AliBluetoothManager.instance().init(mContext);
		}

		// A null callback can't be told of the failure and only the log records it; a null context
		// with a callback gets code 10.
		if(callback == null || context == null) {
			if(callback!=null) {
				callback.onFailure("init params must not be null!!!", 10);
			}
			CKLOG.Debug("[CLOUDKIT_DEBUG]","CloudKit init paramater is null");
			return;
		}

		// only the main process initializes the SDK
		if(!context.getPackageName().equalsIgnoreCase(StringUtils.getCurProcessName(context))) {
			// Reached when the current process name differs from the package name, ignoring case;
			// no callback is called.
			CKLOG.Debug("[CLOUDKIT_DEBUG]","no need to init CloudKit in other process...return");
			return;
		}

		// sdk_inited becomes true only in the success callback below, so this early return needs a
		// completed earlier init.
		if(sdk_inited) {
			CKLOG.Debug("[CLOUDKIT_DEBUG]","CloudKit has already inited...no need to call it twice...return");
			return;
		}
		
		UTMini.initUTmini(context);

		AlibabaSDK.setProperty("CloudKit","YunOSConfig", "this is CloudKit config value");

		String env = OSUtils.getAppMetaData("env_mode");

		// env_mode "test" maps to index 0 and "pre" to 2. Anything else, including a missing
		// value, selects ONLINE with index 1.
		if (env != null && env.equalsIgnoreCase("test")) {
			CloudKitProfile.ENV_INDEX = 0;
			ConfigManager.getInstance().setEnvironment(Environment.TEST);
		} else if (env != null && env.equalsIgnoreCase("pre")) {
			CloudKitProfile.ENV_INDEX = 2;
			ConfigManager.getInstance().setEnvironment(Environment.PRE);
		} else {
			CloudKitProfile.ENV_INDEX = 1;
			ConfigManager.getInstance().setEnvironment(Environment.ONLINE);
		}

		boolean sandbox = OSUtils.getAppMetaDataBoolean("env_sandbox");
		// Sandbox can only be switched on here; a false or missing flag leaves TargetConfig as it
		// is.
		if(sandbox) {
			TargetConfig.turnOnSandbox(true);
		}

		UTMini.sendUTData("ck_init_baichuan");
		AlibabaSDK.asyncInit(context, new InitResultCallback() {

			@Override
			public void onFailure(int failCode, String msg) {
				CKLOG.Debug("[CLOUDKIT_DEBUG]","CloudKit init failed..."
				+ "failCode=" + failCode + ",msg=" + msg
				);
				if(callback!=null) {
					// The message joins text and code; for example, msg "timeout" with failCode 5
					// gives "timeout:5".
					callback.onFailure(msg + ":" + failCode, CloudKitInitResultCallback.ALIBABASDK_INIT_FAIL);
				}
				sdk_inited = false;

				UTMini.sendUTData("ck_init_baichuan_failed", failCode, msg);
			}

			@Override
			public void onSuccess() {

				CKLOG.Debug("[CLOUDKIT_DEBUG]","CloudKit init success...");
				UTMini.sendUTData("ck_init_baichuan_success");
				// Set before the callbacks run, so hasInit already returns true inside
				// callback.onSuccess.
				sdk_inited = true;

				if(callback!=null) {
					callback.onSuccess();
				}

				String appkey = AlibabaSDK.getGlobalProperty("com.alibaba.app.appkey");
				CloudKitProfile.instance().setAppKey(appkey);

				String uuid = SharedPreferencesUtil.getUuid();
				// A cached uuid skips the token and uuid requests and goes straight to CMNS.
				if (StringUtils.isEmpty(uuid)) {
					YunOSCloudKit.getUuid(appkey, cloudCallback);
				} else {
					YunOSCloudKit.initCmns(appkey, uuid, YunOSCloudKit.mContext, cloudCallback);
				}
			}
		});

		UTMini.initUTmini(context);
	}

	public synchronized static boolean getUseBT(){
		return useBT;
	}

	/**
	 * method appears only in the log line; the result is false until the AlibabaSDK stage has
	 * succeeded.
	 */
	public synchronized static boolean hasInit(String method) {
		if(!sdk_inited) {
			CKLOG.Error(TAG, "when call method " + method + " ,YunOSCloudKit has not call the asyncInit method!");
			return false;
		}
		return true;
	}

	/**
	 * Reports the security token on result 200 and the result code otherwise. It reports -1 when
	 * SecurityGuardManager is unavailable or anything throws.
	 */
	private static void getUmidToken(final String appkey, Context context, final CallCloudCallback callback ){
		IUrlRequestService urlRequestService = null;
		try {
			SecurityGuardManager mSecurityGuardManager = SecurityGuardManager.getInstance(context);
			if (mSecurityGuardManager != null) {
				final DeviceSecuritySDK deviceSecuritySDK = DeviceSecuritySDK.getInstance(context);
				deviceSecuritySDK.initAsync(appkey, 0, urlRequestService, new IInitResultListener() {
					@Override
					public void onInitFinished(String s, int result) {
						if (result == 200) {
							String token = deviceSecuritySDK.getSecurityToken();
							callback.onSuccess(token);
						} else {
							callback.onFail(result);
						}
					}
				});
			} else {
				callback.onFail(-1);
			}
		} catch (Exception e) {
			callback.onFail( -1);
		}
	}
	private static void getUuid(final String appkey, final CloudKitResultCallback cloudCallback) {
		getUmidToken(appkey, mContext, new CallCloudCallback() {
			@Override
			public void onSuccess(String data) {
				// Only the first 16 characters of the token are sent for uuid generation.
				String umtoken = data.substring(0, 16);
				CloudDataCenter.instance().generatePhoneUuid(mContext, umtoken,
						new CallCloudCallback() {
					@Override
					public void onSuccess(String data) {
						SharedPreferencesUtil.saveUuid(data);
						initCmns(appkey, data, mContext, cloudCallback);
					}

					@Override
					public void onFail(int reponseCode) {
						if (cloudCallback != null) {
							// Both failure paths here use -16 and differ only in message; the
							// underlying response code is not passed on.
							cloudCallback.onFailure("fail to get uuid", -16);
						}
					}
				});
			}

			@Override
			public void onFail(int reponseCode) {
				if (cloudCallback != null) {
					cloudCallback.onFailure("fail to get umid token", -16);
				}
			}

		});
	}

	private static void initCmns(final String appkey, final String uuid, final Context context, final CloudKitResultCallback cloudCallback) {
		// Registered before CmnsProxy.init starts, so the listener is in place when init reports.
		CmnsProxy.instance().setInitListener(new RemoteInitCallback() {

			@Override
			public void onSuccess() {
				// Device setup runs only on the first success, but cloudCallback hears every
				// success.
				if (cmns_inited == false) {
					cmns_inited = true;
					CKLOG.Info("[CLOUDKIT_DEBUG]", "CMNS init success...." + System.currentTimeMillis());
					UTMini.sendUTData("ck_init_cmns_success");

					DeviceManagerImpl.instance().init();
				}
				if (cloudCallback != null) {
					cloudCallback.onSuccess();
				}
			}

			@Override
			public void onFail(int code) {
				// Failures are logged only while CMNS has never succeeded, yet they always reach
				// cloudCallback.
				if (cmns_inited == false) {
					CKLOG.Debug("[CLOUDKIT_DEBUG]", "CMNS init failed...." + System.currentTimeMillis());
					UTMini.sendUTData("ck_init_cmns_failed", code, "CMNS init failed");
				}
				if (cloudCallback != null) {
					cloudCallback.onFailure("CMNS init failed", code);
				}
			}
		});
		
		CKLOG.Debug("[CLOUDKIT_DEBUG]", "CMNS init start...." + System.currentTimeMillis());
		UTMini.sendUTData("ck_init_cmns");
		CmnsProxy.instance().init(appkey, uuid, context);

		CmnsProxy.instance().setAccountInfo(CloudKitProfile.getKp());
	}

	/**
	 * Turns on AlibabaSDK debugging and sets showDebug, which isDebugModeOn returns; nothing in
	 * this class turns it off.
	 */
	public static void turnOnDebug() {
		AlibabaSDK.turnOnDebug();
		showDebug = true;
	}

	public static boolean isDebugModeOn() {
		return showDebug;
	}
}
