package com.yunos.cloudkit.fota.push;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.yunos.cloudkit.IUpdateService;
import com.yunos.cloudkit.IUpdateServiceListener;
import com.yunos.cloudkit.fota.FotaSetting;
import com.yunos.cloudkit.fota.LocalEnvironment;
import com.yunos.cloudkit.fota.UpdateServiceManager;
import com.yunos.fotasdk.model.FotaRootXmlInfo;

/**
 * The intent's flags carry the query type (PUSHCHECK, NOTICHECK or FOTACHECK), not Intent flag
 * bits.
 */
public class NotificationAnswerService extends Service {
    public static final int NOTICHECK = 1; // notify bar query
    public static final int PUSHCHECK = 0; // push the callback demand
    public static final int FOTACHECK = 2; // Local demand

    public static final String SHOWUPDATE = "ShowUpdateInfo";
    public static final String EXTRA_AUTO_DOWNLOAD = "autoDownload";
    // update service
    private IUpdateService mService = null;
    private String address;
    private Handler mHandler = new Handler();

    private int mQueryType = FOTACHECK;
    // download Roms in wifi
    private boolean mDownloadOnWifi = false;
    public int NEWEST = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startService() {
        UpdateServiceManager.bindUpdateService(NotificationAnswerService.this, mConnection, address);
    }

    @Override
    public void onDestroy() {
        stopService();
        super.onDestroy();
    }

    private void stopService() {
        log("NotificationAnswerService: unbind OsUpdateService");
        if (mService != null) {
            try {
                mService.unregisterListener(null, mListener);
            } catch (RemoteException e) {
                loge("unregisterListener failed: " + e.getMessage());
            }
            UpdateServiceManager.unbindUpdateService(NotificationAnswerService.this, mConnection);
            // Cleared so that the next start binds again.
            mService = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            log("NotificationAnswerService onStartCommand  paras(intent):null");
            // A null intent returns START_STICKY_COMPATIBILITY. Every other start returns
            // START_NOT_STICKY.
            return START_STICKY_COMPATIBILITY;
        }

        mDownloadOnWifi = intent.getBooleanExtra("downloadOnWifi", false);
        mAutoDownload = intent.getBooleanExtra(EXTRA_AUTO_DOWNLOAD, false);

        address = intent.getStringExtra("address");
        // The reminder's package, screen and address, handed back with the found update's reminder.
        mReminder = intent.getExtras();

        // RemindHaveUpdateService sets this value with setFlags(PUSHCHECK), which is 0. Any flags
        // the sender adds would change the query type.
        mQueryType = intent.getFlags();

        log("  flags: " + mQueryType);

        // Binds only when no service is held. Otherwise a check runs on the existing binding.
        if (null == mService) {
            startService();
        } else {
            checkFirmwareUpdate();
        }

        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    /** Asks the bound update service to check; it tells its listeners what it finds. */
    private void checkFirmwareUpdate() {
        try {
            log("checkUpdate: " + mService.checkUpdate());
        } catch (RemoteException e) {
            loge("checkUpdate failed: " + e.getMessage());
        }
    }

    private boolean mAutoDownload = false;
    private Bundle mReminder;

    /**
     * A found update: the reminder, and the download where auto download is set, or download on
     * Wi-Fi while on Wi-Fi. Reminded (and no download started), the service lets go of the update
     * service, after the update service has told all its listeners.
     */
    private IUpdateServiceListener mListener = new IUpdateServiceListener() {
        @Override
        public void onServiceStatusChange(int status) {
        }

        @Override
        public void onGotUpdate(FotaRootXmlInfo updateInfo) throws RemoteException {
            remindPopupNewUpdate();
            if (mAutoDownload || (mDownloadOnWifi && new LocalEnvironment(NotificationAnswerService.this).isWifiAvailable())) {
                mService.download();
            } else {
                mHandler.post(NotificationAnswerService.this::stopService);
            }
        }

        @Override
        public void onDownloadProgress(int progress) {
        }

        @Override
        public void onDownloadError(int code, String msg) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IUpdateService.Stub.asInterface(service);
            try {
                // Registered before the check, so that the check's result reaches it.
                mService.registerListener(null, mListener);
            } catch (RemoteException e) {
                loge("registerListener failed: " + e.getMessage());
            }
            checkFirmwareUpdate();
        }
    };

    /**
     * Asks RemindHaveUpdateService, by action in this package, to show the notification for a push
     * callback.
     */
    private void remindPopupNewUpdate() {
        log("show remind push callback popup");
        Intent waitingThreadIntent = new Intent();
        waitingThreadIntent.setPackage(getPackageName());
        waitingThreadIntent.putExtras(mReminder);
        waitingThreadIntent.setAction("com.aliyun.fota.push.REMIND_HAVE_UPDATE");
        waitingThreadIntent.putExtra(RemindHaveUpdateService.MESSAGE_TYPE,
                RemindHaveUpdateService.PUSH_CALLBACK_MESSAGE);
        startService(waitingThreadIntent);
    }

    void log(String string) {
        FotaSetting.log("NotificationAnswerService: " + string);
    }

    void loge(String string) {
        FotaSetting.loge("NotificationAnswerService: " + string);
    }

}
