/*
 * Manages a cloud-relayed connection to a carrier device described by a QR-code JSON string.
 * Connecting first resolves the device's cuuid, token and package name from the server, unless a
 * cuuid and package name are already cached in shared preferences. It then queries the bind state
 * and reports the outcome to the listener. Results are persisted through SharedPreferencesUtil,
 * keyed by address or cuuid, and the send methods read the package name and device token back from
 * there. mConnecting and mConnected change only inside callbacks or connect paths, and UTMini
 * events record each connect outcome.
 */
package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.cmns.CmnsProxy;
import com.yunos.cloudkit.devices.api.AccessType;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.DeviceConnectListener;
import com.yunos.cloudkit.devices.api.QrcodeInterpreter;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.CommonUtils;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.cloudkit.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBusDeviceConnection extends DeviceConnectionImplBase {

	private static final String TAG = DBusDeviceConnection.class.getSimpleName();

	private boolean mConnecting = false; // check whether it is connecting
	private boolean mConnected = false; // check if connected success

	/**
	 * Replaced on every StartPingTimer call after the previous timer is cancelled, so at most one
	 * ping is pending from this field.
	 */
	private Timer mTimer = null;
	private String mBindString;

	/**
	 * Parsed once from the QR string and may be null; connectToDevice then reports a disconnect
	 * immediately when no cached cuuid and package name exist.
	 */
	QrcodeInterpreter.QrCodeJsonInfo mBindInfo = null;

	/**
	 * Constructor
	 *
	 * @param device : device
	 * @param bindString : qrcode json string used for binding
	 */
	public DBusDeviceConnection(DeviceImpl device, String bindString) {
		super(device);
		mDevice = device;
		mBindString = bindString;
		mBindInfo = QrcodeInterpreter.getQrJsonCode(bindString);
	}

	@Override
	public String getAddress() {
		return mDevice.getAddress();
	}

	@Override
	public AccessType getAccessType() {
		return AccessType.CARRIER_DEVICE;
	}

	@Override
	public String getCuuid() {
		return mDevice.getCuuid();
	}

	@Override
	public boolean isConnecting() {
		return mConnecting;
	}

	@Override
	public boolean isConnected() {
		// Any device type other than BINDER_JSONINFO counts as connected regardless of mConnected,
		// so only BINDER_JSONINFO devices depend on bind-state and ping results.
		return mConnected || (mDevice.getType() != BindType.BINDER_JSONINFO);
	}

	// bind info 6: bound with this account's kp, 7: bound by another kp
	@Override
	public boolean isBinded() {
		return (SharedPreferencesUtil.getDeviceBindInfo(mDevice.getAddress()) == 6);
	}

	@Override
	public boolean isBindedByOther() {
		return (SharedPreferencesUtil.getDeviceBindInfo(mDevice.getAddress()) == 7);
	}

	@Override
	public void getDeviceInfoFromServer() {
		if (mBindInfo != null && mBindInfo.id != null) {
			// Server lookup key joins mid and id with an underscore, e.g. mid 12 and id "abc" give
			// "12_abc".
			String key = String.valueOf(mBindInfo.mid) + "_" + mBindInfo.id;
			CmnsProxy.instance().getDeviceInfo(key, new CallCloudCallback() {
				@Override
				public void onSuccess(String data) {
					CKLOG.Debug(TAG, data);

					try {
						JSONObject jsonObject = new JSONObject(data);
						DeviceInfo deviceInfo = CommonUtils.parseDeviceInfoBySearchKey(jsonObject);
						mDevice.setCuuid(deviceInfo.getCuuid());
						SharedPreferencesUtil.setCuuid(mDevice.getAddress(), deviceInfo.getCuuid());
						// Stores the raw server response, unlike connectToDevice, which stores the
						// DeviceInfo with the QR detail attached and also caches the device token.
						SharedPreferencesUtil.setDeviceInfo(mDevice.getAddress(), data);
						SharedPreferencesUtil.setPackageName(deviceInfo.getCuuid(), deviceInfo.getPackageName());
					} catch (JSONException e) {
					}
				}

				@Override
				public void onFail(int reponseCode) {
					CKLOG.Debug(TAG, "getDeviceInfoFromServer fail:" + reponseCode);
				}
			});
		}
	}

	@Override
	public void connectToDevice(final DeviceConnectListener listener) {

		CKLOG.Debug(TAG, "connectToDevice");
		Map<String, String> map = new HashMap<String, String>();
		map.put("uuid", mDevice.getCuuid());
		map.put("address", mDevice.getAddress());
		map.put("mid", "" + mDevice.getMid());
		UTMini.sendUTData("ck_connection_carrier_connect", map);

		// Every later path clears this flag: the no-bind-info branch, the getDeviceInfo failure,
		// and both getDeviceBindState outcomes.
		mConnecting = true;
		// Fast path: when both cuuid and package name are cached, the server device lookup is
		// skipped and only the bind state is queried.
		if (!StringUtils.isEmpty(mDevice.getCuuid()) && !StringUtils.isEmpty(SharedPreferencesUtil.getPackageName(mDevice.getCuuid()))) {
			getDeviceBindState(listener);
		} else if (mBindInfo == null) {
			mConnecting = false;
			if (listener != null) {
				listener.onDisconnected(this);
			}
		} else {
			String key = String.valueOf(mBindInfo.mid) + "_" + mBindInfo.id;
			CmnsProxy.instance().getDeviceInfo(key, new CallCloudCallback() {
				@Override
				public void onSuccess(String data) {
					CKLOG.Debug(TAG, data);

					try {
						JSONObject jsonObject = new JSONObject(data);
						DeviceInfo deviceInfo = CommonUtils.parseDeviceInfoBySearchKey(jsonObject);
						// Wraps the original QR JSON under "qrcode", giving {"qrcode":{...}}; if
						// mBindString is not valid JSON this throws and the remaining cache writes
						// are skipped.
						deviceInfo.setDetail(new JSONObject().put("qrcode", new JSONObject(mBindString)).toString());
						mDevice.setCuuid(deviceInfo.getCuuid());
						SharedPreferencesUtil.setCuuid(mDevice.getAddress(), deviceInfo.getCuuid());
						SharedPreferencesUtil.setDeviceInfo(mDevice.getAddress(), deviceInfo.toString());
						SharedPreferencesUtil.setDeviceToken(deviceInfo.getCuuid(), deviceInfo.getDeviceToken());
						SharedPreferencesUtil.setPackageName(deviceInfo.getCuuid(), deviceInfo.getPackageName());
					} catch (JSONException e) {
					}
					// Runs even when parsing failed, so the bind-state query uses whatever cuuid
					// mDevice already holds.
					getDeviceBindState(listener);
				}

				@Override
				public void onFail(int reponseCode) {

					mConnecting = false;
					CKLOG.Debug(TAG, "getDeviceState fail:" + reponseCode);
					if (listener != null) {
						listener.onDisconnected(DBusDeviceConnection.this);
					}

					Map<String, String> map = new HashMap<String, String>();
					map.put("uuid", mDevice.getCuuid());
					map.put("address", mDevice.getAddress());
					map.put("mid", "" + mDevice.getMid());
					map.put("ck_code", String.valueOf(reponseCode));
					map.put("ck_msg", "code=" + reponseCode + ";msg=getDeviceInfo failed");
					UTMini.sendUTData("ck_connection_carrier_connect_failed", map);
				}
			});
		}
	}

	/**
	 * Fetches the bind list for the cuuid and compares the first entry's kp with this app's kp,
	 * storing 6 for a match and 7 otherwise. An empty array or empty kp leaves the stored value
	 * untouched. Success is then reported through NotifyState with 5, while a parse or server
	 * failure reports onConnected with state 1.
	 */
	void getDeviceBindState(final DeviceConnectListener listener) {
		CmnsProxy.instance().getDeviceBindState(getCuuid(), new CallCloudCallback() {

			@Override
			public void onSuccess(String data) {
				// JSONArray
				try {
					// Set before parsing; a malformed response resets mConnected in the catch
					// block, while mConnecting stays false.
					mConnected = true;
					mConnecting = false;
					JSONArray array = new JSONArray(data);
					if (array.length() > 0) {
						JSONObject item = array.getJSONObject(0);
						String bindedKp = item.optString("kp");
						if (!StringUtils.isEmpty(bindedKp)) {
							int type = bindedKp.equals(CloudKitProfile.getKp()) ? 6 : 7;
							SharedPreferencesUtil.setDeviceBindInfo(mDevice.getAddress(), type);
						}
					}

					NotifyState(listener, 5);

				} catch (JSONException e) {
					e.printStackTrace();
					mConnected = false;
					if (listener != null) {
						listener.onConnected(DBusDeviceConnection.this, 1);
					}
				}
			}

			@Override
			public void onFail(int reponseCode) {
				mConnected = false;
				mConnecting = false;
				if (listener != null) {
					listener.onConnected(DBusDeviceConnection.this, 1);
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("uuid", mDevice.getCuuid());
				map.put("address", mDevice.getAddress());
				map.put("mid", "" + mDevice.getMid());
				map.put("ck_code", String.valueOf(reponseCode));
				map.put("ck_msg", "code=" + reponseCode + ";msg=getDeviceBindState failed");
				UTMini.sendUTData("ck_connection_carrier_connect_failed", map);
			}
		});
	}

	/**
	 * Refines state 5 from the stored bind info. A stored 7 yields 7, a stored 6 yields 6, and
	 * anything else stays 5 and logs the success event. Any other final state except 2 logs the
	 * failed event before the listener is called.
	 */
	void NotifyState(final DeviceConnectListener listener, int state) {
		if (listener != null) {
			int notifystate = state;
			// a connected state (5) is refined to bound by other (7) or bound by self (6)
			if (state == 5) {
				if (SharedPreferencesUtil.getDeviceBindInfo(mDevice.getAddress()) == 7) {
					notifystate = 7;
				} else if (isBinded()) {
					notifystate = 6;
				}
			}
			if (notifystate == 5) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uuid", mDevice.getCuuid());
				map.put("address", mDevice.getAddress());
				map.put("mid", "" + mDevice.getMid());
				UTMini.sendUTData("ck_connection_carrier_connect_success", map);
			} else if (notifystate != 2) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uuid", mDevice.getCuuid());
				map.put("address", mDevice.getAddress());
				map.put("mid", "" + mDevice.getMid());
				map.put("ck_msg", "msg=NotifyState DEVICE_CONNECTING");
				UTMini.sendUTData("ck_connection_carrier_connect_failed", map);
			}
			listener.onConnected(this, notifystate);
		}
	}

	/**
	 * Only BINDER_JSONINFO devices are polled. Each result reschedules the next ping: online (0)
	 * after 120000 ms and offline (-1) after 30000 ms. Any other code schedules nothing, so
	 * polling stops.
	 */
	void StartPingTimer(int timeval) {

		if (mDevice.getType() == BindType.BINDER_JSONINFO) {

			TimerTask task = new TimerTask() {
				@Override
				public void run() {

					CloudDataCenter.instance().testDeviceIsOnline(getCuuid(), new OnResultCallback() {

						@Override
						public void onResult(int code) {
							if (code == 0) {
								/* device is online */
								mConnected = true;
								StartPingTimer(120000);
							} else if (code == -1) {
								/* device is offline */
								mConnected = false;
								StartPingTimer(30000);
							}
						}
					});
				}
			};

			// Cancels the earlier timer so repeated calls do not leave several pings running.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			mTimer.schedule(task, timeval);
		}
	}

	@Override
	public void disconnectFromDevice() {
		CKLOG.Error("the function must not be called!");
	}

	@Override
	public void sendData(JSONObject data, int category, SendDataCallback callback) {
		// Default timeout of 30000 ms.
		sendData(data, category, 30000, callback);
	}

	@Override
	public void sendData(JSONObject data, int category, int timeout, SendDataCallback callback) {
		// Package name cached by cuuid during connect or getDeviceInfoFromServer; if neither has
		// run, the lookup depends on what the preferences already hold.
		String desPackageName = SharedPreferencesUtil.getPackageName(getCuuid());
		sendData(data, category, desPackageName, timeout, callback);
	}

	@Override
	public void sendData(JSONObject data, int category, String destPackageName, int timeout, final SendDataCallback callback) {

		// Fails at once with FAIL_DEVICEOFFLINE without contacting the server; callback must be
		// non-null here and in the forwarding below.
		if (!isConnected()) {
			callback.onFail(ResponseCode.FAIL_DEVICEOFFLINE);
			return;
		}

		// Token is written only by connectToDevice's server lookup, not by
		// getDeviceInfoFromServer.
		final String desDevToken = SharedPreferencesUtil.getDeviceToken(getCuuid());
		// Success data and failure codes are forwarded to the caller's callback unchanged.
		CmnsProxy.instance().sendMessageToDevice(data, category, destPackageName, desDevToken, timeout, new CallCloudCallback() {
			@Override
			public void onSuccess(String data) {
				callback.onSuccess(data);
			}

			@Override
			public void onFail(int reponseCode) {
				callback.onFail(reponseCode);
			}
		});

	}

	public int sendDbusData(String method, JSONObject params, int privilege, int timeout, String destPkg, final CallCloudCallback callback) {
		// Returns CmnsProxy's result directly and, unlike sendData, performs no isConnected check.
		return CmnsProxy.instance().sendDBusCommond(getCuuid(), destPkg, method, params, privilege, timeout, callback);
	}

	@Override
	public void sendRspDbusData(String method, JSONObject params, int privilege, int rspId, String destPkg, final CallCloudCallback callback) {
		// Adds the account's DBus session id; rspId identifies the request being answered.
		CmnsProxy.instance().sendRspDBusCommond(AccountManager.instance().getDBusSessionId(), getCuuid(), destPkg, method, params, privilege, rspId, callback);
	}

	public void onReceiveSvrData(String cmd, String content, String occurTime) {
		// Argument order differs from this method's: content is passed first, then cmd, then
		// occurTime.
		mDataDispatch.dispatch(content, cmd, occurTime);
	}
}
