/*
 * Runs a firmware check and download without user interaction, through the bound update service.
 * start binds only when the local environment accepts quiet downloading. The connection callback
 * registers a listener and asks for a check. A found update starts a download, and the run ends
 * when the check fails, the download reaches 100 or it errors. The connection, the listener and
 * finishDownloader share the updateService field, so every remote call depends on the service
 * having connected first.
 */
package com.yunos.cloudkit.fota.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.litesuits.android.async.Log;
import com.yunos.cloudkit.IUpdateService;
import com.yunos.cloudkit.IUpdateServiceListener;
import com.yunos.cloudkit.fota.LocalEnvironment;
import com.yunos.cloudkit.fota.UpdateService;
import com.yunos.cloudkit.fota.UpdateServiceManager;
import com.yunos.fotasdk.model.FotaRootXmlInfo;

public class FotaQuiteDownloader {

    private final String TAG = "FotaQuiteDownloader";
    private Context context;
    private LocalEnvironment environment;
    private String address;

    public FotaQuiteDownloader(Context context, String address) {
        // Uses the application context, which lives as long as the process, so binding and
        // unbinding happen on the same context.
        this.context = context.getApplicationContext();
        environment = new LocalEnvironment(context.getApplicationContext());
        this.address = address;
    }

    public void start() {
        // When the environment refuses, nothing is bound, so no listener is registered and no
        // check runs.
        if (environment.isQuiteDownloadingAcceptable()) {
            UpdateServiceManager.bindUpdateService(context, mConnection, address);
        }
    }

    private IUpdateService updateService;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            updateService = IUpdateService.Stub.asInterface(iBinder);
            try {
                // The listener is registered before the check so that the check's result reaches
                // it; a RemoteException here silently skips the check.
                updateService.registerListener(null, mListener);
                checkUpdate();
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            updateService = null;
        }
    };

    private void checkUpdate() {
        try {
            int status = updateService.getServiceStatus();
            // only start a check while the service is idle
            if (status == UpdateService.STATUS_IDLE) {
                updateService.checkUpdate();
            } else {
                // Any status other than idle ends this run without starting a check;
                // finishDownloader then decides whether to stop the service.
                finishDownloader();
            }
        } catch (RemoteException e) {
        }
    }

    private IUpdateServiceListener mListener = new IUpdateServiceListener() {
        @Override
        public void onServiceStatusChange(int status) {
            Log.d(TAG, "status changed: " + status);
            if (status == UpdateService.STATUS_CHECK_ERROR) {
                finishDownloader();
            }
        }

        @Override
        public void onGotUpdate(FotaRootXmlInfo updateInfo) throws RemoteException {
            // Every found update starts a download at once, with no further test of network or
            // version here.
            updateService.download();
        }

        @Override
        public void onDownloadProgress(int progress) {
            Log.d(TAG, "download progress: " + progress);
            // Only progress equal to 100 counts as finished; any other value is just logged.
            if (progress == 100) {
                finishDownloader();
            }
        }

        @Override
        public void onDownloadError(int code, String reason) throws RemoteException {
            finishDownloader();
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    protected void finishDownloader() {
        try {
            // Unbinds first, then reads the status through the proxy it still holds; the service
            // is stopped only when isServiceBusy is false for that status.
            context.unbindService(mConnection);
            int status = updateService.getServiceStatus();
            if (!UpdateService.isServiceBusy(status)) {
                UpdateServiceManager.stopUpdateService(context);
            }
        } catch (RemoteException e) {
        }
    }
}
