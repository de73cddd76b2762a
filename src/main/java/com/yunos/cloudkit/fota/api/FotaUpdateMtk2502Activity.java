/*
 * Pushes a downloaded firmware file to a wearable over Bluetooth through WearableManager and
 * FotaOperator, then records the new version for the device. onCreate reads the device's MAC,
 * initialises WearableManager and registers two callbacks. updateNewVersionToDevice only starts
 * the connection. mWearableListener sends the file once STATE_CONNECTED arrives, and mFotaCallback
 * turns the reported progress and status into panel changes, saving the version on success. The
 * flag hasSend2Device is shared by both callbacks and stops the file from being sent again on a
 * later reconnect. onDestroy removes both callbacks and disconnects.
 */
package com.yunos.cloudkit.fota.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.mediatek.ctrl.fota.common.FotaOperator;
import com.mediatek.ctrl.fota.common.FotaVersion;
import com.mediatek.ctrl.fota.common.IFotaOperatorCallback;
import com.mediatek.wearable.WearableListener;
import com.mediatek.wearable.WearableManager;
import com.yunos.cloudkit.R;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.fota.FotaUpdateActivity;
import com.yunos.cloudkit.fota.SharedPreferenceUtils;
import com.yunos.cloudkit.fota.UpdateUtils;
import com.yunos.cloudkit.fota.mtk.LocalPxpFmpController;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.fotasdk.model.FotaRootXmlInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class FotaUpdateMtk2502Activity extends FotaUpdateActivity {
	private static String TAG = FotaUpdateMtk2502Activity.class.getSimpleName();

	// 蓝牙框中对应的蓝牙设备
	private BluetoothDevice mDevice;
	/**
	 * Set to true only by status 2 in mFotaCallback and never cleared, so any later
	 * STATE_CONNECTED event skips sending the firmware.
	 */
	private boolean hasSend2Device = false;
	// 2502的蓝牙地址
	private String mBtmac = "";

	/**
	 * Callback work that changes the UI is posted with runOnUiThread rather than done inline.
	 */
	private WearableListener mWearableListener = new WearableListener() {

		@Override
		public void onConnectChange(int old, int state) {
			CKLOG.Debug(TAG, "WearableListener onConnectChange:" + old + ";" + state);
			// 3: 已连接
			if (state == WearableManager.STATE_CONNECTED) {
				CKLOG.Debug(TAG, "WearableListener STATE_CONNECTED");
				if (hasSend2Device) {
					return;
				}

				try {
					SharedPreferenceUtils mySharedPreferences = new SharedPreferenceUtils(getApplicationContext());
					// The path combines the saved download directory with the system version from
					// updateInfo. updateInfo is set in UI_LatesetVersionPanelShow, so that method
					// must run before the device connects.
					String FinalDownloadDir = mySharedPreferences.getString("FinalDownloadDir", "");
					String filepath = UpdateUtils.getFileLocation(FinalDownloadDir,
							updateInfo.getSystemVersion());
					CKLOG.Debug(TAG, "fota file path = " + filepath);
					// An empty path means no downloaded file was located, so the download-failure
					// panel is shown and nothing is sent.
					if (!TextUtils.isEmpty(filepath)) {
						// The outcome of the transfer comes back through mFotaCallback, not as a
						// return value.
						FotaOperator.getInstance(FotaUpdateMtk2502Activity.this).sendFotaFirmwareData(
								5, filepath);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UI_downloadErrorPanelShow(R.string.alisw_downloading_failure_notice);
							}
						});
					}
				} catch (Exception e) {
					// Any failure here, including updateInfo still being null, is logged and ends
					// in the failed panel.
					CKLOG.Error(TAG, e.toString());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UI_deviceUpdateFailed();
						}
					});
				}

			// 4: 连接失败
			} else if (state == WearableManager.STATE_CONNECT_FAIL) {
				CKLOG.Debug(TAG, "WearableListener STATE_CONNECT_FAIL");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "failed to connect device", Toast.LENGTH_LONG).show();
						UI_deviceUpdateFailed();
					}
				});
			}
		}

		@Override
		public void onModeSwitch(int old) {
			CKLOG.Debug(TAG, "WearableListener onModeSwitch");
		}

		@Override
		public void onDeviceScan(BluetoothDevice device) {
			CKLOG.Debug(TAG, "WearableListener onDeviceScan");
			CKLOG.Debug(TAG, device.getAddress() + ":" + device.getName() + ";type=" + device.getType());
		}

		@Override
		public void onDeviceChange(BluetoothDevice device) {
			CKLOG.Debug(TAG, "WearableListener onDeviceChange");
		}
	};

	/**
	 * 监听同步结果,同步结果指的是设备升级结果
	 */
	private IFotaOperatorCallback mFotaCallback = new IFotaOperatorCallback() {

		@Override
		public void onCustomerInfoReceived(String info) {
			CKLOG.Debug(TAG, "IFotaOperatorCallback onCustomerInfoReceived:" + info);
		}

		@Override
		public void onFotaTypeReceived(int type) {
			CKLOG.Debug(TAG, "IFotaOperatorCallback onFotaTypeReceived:" + type);
		}

		@Override
		public void onFotaVersionReceived(FotaVersion version) {
			CKLOG.Debug(TAG, "IFotaOperatorCallback onFotaVersionReceived:" + version.toString());
		}

		@Override
		public void onProgress(final int progress) {
			// Each progress value is handed to the watch-update panel on the UI thread.
			CKLOG.Debug(TAG, "IFotaOperatorCallback onProgress:" + progress);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UI_updateWatchPanelShow(progress);
				}
			});
		}

		@Override
		public void onConnectionStateChange(int state) {
			CKLOG.Debug(TAG, "IFotaOperatorCallback onConnectionStateChange:" + state);
		}

		@Override
		public void onStatusReceived(int status) {
			CKLOG.Debug(TAG, "IFotaOperatorCallback onStatusReceived:" + status);
			// Status 2 marks the file as sent and shows the updating panel. Status 3 shows the
			// finished panel and saves the version. The listed negative codes show the failed
			// panel. -7 only shows a toast and leaves the panel as it is. Any other code is only
			// logged.
			switch (status) {
			case 2: {
				hasSend2Device = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UI_deviceUpdating();
					}
				});
				break;
			}
			case 3: {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UI_deviceUpdateFinished();
						// 设置版本信息
						saveVersion();
					}
				});
				break;

			}
			case -1:
			case -2:
			case -3:
			case -4:
			case -5:
			case -6:
			case -100:
			case -101: {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UI_deviceUpdateFailed();
					}
				});
				break;
			}
			// -7: 设备电量低
			case -7: {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "low battery", Toast.LENGTH_LONG).show();
					}
				});

				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// address is inherited from FotaUpdateActivity. The MAC stored for that address is the one
		// connetDevice later uses.
		DeviceInfo dev = SharedPreferencesUtil.getDeviceInfo(address);
		mBtmac = dev.getMac();
		CKLOG.Debug(TAG, "btmac=" + mBtmac);

		// The init result is only logged, so setup continues even if it fails.
		boolean res =
		WearableManager.getInstance().init(true, getApplicationContext(), "we had", R.xml.wearable_config);
		CKLOG.Debug(TAG, "WearableManager init " + res);
		LocalPxpFmpController.initPxpFmpFunctions(this);
		WearableManager.getInstance().registerWearableListener(mWearableListener);

		// This registration is paired with the unregister call in onDestroy.
		FotaOperator.getInstance(this).registerFotaCallback(mFotaCallback);

		CKLOG.Debug(TAG, "WearableManager init " + res);
	}

	@Override
	protected void onDestroy() {
		// Both listeners are removed before disconnecting, so the state changes caused by
		// disconnect no longer reach this activity's callbacks.
		WearableManager.getInstance().unregisterWearableListener(mWearableListener);
		FotaOperator.getInstance(this).unregisterFotaCallback(mFotaCallback);
		if (WearableManager.getInstance().isAvailable()) {
			WearableManager.getInstance().disconnect();
			CKLOG.Debug(TAG, "wearable is available");
		}
		super.onDestroy();
	}

	@Override
	protected void checkNewVersion() {
		try {
			// The return code is only logged. The checking panel is shown only if checkUpdate
			// returns without throwing.
			int iRet = updateService.checkUpdate();
			CKLOG.Debug(TAG, "checkupdate: "+ iRet);
		} catch (RemoteException e) {
			UI_downloadErrorPanelShow(R.string.aliws_lack_info_notice);
			return;
		}
		// This runs only when checkUpdate returns normally, so the error panel stays when
		// checkUpdate throws.
		UI_updateCheckingPanelShow();
	}

	@Override
	protected void updateNewVersionToDevice() {
		// The firmware transfer itself starts later, in mWearableListener, once the connection
		// reports STATE_CONNECTED.
		connetDevice(mBtmac);
	}

	// 连接到目标设备
	private void connetDevice(String btmac) {
		// checkBluetoothAddress needs the colon-separated uppercase form, for example
		// "0A:1B:2C:3D:4E:5F". An empty or malformed MAC only shows a toast, and the panel is left
		// unchanged.
		if (BluetoothAdapter.checkBluetoothAddress(btmac)) {
			CKLOG.Debug(TAG, "connect device : " + btmac);
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = adapter.getRemoteDevice(btmac);
			WearableManager.getInstance().setRemoteDevice(device);
			WearableManager.getInstance().connect();
		} else {
			Toast.makeText(getApplicationContext(), "mac is error:" + btmac, Toast.LENGTH_LONG).show();
		}

	}

	private void UI_deviceUpdating() {
		UI_hideAllPanel();
		watchupdating.setVisibility(View.VISIBLE);
	}

	private void UI_deviceUpdateFinished() {
		// isDowningOrTransfering is cleared here and in UI_deviceUpdateFailed, but not when the
		// updating panel is shown.
		isDowningOrTransfering = false;
		UI_hideAllPanel();
		watchUpdateFinish.setVisibility(View.VISIBLE);
	}

	private void UI_deviceUpdateFailed() {
		isDowningOrTransfering = false;
		UI_hideAllPanel();
		watchUpdateFailed.setVisibility(View.VISIBLE);
	}

	private String getMac(String str) {
		// Colons are inserted from the highest index down so earlier positions do not shift. For
		// example, "0a1b2c3d4e5f" is uppercased and becomes "0A:1B:2C:3D:4E:5F". Strings shorter
		// than 12 characters are returned unchanged and are not uppercased.
		if (str.length() >= 12) {
			StringBuilder sob = new StringBuilder(str.toUpperCase());
			sob.insert(10, ":");
			sob.insert(8, ":");
			sob.insert(6, ":");
			sob.insert(4, ":");
			sob.insert(2, ":");
			str = sob.toString();
		}
		return str;
	}

	/**
	 * Parses deviceInfo as JSON and formats its "btmac" value with getMac. Empty input, a missing
	 * key or unparsable JSON all give "".
	 */
	private String getBtmac(String deviceInfo) {
		String btmac = "";
		if (TextUtils.isEmpty(deviceInfo)) {
			return btmac;
		}

		try {
			JSONObject dev = new JSONObject(deviceInfo);
			btmac = dev.optString("btmac");
			return getMac(btmac);
		} catch (JSONException e) {
		}
		return btmac;
	}

	@Override
	protected void cancelUpdateNewVersionToDevice() {
		CKLOG.Debug(TAG, "cancelUpdateNewVersionToDevice");
		// Finishing the activity leads to onDestroy, which removes the callbacks and disconnects
		// the device.
		finish();
	}

	@Override
	protected void UI_LatesetVersionPanelShow(FotaRootXmlInfo updateInfo) {
		// The stored updateInfo is read later by the connect listener to find the file, and by
		// saveVersion.
		this.updateInfo = updateInfo;
		showPanel(true);
	}

	private void saveVersion() {
		// On success, the same system version is written as both the version and the internal
		// version, and the DeviceInfo is stored back as its toString form. When updateInfo is
		// null, the step is only logged.
		if (updateInfo != null) {
			DeviceInfo info = SharedPreferencesUtil.getDeviceInfo(address);
			info.setVersion(updateInfo.getSystemVersion());
			info.setInternalVersion(updateInfo.getSystemVersion());
			SharedPreferencesUtil.setDeviceInfo(address, info.toString());
			CKLOG.Debug(TAG, "set version:" + updateInfo.getSystemVersion() + ",for " + address);
		} else {
			CKLOG.Debug(TAG, "update info is null");
		}
	}
}
