/*
 * Drives the watch update screen. It binds the update service for the watch address, which checks
 * for a version and downloads the package on request, then hands the push to the watch to the
 * subclass. Only one panel shows at a time, because every UI_ method first hides all eight panels
 * and then shows its own. Service callbacks arrive off the main thread and are posted with
 * runOnUiThread, while Bluetooth transfer events come through uiHandler on the main looper.
 * isDowningOrTransfering tracks whether a download or transfer is running, and the back button
 * checks it to decide between cancelling and closing.
 */
package com.yunos.cloudkit.fota;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yunos.cloudkit.IUpdateService;
import com.yunos.cloudkit.IUpdateServiceListener;
import com.yunos.cloudkit.R;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.connection.bluetooth.bt.BTFileTransferManager;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.util.FotaUtils;

import java.io.File;

/**
 * The watch firmware screen the device-specific screens build on. It binds the update service
 * for the watch in extra "address", checks (checkNewVersion), shows the new version, downloads it
 * (the install button) and then lets the subclass push it to the watch (updateNewVersionToDevice).
 * Watches that take the file over classic Bluetooth use mBTFileTransferManager: once it connects,
 * the downloaded file is sent and its progress shown.
 */
public abstract class FotaUpdateActivity extends Activity {

    private static final String TAG = "FotaUpdateActivity";

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; download() and the
     * listener's check-error branch call through it.
     */
    protected IUpdateService updateService;
    protected String address;
    /**
     * Set only by UI_LatesetVersionPanelShow, so downloadedFile() can run only after a new version
     * has been reported.
     */
    protected FotaRootXmlInfo updateInfo;
    protected DeviceConnection conn;
    /**
     * Built in onCreate around uiHandler, so each of its state and progress events lands in
     * handleMessage; onDestroy disconnects it.
     */
    protected BTFileTransferManager mBTFileTransferManager;
    /**
     * Set when a download or watch transfer starts. It is cleared on a download failure and by
     * UI_watchPanel, which shows the ready-for-watch, finished and failed panels.
     */
    protected boolean isDowningOrTransfering = false;
    protected View watchupdating;
    protected View watchUpdateFinish;
    protected View watchUpdateFailed;

    private View checkingPanel;
    private View latestPanel;
    private View readyPanel;
    private View downloadingPanel;
    private View watchPanel;
    private ProgressBar downloadingProgress;
    private ProgressBar wearProgress;
    private TextView downloadingNumber;
    private TextView wearNumber;
    private TextView errorText;
    /**
     * Holds the result of bindUpdateService so that onDestroy unbinds only a binding that was
     * actually made.
     */
    private boolean bound;

    /**
     * Bound to the main looper so the handler can touch views directly, whatever thread the
     * transfer manager posts from.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BTFileTransferManager.MESSAGE_STATE_CHANGE:
                    // 2: the file link is up, so the downloaded package goes to the watch.
                    if (msg.arg1 == 2) {
                        // Sends the file at downloadedFile(), which needs updateInfo to be set,
                        // and resets the watch progress display to 0%.
                        mBTFileTransferManager.sendFile(downloadedFile());
                        UI_updateWatchPanelShow(0);
                    } else if (msg.arg1 == 3 || msg.arg1 == 4) {
                        // States 3 and 4 both end on the failure panel, and UI_watchPanel also
                        // clears the busy flag.
                        UI_watchPanel(watchUpdateFailed);
                    }
                    break;
                case BTFileTransferManager.MESSAGE_FILE_SEND_PROGRESS:
                    // arg1 carries the percentage, which is shown as is.
                    UI_updateWatchPanelShow(msg.arg1);
                    break;
                case BTFileTransferManager.MESSAGE_FILE_SEND_COMPLETE:
                    // UI_watchPanel clears isDowningOrTransfering, so back closes the screen
                    // again.
                    UI_watchPanel(watchUpdateFinish);
                    break;
                case BTFileTransferManager.MESSAGE_FILE_SEND_FAIL:
                    UI_watchPanel(watchUpdateFailed);
                    break;
            }
        }
    };

    /**
     * Called from onServiceConnected after the listener is registered, so the outcome of the check
     * reaches the listener.
     */
    protected abstract void checkNewVersion();

    /**
     * Called after the busy flag is set and the watch panel shows 0%; both the update and
     * reconnect buttons lead here.
     */
    protected abstract void updateNewVersionToDevice();

