/*
 * Logs each card sync result code by name. On SUCCESS_PARTLY it asks CardManager to sync two fixed
 * card ids to the device and passes itself as the callback, so the chain goes on until a code
 * other than SUCCESS_PARTLY arrives.
 */
package com.yunos.cloudkit.api.callback;

import com.yunos.cloudkit.devices.device.bluetoothdevice.BluetoothDev;
import com.yunos.cloudkit.lifecard.api.CardManager;
import com.yunos.cloudkit.tools.CKLOG;

import java.util.ArrayList;

public class SyncCardCallbackInternal implements OnResultCallback{

	private static final String TAG = SyncCardCallbackInternal.class.getSimpleName();

	private BluetoothDev mDevice;

	public SyncCardCallbackInternal(BluetoothDev device){
		mDevice = device;
	}

	@Override
	public void onResult(int resultCode) {
		// Failure codes are logged as errors and the two success codes at debug level; FAIL_OTHER
		// and any code not listed fall to the default case and do nothing.
		switch(resultCode){
		case ResponseCode.FAIL_TIMEOUT:
			CKLOG.Error(TAG, "sync cards FAIL_TIME_OUT");
			break;

		case ResponseCode.FAIL_SENDING_BT_REQ:
			CKLOG.Error(TAG, "sync cards FAIL_SENDING_BT_REQ");
			break;

		case ResponseCode.FAIL_BT_CONNECTION:
			CKLOG.Error(TAG, "sync cards FAIL_BT_CONNECTION");
			break;

		case ResponseCode.FAIL_CATEGORY:
			CKLOG.Error(TAG, "sync cards FAIL_CATEGORY");
			break;

		case ResponseCode.FAIL_HTTP_REQ:
			CKLOG.Error(TAG, "sync cards FAIL_HTTP_REQ");
			break;

		case ResponseCode.FAIL_EMPTY_CALENDAR:
			CKLOG.Error(TAG, "sync cards FAIL_EMPTY_CALENDAR");
			break;

		case ResponseCode.FAIL_REMOTE_EXCEPTION:
			CKLOG.Error(TAG, "sync cards FAIL_REMOTE_EXCEPTION");
			break;

		case ResponseCode.FAIL_BT_RESPONSE_ERROR:
			CKLOG.Error(TAG, "sync cards FAIL_BT_RESPONSE_ERROR");
			break;

		case ResponseCode.FAIL_JSON:
			CKLOG.Error(TAG, "sync cards FAIL_JSON");
			break;

		case ResponseCode.FAIL_PARAM:
			CKLOG.Error(TAG, "sync cards FAIL_PARAM");
			break;

		case ResponseCode.FAIL_CMNS:
			CKLOG.Error(TAG, "sync cards FAIL_CMNS");
			break;

		case ResponseCode.SUCCESS:
			CKLOG.Debug(TAG, "sync cards SUCCESS_FINALLY...");
			break;

		case OnResultCallback.SUCCESS_PARTLY:
			CKLOG.Debug(TAG, "sync cards SUCCESS_PARTLY... continue....");
			// A new list is built on each partial result, so every retry sends the same two ids.
			ArrayList<String> cardIDs = new ArrayList<String>();
			cardIDs.add("CWQB09HSM260NMO1LKXV");
			cardIDs.add("CXA8B16D6GRJFQ3H2IEK");
			// Passing this as the callback routes the next result back into onResult: another
			// SUCCESS_PARTLY sends the request again, while SUCCESS or any failure code ends the
			// chain.
			CardManager.instance().syncCardToDevice(cardIDs, this);
			break;

		case ResponseCode.FAIL_OTHER:
		default:

			break;
		}
	}

}
