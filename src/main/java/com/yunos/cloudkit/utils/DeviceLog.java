/*
 * Polls a connected device for its track log on a timer and forwards each non-empty log to an
 * analytics tracker. timerOperation stores the connection and a log type, then arms a one-shot
 * task. When the task fires it posts that type to handler, which calls getDeviceLog. The device
 * reply picks the next step: a non-empty log is uploaded and acknowledged, then fetched again
 * after 5 s; an empty log or a failed request re-arms the timer for 1 h. The singleton's conn and
 * order are shared by all of these steps.
 */
package com.yunos.cloudkit.utils;

import android.os.Handler;
import android.os.Message;

import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;
import com.ut.mini.UTTracker;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.impl.BleDeviceCommand;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLog {
    private final String TAG = DeviceLog.class.getSimpleName();
    public static final int CONNECTED_LOG = 0;
    public static final int EMPTY_LOG = 1;
    public static final int REGET_LOG = 2;
    public static final int CANCEL_TIMER = 3;
    /**
     * Created lazily by getInstance; because getInstance is synchronized, concurrent first calls
     * still build only one instance.
     */
    private static DeviceLog instance = null;
    private TimerTask task;
    private Timer timer;
    /**
     * Log type of the latest timerOperation call; the task reads it when it fires, not when it is
     * scheduled.
     */
    private int order;
    private DeviceConnection conn;
    private final String UTT_TAG = "wear_event_track_label";

    public static synchronized DeviceLog getInstance() {
        if (instance == null) {
            instance = new DeviceLog();
        }
        return instance;
    }

    private DeviceLog() {      
        timer = new Timer();
        createTask();
    }

    /**
     * A cancelled Timer, or a TimerTask that was already scheduled, cannot be scheduled again, so
     * both are replaced. Cancelling them first also drops any fetch that was still pending.
     */
    private void createTask() {
        if (task != null) {
            task.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; the message hands the fetch over to handler's looper
                // thread.
                Message msg = new Message();
                msg.what = order;
                handler.sendMessage(msg);
            }
        };
        timer = new Timer();
    }

    /**
     * Stores conn for the handler to use when the timer fires. Delays: 30 s after connecting, 1 h
     * after an empty or failed fetch, 5 s after an upload. Other logType values replace conn and
     * order but schedule nothing. Replies call it from the Bluetooth thread and callers from their
     * own, so it is synchronized.
     */
    public synchronized void timerOperation(int logType, DeviceConnection conn) {
        this.conn = conn;
        createTask();
        CKLOG.Debug(TAG, "Get watch log: " + logType);
        order = logType;
        switch (order) {
            case CONNECTED_LOG:
                timer.schedule(task, 30000);
                break;
            case EMPTY_LOG:
                timer.schedule(task, 3600000);
                break;
            case REGET_LOG:
                timer.schedule(task, 5000);
                break;
        }
    }

    /**
     * Sends {cmd: get, type: track, msg} over conn with the callback's category, and sends nothing
     * when BleDeviceCommand.isCategoryValid rejects the callback for category 8. msg is "" for a
     * fetch and "ack" after an upload.
     */
    private void innergetDeviceLog(SendDataCallback callback, String msg, DeviceConnection conn) {
        if (BleDeviceCommand.isCategoryValid(callback, 8)) {
            JSONObject json_content = new JSONObject();
            try {
                json_content.put("cmd", "get");
                json_content.put("type", "track");
                json_content.put("msg", msg);
                conn.sendData(json_content, callback.getCatigory(), callback);
            } catch (JSONException e) {
                e.printStackTrace();
                // -100 goes to the callback when the request body cannot be built.
                callback.failAndRemove(-100);
            }
        }
    }

    /**
     * The no-argument constructor binds it to the looper of the thread that first calls
     * getInstance. Types 0 to 2 all fetch with the stored conn.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECTED_LOG:
                    getDeviceLog(conn);
                    break;
                case EMPTY_LOG:
                    getDeviceLog(conn);
                    break;
                case REGET_LOG:
                    getDeviceLog(conn);
            }
        }
    };

    /**
     * For example, content {interface: get_track, log: ""} re-arms the 1 h timer, while a
     * non-empty log is uploaded. Only a get_track reply moves the cycle on; other replies, replies
     * without content and non-JSON text schedule nothing.
     */
    public void getDeviceLog(final DeviceConnection conn) {
        innergetDeviceLog(new SendDataCallback(8) {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject jObj = new JSONObject(data);
                    JSONObject content = jObj.optJSONObject("content");
                    if (content != null && content.optString("interface").equals("get_track")) {
                        String log = content.optString("log");
                        CKLOG.Debug(TAG, "log: " + log);
                        if (!StringUtils.isEmpty(log)) {                           
                            uploadDeviceLog(log, conn);
                        } else {
                            timerOperation(DeviceLog.EMPTY_LOG, conn);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFail(int responseCode) {
                CKLOG.Debug(TAG, responseCode + "");
                timerOperation(DeviceLog.EMPTY_LOG, conn);
            }
        }, "", conn);
    }

    /**
     * Sends the log as one custom event labelled UTT_TAG, with duration 10 and the kp and LOGS
     * properties, then acknowledges the device.
     */
    private void uploadDeviceLog(String log, DeviceConnection conn) {
        UTTracker tracker = UTAnalytics.getInstance().getTracker("YOUR_UT_APP_KEY");
        UTHitBuilders.UTCustomHitBuilder lHitBuilder = new UTHitBuilders.UTCustomHitBuilder(UTT_TAG);
        lHitBuilder.setDurationOnEvent(10);
        lHitBuilder.setProperty("kp", CloudKitProfile.getKp());
        lHitBuilder.setProperty("LOGS", log);
        tracker.send(lHitBuilder.build());
        
       answerDevice(conn);
    }
    
    /**
     * Sends msg "ack" with a callback that ignores the outcome, then schedules the next fetch in 5
     * s whatever the ack result.
     */
    private void answerDevice(DeviceConnection conn) {
        CKLOG.Debug(TAG, "Send get log ack.");          
        innergetDeviceLog(new SendDataCallback(8) {
            @Override
            public void onSuccess(String data) {
            }

            @Override
            public void onFail(int responseCode) {
            }
        }, "ack", conn);
        timerOperation(DeviceLog.REGET_LOG, conn);
    }
    
}
