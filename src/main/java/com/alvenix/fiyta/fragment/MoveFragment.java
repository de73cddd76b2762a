/*
 * Shows the wearer's step count, distance and calories for today, the current week and the current
 * month, pulling step data from a connected watch over Bluetooth. Requests are queued through
 * SendDataUtils, and their replies come back as EventSendData events on the EventBus, where
 * onEventMainThread chains them. The today request leads to a seven-day request, whose daily
 * totals are stored as StepData rows that getWeekData and getMonthData read back. A Handler tick
 * polls the watch for the current hour whenever no request is in flight, using the shared
 * isSendDataing flag. In each of the three metric groups, the disabled period label marks the
 * period on screen, and refreshView uses this to redraw after new data arrives.
 */
package com.alvenix.fiyta.fragment;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.ActUtils.StepUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.activity.LazyFragment;
import com.alvenix.fiyta.activity.SelfInfoActivity;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.SendData;
import com.alvenix.fiyta.bean.StepData;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.consts.TypeCode;
import com.alvenix.fiyta.event.EventGoalData;
import com.alvenix.fiyta.event.EventSendData;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.utils.TimeProcess;
import com.alvenix.fiyta.views.LoadDialog;
import com.alvenix.fiyta.views.RoundView;
import com.alvenix.fiyta.views.TargetView;
import com.yunos.cloudkit.tools.CKUserTrackUtils;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class MoveFragment extends LazyFragment {

    RoundView roundView;
    private SwipeRefreshLayout srlMove;

    TextView todayPaceTextView;
    TextView weekPaceTextView;
    TextView monthPaceTextView;
    TextView todayMileageTextView;
    TextView weekMileageTextView;
    TextView monthMileageTextView;
    TextView todayConsumeTextView;
    TextView weekConsumeTextView;
    TextView monthConsumeTextView;

    TextView tv_step;
    TextView tv_step_goal;
    TextView tv_mileage;
    TextView tv_mileage_goal;
    TextView tv_consume;
    TextView tv_consume_goal;

    TargetView paceTargetView;
    TargetView mileageTargetView;

    View view;
    BaseApplication app;
    android.os.Handler tickHandler;

    /**
     * Today's hourly bars, each a 0–10 scale level computed in getDayData; todays holds the raw
     * hourly step counts and totalToday their sum.
     */
    int[] todayScaleDatas = new int[24];
    List<Integer> todays = new ArrayList<>();
    int totalToday=0;

    /**
     * Seven daily scale levels for the week built by getWeekData, with weekDetails holding the raw
     * counts and totalWeek their sum.
     */
    int[] weekScaleDatas = new int[7];
    List<Integer> weekDetails = new ArrayList<>();
    int totalWeek=0;

    /**
     * Sized to the number of days in the current month, first in lazyLoad and again on every
     * getMonthData call; it stays null until one of them runs.
     */
    int[] monthScaleDatas;
    List<Integer> monthDetails = new ArrayList<>();
    int totalMonth=0;

    /**
     * Starts true so that only the first lazyLoad while visible triggers the full watch fetch; it
     * is then set false and never reset here.
     */
    private boolean isPrepared = true; // 视图是否准备完毕
    private static final String TAG = "MoveFragment";
    /**
     * Loading dialog shown while the today and seven-day requests run; the seven-day reply
     * handling dismisses it and clears the field.
     */
    Dialog mLoading;
    /**
     * Keeps the inflated root in view so that initUI can look up the child widgets from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_move,container,false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initUI must run before initValue, because getStep inside initValue writes into the views
        // that initUI looks up.
        initUI();
        initValue();

    }

    /**
     * Every call restarts the polling tick and reports the page; only the first call made while
     * visible also sizes the month array and starts the today fetch from the watch.
     */
    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible) {
            startGetStep();
            pageEnter();
            return;
        }
        isPrepared = false;

        // The month array is sized before the fetch so that refreshView and the click handler can
        // read its length before getMonthData has run.
        int size = TimeProcess.getMaxDay();
        monthScaleDatas = new int[size];
        getDayDataFromWatch();
        startGetStep();
        pageEnter();
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
        stopGetStep();
        pageLeave();
    }


    /**
     * Selects the today period in all three groups at once, which disables the three today labels
     * so that refreshView keeps redrawing today.
     */
    private void getStep(){

        showStep(todayPaceTextView,todayScaleDatas,totalToday,1,false);
        showMileage(todayMileageTextView,todayScaleDatas,totalToday,1,false);
        showConsume(todayConsumeTextView,todayScaleDatas,totalToday,1);

    }

    /**
     * Redraws only the selected period of each group, found by its disabled label, so new data
     * does not switch the user's chosen tab; the index passed as size gives the goal multiplier.
     */
    private void refreshView(){

        if (! todayPaceTextView.isEnabled())
            showStep(todayPaceTextView,todayScaleDatas,totalToday,1,true);

        if (! weekPaceTextView.isEnabled())
            showStep(weekPaceTextView,weekScaleDatas,totalWeek,weekScaleDatas.length,true);

        if (! monthPaceTextView.isEnabled())
            showStep(monthPaceTextView,monthScaleDatas,totalMonth,monthScaleDatas.length,true);

        if (! todayMileageTextView.isEnabled())
            showMileage(todayMileageTextView,todayScaleDatas,totalToday,1,true);

        if (! weekMileageTextView.isEnabled())
            showMileage(weekMileageTextView,weekScaleDatas,totalWeek,weekScaleDatas.length,true);

        if (! monthMileageTextView.isEnabled())
            showMileage(monthMileageTextView,monthScaleDatas,totalMonth,monthScaleDatas.length,true);

        if (! todayConsumeTextView.isEnabled())
            showConsume(todayConsumeTextView,todayScaleDatas,totalToday,1);

        if (! weekConsumeTextView.isEnabled())
            showConsume(weekConsumeTextView,weekScaleDatas,totalWeek,weekScaleDatas.length);

        if (! monthConsumeTextView.isEnabled())
            showConsume(monthConsumeTextView,monthScaleDatas,totalMonth,monthScaleDatas.length);


    }


    /**
     * Turns the raw today and hourly replies into stored values before getDayData reads them.
     */
    StepUtils stepUtils = new StepUtils();
    /**
     * Besides opening settings, each label click selects that period for its own group only,
     * passing 1, 7 or the month's day count as the goal multiplier.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.ivSet:
                    Intent intent = new Intent(getActivity(), SelfInfoActivity.class);
                    intent.putExtra("type",2);
                    startActivity(intent);
                    break;
                case R.id.todayPaceTextView:
                    showStep(todayPaceTextView,todayScaleDatas,totalToday,1,false);
                    break;
                case R.id.weekPaceTextView:
                    showStep(weekPaceTextView,weekScaleDatas,totalWeek,weekScaleDatas.length,false);
                    break;
                case R.id.monthPaceTextView:
                    showStep(monthPaceTextView,monthScaleDatas,totalMonth,monthScaleDatas.length,false);
                    break;
                case R.id.todayMileageTextView:
                    showMileage(todayMileageTextView,todayScaleDatas,totalToday,1,false);
                    break;
                case R.id.weekMileageTextView:
                    showMileage(weekMileageTextView,weekScaleDatas,totalWeek,weekScaleDatas.length,false);
                    break;
                case R.id.monthMileageTextView:
                    showMileage(monthMileageTextView,monthScaleDatas,totalMonth,monthScaleDatas.length,false);
                    break;
                case R.id.todayConsumeTextView:
                    showConsume(todayConsumeTextView,todayScaleDatas,totalToday,1);
                    break;
                case R.id.weekConsumeTextView:
                    showConsume(weekConsumeTextView,weekScaleDatas,totalWeek,weekScaleDatas.length);
                    break;
                case R.id.monthConsumeTextView:
                    showConsume(monthConsumeTextView,monthScaleDatas,totalMonth,monthScaleDatas.length);
                    break;
            }
        }
    };

    /**
     * isAnimation is not read; the integer is written directly as text.
     */
    private void setIntAnimatoTextView(TextView tv, int end, boolean isAnimation) {
        tv.setText(""+end);
    }

    private void setFloatAnimatoTextView(TextView tv, float end, boolean isAnimation) {
        // Two decimals in the default locale, so 2.1 shows as "2.10".
        DecimalFormat df = new DecimalFormat("0.00");
        tv.setText(df.format(end));
    }

    /**
     * Feeds data to paceTargetView, the period total to tv_step, and a goal of daily goal × size;
     * a daily goal of 8000 reads 56000 for the week. Re-enabling all three labels and then
     * disabling tv leaves only the chosen period disabled. A goal that is not an integer throws
     * inside the try after the bars, total and label state are already updated, so the goal text
     * keeps its old value.
     */
    private void showStep(TextView tv,int[] data,int total,int size,boolean isAnimation){

        try {
            paceTargetView.setDatas(data);
            setIntAnimatoTextView(tv_step, total,isAnimation);
            setPaceStatus();
            tv.setEnabled(false);
            if (TextUtils.isEmpty(PersionUtis.persionData.getBodyData().getLevel())){
                tv_step_goal.setText(getString(R.string.aims)+"0");
            }else{
                tv_step_goal.setText(getString(R.string.aims)+Integer.valueOf(PersionUtis.persionData.getBodyData().getLevel())*size);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Shows total distance from getMileage; the goal comes from getDayMileage, which rounds one
     * day's goal distance to two decimals before multiplying by size.
     */
    private void showMileage(TextView tv,int[] data,int total,int size,boolean isAnimation){

        try {
            mileageTargetView.setDatas(data);
            setFloatAnimatoTextView(tv_mileage, getMileage(total),isAnimation);
            setMileageStatus();
            tv.setEnabled(false);
            if (TextUtils.isEmpty(PersionUtis.persionData.getBodyData().getLevel())){
                tv_mileage_goal.setText(getString(R.string.aims)+"0");
            }else {
                DecimalFormat df = new DecimalFormat("0.00");
                String mil = df.format(getDayMileage(Integer.valueOf(PersionUtis.persionData.getBodyData().getLevel()),size));
                tv_mileage_goal.setText(getString(R.string.aims)+mil);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Unlike the other two groups, every update here comes after the goal check. An empty goal
     * still shows calories with a goal of 0 from getOneDayCalories, while a non-numeric goal skips
     * the whole update.
     */
    private void showConsume(TextView tv,int[] data,int total,int size){

        try {
            int kcal = getCalories(total);
            if (! TextUtils.isEmpty(PersionUtis.persionData.getBodyData().getLevel())){
                // only validates the goal; a bad value skips the update below
                Integer.valueOf(PersionUtis.persionData.getBodyData().getLevel());
            }
            int goal = getOneDayCalories() * size;
            tv_consume.setText(""+kcal);
            tv_consume_goal.setText(getString(R.string.aims)+goal);
            roundView.setDatas(data);
            setConsumeStatus();
            tv.setEnabled(false);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Re-enables all three pace labels; showStep then disables the chosen one, and
     * setMileageStatus and setConsumeStatus do the same for their groups.
     */
    public void setPaceStatus(){
        todayPaceTextView.setEnabled(true);
        weekPaceTextView.setEnabled(true);
        monthPaceTextView.setEnabled(true);
    }
    public void setMileageStatus(){
        todayMileageTextView.setEnabled(true);
        weekMileageTextView.setEnabled(true);
        monthMileageTextView.setEnabled(true);
    }

    public void setConsumeStatus(){
        todayConsumeTextView.setEnabled(true);
        weekConsumeTextView.setEnabled(true);
        monthConsumeTextView.setEnabled(true);
    }

    /**
     * True while a step request is queued or awaiting a reply; the tick polls only when it is
     * false.
     */
    boolean isSendDataing = false;
    /**
     * Dispatches step replies by the TypeCode they were sent with: today leads to the seven-day
     * request, seven-day stores past days and closes the dialog, and refresh-today and
     * refresh-hour feed the polling loop.
     */
    public void onEventMainThread(EventSendData eventSendData){
        if (eventSendData.getCategory() == SendCategory.CATEGORY_STEP){//运动推送

            // Any step reply, successful or not, clears the in-flight flag so the tick can poll
            // again.
            isSendDataing = false;
            try {
                // Parsed only for logging; a reply without content.step prints a stack trace and
                // handling continues.
                JSONObject jsonObject = new JSONObject(eventSendData.getContent());
                String data = jsonObject.getJSONObject("content")
                        .getString("step");
                L.d(TAG,"type = "+eventSendData.getType() +" , " +data.length()+" , "+eventSendData.getContent());
            }catch (Exception e){
                e.printStackTrace();
            }

            // A failed today reply still redraws from stored data and moves on to the seven-day
            // request, so the chain continues toward the step that closes the dialog.
            if (eventSendData.getType() == TypeCode.MOVE_GET_TODAY){//获取当天数据
                if (eventSendData.isSuccess()){
                    stepUtils.getDealWithDayData(getActivity(),eventSendData.getContent());
                    getDayData();
                    getWeekDataFromWatch();

                }else{
                    //设备返回数据解析失败
                    getDayData();
                    getWeekDataFromWatch();
                }

            }else if (eventSendData.getType() == TypeCode.MOVE_GET_SEVEN_DAY){//获取最近7天数据
                if (eventSendData.isSuccess()){
                    try {
                        JSONObject jsonObject = new JSONObject(eventSendData.getContent());
                        String data = jsonObject.getJSONObject("content")
                                .getString("step");

                        // The reply must hold seven values of six hex digits each (7 × 6 = 42);
                        // any other length ends the refresh here without a toast.
                        if (data.length() != 42) {
                            Log.d(TAG, "7天数据获取异常");
                            srlMove.setRefreshing(false);
                            if (mLoading != null) {
                                mLoading.dismiss();
                                mLoading = null;
                                L.d(TAG, "运动弹框关");
                            }
                            return;
                        }

                        //提取前六天的走步
                        String startTime = TimeProcess.getSevenStartDay();
                        // Each day is six hex digits, so "0003E8" parses to 1000. Only the first
                        // six values are stored, dated from getSevenStartDay onward, with isToday
                        // false so that a zero never overwrites a stored count.
                        int span = 6;
                        for (int i = 0; i < 6; i++) {
                            int iWeek = Integer.parseInt(data.substring(i * span, (i + 1) * span), 16);
                            String nDay = TimeProcess.getDay(startTime, i);
                            saveInSQL(iWeek, nDay, false);
                        }

                        // These rebuild the week and month arrays and totals but not the views;
                        // the new values appear on the next refreshView or tab click.
                        getWeekData();
                        getMonthData();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }else{
                    T.show(getString(R.string.get_step_error));
                }
                // Reached on success, parse error or failed reply alike: it stops the
                // pull-to-refresh spinner and closes the loading dialog.
                srlMove.setRefreshing(false);

                if (mLoading != null) {
                    mLoading.dismiss();
                    mLoading = null;
                    L.d(TAG, "运动弹框关");
                }
            }else if (eventSendData.getType() == TypeCode.MOVE_REFRESH_TODAY) {//定时获取当天的
                // Reply to the fallback request queued from the hourly branch; on success it is
                // processed like the initial today reply but does not start a seven-day request.
                if (eventSendData.isSuccess()){
                    stepUtils.getDealWithDayData(getActivity(),eventSendData.getContent());
                    getDayData();
                }else{
                    //设备返回数据解析失败
                    L.d(TAG, "refreshStep onFail:");
                }
            }else if (eventSendData.getType() == TypeCode.MOVE_REFRESH_HOUR){//刷新小时数据

                if (eventSendData.isSuccess()){
                    L.d(TAG,"刷新小时数据成功");
                    // Reports whether the hourly reply could be merged. When it could not, a full
                    // today request tagged MOVE_REFRESH_TODAY is queued instead, and the flag
                    // stays set until that reply arrives.
                    boolean isSuccess = stepUtils.getDealWithHourData(getActivity(),eventSendData.getContent());
                    if (isSuccess){
                        getDayData();
                    }else {
                        L.d(TAG,"重新获取当天数据");
                        if (BluetoothUtils.isBluetoothOpen()){
                            if (DevConUtils.instance().isConnected()){
                                isSendDataing = true;
                                JSONObject jsonObject = JsonUtils.getStepDeviceSendFromApp(TimeProcess.getTodayStartTime());
                                if (jsonObject != null) {

                                    SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_STEP, true, TypeCode.MOVE_REFRESH_TODAY);
                                    SendDataUtils.instance().addSendData(sendData);
                                }else {
                                    isSendDataing = false;
                                }
                            }
                        }

                    }

                }
            }

        }
    }


    /**
     * Starts the load chain from lazyLoad or a pull-to-refresh. Without Bluetooth or a connection
     * it only stops the spinner and prompts; otherwise it shows the dialog and queues the today
     * request.
     */
    private void getDayDataFromWatch(){
        if (!BluetoothUtils.isBluetoothOpen()) {
            srlMove.setRefreshing(false);
            BluetoothUtils.openBluetooth(getActivity());
        } else if (!DevConUtils.instance().isConnected()) {
            srlMove.setRefreshing(false);
            T.show(getString(R.string.connect_device_fail));
        } else{
            isSendDataing = true;
            JSONObject jsonObject = JsonUtils.getStepDeviceSendFromApp(TimeProcess.getTodayStartTime());
            if (jsonObject == null) {
                srlMove.setRefreshing(false);
                isSendDataing = false;
                T.show(getString(R.string.json_data_error));
                return;
            }

            // A second pull while the dialog is showing keeps the existing dialog but still queues
            // another today request.
            if (mLoading != null && mLoading.isShowing()) {
                L.d(TAG, "重复刷新");
            } else {
                mLoading = LoadDialog.createLoadingDialog(getActivity(), getString(R.string.note), getString(R.string.get_step_ing));
                mLoading.show();
                L.d(TAG, "运动弹框开");
            }

            SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_STEP, true,TypeCode.MOVE_GET_TODAY);
            SendDataUtils.instance().addSendData(sendData);
        }
    }

    /**
     * Called only from the today-reply branch, so the Bluetooth and connection checks are not
     * repeated here. A null request ends the chain and dismisses the dialog without clearing
     * mLoading; getDayDataFromWatch copes with this through its isShowing check.
     */
    private void getWeekDataFromWatch() {

        JSONObject jsonObject = JsonUtils.getStepDeviceSendFromApp(TimeProcess.getSevenStartDay());
        isSendDataing = true;
        if (jsonObject == null) {
            isSendDataing = false;
            srlMove.setRefreshing(false);
            if (mLoading != null) {
                mLoading.dismiss();
                L.d(TAG, "运动弹框关");
            }

            T.show(getString(R.string.json_data_error));
            return;
        }

        SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_STEP, true,TypeCode.MOVE_GET_SEVEN_DAY);
        SendDataUtils.instance().addSendData(sendData);

    }


    /**
     * Keeps one row per date and user. A missing row is inserted with any count, today's row is
     * always overwritten, and a past day is updated only with a non-zero count, so 0 from the
     * watch keeps what was stored.
     */
    private void saveInSQL(int iWeek,String nDay,boolean isToday){
        StepData sqlData = DataSupport.where("date = ? and userId = ?", nDay,
                PersionUtis.persionData.getUserId()).findFirst(StepData.class);
        if (sqlData == null) {
            StepData stepData = new StepData();
            stepData.setDate(nDay);
            stepData.setStepNumber(iWeek);
            stepData.setUserId(PersionUtis.persionData.getUserId());
            stepData.save();
            Log.d(TAG, nDay + " = " + iWeek);
        } else {
            if (isToday){
                ContentValues values = new ContentValues();
                values.put("stepNumber", iWeek);
                DataSupport.update(StepData.class, values, sqlData.getId());
            }else {
                if (iWeek != 0) {
                    ContentValues values = new ContentValues();
                    values.put("stepNumber", iWeek);
                    DataSupport.update(StepData.class, values, sqlData.getId());
                }
            }


        }
    }
    //获得24小时的数据
    public void getDayData(){
        // Rebuilds today's hourly bars and total from the hex string in PersionUtis.persionData,
        // stores the total, then recomputes week and month so that they include today's new count.
        try {
            totalToday = 0;
            // The hourly string is used only when it is non-empty and stamped with today's start
            // time. Otherwise only week and month are recomputed, and the early return skips
            // refreshView.
            String data = PersionUtis.persionData.getRealStepValue();
            boolean isGet;
            if (TextUtils.isEmpty(data))
                isGet = false;
            else if (TimeProcess.getTodayStartTime().equals(PersionUtis.persionData.getDateStep())){
                isGet = true;
            }else
                isGet = false;

            if (!isGet){
                getWeekData();
                getMonthData();
                return;
            }

            todays.clear();
            todayScaleDatas = new int[24];

            int span = 6;
            String goal = PersionUtis.persionData.getBodyData().getLevel();
            boolean hasGoal = !TextUtils.isEmpty(goal);
            // Each hour is scaled against a sixteenth of the daily goal. With a goal of 8000,
            // level is 500, so an hour of 250 steps gives 250 × 10 / 500 + 1 = 6, and 450 steps or
            // more reach the cap of 10.
            int level = hasGoal ? Integer.valueOf(goal) / 16 : 0;

            StringBuilder sb = new StringBuilder();
            // Six hex digits per hour; characters beyond the last full group of six are ignored.
            for (int i = 0; i < data.length() / span; i++) {
                int iHour = Integer.parseInt(data.substring(i * span, (i + 1) * span), 16);
                sb.append(iHour + ",");

                todays.add(iHour);
                totalToday += iHour;
            }


            L.d(TAG,sb.toString());

            for (int i= 0;i<todays.size();i++){
                if (todays.get(i) == 0 || !hasGoal){
                    todayScaleDatas[i] = 0;
                }else{
                    int scale = (todays.get(i) * 10 / level) + 1;
                    if (scale > 10)
                        scale = 10;
                    if (scale < 0)
                        scale = 0;
                    todayScaleDatas[i] = scale;
                }
            }

            // The first eight characters of the current time form the date key, and isToday true
            // makes the running total overwrite today's row.
            String nowDay = TimeProcess.getNowTime().substring(0,8);
            saveInSQL(totalToday,nowDay,true);

            getWeekData();
            getMonthData();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Runs after the try even when parsing threw, so the screen is redrawn with whatever was
        // computed.
        refreshView();
    }

    //获得7天的数据
    private void getWeekData(){
        // Reads seven stored days starting at getWeekStartTime; a day with no row counts as 0.
        try {
            totalWeek = 0;
            String startTime = TimeProcess.getWeekStartTime();
            weekDetails.clear();
            weekScaleDatas = new int[7];
            String goal = PersionUtis.persionData.getBodyData().getLevel();
            boolean hasGoal = !TextUtils.isEmpty(goal);
            int level = hasGoal ? Integer.valueOf(goal) : 0;
            StringBuilder sb = new StringBuilder();

            // Set once today's row is seen, so rows dated after today are read as 0; today's own
            // count is kept.
            boolean isFuture = false;
            for (int i= 0;i<7;i++){
                String nDay = TimeProcess.getDay(startTime,i);
                StepData stepData = DataSupport.where("userId=? and date=?", PersionUtis.persionData.getUserId(),
                        nDay).findFirst(StepData.class);
                int iWeek = 0;
                if (stepData != null){
                    sb.append(stepData.toString()+",");
                    iWeek = stepData.getStepNumber();

                    if (isFuture){
                        iWeek = 0;
                        Log.d(TAG,"未来数据取0");
                    }else if (TimeProcess.getTodayDate().equals(nDay)){
                        Log.d(TAG,"这是当天数据");
                        isFuture = true;
                    }

                }

                weekDetails.add(iWeek);

                totalWeek += iWeek;
            }
            Log.d(TAG,sb.toString());

            for (int i= 0;i<weekDetails.size();i++){

                if (weekDetails.get(i) == 0 || !hasGoal)
                    weekScaleDatas[i] = 0;
                else{
                    // Scaled against the full daily goal: 4000 steps with a goal of 8000 gives
                    // 4000 × 10 / 8000 + 1 = 6, while 9000 steps would give 12, capped at 10.
                    int scale = (weekDetails.get(i) * 10 / level) + 1;
                    if (scale > 10)
                        scale = 10;
                    weekScaleDatas[i] = scale;
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    //获得本月的数据
    private void getMonthData(){

        // Works like getWeekData but covers getMaxDay days from getMonthStartTime, replacing
        // monthScaleDatas with a fresh array of that size.
        try {

            StringBuilder sb = new StringBuilder();
            String startTime = TimeProcess.getMonthStartTime();
            monthDetails.clear();
            totalMonth = 0;
            int size = TimeProcess.getMaxDay();
            String goal = PersionUtis.persionData.getBodyData().getLevel();
            boolean hasGoal = !TextUtils.isEmpty(goal);
            int level = hasGoal ? Integer.valueOf(goal) : 0;
            monthScaleDatas = new int[size];
            boolean isFuture = false;
            for (int i= 0;i<size;i++){
                String nDay = TimeProcess.getDay(startTime,i);
                StepData stepData = DataSupport.where("userId=? and date=? ", PersionUtis.persionData.getUserId(),nDay)
                        .findFirst(StepData.class);
                int iWeek = 0;
                if (stepData != null){
                    sb.append(stepData.toString()+" , ");

                    if (isFuture){
                        iWeek = 0;
                        Log.d(TAG,"未来数据取0");
                    }else if (TimeProcess.getTodayDate().equals(nDay)){
                        isFuture = true;
                        iWeek = stepData.getStepNumber();
                        Log.d(TAG,"这是当天数据");
                    }else {
                        iWeek = stepData.getStepNumber();
                    }
                }

                monthDetails.add(iWeek);
                totalMonth += iWeek;
            }
            Log.d(TAG,sb.toString());

            for (int i= 0;i<monthDetails.size();i++){
                if (monthDetails.get(i) == 0 || !hasGoal)
                    monthScaleDatas[i] = 0;
                else
                {
                    int scale = ((monthDetails.get(i) * 10 / level) + 1);
                    if (scale > 10)
                        scale = 10;

                    monthScaleDatas[i] = scale;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Each step counts as height × 0.01 × 0.4, scaled by 0.001. With height 175, 3000 steps give
     * 3000 × 175 × 0.004 × 0.001 = 2.1.
     */
    public float getMileage(int step){
        return step * Float.valueOf(PersionUtis.persionData.getBodyData().getHeight()) *
                0.01f * 0.4f*0.001f;
    }

    public float getDayMileage(int step,int daySize){
        // Locale.US forces a '.' separator so Float.valueOf can parse the rounded text; a
        // comma-decimal locale would make the parse fail.
        DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        String mil = df.format(getMileage(step));
        return Float.valueOf(mil)*daySize;
    }

    //消耗卡路里
    public int getCalories(int step){
        // Distance as in getMileage divided by 5, times weight and k, then truncated. With 3000
        // steps, height 175 and weight 70: 2.1 / 5 = 0.42, × 70 = 29.4, × 6.2499995 ≈ 183.75,
        // giving 183. Any parse failure returns 0.
        float k = 6.2499995f;
        try{
            double time = step*Float.valueOf(PersionUtis.persionData.getBodyData().getHeight())*0.01
                    *0.4/1000/5;
            return (int)(time*Float.valueOf(PersionUtis.persionData.getBodyData().getWeight())*k);
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Uses the same formula with the daily goal as the step count; an empty or non-numeric goal
     * returns 0.
     */
    public int getOneDayCalories(){
        float k = 6.2499995f;
        try{
            double time = Integer.valueOf(PersionUtis.persionData.getBodyData().getLevel())
                    *Float.valueOf(PersionUtis.persionData.getBodyData().getHeight())*0.01
                    *0.4/1000/5;
            return (int)(time*Float.valueOf(PersionUtis.persionData.getBodyData().getWeight())*k);
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initValue so that the fragment stops receiving step and
        // goal events.
        EventBus.getDefault().unregister(this);

    }

    /**
     * The first poll runs 5 s after start; after that, tickRunnable reposts itself every second.
     */
    private void startGetStep(){

        tickHandler = new android.os.Handler();
        tickHandler.postDelayed(tickRunnable,5000);
    }

    private void stopGetStep(){

        if (tickHandler != null) {
            tickHandler.removeCallbacks(tickRunnable);
        }
    }

    /**
     * Reschedules itself even when it skips, so polling continues until stopGetStep removes it.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            L.d(TAG,"isSendDataing = "+isSendDataing);
            if (!isSendDataing){
                refreshStep();
            }

            tickHandler.postDelayed(tickRunnable,1000);
        }
    };

    /**
     * Does nothing when Bluetooth is off or the watch is disconnected; the flag stays clear so the
     * next tick tries again.
     */
    private void refreshStep(){
        if (BluetoothUtils.isBluetoothOpen()){
            if (DevConUtils.instance().isConnected()){
                isSendDataing = true;
                JSONObject jsonObject = JsonUtils.getStepDeviceSendFromApp(TimeProcess.getNowStartTime());
                if (jsonObject != null) {
                    SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_STEP, true,TypeCode.MOVE_REFRESH_HOUR);
                    SendDataUtils.instance().addSendData(sendData);
                }else {
                    isSendDataing = false;
                }
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the tick; onResume restarts it only while the fragment is visible.
        stopGetStep();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isVisible)
            startGetStep();
    }

    /**
     * A goal change recomputes all periods from stored data and switches every group back to
     * today, so goals and bars reflect the new level.
     */
    public void onEventMainThread(EventGoalData eventGoalData){

        getDayData();
        getStep();
    }


    private void initValue(){
        // Registers for the EventBus; onDestroy unregisters.
        EventBus.getDefault().register(this);

        app = (BaseApplication) getActivity().getApplication();
        getStep();

    }

    /**
     * Binds every period label to the shared click listener and wires pull-to-refresh to the same
     * watch fetch that lazyLoad starts.
     */
    private void initUI(){
        view.findViewById(R.id.ivSet).setOnClickListener(onClickListener);
        paceTargetView = (TargetView) view.findViewById(R.id.paceTargetView);
        todayPaceTextView = (TextView) view.findViewById(R.id.todayPaceTextView);
        todayPaceTextView.setOnClickListener(onClickListener);
        weekPaceTextView = (TextView) view.findViewById(R.id.weekPaceTextView);
        weekPaceTextView.setOnClickListener(onClickListener);
        monthPaceTextView = (TextView) view.findViewById(R.id.monthPaceTextView);
        monthPaceTextView.setOnClickListener(onClickListener);
        tv_step = (TextView) view.findViewById(R.id.tv_step);
        tv_step_goal = (TextView) view.findViewById(R.id.tv_step_goal);

        mileageTargetView = (TargetView) view.findViewById(R.id.mileageTargetView);
        todayMileageTextView = (TextView) view.findViewById(R.id.todayMileageTextView);
        todayMileageTextView.setOnClickListener(onClickListener);
        weekMileageTextView = (TextView) view.findViewById(R.id.weekMileageTextView);
        weekMileageTextView.setOnClickListener(onClickListener);
        monthMileageTextView = (TextView) view.findViewById(R.id.monthMileageTextView);
        monthMileageTextView.setOnClickListener(onClickListener);
        tv_mileage = (TextView) view.findViewById(R.id.tv_mileage);
        tv_mileage_goal = (TextView) view.findViewById(R.id.tv_mileage_goal);

        roundView = (RoundView) view.findViewById(R.id.roundView);
        todayConsumeTextView = (TextView) view.findViewById(R.id.todayConsumeTextView);
        todayConsumeTextView.setOnClickListener(onClickListener);
        weekConsumeTextView = (TextView) view.findViewById(R.id.weekConsumeTextView);
        weekConsumeTextView.setOnClickListener(onClickListener);
        monthConsumeTextView = (TextView) view.findViewById(R.id.monthConsumeTextView);
        monthConsumeTextView.setOnClickListener(onClickListener);
        tv_consume = (TextView) view.findViewById(R.id.tv_consume);
        tv_consume_goal = (TextView) view.findViewById(R.id.tv_consume_goal);


        srlMove = (SwipeRefreshLayout) view.findViewById(R.id.srlMove);

        srlMove.setColorSchemeColors(Color.BLACK);
        srlMove.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDayDataFromWatch();
            }
        });
    }


    //00$00$00
    private void pageEnter(){
        // Joins the today, week and month values with "$" for steps, distance and calories, and
        // reports them with the goal under Page_Sport. The totals are those already in the fields,
        // since the watch replies arrive later.
        String step = totalToday+"$"+totalWeek+"$"+totalMonth;
        String mileage = getMileage(totalToday)+"$"+getMileage(totalWeek)+"$"+getMileage(totalMonth);
        String consume = getCalories(totalToday)+"$"+getCalories(totalWeek)+"$"+getCalories(totalMonth);
        Map<String,String> map = new HashMap<>();
        map.put("step",step);
        map.put("mileage",mileage);
        map.put("consume",consume);
        map.put("goal",PersionUtis.persionData.getBodyData().getLevel());
        CKUserTrackUtils.pageEnter("Page_Sport",map);
        L.d(TAG,step);
        L.d(TAG,mileage);
        L.d(TAG,consume);

    }

    private void pageLeave(){
        // Closes the Page_Sport tracking page opened by pageEnter.
        CKUserTrackUtils.pageLeave("Page_Sport");
    }
}
