/*
 * Shows or removes the new-update notification, driven by a messageType extra on each start
 * command. If no message is being handled, a worker thread is spawned for it. A push message first
 * forwards a push check to NotificationAnswerService and then posts the notification; poll,
 * boot-up and push-callback messages only post it; a delete message cancels it. Afterwards the
 * worker clears handlingMessage, stops the service with the latest start id and may kill the
 * process. The main thread and the worker share handlingMessage and mLastStartId under the
 * service's monitor.
 */
package com.yunos.cloudkit.fota.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.app.NotificationCompat;

import com.yunos.cloudkit.R;
import com.yunos.cloudkit.fota.FotaSetting;
import com.yunos.cloudkit.tools.CKLOG;

import java.util.Calendar;

public class RemindHaveUpdateService extends Service{
    private final String TAG = "RemindHaveUpdateService";
    public static final String MESSAGE_TYPE = "messageType";
    /**
     * When this extra is true, the worker kills the whole process after handling; push messages
     * always clear it.
     */
    public static final String KILLSELF_AFTER_SEND = "killselfAfterSend";
    public static final int PUSH_MESSAGE = 1;
    public static final int POLL_MESSAGE = 2;
    public static final int BOOTUP_MESSAGE = 3;
    public static final int DELETE_MESSAGE = 4;
    public static final int PUSH_CALLBACK_MESSAGE = 5;
    public static final int PENDING_MESSAGE = 6;
    public static final String MESSAGE_PACKAGE = "packageName";
    public static final String MESSAGE_ACTIVITY = "activityName";

    public static final String NEWEST_FIRMWARE_VERSION = "FOTA_NEW_VERSION";

    private Notification notification = null;
    private NotificationManager notificationManager = null;
    private Thread handlingMessage = null;
    /**
     * Holds the newest start id; stopSelf with it stops the service only if no later start has
     * arrived.
     */
    private int mLastStartId = 0;
    private boolean mKillSelf = false;
    /**
     * A fixed id, so each notify replaces the previous reminder and cancel removes it.
     */
    private final int notificationID = 5300;

    private String mAppStrings = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private PendingIntent makeIntent(String packageName, String activityName, String address){
        CKLOG.Error(TAG, "makeIntent");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("address", address);
        ComponentName cn = new ComponentName(packageName, activityName);
        intent.setComponent(cn);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap always opens with the latest address.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void removeNotification() {
    	if (notificationManager == null)
    		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    	if(notificationManager != null)
    		notificationManager.cancel(notificationID);
    }

    private void remindNotificationNewUpdate(String packageName, String activityName, String address) {

        // Auto-cancel clears the notification once it is tapped; the content intent opens the
        // given activity with the address extra.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext()).setSmallIcon(R.drawable.aui_ic_fota_activated)
                .setContentTitle(getString(R.string.HaveNewUpdate))
                .setContentText(getString(R.string.aliws_fota_push_text))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(makeIntent(packageName, activityName, address))
                .setAutoCancel(true);
        Calendar ca = Calendar.getInstance();
        // HOUR_OF_DAY runs from 0 to 23; e.g. at 21:59 the hour is 21 and defaults apply, while at
        // 22:00 or 07:59 the notification is silent.
        int hour = ca.get(Calendar.HOUR_OF_DAY);
        // sound and vibration only during daytime hours
        if (hour >= 8 && hour < 22) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }

        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationID, builder.build());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {
            log("RemindHaveUpdateService onStartCommand  paras(intent):null");
            return START_NOT_STICKY;
        }
        synchronized (this) {
        // Recorded even while a worker runs, so that worker's stopSelf covers this start; the
        // message of such a start is not handled itself.
        mLastStartId = startId;
        if (handlingMessage == null) {
            // A missing messageType reads as 0, which matches no case and reaches the default log.
            final int messageType = intent.getExtras().getInt(MESSAGE_TYPE);
            mAppStrings = intent.getStringExtra("mapstring");
            mKillSelf = intent.getExtras().getBoolean(KILLSELF_AFTER_SEND);
            final String packageName = intent.getStringExtra(MESSAGE_PACKAGE);
            final String activityName = intent.getStringExtra(MESSAGE_ACTIVITY);
            final String address = intent.getStringExtra("address");
            // Every extra is copied into finals before the thread starts, so the worker never
            // reads the intent.
            handlingMessage = new Thread(new Runnable() {
                @Override
                public void run() {
                    switch (messageType) {
                        case PUSH_MESSAGE: {
                            // Push handling never kills the process, whatever the extra said.
                            mKillSelf = false;

                            Intent pushIntent = new Intent();

                            pushIntent.setPackage(getPackageName());

                            pushIntent.setAction("com.aliyun.fota.push.NotificationAnswerService");
                            // The flags carry the query type, which NotificationAnswerService
                            // reads back with getFlags.
                            pushIntent.setFlags(NotificationAnswerService.PUSHCHECK);
                            // With auto download off and no downloadOnWifi extra, the answering
                            // service reminds and does not download.
                            pushIntent.putExtra(NotificationAnswerService.EXTRA_AUTO_DOWNLOAD, false);

                            if (mAppStrings != null) {
                                pushIntent.putExtra("appstrings", mAppStrings);
                            }
                            pushIntent.putExtra("address", address);
                            // Package and activity are passed through so NotificationAnswerService
                            // can copy them into its push-callback reminder.
                            pushIntent.putExtra(MESSAGE_PACKAGE, packageName);
                            pushIntent.putExtra(MESSAGE_ACTIVITY, activityName);
                            startService(pushIntent);

                            // Posted right away; a later push-callback reminder reuses the same id
                            // and replaces it.
                            remindNotificationNewUpdate(packageName, activityName, address);
                            break;
                        }
                        case POLL_MESSAGE:
                        case BOOTUP_MESSAGE:
                            remindNotificationNewUpdate(packageName, activityName, address);
                            break;
                        case PUSH_CALLBACK_MESSAGE:
                            remindNotificationNewUpdate(packageName, activityName, address);
                            break;
                        case DELETE_MESSAGE: {
                            removeNotification();
                        }
                            break;
                        // A pending message does nothing beyond the common stop below.
                        case PENDING_MESSAGE: {

                        }
                            break;
                        default:
                            loge("can not find the message type: " + messageType);
                    }
                    // Cleared under the lock the start path uses, so a new start either sees the
                    // running worker or starts a fresh one.
                    synchronized (RemindHaveUpdateService.this) {
                        handlingMessage = null;
                        stopSelf(mLastStartId);
                    }
                    if (mKillSelf) {
                        // Killing the process also ends this service and everything else running
                        // in the process.
                        Process.killProcess(Process.myPid());
                    }
                }
            });
            handlingMessage.start();
        }
        }
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    void log(String string) {
        FotaSetting.log("RemindHaveUpdateService: " + string);
    }

    void loge(String string) {
        FotaSetting.loge("RemindHaveUpdateService: " + string);
    }

}
