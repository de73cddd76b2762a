/*
 * Lets the user pick a time on three cyclic wheels (hours, half-minute steps and third-second
 * steps), shows the choice on an analog clock view, and queues it for the connected device through
 * the shared send queue. On creation it queues a CATEGORY_SEND_TIME message built from "1" and
 * shows a loading dialog. Confirming queues the chosen time and sets isStop. onDestroy queues the
 * same kind of message built from "0". All sends share one category, so onEvent tells EventBus
 * replies apart only by isStop: a success before confirming just closes the dialog, and a success
 * after confirming also closes the screen.
 */
package com.alvenix.fiyta.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.SendData;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.event.EventSendData;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.views.LoadDialog;
import com.alvenix.fiyta.views.QAnalogClock;
import com.alvenix.fiyta.wheelview.ArrayWheelAdapter;
import com.alvenix.fiyta.wheelview.OnWheelChangedListener;
import com.alvenix.fiyta.wheelview.WheelView;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/*
* 设置时间
*
* */
public class SetTimeActivity extends BaseActivity {

    private static final String TAG = "SetTimeActivity";

    BaseApplication app;

    /**
     * Set only once the chosen time has actually been queued; it decides whether a successful
     * reply closes the screen.
     */
    private boolean isStop = false;


    //时
    String[] hours = new String[12];
    //分
    String[] mins = new String[120];
    //秒
    String[] seconds = new String[180];

    private WheelView wheelview1;
    private WheelView wheelview2;
    private WheelView wheelview3;

    /**
     * These hold the selected wheel indexes, not clock values: min counts half minutes (0 to 119)
     * and sencod counts thirds of a second (0 to 179).
     */
    int hour = 0;
    int min = 0;
    int sencod = 0;

