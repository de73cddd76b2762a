/*
 * Loads a connected device's descriptive properties lazily from a DeviceInfo record that
 * SharedPreferencesUtil looks up by the connection's address, then hands them out through getters.
 * Each getter first calls initProperty, which copies every field from the record at most once per
 * load; while no record exists, the getters return null and try the lookup again on each call.
 * RefreshProperty clears the loaded flag and asks the device for its info over the connection
 * through BleDeviceCommand, reporting success or the failure code to the listener, so the next
 * getter call reads the stored record again.
 */
package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceProperty;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

public class DevicePropertyImpl implements DeviceProperty {
    private static final String TAG = DeviceProperty.class.getSimpleName();

    private DeviceConnection mConnection;

    // device info
    private String type;
    private String manufacturer;
    private String model;
    private String deviceModel;
    private String version;
    private String osType;
    private String internalVersion;
    private String internalName;
    private String phoneNumber;
    private String bleVersion;

    /**
     * Becomes true only once a stored record has been found; RefreshProperty resets it, which
     * forces the next getter to reload every field.
     */
    private boolean mHasInit = false;

    public DevicePropertyImpl(DeviceConnection connection) {
        mConnection = connection;
    }

    /**
     * Does nothing after a successful load or without a connection; otherwise it reads the record
     * stored under this device's address.
     */
    private void initProperty() {
        if(!mHasInit && mConnection != null) {
            DeviceInfo deviceInfo = SharedPreferencesUtil.getDeviceInfo(mConnection.getAddress());
            if(null != deviceInfo) {
                // Set only inside the null check, so a missing record leaves the flag false and
                // the lookup is repeated by later getter calls.
                mHasInit = true;
                type = deviceInfo.getType();
                manufacturer=deviceInfo.getManufacturer();
                model=deviceInfo.getModel();
                deviceModel=deviceInfo.getDeviceModel();
                version=deviceInfo.getVersion();
                osType=deviceInfo.getOsType();
                internalVersion=deviceInfo.getInternalVersion();
                internalName = deviceInfo.getInternalName();
                phoneNumber = deviceInfo.getPhoneNumber();
                bleVersion = deviceInfo.getBleVersion();
           }
        }
    }
    /**
     * Reads the fields directly without calling initProperty, so it shows nulls until some getter
     * has loaded them; phoneNumber and bleVersion are not included.
     */
    @Override
    public String toString() {
        //@formatter:off
        return "DeviceProperty [type=" + type + ", manufacturer=" + manufacturer
                + ", model=" + model + ", osType=" + osType
                + ", deviceModel=" + deviceModel + ", version="
                + version + ", internalVersion=" + internalVersion
                + ", internalName=" + internalName + "]";
        //@formatter:on
    }

    @Override
    public String getVersion() {
        initProperty();
        return version;
    }

    @Override
    public String getType() {
        initProperty();
        return type;
    }

    @Override
    public String getManufacturer() {
        initProperty();
        return manufacturer;
    }

    @Override
    public String getModel() {
        initProperty();
        return model;
    }

    @Override
    public String getDeviceModel() {
        initProperty();
        return deviceModel;
    }

    @Override
    public String getInternalVersion() {
        initProperty();
        return internalVersion;
    }

    @Override
    public String getInternalName() {
        initProperty();
        return internalName;
    }

    @Override
    public String getDevicePhoneNumber() {
        initProperty();
        return phoneNumber;
    }

	@Override
	public String getBleVersion() {
        initProperty();
        return bleVersion;
	}

    @Override
    public void RefreshProperty(final PropertyListener listener) {
    	// A null listener or connection only logs and returns, leaving the loaded flag and cached
    	// values untouched.
    	if(listener == null || mConnection == null) {
    		CKLOG.Error(TAG, "PropertyListener is null... return");
    		return;
    	}
    	
    	// Cleared before the request is sent, so the next getter reloads from storage whether or
    	// not the request succeeds.
    	mHasInit = false;
    	BleDeviceCommand.getDeviceInfoFromDevice(mConnection, new CallCloudCallback(){

			@Override
			public void onSuccess(String data) {
				// The returned data string is not passed on; the listener is only told that the
				// request succeeded and must call the getters for values.
				listener.onSuccess();
				
			}

			@Override
			public void onFail(int failCode) {
                CKLOG.Debug(TAG, "get device info failed:" + failCode);
                listener.onFail(failCode);
            }
    		
    	});
    }
}
