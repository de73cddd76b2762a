/*
 * Drives the headset profile of the default adapter, connecting or disconnecting a device by
 * reflectively calling methods named connect and disconnect on the profile proxy. The proxy
 * arrives later through HeadsetServiceListener, so connect returns false until that callback has
 * run. connect first disconnects every device the proxy reports as connected, then connects the
 * given one. finalize closes the proxy if one is held.
 */
package com.yunos.cloudkit.devices.connection.bluetooth.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.yunos.cloudkit.tools.CKLOG;

import java.lang.reflect.Method;
import java.util.List;

public class BTHeadSetManager  {
	private static final String TAG = "BTHeadSetManager";
	private final BluetoothAdapter mAdapter;
	private BluetoothHeadset mService;
	
	public BTHeadSetManager(Context context){
		mAdapter =BluetoothAdapter.getDefaultAdapter();
		mAdapter.getProfileProxy(context, new HeadsetServiceListener(), BluetoothProfile.HEADSET);
	}
	
	/**
	 * Returns false while the proxy has not yet been delivered; the result otherwise comes from
	 * the reflective connect call.
	 */
	public boolean connect(BluetoothDevice device) {
		if(mService == null) {
			return false;
		}
		
		List<BluetoothDevice> devices = mService.getConnectedDevices();
		if (devices != null) {
			for(BluetoothDevice connectdevice : devices) {
				disconnectDevice(connectdevice);
			}
		}
		CKLOG.Debug(TAG, "connect");
		return connectDevice(device);
		
	}
	
	/**
	 * Returns false for null without touching the proxy; if the proxy is not yet set,
	 * disconnectDevice's catch also yields false.
	 */
	public boolean disconnect(BluetoothDevice device) {
		if(device == null) {
			return false;
		}
		return disconnectDevice(device);
	}
	
	private boolean connectDevice(BluetoothDevice device) {
		  boolean res = false;
		  try {
		    CKLOG.Debug(TAG, "connectToDevice　Start...");
		    // getMethod finds a public method by name and parameter type; any failure, including a
		    // missing method, an invocation error or a null mService, is caught and reported as
		    // false.
		    Method m = mService.getClass().getMethod("connect", BluetoothDevice.class);
		    res = (Boolean) m.invoke(mService, device);
		    CKLOG.Debug(TAG, "connectToDevice finished. res="
		      + res);
		  } catch (Exception e) {
			  CKLOG.Error(TAG, "do not support the connect");
			  res = false;
		  }
		  return res;
	}
	 
	 private boolean disconnectDevice(BluetoothDevice device) {
		  boolean res = false;
		  try {
		    CKLOG.Debug(TAG, "disconnectFromDevice　Start...");
		    Method m = mService.getClass().getMethod("disconnect", BluetoothDevice.class);
		    res = (Boolean) m.invoke(mService, device);
		    CKLOG.Debug(TAG, "disconnectFromDevice finished. res="
		      + res);
		  } catch (Exception e) {
			  CKLOG.Error(TAG, "do not support the disconnect");
			  res = false;
		  }
		  return res;
	}
	
	  /**
	   * Closing the proxy here only happens when the object is garbage-collected, since nothing
	   * else calls closeProfileProxy.
	   */
	  @Override
	  protected void finalize() {
	          CKLOG.Debug(TAG, "finalize()");
	  
	          if (mService != null) {
	                  try {
	                          mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mService);
	                          mService = null;
	                  } catch (Throwable t) {
	                          CKLOG.Warning(TAG, "Error cleaning up HID proxy");
	                  }
	          }
	  }
	  
	  private final class HeadsetServiceListener implements BluetoothProfile.ServiceListener {
	          @Override
	          public void onServiceConnected(int profile, BluetoothProfile proxy) {
	                  mService = (BluetoothHeadset) proxy;
	                  CKLOG.Debug(TAG, "Bluetooth service connected service=" + String.valueOf(mService));
	          }
	  
	          @Override
	          public void onServiceDisconnected(int profile) {
	                  CKLOG.Debug(TAG, "Bluetooth service disconnected");
	          }
	  }
}
