/*
 * Turns outgoing-call and phone-state broadcasts into "call" and "misscall" notification messages,
 * which are queued through SendDataUtils. When the phone rings, it saves the current count of
 * unread missed calls and queues "call"/"add". If that call is then answered, it queues
 * "call"/"remove". If it goes back to idle instead, then after two seconds it queues
 * "call"/"remove", plus "misscall"/"add" when the unread missed-call count has changed. Static
 * fields carry the ringing flag, number and saved count from one broadcast to the next. Messages
 * are queued only when PersionUtis supplies settings whose isCall() is true.
 */
package com.alvenix.fiyta.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.bean.SendData;
import com.alvenix.fiyta.bean.SettingData;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;

import org.json.JSONObject;

public class PhoneStatReceiver extends BroadcastReceiver {

    private static final String TAG = "PhoneStatReceiver";

    /**
     * Refreshed from PersionUtis at the start of each broadcast. When that source is null, the
     * field keeps whatever an earlier broadcast on this instance set, which for a new instance is
     * null, so every branch only logs.
     */
    SettingData settingData = null;
    /**
     * Unread missed-call count saved while ringing and compared after the delayed idle check.
     * Example: 2 while ringing and 3 two seconds after idle means the call went unanswered, so
     * "misscall"/"add" is sent.
     */
    static int lastCallCount = 0;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (PersionUtis.persionData!=null){
            settingData = PersionUtis.persionData.getSettingData();
        }

        // An outgoing call clears incomingFlag, so the OFFHOOK and IDLE broadcasts that follow it
        // send nothing. Every other action is treated as a phone-state change.
        if (intent.getAction().equals(
                "android.intent.action.NEW_OUTGOING_CALL")) {
            incomingFlag = false;
            String phoneNumber = intent
                    .getStringExtra("android.intent.extra.PHONE_NUMBER");
            Log.e(TAG, "call OUT:" + phoneNumber);
        } else {
            // 如果是来电
            incoming_number = intent.getStringExtra("incoming_number");

            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            L.d(TAG , "tm.getCallState() = "+tm.getCallState()+", incoming_number = "+incoming_number+" , "+intent.getAction());
            // The state comes from TelephonyManager at the moment of handling, not from the intent
            // extras.
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    incomingFlag = true;

                    // Taken before the call can end, so any later rise in the count can be put
                    // down to this call.
                    lastCallCount = readMissCall(context);

                    Log.e(TAG, "RINGING :" + incoming_number);

                    L.d(TAG ,"***********来电话了**************");

                    if (settingData!=null){
                        if (settingData.isCall()) {
                            L.d(TAG ,"电话震动");
                            sendData("call","add");
                        }else{
                            L.d("NotificationListener" ,"不处理");
                        }

                    }else {
                        L.d("PhoneStatReceiver" , "settingData = null");
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 如果通话，先修改标志位

                    if (incomingFlag) {

                        // Cleared so that the IDLE broadcast after an answered call hangs up sends
                        // no second "remove" and does no missed-call check.
                        incomingFlag = false;
                        Log.e(TAG, "incoming ACCEPT :" + incoming_number);

                        if (settingData!=null){
                            if (settingData.isCall()) {
                                L.d(TAG ,"电话震动 CALL_STATE_OFFHOOK");
                                sendData("call","remove");

                            }else{
                                L.d("NotificationListener" ,"不处理");
                            }

                        }else {
                            L.d("PhoneStatReceiver" , "settingData = null");
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    // 如果挂机了，那么可能是主动挂机，也可能是被挂机，对于前者我们不响应，
                    // 对于后者要响应，此时我们就在设置一次标志位
                    if (incomingFlag) {
                        Log.e(TAG, "incoming IDLE");
                        // 我们希望前面的操作结束之后，再进行修改标志信息
                        Handler handler = new Handler();
                        // The Handler is bound to the looper of the thread running onReceive. The
                        // runnable reads settingData and the call log when it runs two seconds
                        // later, not when it is posted.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (settingData!=null) {
                                    if (settingData.isCall()) {
                                        L.d(TAG ,"电话震动 CALL_STATE_IDLE");
                                        sendData("call","remove");

                                        int miss_call_count = readMissCall(context);

                                        if (lastCallCount!=miss_call_count){
                                            sendData("misscall","add");
                                        }

                                    } else {
                                        L.d("NotificationListener", "不处理");
                                    }
                                }else {
                                    L.d("PhoneStatReceiver" , "settingData = null");
                                }
                            }
                        }, 2000);
                        // Cleared straight away rather than inside the runnable, so a repeated
                        // IDLE broadcast within those two seconds posts no second check.
                        incomingFlag = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the JSON payload through JsonUtils. A null payload is only logged. Otherwise it is
     * wrapped as a notification-category SendData and added to the shared SendDataUtils queue.
     */
    public void sendData(String type,String status){

        JSONObject json_response = null;
        json_response = JsonUtils.getNotificationFromApp(type,status);
        if (json_response==null){
            L.d("json_data_error");
        }else {


            SendData data = new SendData(json_response , SendCategory.CATEGORY_NOTIFICATION , false);
            SendDataUtils.instance().addSendData(data, false);
        }
    }

    /**
     * True only from a RINGING broadcast until the next OFFHOOK, IDLE or outgoing-call broadcast.
     * It is static so it outlives the receiver instance.
     */
    private static boolean incomingFlag = false;
    private static String incoming_number = null;

    /**
     * 使用ConentProvider读取系统未读电话个数
     */
    private static int readMissCall(Context mContext) {
        // Counts call-log rows that are of the missed type and flagged new=1; only the TYPE column
        // is fetched, because just the row count is used. A null cursor gives 0.
        int miss_call_count = 0;
        // 1. 获取ContentResolver
        ContentResolver resolver = mContext.getContentResolver();
        // 2. 获取Uri
        Uri callUri = CallLog.Calls.CONTENT_URI;
        // 3. 查询
        Cursor cursor = resolver.query(callUri, // 查询通话记录的URI
                new String[]{CallLog.Calls.TYPE} // 查询的列
                , CallLog.Calls.TYPE + "=? and " + CallLog.Calls.NEW + "=?" // 查询条件
                , new String[]{CallLog.Calls.MISSED_TYPE + "", "1"} // type=3 未接来电
                // new=?,设置成1，表示通话记录未被查看过
                , CallLog.Calls.DEFAULT_SORT_ORDER// 排序方式
        );
        if (cursor != null) {
            miss_call_count = cursor.getCount();
            cursor.close();
        }
        return miss_call_count;
    }
}
