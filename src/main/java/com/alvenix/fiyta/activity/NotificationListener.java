/*
 * Watches notifications posted and removed across the whole phone and forwards a short "add" or
 * "remove" signal to the connected device. Each signal is tagged with its source: one of four
 * fixed package names, or "others". onNotificationPosted reads each notification's ticker text and
 * extras. It passes the notification to sendNotice when it is clearable or has ticker text.
 * sendNotice checks the user's per-source switch in the shared SettingData and throttles each
 * source with its own timestamp. onNotificationRemoved sends "remove" only when DeviceModel.isYK()
 * is true, and it uses neither the switches nor the throttle. Both paths end in sendData, which
 * queues a packet only while Bluetooth is on and the device is connected; exceptions are caught
 * and logged.
 */
package com.alvenix.fiyta.activity;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.DeviceModel;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.PersonalData;
import com.alvenix.fiyta.bean.SendData;
import com.alvenix.fiyta.bean.SettingData;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class NotificationListener extends NotificationListenerService {

    private static final String TAG = "NotificationListener";
    BaseApplication app;
    /**
     * Package names compared by exact string match with sbn.getPackageName() to choose the source
     * tag.
     */
    private final String QQ = "com.tencent.mobileqq"; // 包名
    private final String WX = "com.tencent.mm";
    private final String ZFB="com.eg.android.AlipayGphone";
    private final String TAOBAO="com.taobao.taobao";
    /**
     * Minimum gap in milliseconds between two accepted notifications from the same source. For
     * example, a second WX notification 300 ms after the first is dropped, while one 500 ms after
     * it passes.
     */
    Long spanTime = 400L;
    /**
     * Time of the last accepted notification for each source. otherTime starts at its default of
     * 0, like the four set in the initializer.
     */
    long wxTime,qqTime,zfbTime,taobaoTime,otherTime;

    {
        wxTime= 0;
        qqTime= 0;
        zfbTime= 0;
        taobaoTime= 0;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            app = (BaseApplication) getApplication();
            L.d(TAG, "onNotificationPosted");
            Notification notification = sbn.getNotification();
            if (notification != null) {
                String title = "";
                // Ticker text serves as the "title" in the filtering below. It stays empty when
                // the notification has none.
                if(notification.tickerText != null) {
                    title = notification.tickerText.toString();
                }
                long when = notification.when;
                Bundle extras = null;
                // On API 18 the extras bundle is read by reflection, and from API 19 it is read
                // directly. Below 18 it stays null.
                if (Build.VERSION.SDK_INT == 18) {
                    try {
                        Field field = Notification.class.getDeclaredField("extras");
                        extras = (Bundle) field.get(notification);
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else if (Build.VERSION.SDK_INT > 18) {
                    extras = notification.extras;
                }
                // A missing title, text or subtext becomes an empty string, so the log line and
                // the later emptiness checks never see null.
                String contentTitle = extras.getString(Notification.EXTRA_TITLE);
                if(contentTitle == null)
                    contentTitle = "";
                String contentText = extras.getString(Notification.EXTRA_TEXT);
                if(contentText == null)
                    contentText = "";
                String contentSubtext = extras.getString(Notification.EXTRA_SUB_TEXT);
                if(contentSubtext == null)
                    contentSubtext = "";
                L.d(TAG, "notify msg: name = " + sbn.getPackageName()
                        + " , title=" + title
                        + " ,when=" + when
                        + " ,contentTitle=" + contentTitle
                        + " ,contentText=" + contentText
                        + " ,contentSubtext=" + contentSubtext
                        + ",sbn.isClearable() = "+sbn.isClearable()
                );
                // Non-clearable notifications without ticker text are dropped here. A
                // non-clearable one that has ticker text still reaches sendNotice, which then acts
                // on it only for the four named packages.
                if(sbn.isClearable() || !TextUtils.isEmpty(title)) {
                    sendNotice(sbn,sbn.getPackageName(),title,contentTitle);
                }
            }
        } catch (Exception e) {
            // Any exception while reading a notification is logged, and only that notification is
            // skipped.
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        try {
            L.d(TAG, "onNotificationRemoved");
            Notification notification = sbn.getNotification();
            if (notification != null) {
                String title = "";
                if (notification.tickerText != null) {
                    title = notification.tickerText.toString();
                }
                long when = notification.when;
                Bundle extras = null;
                if (Build.VERSION.SDK_INT == 18) {
                    try {
                        Field field = Notification.class.getDeclaredField("extras");
                        extras = (Bundle) field.get(notification);
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else if (Build.VERSION.SDK_INT > 18) {
                    extras = notification.extras;
                }
                String contentTitle = extras.getString(Notification.EXTRA_TITLE);
                if(contentTitle == null)
                    contentTitle = "";
                String contentText = extras.getString(Notification.EXTRA_TEXT);
                if(contentText == null)
                    contentText = "";
                String contentSubtext = extras.getString(Notification.EXTRA_SUB_TEXT);
                if(contentSubtext == null)
                    contentSubtext = "";
                L.d(TAG, "notify msg: name = " + sbn.getPackageName()
                        + " , title=" + title
                        + " ,when=" + when
                        + " ,contentTitle=" + contentTitle
                        + " ,contentText=" + contentText
                        + " ,contentSubtext=" + contentSubtext
                        + ",sbn.isClearable() = "+sbn.isClearable()
                );
                // Remove signals go out only when DeviceModel.isYK() is true. They skip the
                // per-source switch and the time gap, so a remove can be sent for a source whose
                // switch is off.
                if((sbn.isClearable() || !TextUtils.isEmpty(title)) && DeviceModel.isYK()) {
                    try {
                        String packagename = sbn.getPackageName();
                        // Uses the same package-to-tag mapping as sendNotice; any other package
                        // maps to "others".
                        if(packagename.equals(WX)) {
                            //微信
                            sendData("wechat","remove");
                        } else if(packagename.equals(QQ)) {
                            //QQ
                            sendData("qq","remove");
                        } else if(packagename.equals(ZFB)) {
                            //支付宝
                            sendData("alipay","remove");
                        } else if(packagename.equals(TAOBAO)) {
                            //淘宝
                            sendData("taobao","remove");
                        } else {
                            sendData("others","remove");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the source tag from the package name and sends "add" if that source's switch is on and
     * its last accepted notification was more than spanTime ago. The timestamp is updated before
     * the switch is checked, so a notification from a switched-off source still starts a new gap.
     * Nothing happens if the personal data or its SettingData is absent.
     */
    private void sendNotice(StatusBarNotification sbn,String packagename,String title,String contentTitle) throws Exception {
        PersonalData persionData = PersionUtis.persionData;
        if(persionData!=null) {
            SettingData settingData = persionData.getSettingData();
            if(settingData != null) {
                if(packagename.equals(WX)) {
                    //微信
                    if (System.currentTimeMillis()-wxTime>spanTime) {
                        wxTime = System.currentTimeMillis();
                        if(settingData.isWechat()) {
                            L.d(TAG, "wx 通知");
                            sendData("wechat","add");
                        } else {
                            L.d(TAG, "wx 关");
                        }
                    } else {
                        L.d(TAG, "wx 1分钟内不重复震动");
                    }
                } else if(packagename.equals(QQ)) {
                    //QQ
                    if (System.currentTimeMillis()-qqTime>spanTime) {
                        qqTime = System.currentTimeMillis();
                        if(settingData.isQq()) {
                            L.d(TAG, "qq 通知");
                            sendData("qq","add");
                        } else {
                            L.d(TAG, "qq 关");
                        }
                    } else {
                        L.d(TAG, "qq 1分钟内不重复震动");
                    }
                } else if(packagename.equals(ZFB)) {
                    //支付宝
                    if (System.currentTimeMillis()-zfbTime>spanTime) {
                        zfbTime = System.currentTimeMillis();
                        if(settingData.isAlipay()) {
                            L.d(TAG, "zfb 通知");
                            sendData("alipay","add");
                        } else {
                            L.d(TAG, "zfb 关");
                        }
                    } else {
                        L.d(TAG, "zfb 1分钟内不重复震动");
                    }
                } else if(packagename.equals(TAOBAO)) {
                    //淘宝
                    if (System.currentTimeMillis()-taobaoTime>spanTime) {
                        taobaoTime = System.currentTimeMillis();
                        if(settingData.isTaobao()) {
                            L.d(TAG, "taobao 通知");
                            sendData("taobao","add");
                        } else {
                            L.d(TAG, "taobao 关");
                        }
                    } else {
                        L.d(TAG, "taobao 1分钟内不重复震动");
                    }
                } else {
                    //其他的通知栏
                    if(sbn.isClearable()) {
                        //可移除的需要判断是否为普通通知 有title 的 才搞
                        if(!TextUtils.isEmpty(title) || !TextUtils.isEmpty(contentTitle)) {
                            // For all other packages, only clearable notifications with a ticker
                            // text or content title get this far. They share one timestamp,
                            // otherTime, so two different apps posting within 400 ms produce one
                            // signal.
                            if (System.currentTimeMillis()-otherTime>spanTime) {
                                otherTime = System.currentTimeMillis();
                                if(settingData.isOther()) {
                                    L.d(TAG, "other 通知");
                                    sendData("others","add");
                                } else {
                                    L.d(TAG, "other 关");
                                }
                            } else {
                                L.d(TAG, "others 1分钟内不重复震动");
                            }
                        } else {
                            L.d(TAG, "没有标题的通知舍弃");
                        }
                    } else {
                        //不可移除的常住通知栏各种不发
                        L.d(TAG, "其他常住通知栏舍弃");
                    }
                }
            }
        }
    }
    /**
     * Builds the packet for a source tag and an action ("add" or "remove" in this class) and
     * queues it. It returns silently if the packet cannot be built, Bluetooth is off, or the
     * device is not connected, so signals are dropped rather than kept for later.
     */
    public void sendData(String app_name,String action) throws Exception{
        JSONObject jsonObject = JsonUtils.getNotificationFromApp(app_name,action);
        if(jsonObject == null) {
            L.d("json_data_error");
            return;
        }
        if(!BluetoothUtils.isBluetoothOpen()) {
            return;
        }
        if(!DevConUtils.instance().isConnected()) {
            return;
        }
        SendData sendData = new SendData(jsonObject,SendCategory.CATEGORY_NOTIFICATION,false);
        // Both SendData and addSendData receive false here. The notice screen instead passes true
        // to SendData and calls the one-argument addSendData.
        SendDataUtils.instance().addSendData(sendData,false);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        L.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.d(TAG, "onDestroy");
    }

    /**
     * The connect and disconnect callbacks only log; this class keeps no state tied to the
     * connection.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        L.d(TAG, "onListenerConnected");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        L.d(TAG, "onListenerDisconnected");
    }
}
