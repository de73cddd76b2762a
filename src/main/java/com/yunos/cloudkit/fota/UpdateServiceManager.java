/*
 * Static helpers that stop, bind and unbind the update service through its action name, limited to
 * the caller's own package.
 */
package com.yunos.cloudkit.fota;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;

import com.yunos.fotasdk.util.UpdateLog;

public class UpdateServiceManager {
	
	public static final String UPDATE_SERVICE_ACTION = "com.yunos.cloudkit.sdk.fota.IUpdateService";
	
    /**
     * The service stops only once no bound client remains.
     */
    public static final void stopUpdateService(Context context) {
		final Intent serviceIntent = new Intent();
        serviceIntent.setAction(UPDATE_SERVICE_ACTION);
        serviceIntent.setPackage(context.getPackageName());
        context.stopService(serviceIntent); 
    }
	
	/**
	 * The address goes into the extras under "address", which onBind reads. BIND_AUTO_CREATE
	 * creates the service if needed, so onCreate runs before onBind.
	 */
	public static final boolean bindUpdateService(Context context, ServiceConnection serviceConnection,String address) {
		UpdateLog.d("UpdateServiceManager : bindUpdateService");
		Intent intent = new Intent();
		intent.setAction(UPDATE_SERVICE_ACTION);
		intent.setPackage(context.getPackageName());
		Bundle mybundle = new Bundle();
		mybundle.putString("address", address);
		intent.putExtras(mybundle);
		return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public static final void unbindUpdateService(Context context, ServiceConnection serviceConnection) {
		UpdateLog.d("UpdateServiceManager : unbindUpdateService");
		context.unbindService(serviceConnection);
	}
	
}