    /**
     * Called by the back button in place of finish() while a download or transfer is marked as
     * running.
     */
    protected abstract void cancelUpdateNewVersionToDevice();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aliwear_update_activity);
        // The same address is used both to look up the device and to bind the update service.
        address = getIntent().getStringExtra("address");
        Device device = DeviceManager.instance().getDeviceByAddr(address);
        // conn stays null when DeviceManager knows no device at this address.
        conn = device == null ? null : device.getDefaultDeviceConnection();
        mBTFileTransferManager = new BTFileTransferManager(uiHandler, this);

        checkingPanel = findViewById(R.id.updateCheckingPanel);
        latestPanel = findViewById(R.id.alreadyLatestVersionPanel);
        readyPanel = findViewById(R.id.versionReadyPanel);
        downloadingPanel = findViewById(R.id.updateDownloadingPanel);
        watchPanel = findViewById(R.id.updateWatchPanel);
        downloadingProgress = (ProgressBar) findViewById(R.id.updateDownloadingProgress);
        downloadingNumber = (TextView) findViewById(R.id.updateDownloadingNumberProgress);
        wearProgress = (ProgressBar) findViewById(R.id.updateWearProgress);
        wearNumber = (TextView) findViewById(R.id.updateWearNumberProgress);
        errorText = (TextView) findViewById(R.id.description);
        watchupdating = findViewById(R.id.ali_watch_update_system);
        watchUpdateFinish = findViewById(R.id.ali_watch_update_finish);
        watchUpdateFailed = findViewById(R.id.ali_watch_update_failed);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While busy, back asks the subclass to cancel and leaves the screen open;
                // otherwise it closes it.
                if (isDowningOrTransfering) {
                    cancelUpdateNewVersionToDevice();
                } else {
                    finish();
                }
            }
        });
        findViewById(R.id.btn_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });
        // One listener serves both buttons, so reconnecting restarts the whole transfer from 0%.
        View.OnClickListener toWatch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDowningOrTransfering = true;
                UI_updateWatchPanelShow(0);
                updateNewVersionToDevice();
            }
        };
        findViewById(R.id.btn_update_watch).setOnClickListener(toWatch);
        findViewById(R.id.btn_reconnect).setOnClickListener(toWatch);

        // The checking panel stays up until the service answers through the listener.
        UI_updateCheckingPanelShow();
        bound = UpdateServiceManager.bindUpdateService(this, connection, address);
    }

    @Override
    protected void onDestroy() {
        // The listener is unregistered before unbinding, and only if the service ever connected.
        if (updateService != null) {
            try {
                updateService.unregisterListener(null, listener);
            } catch (RemoteException e) {
                CKLOG.Error(TAG, e.getMessage());
            }
        }
        if (bound) {
            unbindService(connection);
        }
        // Called on every destroy, even if no Bluetooth link was ever made.
        mBTFileTransferManager.disconnect();
        super.onDestroy();
    }

    /**
     * Marks the screen busy and shows the downloading panel at 0% before asking the service to
     * download. Any result other than UpdateService.OK, or a RemoteException, clears the flag and
     * shows the ready panel with the failure notice. Progress and completion arrive later through
     * listener.
     */
    private void download() {
        try {
            isDowningOrTransfering = true;
            UI_downloading(0);
            if (updateService.download() != UpdateService.OK) {
                isDowningOrTransfering = false;
                UI_downloadErrorPanelShow(R.string.alisw_downloading_failure_notice);
            }
        } catch (RemoteException e) {
            isDowningOrTransfering = false;
            UI_downloadErrorPanelShow(R.string.alisw_downloading_failure_notice);
        }
    }

    /** Where the update service put the package: FinalDownloadDir and the URL's file name. */
    protected String downloadedFile() {
        // Reads the directory the update service stored under FinalDownloadDir. For example, if it
        // is "/sdcard/fota" and getFileName returns "pkg.bin", the path is "/sdcard/fota/pkg.bin".
        String dir = new SharedPreferenceUtils(this).getString("FinalDownloadDir", "");
        return new File(dir, FotaUtils.getFileName(updateInfo.getDownloadUrl())).getPath();
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            updateService = IUpdateService.Stub.asInterface(service);
            try {
                // The listener is registered before checkNewVersion runs, so the check's callbacks
                // are not missed.
                updateService.registerListener(null, listener);
            } catch (RemoteException e) {
                CKLOG.Error(TAG, e.getMessage());
            }
            checkNewVersion();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            updateService = null;
        }
    };

    /**
     * Every callback reposts its work with runOnUiThread, because the service may call back on a
     * binder thread while the handlers touch views.
     */
    private final IUpdateServiceListener listener = new IUpdateServiceListener() {
        @Override
        public void onServiceStatusChange(final int status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After a failed check, the service's stored info decides the outcome. With no
                    // info, the version error text is shown; with info, the up-to-date panel is
                    // shown.
                    if (status == UpdateService.STATUS_CHECK_ERROR) {
                        // The service keeps no answer when the check itself failed.
                        FotaRootXmlInfo checked = null;
                        try {
                            checked = updateService.getUpdateInfo();
                        } catch (RemoteException e) {
                            CKLOG.Error(TAG, e.getMessage());
                        }
                        if (checked == null) {
                            UI_downloadErrorPanelShow(R.string.device_version_fail);
                        } else {
                            showPanel(false);
                        }
                    } else if (status == UpdateService.STATUS_DOWNLOAD_OK) {
                        // The download is complete, so the watch panel is offered. UI_watchPanel
                        // also clears the busy flag until the user starts the transfer.
                        UI_watchPanel(watchPanel);
                    }
                }
            });
        }

        @Override
        public void onGotUpdate(final FotaRootXmlInfo info) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UI_LatesetVersionPanelShow(info);
                }
            });
        }

        @Override
        public void onDownloadProgress(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UI_downloading(progress);
                }
            });
        }

        @Override
        public void onDownloadError(int code, String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the flag lets the back button close the screen after a failed
                    // download.
                    isDowningOrTransfering = false;
                    UI_downloadErrorPanelShow(R.string.alisw_downloading_failure_notice);
                }
            });
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /** A new version was found: keep it and offer the download. */
    protected void UI_LatesetVersionPanelShow(FotaRootXmlInfo info) {
        // Stored for the later downloadedFile() lookup before the panel reads it.
        updateInfo = info;
        showPanel(true);
    }

    /** true: the version ready to download; false: the watch is up to date. */
    protected void showPanel(boolean hasUpdate) {
        UI_hideAllPanel();
        // If hasUpdate is true but no updateInfo is held, the screen still falls back to the
        // up-to-date panel.
        if (hasUpdate && updateInfo != null) {
            ((TextView) findViewById(R.id.wear_latest_version)).setText(updateInfo.getSystemVersion());
            // The description view is shared: it holds the update notes here and the error text in
            // UI_downloadErrorPanelShow.
            errorText.setText(updateInfo.getUpdateInfoText());
            readyPanel.setVisibility(View.VISIBLE);
        } else {
            latestPanel.setVisibility(View.VISIBLE);
        }
    }

    protected void UI_downloadErrorPanelShow(int resId) {
        UI_hideAllPanel();
        errorText.setText(resId);
        readyPanel.setVisibility(View.VISIBLE);
    }

    protected void UI_updateCheckingPanelShow() {
        UI_hideAllPanel();
        checkingPanel.setVisibility(View.VISIBLE);
    }

    protected void UI_hideAllPanel() {
        // Lists every panel the screen can show. A new panel must be added here, or it stays
        // visible when another panel opens.
        for (View v : new View[] {checkingPanel, latestPanel, readyPanel, downloadingPanel, watchPanel,
                watchupdating, watchUpdateFinish, watchUpdateFailed}) {
            v.setVisibility(View.GONE);
        }
    }

    protected void UI_updateWatchPanelShow(int progress) {
        UI_hideAllPanel();
        watchPanel.setVisibility(View.VISIBLE);
        wearProgress.setProgress(progress);
        // For example, a progress of 42 sets the bar to 42 and the label to "42%".
        wearNumber.setText(progress + "%");
    }

    private void UI_downloading(int progress) {
        UI_hideAllPanel();
        downloadingPanel.setVisibility(View.VISIBLE);
        downloadingProgress.setProgress(progress);
        downloadingNumber.setText(progress + "%");
    }

    private void UI_watchPanel(View panel) {
        // Each panel reached through this method ends the busy state.
        isDowningOrTransfering = false;
        UI_hideAllPanel();
        panel.setVisibility(View.VISIBLE);
    }
}
