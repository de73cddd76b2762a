/*
 * Runs a bound Android service that hands client apps the CmnsAndroidClientSDK binder and routes
 * each call either to a separately bound CmnsClientSDK service or to local connection state kept
 * in the static LoginStatus fields and driven through its EventsHandler. onCreate reads the system
 * version property and the uuid and, on the local path, puts the EventsHandler and cache directory
 * into LoginStatus. The init calls register, once, a broadcast receiver for screen, connectivity,
 * logout, connect-request and alarm intents, record the caller in LoginStatus and start
 * connecting. The send methods then check their inputs and pass work to the MQTT client held by
 * the handler. Device tokens come from memory, a cache file or an HTTPS POST made on a worker
 * thread.
 */
package com.yunos.baseservice.cmns_client.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.mqtt.core.message.PingRespMessage;
import com.yunos.baseservice.cmns_client.cache.FileCache;
import com.yunos.baseservice.cmns_client.sdk.AppDeviceToken;
import com.yunos.baseservice.cmns_client.sdk.CmnsAndroidClientSDK;
import com.yunos.baseservice.cmns_client.sdk.CmnsClientSDK;
import com.yunos.baseservice.cmns_client.sdk.MessageResult;
import com.yunos.baseservice.cmns_client.sdk.ReceiveMessage;
import com.yunos.baseservice.cmns_client.utils.SystemTools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.json.JSONException;
import org.json.JSONObject;

public class CmnsService extends Service {
	/**
	 * Action of the keepalive alarm broadcast handled in registerEvents; the receiver pings only
	 * while LoginStatus shows an open connection.
	 */
	public static final String pushAlarm = "com.yunos.baseservice.android.pushAlarm";
	/**
	 * A JVM system property of the same name replaces this endpoint; otherwise the fixed HTTPS
	 * address is used, and getAppDeviceToken posts appKey and uuid to it.
	 */
	static final String GEN_DEVICE_TOKEN_URL = System.getProperty("CmnsService.GEN_DEVICE_TOKEN_URL", "https://cmnsguider.yunos.com:443/genDeviceToken");

	/*
	 * package name -> receive callback
	 */
	public static Map<String, ReceiveMessage> receive_map = null;
	/**
	 * Created only once, because registerEvents checks it for null; onDestroy unregisters it only
	 * when LoginStatus.isInit is set.
	 */
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Holds "--" when the version lookup falls back to its default; that value selects the local
	 * path in onCreate and the open UDID in getDeviceId.
	 */
	String yunos_version = null;
	/**
	 * Proxy to the external service, set by mServiceConnection; binder methods that find it null
	 * bind first and then call through it.
	 */
	CmnsClientSDK mCmnsService = null;