    QAnalogClock timeClock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (BaseApplication) getApplication();
        setContentView(R.layout.activity_set_time);
        EventBus.getDefault().register(this);
        initUI();
        initHour();
        initMin();
        initSecond();
        stopTime();
    }

    private void initUI() {
        timeClock = (QAnalogClock) findViewById(R.id.timeClock);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.set_time);
        findViewById(R.id.tvConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendTime();
            }
        });


        // These are static fields, so the sizes apply to every WheelView; they are set before any
        // wheel here gets its adapter.
        WheelView.TEXT_SIZE = (int) getResources().getDimension(R.dimen.clock_calendar_sizea);
        WheelView.ADDITIONAL_ITEM_HEIGHT = (int) getResources().getDimension(R.dimen.clock_item_height2);

        wheelview1 = (WheelView) findViewById(R.id.wheelview1);
        wheelview2 = (WheelView) findViewById(R.id.wheelview2);
        wheelview3 = (WheelView) findViewById(R.id.wheelview3);

        wheelview1.setVisibleItems(3);
        wheelview2.setVisibleItems(3);
        wheelview3.setVisibleItems(3);


        wheelview1.addChangingListener(onWheelChangedListener);
        wheelview2.addChangingListener(onWheelChangedListener);
        wheelview3.addChangingListener(onWheelChangedListener);


        // Each wheel receives its array object here, but the labels are written into those same
        // arrays by initHour, initMin and initSecond only after initUI returns.
        setWhellData(hours, wheelview1, 0);
        setWhellData(mins, wheelview2, 0);
        setWhellData(seconds, wheelview3, 0);
    }

    /**
     * As a field initializer this runs before onCreate, so the listener already exists when initUI
     * registers it on the wheels.
     */
    OnWheelChangedListener onWheelChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            switch (wheel.getId()) {
                case R.id.wheelview1:
                    hour = newValue;
                    break;
                case R.id.wheelview2:
                    min = newValue;
                    break;
                case R.id.wheelview3:
                    sencod = newValue;
                    break;

            }

            // Converts indexes to clock units: min index 7 gives 3.5 minutes, and sencod index 100
            // gives about 33.3 seconds.
            timeClock.setTime(hour, min / 2f, sencod / 3f);

        }
    };

    Dialog mLoading;

    /*
 * 停止表走时时间
 *
 * */

    private void stopTime() {
        // The checks run in order: bad JSON, then Bluetooth off (asks to turn it on and sends
        // nothing), then no device connection. Only when all of them pass is the dialog shown and
        // the message queued.
        JSONObject jsonObject = JsonUtils.getClibrateHandsSendFromApp("1");
        if (jsonObject == null) {
            T.show(getString(R.string.json_data_error));
        } else if (!BluetoothUtils.isBluetoothOpen()) {
            BluetoothUtils.openBluetooth(this);
        } else if (!DevConUtils.instance().isConnected()) {
            T.show(getString(R.string.connect_device_fail));
        } else {
            mLoading = LoadDialog.createLoadingDialog(this, getString(R.string.note), getString(R.string.set_time_ing));
            mLoading.show();
            SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_SEND_TIME, true);
            SendDataUtils.instance().addSendData(sendData);
        }
    }

    private void sendTime() {
        String data;

        // Sends the raw wheel indexes, each padded to three digits: hour 3, min index 7 and sencod
        // index 100 give "003007100".
        data = getStringData(hour) + getStringData(min) + getStringData(sencod);

        L.d("data:" + data);
        JSONObject jsonObject = JsonUtils.getSendTimeSendFromApp(data);
        if (jsonObject == null) {
            T.show(getString(R.string.json_data_error));
        } else if (!BluetoothUtils.isBluetoothOpen()) {
            BluetoothUtils.openBluetooth(this);
        } else if (!DevConUtils.instance().isConnected()) {
            T.show(getString(R.string.connect_device_fail));
        } else {
            mLoading = LoadDialog.createLoadingDialog(this, getString(R.string.note), getString(R.string.set_time_ing));
            mLoading.show();
            SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_SEND_TIME, true);
            SendDataUtils.instance().addSendData(sendData);
            // Marked only after a send is queued, so a failed check leaves the screen open and the
            // next reply will not close it.
            isStop = true;
        }
    }

    /**
     * Replies of other categories are ignored. A failure dismisses the dialog and always closes
     * the screen; a success closes it only after the chosen time was sent.
     */
    public void onEvent(EventSendData sendData) {
        if (sendData.getCategory() == SendCategory.CATEGORY_SEND_TIME) {
            if (sendData.isSuccess()) {
                L.d(TAG, "SUCCESS:" + sendData.getCategory() + "****" + sendData.getContent());
                if (mLoading != null) {
                    mLoading.dismiss();
                }
                if (isStop) {
                    finish();
                }
            } else {
                L.d(TAG, "FAIL:" + sendData.getCategory() + "****" + sendData.getContent());
                if (mLoading != null) {
                    mLoading.dismiss();
                }
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued before unregistering from EventBus. Unlike stopTime, it skips the Bluetooth check
        // and shows no dialog, since the screen is going away.
        startTime();
        EventBus.getDefault().unregister(this);
    }

    /*
  * 启动表走时时间
  *
  * */
    private void startTime() {
        L.d(TAG, "startTime");
        JSONObject jsonObject = JsonUtils.getClibrateHandsSendFromApp("0");
        if (jsonObject == null) {
            T.show(getString(R.string.json_data_error));
        } else if (!DevConUtils.instance().isConnected()) {
            T.show(getString(R.string.connect_device_fail));
        } else {
            SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_SEND_TIME, true);
            SendDataUtils.instance().addSendData(sendData);
        }
    }

    /**
     * Left-pads to three digits: 5 gives "005", 42 gives "042", and 119 stays "119".
     */
    private String getStringData(int number) {
        if (number < 10) {
            return "00" + number;
        } else if (number < 100) {
            return "0" + number;
        }
        return "" + number;
    }

    private void setWhellData(String[] strs, WheelView wheelview, int index) {
        // Cyclic, so scrolling past the last label wraps round to the first.
        wheelview.setCyclic(true);
        wheelview.setAdapter(new ArrayWheelAdapter<String>(strs, strs.length));
        wheelview.setCurrentItem(index);
    }

    private void initHour() {
        for (int i = 0; i < hours.length; i++) {
            hours[i] = "" + i;
        }
    }

    /**
     * Index i stands for i/2 minutes: 6 gives "3" and 7 gives "3 1/2".
     */
    private void initMin() {
        for (int i = 0; i < mins.length; i++) {
            if (i % 2 == 0) {
                mins[i] = "" + i / 2;
            } else {
                mins[i] = i / 2 + " 1/2";
            }
        }
    }

    /**
     * Index i stands for i/3 seconds: 9 gives "3", 10 gives "3 1/3" and 11 gives "3 2/3".
     */
    private void initSecond() {
        for (int i = 0; i < seconds.length; i++) {
            if (i % 3 == 0) {
                seconds[i] = "" + i / 3;
            } else if (i % 3 == 1) {
                seconds[i] = i / 3 + " 1/3";
            } else {
                seconds[i] = i / 3 + " 2/3";
            }
        }
    }
}
