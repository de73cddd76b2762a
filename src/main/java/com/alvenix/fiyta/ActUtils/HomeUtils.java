/*
 * Helper that the home screen hands its band actions to. It builds JSON commands with JsonUtils
 * and queues them on SendDataUtils, starts background uploads through SynUtils, opens the profile,
 * target, notice and feedback screens, unbinds the paired device and logs out. Before a device
 * command is queued, Bluetooth state is checked, and sendTime also checks the DevConUtils
 * connection. When a check fails, sendTime starts Bluetooth enabling or a reconnect and sends
 * nothing. Every method uses the stored context and app, and mLoading only holds a dialog between
 * an unbind request and its callback. Unbinding and logout both end by finishing all activities
 * and starting a fresh entry screen.
 */
package com.alvenix.fiyta.ActUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;
import android.view.View;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.activity.FindDeviceActivity;
import com.alvenix.fiyta.activity.LoginActivity;
import com.alvenix.fiyta.activity.NoticeActivity;
import com.alvenix.fiyta.activity.SelfInfoActivity;
import com.alvenix.fiyta.adapter.BannerAdapter;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.SendData;
import com.alvenix.fiyta.bean.SettingData;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.NetUtils;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.utils.TimeProcess;
import com.alvenix.fiyta.views.LoadDialog;
import com.alvenix.fiyta.views.PopSureDialog;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceBinder;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class HomeUtils {

    private static final String TAG = "HomeUtils";

    /**
     * Used by every method for strings, toasts and startActivity, so it must be able to start
     * activities outside an activity stack when the Activity parameter isn't used.
     */
    Context context;
    /**
     * Supplies finishAllActivity, killProcess and the SDK init error code read by checkSdkInit.
     */
    BaseApplication app;
    /**
     * Holds the unbind progress dialog; both unbind callbacks dismiss it and set it back to null,
     * so it is non-null only while a request is pending.
     */
    Dialog mLoading; 

    public HomeUtils(Context context,BaseApplication app){
       this.context = context;
        this.app = app;
    }

    /**
     * 功能描述：手动同步设备时间<br>
     * 思路： 获取时间和周几，发送给设备<br>
     */
    public void sendTime(Activity activity){
        // Any exception while building or queuing only prints a stack trace, so the caller never
        // learns that nothing was sent.
        try {
            int myWeek = 0;

            Time t = new Time();
            t.setToNow(); // 取得系统时间。
            // myWeek is t.weekDay unless that equals 7, in which case 0 is used; for example a
            // Wednesday (weekDay 3) sends the string "3".
            if(t.weekDay == 7){
                myWeek = 0 ;
            }else{
                myWeek = t.weekDay;
            }

            // The JSON is built before the Bluetooth checks, so a build failure is reported even
            // while Bluetooth is off.
            JSONObject jsonObject = JsonUtils.getTimeSendFromApp(TimeProcess.getNowTime(),myWeek+"");

            if(jsonObject == null){
                T.show(context.getString(R.string.json_data_error));
                return;
            }

            // With Bluetooth off the time is not queued; sendTime has to be called again after the
            // adapter is enabled.
            if(!BluetoothUtils.isBluetoothOpen()){
                BluetoothUtils.openBluetooth(activity);
                return;
            }

            // After starting connect() the method returns without queuing, so this call never
            // sends the time, even if the reconnect later succeeds.
            if(!DevConUtils.instance().isConnected()){
                T.show(context.getString(R.string.connect_device_fail));
                //进行连接操作
                DevConUtils.instance().connect();
                return;
            }

            // Only queues the command under CATEGORY_TIME; the actual transmission is left to
            // SendDataUtils.
            SendData sendData = new SendData(jsonObject,SendCategory.CATEGORY_TIME,false);
            SendDataUtils.instance().addSendData(sendData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 功能描述：同步消息通知<br>
     */

    public void synNoticeToDevice(Activity activity){
        try{
            // Unlike sendTime, a closed adapter silently skips the sync: no toast, no enable
            // request and no reconnect.
            if(!BluetoothUtils.isBluetoothOpen()){
                return;
            }
            // Without saved settings a default SettingData is sent, so the band receives default
            // switch values instead of nothing.
            SettingData settingData = PersionUtis.persionData.getSettingData();
            if(settingData == null){
                settingData = new SettingData();
            }
            // Each flag becomes "on" or "off" inside JsonUtils, and getSecondTime supplies the
            // dual-time offset.
            JSONObject jsonObject = JsonUtils.getSettingSendFromApp(settingData.isAll(),
                    settingData.isCall(),
                    settingData.isMessage(),
                    settingData.isWechat(),
                    settingData.isQq(),
                    settingData.isTaobao(),
                    settingData.isAlipay(),
                    settingData.isOther(),
                    settingData.isVibrator(),
                    settingData.isStepcount(),
                    settingData.isMissphone(),
                    PersionUtis.persionData.getSecondTime());
            if(jsonObject == null){
                T.show(context.getString(R.string.json_data_error));
            }else {
                // The connection state is not checked here, so the command is queued whether or
                // not the band is connected.
                SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_NOTICE, false);
                SendDataUtils.instance().addSendData(sendData);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 功能描述：banner初始化 <br>
     */
    public void showBanner(ViewPager bannerViewPager, int[] bannerRes){
        // Keeps up to five pages on each side of the current one alive, so nearby banners aren't
        // rebuilt while swiping.
        bannerViewPager.setOffscreenPageLimit(5);
        // An empty array leaves the pager without an adapter or a listener.
        if(bannerRes.length > 0) {
            bannerViewPager.setAdapter(new BannerAdapter(context, bannerRes, R.drawable.icon_home,true));
            bannerViewPager.setCurrentItem(0);

            // All three callbacks are empty, so page changes trigger nothing.
            bannerViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageSelected(int arg0) {

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });
        }
    }

    /**
     * 功能描述：备份信息<br>
     */
    public void backupInfo(final Context context){
        try {

            L.d(TAG,"backupInfo");

            // A null or empty stored upload time becomes "", so the equals check below can't throw
            // and counts as different from any non-empty current value.
            String str = "";

            if(!TextUtils.isEmpty(PersionUtis.persionData.getUpLoadTime())){
                str = PersionUtis.persionData.getUpLoadTime();
            }

            Log.d(TAG, str + " / " + TimeProcess.getUploadTime());

            // Uploads start whenever the stored upload time differs from
            // TimeProcess.getUploadTime(); this method never writes the stored value itself.
            if(!str.equals(TimeProcess.getUploadTime())){
                //如果时间不一样则上传数据
                L.d(TAG,"后台同步数据");
                // The uploads run off the main thread in the order step, body, settings, and an
                // exception in one skips the ones after it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            new SynUtils().uploadStep();
                            new SynUtils().uploadBody();
                            new SynUtils().updateSet(context);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();
            }else {
                L.d(TAG,"后台不同步数据");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * 功能描述：上传设置信息<br>
     */
    public void updateSet(final Context context){
        // Errors are only printed; the caller gets no result or callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    new SynUtils().updateSet(context);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 功能描述：上传身体信息<br>
     */
    public void uploadBody(){
        // Uploads only the body data, in the background, and reports nothing back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    new SynUtils().uploadBody();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 功能描述：检查sdk是否初始化成功<br>
     */
    public void checkSdkInit(View view){
        // Only the error code "20031" triggers the prompt; any other code is ignored here.
        if (app.sdkInitErrorCode.equals("20031")) {
            //如果时间不对则，设置时间，并关掉app
            L.d(TAG,"如果时间不对则，设置时间，并关掉app");
            final PopSureDialog popSureDialog = new PopSureDialog();
            popSureDialog.show(context, view,R.string.sdk_init_time_prompt,R.string.sdk_init_time_go);
            popSureDialog.setOnClickListener(new PopSureDialog.OnClickListener() {
                @Override
                public void delete() {
                    // The settings screen is started before the activities are finished and the
                    // process is killed, so the launch request is issued while the process still
                    // exists.
                    Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS); //进入手机中的日期时间设置界面
                    context.startActivity(intent);
                    app.finishAllActivity();
                    app.killProcess();
                }
            });
        }
    }

    /**
     * 功能描述：显示个人信息界面 <br>
     */
    public void showPersionInfo(){
        // The "type" extra tells the two uses of SelfInfoActivity apart: 1 here and 2 in
        // showMoveTarget.
        Intent intent = new Intent(context, SelfInfoActivity.class);
        intent.putExtra("type", 1);
        context.startActivity(intent);
    }

    /**
     * 功能描述：显示消息通知界面<br>
     * 思路；首先判断蓝牙是否打开、是否已经连接手环，没有则重新连接，否则弹出消息通知界面<br>
     */
    public void showNotice(Activity activity){
        // Each branch takes only one action, so after enabling Bluetooth or starting a reconnect
        // the user must trigger showNotice again to reach the notice screen.
        if(!BluetoothUtils.isBluetoothOpen()){
            BluetoothUtils.openBluetooth(activity);
        }else if(!DevConUtils.instance().isConnected()){
            DevConUtils.instance().connect();
            T.show(context.getString(R.string.connect_device_fail));
        }else {
            context.startActivity(new Intent(context, NoticeActivity.class));
        }
    }

    /**
     * 功能描述：显示目标修改界面<br>
     * 思路；以requestCode 100启动，结果返回给调用的Activity<br>
     */
    public void showMoveTarget(Activity activity){
        Intent intent = new Intent(context, SelfInfoActivity.class);
        intent.putExtra("type", 2);
        // The result is delivered to the given activity's onActivityResult with request code 100;
        // context is only used to build the intent.
        activity.startActivityForResult(intent, 100);
    }

    /**
     * 功能描述：意见反馈<br>
     * 思路；填写表单<br>
     */
    public void feedback(){

        // When offline the feedback page is never opened, and only a toast is shown.
        if(!NetUtils.isConnected(context)){
            T.show(context.getString(R.string.not_net));
            return;
        }

        Map<String, String> extInfo = new HashMap<String, String>();
        //设置反馈页面的主题色
        extInfo.put("themeColor", "#ff222222");
        //设置反馈页面的标题
        extInfo.put("pageTitle", "意见反馈");
        // The UI options must be set before openFeedbackActivity so that the page opens with them.
        FeedbackAPI.setUICustomInfo(extInfo);

        FeedbackAPI.openFeedbackActivity(context);

    }


    /**
     * 功能描述：解绑设备<br>
     */
    public void unBindDeviceDialog(View view, final AccountManager mAccountMgr){
        L.d(TAG,"unBindDeviceDialog");
        // The network is checked only when the user confirms, not when the dialog appears.
        final  PopSureDialog popSureDialog = new PopSureDialog();
        popSureDialog.show(context, view, R.string.device_delete_note,R.string.un_bind);
        popSureDialog.setOnClickListener(new PopSureDialog.OnClickListener() {
            @Override
            public void delete() {
                if(!NetUtils.isConnected(context)){
                    T.show(context.getString(R.string.not_net));
                    return;
                }
                connectDev(mAccountMgr);

            }
        });

    }

    /**
     * Finds the paired device by its stored MAC address. If none is registered, this is handled as
     * already unbound: a toast is shown, all activities close and device search opens.
     */
    void connectDev(AccountManager mAccountMgr){

        L.d(TAG,""+ PersionUtis.persionData.getMacAdress());
        Device dev = DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress());
        if (dev != null) {
            DeviceConnection conn = dev.getDefaultDeviceConnection();
            DeviceBinder binder = dev.getDeviceBinder();
            unBindDev(conn,binder);
        } else {
            L.d(TAG,"未找到对应设备");
            T.show(context.getString(R.string.not_bind_device));
            app.finishAllActivity();
            context.startActivity(new Intent(context, FindDeviceActivity.class));
        }
    }

    /**
     * The upload thread is started and not waited for, so unbinding goes ahead at once while the
     * uploads may still be running.
     */
    private void unBindDev(DeviceConnection conn, DeviceBinder binder) {
        //先同步数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    new SynUtils().uploadStep();
                    new SynUtils().uploadBody();
                    new SynUtils().updateSet(context);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

        // Stored in the field so that whichever callback fires can dismiss it.
        mLoading = LoadDialog.createLoadingDialog(context, context.getString(R.string.note), context.getString(R.string.un_bind_device_ing));
        mLoading.show();

        binder.unbindDevice(conn, new BindingListener() {
            @Override
            public void onSuccess(int responseCode) {
                L.d(TAG,"解绑设备成功");

                if(mLoading!=null){
                    mLoading.dismiss();
                    mLoading = null;
                }

                try{
                    // The device is looked up by MAC again and removed; a failure here is only
                    // printed and doesn't stop the cleanup below.
                    DeviceManager.instance().removeDevice(DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress()));

                    L.d(TAG,"删除成功");
                }catch (Exception e){
                    e.printStackTrace();
                }

                T.show(context.getString(R.string.unbind_success));
                // Cleanup order: clear the stored bind data, finish the activities, open device
                // search, then drop the connection.
                PersionUtis.clearBindData(context);
                app.finishAllActivity();
                context.startActivity(new Intent(context, FindDeviceActivity.class));
                DevConUtils.instance().disconnectCon();
            }

            @Override
            public void onFail(int responseCode) {

                if(mLoading!=null){
                    mLoading.dismiss();
                    mLoading = null;
                }
                L.d(TAG,"解绑设备失败 responseCode = " + responseCode);
                //错误码106按解绑成功处理
                if (responseCode == 106) {
                    T.show(context.getString(R.string.unbind_success));
                    PersionUtis.clearBindData(context);
                    app.finishAllActivity();
                    context.startActivity(new Intent(context, FindDeviceActivity.class));
                    DevConUtils.instance().disconnectCon();
                } else {
                    // For any other code the message comes from CodeUtils, and the bind data and
                    // connection are kept.
                    T.show(CodeUtils.getBindErrorResponse(responseCode));
                }
            }
        });
    }


    /**
     * 功能描述：退出登录弹窗<br>
     * 思路；显示退出登录对话框<br>
     */
    public void showLoginDialog(final Activity activity, View view, final AccountManager mAccountMgr){

        // When offline nothing happens. Otherwise the upload thread starts as soon as the dialog
        // is shown, whether or not the user later confirms.
        if(!NetUtils.isConnected(context)){
            T.show(context.getString(R.string.not_net));
            return;
        }

        //先同步数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    new SynUtils().uploadStep();
                    new SynUtils().uploadBody();
                    new SynUtils().updateSet(context);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
        final PopSureDialog popSureDialog = new PopSureDialog();
        popSureDialog.show(context, view,R.string.logount_sure,R.string.sure);
        popSureDialog.setOnClickListener(new PopSureDialog.OnClickListener() {
            @Override
            public void delete() {
                logout(mAccountMgr,activity);
            }
        });
    }

    /**
     * 功能描述：退出登录操作<br>
     * 思路；退出手机账号的登录<br>
     */
    public void logout(AccountManager mAccountMgr,final Activity act){
        // When the account is not logged in, the account logout is skipped, and the method
        // disconnects, closes all activities and opens the login screen directly.
        if(!mAccountMgr.isLogin()){

            try{
                DevConUtils.instance().disconnectCon();
                app.finishAllActivity();
                context.startActivity(new Intent(context, LoginActivity.class));
            }catch (Exception e){
                e.printStackTrace();
            }

            return;

        }
        // The listener is registered on mAccountMgr before logout(act) is called, so the result
        // reaches this instance.
        AccountManager.LogoutListener mLogOutListener = new AccountManager.LogoutListener() {

            public void onLogoutSuccess() {
                //删除设备
                try{
                    // A failure to find or remove the device is only printed, so logout still goes
                    // on to clear the data.
                    DeviceManager.instance().removeDevice(DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress()));
                    L.d(TAG,"删除成功");
                }catch (Exception e){
                    e.printStackTrace();
                }

                // This second try block is separate, so the user still reaches the login screen
                // even when device removal failed.
                try{
                    PersionUtis.clearBindData(context);
                    DevConUtils.instance().disconnectCon();
                    app.finishAllActivity();
                    context.startActivity(new Intent(context, LoginActivity.class));
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            public void onLogoutFailed(int i, String s) {
                L.d("退出登录失败,i = "+i+" , s = "+s);
                if (i == 10010) {
                    //退出失败网络问题
                    T.show(context.getString(R.string.logout_fail_not_net));
                } else {
                    // 未知错误,错误码为 i
                    T.show(context.getString(R.string.logout_fail));
                }
            }
        };
        // The listener must be set before logout(act), or the result callbacks would go to
        // whatever listener was set earlier.
        mAccountMgr.setLogoutListener(mLogOutListener);
        mAccountMgr.logout(act);
    }

    /**
     * 功能描述：获取时区文字，可以根据当前语言获取<br>
     */
    public String getSecondCity(Context context, String id){

        // Scans assets/timezones.xml for the first timezone element whose id attribute equals id.
        // When the Language_type string is "1" it returns the element text whole; otherwise it
        // returns id, a comma and the second comma-separated field of the text, so id "X" with
        // text "a,b" gives "X,b". It returns "" when nothing matches or anything throws.
        try {

            String abResult = "";
            InputStream instream = context.getAssets().open("timezones.xml");

            //创建一个解析xml的对象
            XmlPullParser parser = Xml.newPullParser();
            //解析文件流
            parser.setInput(instream, "UTF-8");
            // name : 要解析的xml的标签名   text:解析的内容
            String name = "";

            //1.获取当前解析的事件
            int event = parser.getEventType();
            //循环解析，直到文档结束
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        //标签名
                        name = parser.getName();
                        if(name.equals("timezone")){
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the following next() continues after this element.
                            String idRes =  parser.getAttributeValue(null,"id");;
                            String text =  parser.nextText();
                            //找到与id对应的时区
                            if(idRes.equals(id)){
                                // The stream is closed before returning because the match ends the
                                // scan.
                                instream.close();
                                if(context.getString(R.string.Language_type).equals("1")){
                                    abResult = text;
                                }else{
                                    String[] str1 = text.split(",");
                                    // Text without a comma makes str1[1] throw; the catch below
                                    // handles it and "" is returned.
                                    abResult = idRes + "," + str1[1];
                                }

                                return abResult;
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                event = parser.next();
            }//end while

            if(instream!=null){
                instream.close();
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // Also reached after a full scan with no matching id.
        return "";
    }
}