	final String YUNOS_SDK_BEGIN_AT = "2.9.0";
	/**
	 * For the binder methods, chooses whether work goes to mCmnsService or is done locally through
	 * LoginStatus; sendMessageByToken, sendP2PData, sendAppData and sendSignedAppData do nothing
	 * when it is true.
	 */
	boolean ifYunOSHasSDK = false;
	/**
	 * Sent as the imei form field by getAppDeviceToken, which refills it if it is still empty.
	 */
	String uuid = null;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mCmnsService = CmnsClientSDK.Stub.asInterface(service);
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Losing the external service also nulls receive_map, so registerReceive ignores new
			// callbacks until onCreate builds a new map.
			CmnsService.this.mCmnsService = null;
			CmnsService.receive_map = null;
		}
	};

	public CmnsService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The map is static, so replacing it here drops callbacks registered with any earlier
		// instance.
		receive_map = new HashMap<String, ReceiveMessage>();
		SystemTools.userDebugLog("!!!!!!!!!!BaseService is starting!!!!!!!!!");
		yunos_version = SystemTools.getSystemProperty("ro.yunos.version", "--");
		// Without the version property the local client stack is set up, and the open UDID is used
		// as uuid.
		if ("--".equals(yunos_version)) {
			LoginStatus.eventsHandler = new EventsHandler(this);
			LoginStatus.cacheFilePath = this.getCacheDir().getAbsolutePath();
			uuid = SystemTools.getOpenUdid(this);
		} else {
			// compareVersion splits on dots, so "3.0.1" against the threshold "2.9.0" returns 1 at
			// the first segment.
			if (compareVersion(yunos_version,YUNOS_SDK_BEGIN_AT) >= 0) {
				ifYunOSHasSDK = false;
				uuid = SystemTools.getOpenUdid(this);
			} else {
				ifYunOSHasSDK = false;
				uuid = SystemTools.getOpenUdid(this);
			}
			// With the flag set, the external service is bound at once; otherwise LoginStatus is
			// wired for the local stack, just as in the no-version branch.
			if (ifYunOSHasSDK) {
				// 如果有SDK，就直接调用SDK的bind,
				// 不需要自己实现CMNS的功能
				if (mCmnsService == null) {
					bindService(new Intent("com.yunos.CmnsService"),
							mServiceConnection, Context.BIND_AUTO_CREATE);
				}
			} else {
				LoginStatus.eventsHandler = new EventsHandler(this);
				LoginStatus.cacheFilePath = this.getCacheDir().getAbsolutePath();
			}
		}
	}

	/**
	 * Registers one receiver for every broadcast the local stack reacts to. Each handler calls
	 * LoginStatus.eventsHandler, so onCreate must have set it before any init call reaches here.
	 */
	private void registerEvents() {
		SystemTools.DebugLog("register events");
		if (broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
						LoginStatus.eventsHandler.screenLocked();
					}
					if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
						LoginStatus.eventsHandler.screenUnLocked();
					}
					if (intent.getAction().equals(pushAlarm)) {
						SystemTools
								.userDebugLog("Hey!!! Receive an alarm message");
						// Without an open connection the alarm is only logged and is not re-armed.
						if ((LoginStatus.connection == null)
								|| !LoginStatus.isConnected) {
							SystemTools.userDebugLog("Do nothing, LoginStatus.isConnected = "
											+ LoginStatus.isConnected);
						} else if (Build.VERSION.SDK_INT >= 19) {

							// On API 19 and newer each alarm sends a PingRespMessage and is
							// re-armed with restartAlarm, but only if the connection is still up
							// after the send.
							LoginStatus.connection.addSendMessage(
									new PingRespMessage(), null);
							SystemTools
									.userDebugLog("Alarm received , send PingRespMessage success");

							if (LoginStatus.isConnected
									&& LoginStatus.eventsHandler != null) {
								LoginStatus.eventsHandler.restartAlarm();
							} else {
								SystemTools
										.userDebugLog("After sent a PingRespMessage isConnected change to: "
												+ LoginStatus.isConnected);
							}
						} else {
							// Below API 19 the first alarm after connecting is skipped by clearing
							// connectFirst; later alarms send a ping request through the handler.
							if (LoginStatus.connectFirst) {
								SystemTools
										.userDebugLog("First connected ,send nothing");
								LoginStatus.connectFirst = false;
							} else {
								if (LoginStatus.isConnected
										&& LoginStatus.eventsHandler != null) {
									SystemTools
											.userDebugLog("alarm is active ! start to send  ping requeset");
									LoginStatus.eventsHandler.sendPingReq();
								} else {
									SystemTools
											.userDebugLog("Do nothing, LoginStatus.connection = "
													+ LoginStatus.isConnected);
								}
							}
						}
					}
					if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
							.getAction())) {
						SystemTools
								.userDebugLog("Receive Events of NetworkStatus change,isAvailable:"
										+ SystemTools
												.isNetworkAvailable(context)
										+ ",isconnecting:"
										+ LoginStatus.isConnecting+",isInit"+ LoginStatus.isInit);
						// The network is back, no connect is running, and an init call has
						// happened: isConnecting is set before startToConnect, so later
						// connectivity broadcasts do not start a second attempt.
						if (SystemTools.isNetworkAvailable(context)
								&& !LoginStatus.isConnecting
								&& LoginStatus.isInit) {
							LoginStatus.isConnecting = true;
							SystemTools.userDebugLog("Network is ok");

							SystemTools.userDebugLog("startToConnect when network is ok");
							LoginStatus.eventsHandler.startToConnect();
						} else if (!SystemTools.isNetworkAvailable(context)
								&& LoginStatus.isConnecting) {
							// The network was lost while connecting: clearing the flag lets the
							// next available-network broadcast reconnect, and the MQTT client is
							// closed only if a session was established.
							LoginStatus.isConnecting = false;
							SystemTools
									.userDebugLog("Attention!!!Network is gone!!!!");

	                        // 如果网络不可用，并且已经连接上，去关闭
                            if(LoginStatus.isConnected){
							    LoginStatus.eventsHandler.closeMqttClient();
                            }
						}
					}
					
					if ("com.yunos.tvhelp.USER_LOGOUT".equals(intent.getAction())) {
						LoginStatus.eventsHandler.userLogout();
					}

					// Lets apps force a connect; unlike the connectivity branch, it does not check
					// isConnecting first.
					if (intent.getAction().equals("com.yunos.cmns.ConnectForApp")) {
				
						SystemTools.userDebugLog("startToConnect when receive broadcast");
						LoginStatus.eventsHandler.startToConnect();
					}


				}
			};
			// The filter must list every action the receiver tests, pushAlarm included, or that
			// branch never runs.
			IntentFilter sysIntentFilter = new IntentFilter();
			sysIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			sysIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
			sysIntentFilter.addAction("com.yunos.tvhelp.USER_LOGOUT");
			sysIntentFilter
					.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			sysIntentFilter.addAction("com.yunos.cmns.ConnectForApp");

			sysIntentFilter.addAction(pushAlarm);
			registerReceiver(broadcastReceiver, sysIntentFilter);
		}
	}

	/**
	 * Binder returned from onBind. Its methods run on binder threads while the receiver runs on
	 * the main thread, and both read and write the static LoginStatus fields.
	 */
	private CmnsAndroidClientSDK.Stub mBinder = new CmnsAndroidClientSDK.Stub() {
		// Bounds the countdown loops that wait for mCmnsService after bindService; the unit is
		// loop iterations, not milliseconds.
		final int WAIT_TIMES = 30000;

		@Override
		public void initConnection(String certInfo, String accountToken)
				throws RemoteException {
			SystemTools.DebugLog("" + accountToken);
			// In delegated mode the call only makes sure the external service is bound; nothing is
			// recorded locally.
			if (ifYunOSHasSDK) {
				if (mCmnsService == null) {
					bindService(new Intent("com.yunos.CmnsService"),
							mServiceConnection, Context.BIND_AUTO_CREATE);
				}
				return;
			}
			registerEvents();
			// Package name and fingerprint are parsed from the caller's certificate string;
			// getCallingUid is read inside the binder call, where it gives the calling process.
			LoginStatus.packageName = SystemTools.getPackageName(certInfo);
			LoginStatus.fingerPrint = SystemTools.getFingerPrint(certInfo);
			LoginStatus.callingUid = getCallingUid();
			LoginStatus.isInit = true;
            // When already connected, the account token picks the action. With connectType 1, an
            // empty token logs out and any other token re-announces the connection. With
            // connectType 0, an empty token re-announces and a non-empty one triggers userLogin.
            if (LoginStatus.isConnected && LoginStatus.eventsHandler.getmMqttClient() != null) {
				if (1 == LoginStatus.connectType) {
	                   if (accountToken == null || "".equals(accountToken)) {
	                            LoginStatus.eventsHandler.userLogout();
	                   } else {
	                            LoginStatus.eventsHandler.getmMqttClient().sendConnectedBroadcast(0);
	                    }
				} else if (LoginStatus.connectType == 0) {
					if (accountToken == null || "".equals(accountToken)) {
						LoginStatus.eventsHandler.getmMqttClient()
						.sendConnectedBroadcast(0);
					} else {
						LoginStatus.eventsHandler.userLogin();
					}

				}
			} else {
				SystemTools
						.userDebugLog("startToConnect when inicConnection");
				// When not connected, a non-empty token is stored and sets connectType to 1 before
				// connecting; an empty token keeps the previous type.
				if (accountToken != null && !"".equals(accountToken)) {
					LoginStatus.AccountToken = accountToken;
					LoginStatus.connectType = 1;
				}
				
				LoginStatus.eventsHandler.startToConnect();
			}
		}

		@Override
		public void setUuid(String uuid) throws RemoteException {
			SystemTools.DebugLog("setUuid is " + uuid);
			LoginStatus.uuidFromApp = uuid;

		}

		@Override
		public void initConnectionByAppkey(String appkey, String appSecret) throws RemoteException {
			SystemTools.DebugLog("" + appkey);
			if (ifYunOSHasSDK) {
				if (mCmnsService == null) {
					bindService(new Intent("com.yunos.CmnsService"),
							mServiceConnection, Context.BIND_AUTO_CREATE);
				}
				return;
			}

			registerEvents();
			LoginStatus.callingUid = getCallingUid();
			// The appkey goes into fingerPrint, the field that sendP2PData, sendAppData and
			// sendSignedAppData require to be non-empty.
			LoginStatus.fingerPrint = appkey;
			LoginStatus.isInit = true;
		
			// When already connected, nothing happens; unlike initConnection, no broadcast is
			// sent.
			if (LoginStatus.isConnected && LoginStatus.eventsHandler.getmMqttClient() != null) {
	
			} else {
				SystemTools
						.userDebugLog("startToConnect when initConnectionByAppkey");
				LoginStatus.eventsHandler.startToConnect();
			}
		}
		
		@Override
		public void initConnectionBySign(String appKey, String appSecret) throws RemoteException {
			SystemTools.DebugLog(appKey+"appSecret");
			if (ifYunOSHasSDK) {
				if (mCmnsService == null) {
					bindService(new Intent("com.yunos.CmnsService"),
							mServiceConnection, Context.BIND_AUTO_CREATE);
				}
				return;
			}

			registerEvents();
			LoginStatus.callingUid = getCallingUid();
			LoginStatus.fingerPrint = appKey;
			
			// A null or empty secret is stored as "--", so every path through this call assigns
			// LoginStatus.appSecret a non-null value.
			if (appSecret != null && !appSecret.equals("")) {
				LoginStatus.appSecret = appSecret;
			} else {
				SystemTools.DebugLog("appSecret is empty");
				LoginStatus.appSecret = "--";
			}
			LoginStatus.isInit = true;
			
			if (LoginStatus.isConnected && LoginStatus.eventsHandler.getmMqttClient() != null) {
	
			} else {
				SystemTools
						.userDebugLog("startToConnect when initConnectionBySign");
				LoginStatus.eventsHandler.startToConnect();
			}
		}
		
		@Override
		public void registerReceive(ReceiveMessage receive)
				throws RemoteException {
			// The key is this service's own package name, not the caller's, so after the first
			// callback is stored, later registrations are skipped.
			String packageName = CmnsService.this.getPackageName();
			if (receive_map != null && !receive_map.containsKey(packageName)) {
				SystemTools.userDebugLog("registerReceive packageName \u00ef\u00bc\u009a" + packageName);
				receive_map.put(packageName, receive);
			} 
		}

		@Override
		@Deprecated
		public String getDeviceId() throws RemoteException {
			// Returns "02" followed by the open UDID when the version property is missing, and
			// "02" followed by the IMEI otherwise.
			return "--".equals(yunos_version) ? "02"
					+ SystemTools.getOpenUdid(getApplicationContext()) : "02"
					+ SystemTools.getImei(getApplicationContext());
		}
		
		@Override
		public String getDeviceToken() throws RemoteException {
			
			String devToken;
			// Delegated mode: binds if needed, counts down WAIT_TIMES iterations while
			// mCmnsService stays null, then asks the external service.
			if (ifYunOSHasSDK) {
				if (mCmnsService == null) {
					boolean res = bindService(new Intent("com.yunos.CmnsService"),
							mServiceConnection, Context.BIND_AUTO_CREATE);
					SystemTools.DebugLog("###hi ben### bind res = " + res + " && " + mCmnsService);
					int i = WAIT_TIMES;
					while (mCmnsService == null && i > 0) {
						i--;
					}
					SystemTools.DebugLog("###hi ben### bind i = " + i + " device_model=" + yunos_version);
				}
				return mCmnsService.getDeviceToken();
			}
			
			// Local mode checks memory first, then devtok.cache. An empty cached value leaves
			// deviceToken null, so null is returned and the file is read again on the next call.
			if (LoginStatus.deviceToken == null) {
				FileCache devTokCacheFile = new FileCache("devtok.cache", -1L);
				Log.i(LoginStatus.TAG, "dev tok from cache file");
				devToken = devTokCacheFile.get();
				if (devToken != null && !"".equals(devToken)) {
					LoginStatus.deviceToken = devToken;
				}
			}
			return LoginStatus.deviceToken;
		}

		
		@Override
		public void getAppDeviceToken(final String appKey, final AppDeviceToken tokenResult)
				throws RemoteException {
			
			SystemTools.userDebugLog("getAppDeviceToken for " + appKey);
			
			// The network I/O runs on a new thread so the binder call returns at once; the token
			// or an error text arrives later through tokenResult.
			new Thread() {
				@Override
				public void run() {
					HttpURLConnection conn = null;
					try {
						SystemTools.userDebugLog("getAppDeviceToken for " + appKey);
						URL httpUrl = new URL(GEN_DEVICE_TOKEN_URL);
						conn = (HttpURLConnection) httpUrl
								.openConnection();
						// Connecting and reading are each limited to 30 seconds, after which an
						// IOException is reported through the callback.
						conn.setConnectTimeout(30000);
						conn.setReadTimeout(30000);
						conn.setRequestMethod("POST");
						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setUseCaches(false);

						conn.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");
						if (conn instanceof HttpsURLConnection) ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
							@Override
							public boolean verify(String hostname,
									SSLSession session) {
								HostnameVerifier hv = new BrowserCompatHostnameVerifier();
								return hv.verify("cmnsguider.yunos.com",
										session);
							}
						});
						SystemTools.userDebugLog("uuid for getAppDeviceToken "
								+ uuid);
						// An empty uuid is refilled from the open UDID before it is URL-encoded
						// into the form body.
						if (TextUtils.isEmpty(uuid)) {
							uuid = SystemTools.getOpenUdid(getApplicationContext());
							SystemTools.userDebugLog("uuid for getAppDeviceToken "
									+ uuid);
						}
						// Form body example: appKey "a b" and uuid "123" give appKey=a+b&imei=123,
						// because URLEncoder turns spaces into plus signs.
						String parameters = "appKey="
								+ URLEncoder.encode(appKey, "UTF-8")
								+ "&imei="
								+ URLEncoder.encode(uuid, "UTF-8");
						DataOutputStream wr = new DataOutputStream(
								conn.getOutputStream());
						wr.writeBytes(parameters);
						wr.flush();
						wr.close();
						// getResponseCode completes the request after the body stream has been
						// closed.
						int responseCode = conn.getResponseCode();

						SystemTools
								.userDebugLog("getAppDeviceToken responseCode"
										+ responseCode);
						// Only status 200 is read. The body lines are joined without separators
						// and passed as the token, with a null error.
						if (responseCode == HttpsURLConnection.HTTP_OK) {
							String line;
							try {
								InputStream is = conn.getInputStream();
								BufferedReader br = new BufferedReader(
										new InputStreamReader(is));
								StringBuffer response = new StringBuffer();
								while ((line = br.readLine()) != null) {
									response.append(line);
								}
								br.close();
								
								// 调用通知回调函数接口
								SystemTools.userDebugLog(response.toString());
								
								tokenResult.getAppDeviceToken(response.toString(), null);
							} catch (Exception e) {
								e.printStackTrace();
								SystemTools.userDebugLog(e.getMessage());
								try {
									tokenResult.getAppDeviceToken(null, e.toString());
								} catch (RemoteException e1) {
									e1.printStackTrace();
								}
							}
						} else {
							// Any non-200 status gives a null token and an error such as "http
							// return 500".
							try {
								tokenResult.getAppDeviceToken(null, "http return " + String.valueOf(responseCode));
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						SystemTools.userDebugLog("getSession error:" + e);
						try {
							tokenResult.getAppDeviceToken(null, e.toString());
						} catch (RemoteException e1) {
							e1.printStackTrace();
						}
					} catch (IOException e) {
						e.printStackTrace();
						SystemTools.userDebugLog("getSession error:" + e);
						try {
							tokenResult.getAppDeviceToken(null, e.toString());
						} catch (RemoteException e1) {
							e1.printStackTrace();
						}
					} finally {
						// disconnect runs on every path, releasing the connection after errors as
						// well.
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
			}.start();
		}
		
		

		@Override
		public void sendMessage(String certInfo, String data, String kp,
				MessageResult msgResult) throws RemoteException {
			if (!ifYunOSHasSDK) {
				String certInfoM = certInfo;
				String packageName = SystemTools.getPackageName(certInfoM);
				String fingerPrint = SystemTools.getFingerPrint(certInfoM);

				// certObj carries the fingerprint and package name parsed from certInfo to the
				// MQTT client.
				JSONObject certObj = new JSONObject();
				try {
					certObj.put("fingerprint", fingerPrint);
					certObj.put("packageName", packageName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// An empty identifier, a missing handler, client or connection, or no network is
				// reported through sendError("Arguments Error") when msgResult is given; otherwise
				// the failure is only logged.
				if (fingerPrint.equals("") || packageName.equals("")
						|| kp.equals("")
						|| LoginStatus.eventsHandler == null
						|| LoginStatus.eventsHandler.getmMqttClient() == null
						|| !SystemTools
								.isNetworkAvailable(getApplicationContext())
						|| LoginStatus.connection == null) {
					if (msgResult != null) {
						msgResult.sendError("Arguments Error");
					}
					SystemTools.DebugLog("sendMessage arguments error");
				} else {
					LoginStatus.eventsHandler.getmMqttClient().sendMessageByKp(certObj,
							data, kp, msgResult);
				}
			} else {
				// Delegated mode waits for the binding in the same way getDeviceToken does, then
				// forwards all four arguments unchanged.
				if (mCmnsService == null) {
					boolean res = bindService(new Intent("com.yunos.CmnsService"),
							mServiceConnection, Context.BIND_AUTO_CREATE);
					SystemTools.DebugLog("###hi ben### bind res = " + res + " && " + mCmnsService);
					int i = WAIT_TIMES;
					while (mCmnsService == null && i > 0) {
						i--;
					}
					SystemTools.DebugLog("###hi ben### bind i = " + i + " device_model=" + yunos_version);
				}
				mCmnsService.sendMessage(certInfo, data, kp, msgResult);
			}
		}
		
		@Override
		public void sendMessageByToken(String certInfo, String data,
				String deviceToken, MessageResult msgResult)
				throws RemoteException {
			// Same checks and certificate object as sendMessage, but the message is addressed by
			// deviceToken instead of kp.
			if (!ifYunOSHasSDK) {
				String certInfoM = certInfo;
				String packageName = SystemTools.getPackageName(certInfoM);
				String fingerPrint = SystemTools.getFingerPrint(certInfoM);

				JSONObject certObj = new JSONObject();
				try {
					certObj.put("fingerprint", fingerPrint);
					certObj.put("packageName", packageName);
				} catch (JSONException e) {
				}
				if (fingerPrint.equals("") || packageName.equals("")
						|| deviceToken.equals("")
						|| LoginStatus.eventsHandler == null
						|| LoginStatus.eventsHandler.getmMqttClient() == null
						|| !SystemTools
								.isNetworkAvailable(getApplicationContext())
						|| LoginStatus.connection == null) {
					if (msgResult != null) {
						msgResult.sendError("Arguments Error");
					}
					SystemTools.DebugLog("sendMessage arguments error");
				} else {
					LoginStatus.eventsHandler.getmMqttClient().sendMessageByToken(certObj,
							data, deviceToken, msgResult);
				}
			}
		}

		/***
		 * 
		 * @param dstAction
		 * @param kp
		 * @param deviceToken
		 * @param data
		 * @param msgResult null or the arguments error ,other case use msgResult's callback
		 * @throws RemoteException
		 */
		@Override
		public void sendP2PData(String dstAction, String kp, String deviceToken,
				String data, MessageResult msgResult) throws RemoteException {
			if (!ifYunOSHasSDK) {
				// Uses the fingerprint stored by an init call rather than parsing a certificate.
				// It requires a target action and data, plus at least one of kp or deviceToken.
				String fingerPrint = LoginStatus.fingerPrint;
				if (TextUtils.isEmpty(fingerPrint)
						|| TextUtils.isEmpty(data)
						|| TextUtils.isEmpty(dstAction)
						|| (TextUtils.isEmpty(kp) && TextUtils.isEmpty(deviceToken)) 
						|| LoginStatus.eventsHandler == null
						|| LoginStatus.eventsHandler.getmMqttClient() == null
						|| !SystemTools
								.isNetworkAvailable(getApplicationContext())
						|| LoginStatus.connection == null) {
					if (msgResult != null) {
						msgResult.sendError("Arguments Error");
					}
					SystemTools.DebugLog("sendMessage arguments error");
				} else {
					LoginStatus.eventsHandler.getmMqttClient().sendData(dstAction, kp, deviceToken,
							data, msgResult);
				}
			}
		}

		@Override
		public boolean isConnected() throws RemoteException {
			boolean result = false;
			if (ifYunOSHasSDK) {
				if (mCmnsService == null) {
					boolean res = bindService(new Intent("com.yunos.CmnsService"),
							mServiceConnection, Context.BIND_AUTO_CREATE);
					SystemTools.DebugLog("###hi ben### bind res = " + res);
					int i = WAIT_TIMES;
					while (mCmnsService == null && i > 0) {
						i--;
					}
					SystemTools.DebugLog("###hi ben### bind i = " + i + " device_model=" + yunos_version);
				}
				result = mCmnsService.isConnected();
			} else {
				// Local mode reports the shared flag, which the receiver and the handler update as
				// the connection changes.
				result = LoginStatus.isConnected;
			}
			return result;
		}

		@Override
		public void sendAppData(String pAppkey, String tag, String data, MessageResult msgResult)
				throws RemoteException {
			if (!ifYunOSHasSDK) {
				String fingerPrint = LoginStatus.fingerPrint;
				// Only the stored fingerprint and data are checked; pAppkey and tag are passed on
				// without validation.
				if (TextUtils.isEmpty(fingerPrint)
						|| TextUtils.isEmpty(data)
						|| LoginStatus.eventsHandler == null
						|| LoginStatus.eventsHandler.getmMqttClient() == null
						|| !SystemTools
								.isNetworkAvailable(getApplicationContext())
						|| LoginStatus.connection == null) {
					if (msgResult != null) {
						msgResult.sendError("Arguments Error");
					}
					SystemTools.DebugLog("sendMessage arguments error");
				} else {
					LoginStatus.eventsHandler.getmMqttClient().sendAppData(pAppkey, tag, data, msgResult);
				}
			}
		}
		
		@Override
		public void sendSignedAppData(String pAppkey, String tag, String data, MessageResult msgResult)
				throws RemoteException {
			if (!ifYunOSHasSDK) {
				String fingerPrint = LoginStatus.fingerPrint;
				// Same preconditions as sendAppData; only the client method differs.
				if (TextUtils.isEmpty(fingerPrint)
						|| TextUtils.isEmpty(data)
						|| LoginStatus.eventsHandler == null
						|| LoginStatus.eventsHandler.getmMqttClient() == null
						|| !SystemTools
								.isNetworkAvailable(getApplicationContext())
						|| LoginStatus.connection == null) {
					if (msgResult != null) {
						msgResult.sendError("Arguments Error");
					}
					SystemTools.DebugLog("sendMessage arguments error");
				} else {
					LoginStatus.eventsHandler.getmMqttClient().sendSignedAppData(pAppkey, tag, data, msgResult);
				}
			}
		}
	};

	/**
	 * 比较版本号的大小,前者大则返回一个正数,后者大返回一个负数,相等则返回0,
	 * 参数为空时返回-2
	 */
	public int compareVersion(final String strVersion1,
			final String strVersion2) {
		// Null or empty input returns -2, which the >= 0 test in onCreate treats like an older
		// version.
		if (strVersion1 == null || strVersion2 == null || "".equals(strVersion1) || "".equals(strVersion2)) {
			return -2;
		}
		// The dot is escaped because split takes a regex; a segment that is not a number makes
		// Integer.valueOf throw NumberFormatException.
		String[] versions1 = strVersion1.split("\\.");
		String[] versions2 = strVersion2.split("\\.");
		int i;
		// Segments are compared as integers, so "2.10" against "2.9.0" returns 1 at the second
		// segment rather than comparing text.
		for (i = 0; i < versions1.length && i < versions2.length; i++) {
			if (Integer.valueOf(versions1[i]) > Integer.valueOf(versions2[i])) {
				return 1;
			} else if (Integer.valueOf(versions1[i]) < Integer
					.valueOf(versions2[i])) {
				return -1;
			} else {
				continue;
			}
		}
		// With every shared segment equal, the longer version counts as greater: "2.9" against
		// "2.9.0" ends with i at 2, equal only to the first length, and returns -1.
		if (i == versions1.length && i == versions2.length) {
			return 0;
		} else if (i == versions1.length) {
			return -1;
		} else {
			return 1;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		SystemTools.userDebugLog("onBind");
		// Starting the service as well keeps it alive after the last client unbinds; every client
		// gets the same mBinder.
		startService(intent);
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		SystemTools.userDebugLog("onUnbind");
		// Only logs the package of the unbinding intent's component; the default return value is
		// kept.
		ComponentName component = intent.getComponent();
		String pkgName = component.getPackageName();
		SystemTools.userDebugLog("onUnbind pkgName" + pkgName);
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// Only the init calls that set isInit run registerEvents, so receiver cleanup is tied to
		// that flag; in delegated mode the external service connection is unbound instead.
		if(LoginStatus.isInit){
		  unregisterReceiver(broadcastReceiver);
		  LoginStatus.isConnected = false;
		}else if (ifYunOSHasSDK) {
		  unbindService(mServiceConnection);
		}
		SystemTools.userDebugLog("destroy service");
		super.onDestroy();
	}
}
