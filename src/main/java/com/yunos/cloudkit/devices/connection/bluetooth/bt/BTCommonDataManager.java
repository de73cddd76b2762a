/*
 * Sends JSON messages over a Bluetooth Classic link and passes connection changes and received
 * data to a Handler. It extends BTManager and connects with a fixed UUID string. init must run
 * before stop or a state-2 change, because both use the headset manager that init creates; until
 * init runs, isBluetoothEnabled reports false. Each outgoing message is preceded by a 16-byte
 * header of four little-endian ints: 0x55aa, 0, the byte length and the tid. mDevices records
 * devices from state 2 until state 3 or 4, and its first entry is used for received data and for
 * stop.
 */
package com.yunos.cloudkit.devices.connection.bluetooth.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.yunos.cloudkit.devices.connection.bluetooth.ble.callback.IAliBLESendStateCallback;
import com.yunos.cloudkit.devices.connection.bluetooth.ble.service.characteristic.CharacteristicMsgObject;
import com.yunos.cloudkit.devices.connection.bluetooth.ble.uuid.AliBLEUuid;
import com.yunos.cloudkit.tools.CKLOG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bluetooth Classic data manager
 */
public class BTCommonDataManager extends BTManager {
    private static final String TAG = "BTCommonDataManager";

    /**
     * Receives what codes 1006 for state 1, 1004 for state 2 and 1005 for states 3 and 4, each
     * with the device as obj, and 1009 with the received-data object.
     */
    private final Handler mHandler;
    private Context mContext;
    private BTHeadSetManager mBTHeadSetManager;
    private BluetoothAdapter mBluetoothAdapter;

    public BTCommonDataManager(final Handler handler, Context context) {
        super(context);
        mHandler = handler;
        mContext = context;
    }

    public void init() {
        mBTHeadSetManager =  new BTHeadSetManager(mContext);
        final BluetoothManager bluetoothManager =
                (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Differs from the file transfer manager's UUID string only in the last character (…68 here,
     * …66 there).
     */
    private final String MY_UUID_SECURE = "8ce255c0-200a-11e0-ac64-0800200c9a68";
    /**
     * Returned by getConnectedBLEDevices as this same list object, so callers see later adds and
     * removes.
     */
    List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();

    public void connect(String macAddress) {
        super.connect(macAddress, MY_UUID_SECURE, true);
    }

    public void connect(BluetoothDevice device) {
        super.connect(device, MY_UUID_SECURE, true);
    }
    /**
     * Failure codes are 10051 when Bluetooth is disabled, 10055 when the message is not JSON and
     * 10056 when the body write fails; header write failures are only logged inside sendInt, so
     * the body is still attempted.
     */
    public void sendMessage(final String macAddress,final String message,final IAliBLESendStateCallback callback) {
        if (!isBluetoothEnabled()) {
            CKLOG.Info(TAG, "sendMessgeToBluetoothDevice() : bluetooth not enabled, return.");
            excuteSendNotificationCallbackFail(callback, macAddress, message, 10051);
            return;
        }

        // A message that is not JSON fails with 10055 and is not sent. Valid JSON without "tid"
        // gives 0 from optInt.
        int tid = 1000;
        try {  
            JSONObject json = new JSONObject(message);  
            tid = json.optInt("tid");
        } catch (JSONException ex) {  
        	 excuteSendNotificationCallbackFail(callback, macAddress, message, 10055);
        	 return;
        }  
        CKLOG.Debug(TAG, "sendMessage tid=" +tid);
        // getBytes uses the platform default charset, and the header carries the byte count, not
        // the character count; for example {"tid":7} is 9 bytes, giving the header ints 0x55aa, 0,
        // 9, 7.
        byte[] userMessage = message.getBytes();
        sendHeader(userMessage.length, tid);
        if(!write(userMessage)) {
        	CKLOG.Debug(TAG, "sendMessage error");
        	excuteSendNotificationCallbackFail(callback, macAddress, message, 10056);
        	return;
        }
        // Success is reported only after write returned true.
        if (null != callback) {
            callback.onSendMessageCompleted(macAddress, message);
        }
		
    }

    /**
     * With a null callback the failure is only logged and the caller never learns of it.
     */
    private void excuteSendNotificationCallbackFail(final IAliBLESendStateCallback callback,
    		final String macAddress, final String message, final int errCode) {
    	if (null == callback) {
            CKLOG.Info(TAG, "excuteSendNotificationCallbackFail() : callback null, return.");
            return;
        }

        CKLOG.Info(TAG, "excuteSendNotificationCallbackFail() : fail code - " + errCode);
        callback.onSendMessageFailed(macAddress, message, errCode);
    }
    /**
     * Before init, mBluetoothAdapter is null, so this returns false.
     */
    public boolean isBluetoothEnabled() {
        if (null != mBluetoothAdapter && mBluetoothAdapter.isEnabled()) {
            return true;
        }
        return false;
    }
    
    public List<BluetoothDevice> getConnectedBLEDevices() {
        return mDevices;
    }

    @Override
    public void stop(){
        // Only the first recorded device's headset link is disconnected; with no recorded device,
        // null is passed and BTHeadSetManager.disconnect returns false without action.
        BluetoothDevice mDevice = null;
        if(mDevices.size() > 0 ) {
        	mDevice = mDevices.get(0);
        }
        super.stop();
        mBTHeadSetManager.disconnect(mDevice);
    }
    
    /**
     * Each of the four ints is written separately, so a partial header can go out if one write
     * fails.
     */
    private void sendHeader(int length, int tid) {
    	sendInt(0x55aa);
    	sendInt(0x0);
    	sendInt(length);
    	sendInt(tid);
    }
    
    // Writes the int as 4 bytes, least significant byte first
    private void sendInt(int number) {
    	byte[] sendInt = new byte[4];
    	// The byte cast keeps only the low 8 bits, so sign extension from >> does not matter; for
    	// example, 0x55aa becomes bytes aa 55 00 00.
    	sendInt[3] = (byte) ((number & 0xFF000000) >> 24);
    	sendInt[2] = (byte) ((number & 0x00FF0000) >> 16);
    	sendInt[1] = (byte) ((number & 0x0000FF00) >> 8);
    	sendInt[0] = (byte) ((number & 0x000000FF) >> 0);
    	if(!write(sendInt)) {
    		CKLOG.Debug(TAG, "sendInt error");
    	}
    }


    @Override
    protected void onConnectionStateChange(int state, BluetoothDevice device) {
        CKLOG.Debug(TAG, "onConnectionStateChange() state =" + state);
        if (state == 1) {
            mHandler.sendMessage(mHandler.obtainMessage(1006, device));
        } else if (state == 2) {
        	// An empty header (length 0, tid 1000) is written before the device is recorded and
        	// 1004 is posted.
        	sendHeader(0,1000);
        	mDevices.add(device);
            mHandler.sendMessage(mHandler.obtainMessage(1004, device));
            mBTHeadSetManager.connect(device);
		} else if (state == 3 || state == 4) {
		    // remove is a no-op for a device that was never added.
		    mDevices.remove(device);
		    mHandler.sendMessage(mHandler.obtainMessage(1005, device));
		}
    }

    @Override
    protected void onRecvData(int cmd, String data, int tid) {
    	CKLOG.Debug(TAG, "onRecvData clientId=" +cmd+", msg="+data +", tid=" +tid);
    	CharacteristicMsgObject object = new CharacteristicMsgObject();
    	object.characteristicValue = data.getBytes();
    	// The cmd value received from BTManager is stored as clientId.
    	object.clientId = cmd;
    	// The data is attributed to the first recorded device, so this expects mDevices to be
    	// non-empty when data arrives.
    	object.device = mDevices.get(0);
    	object.seqId = tid;
    	object.characteristicUuid = AliBLEUuid.NOTIFICATION_FEEDBACK_CHARACTERISTIC;
    	object.serviceUuid = AliBLEUuid.NOTIFICATION_FEEDBACK_SERVICE;
        mHandler.obtainMessage(1009, object).sendToTarget();
        
    }

}
