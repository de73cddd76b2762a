/*
 * Keeps one process-wide FIFO queue of SendData items and sends them strictly one at a time.
 * Adding an item calls startSend, which dispatches the head only when nothing is in flight and the
 * queue is not stopped. judgeType routes device-info refresh requests to a property refresh and
 * all other items to the device connection. Each result callback and error path shown calls next,
 * which drops the head and starts the following item; results are then posted on EventBus as
 * EventSendData (for plain sends, only when the item asks for it).
 */
package com.alvenix.fiyta.ActUtils;

import com.alvenix.fiyta.bean.SendData;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.consts.TimeOut;
import com.alvenix.fiyta.event.EventSendData;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.api.DeviceProperty;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 发送数据队列，顺序发送
 */
public class SendDataUtils {
    private static final String TAG = "SendDataUtils";
    /**
     * Lazily created by instance(), so every caller shares the same queue and flags.
     */
    private static SendDataUtils instance;
    /**
     * True from the moment judgeType dispatches the head until next runs; while true, startSend
     * does not dispatch anything.
     */
    public boolean isSending = false;//是否正在发送
    /**
     * When true, startSend does nothing, but an in-flight item still completes and is removed by
     * next.
     */
    private boolean isStop = false;//是否停止
    /**
     * The head (index 0) is the item in flight; it stays in the list until next removes it.
     */
    public List<SendData> sendDatas = new ArrayList<>();
    /**
     * Called once per finished item, before that item is removed; setStart clears it.
     */
    OnSendOverListener onSendOverListener;

    /**
     * 每条数据发送结束后的回调
     */
    public interface OnSendOverListener {
        public void finish();
    }
    /**
     * Double-checked creation under the class lock, the same lock that guards queue edits in
     * addSendData, next and setStart.
     */
    public static SendDataUtils instance() {
        if (instance == null) {
            synchronized (SendDataUtils.class) {
                if (instance == null) {
                    instance = new SendDataUtils();
                }
            }
        }
        return instance;
    }

    public void addSendData(SendData sendData) {
        addSendData(sendData, true);
    }

    /**
     * Both branches append to the tail, so the flag does not change the order. Adding always
     * triggers startSend, which makes an empty idle queue start at once.
     */
    public void addSendData(SendData sendData, boolean isFrist) {
        synchronized (SendDataUtils.class) {
            if (isFrist) {
                sendDatas.add(sendData);
            } else {
                sendDatas.add(sendData);
            }
            startSend();
        }
    }

    /**
     * 有新数据进队列，判断是否需要执行
     */
    private void startSend() {
        if (isStop) {
            L.d(TAG, "队列已被停止");
        } else {
            if (sendDatas.size() > 0) {
                if (!isSending) {
                    // The head is passed without being removed, so next can drop exactly the
                    // finished item later.
                    judgeType(sendDatas.get(0));
                }
            } else {
                // Only reached with an empty queue, and then the flag is already false.
                isSending = false;
            }
        }
    }

    /**
     * 执行下一条数据，移除已结束的数据
     */
    private void next() {
        // Runs outside the lock and before removal, so the listener sees the finished item still
        // at the head.
        if(onSendOverListener != null){
            L.d(TAG, "队列已被停止回调");
            onSendOverListener.finish();
        }
        synchronized (SendDataUtils.class) {
            isSending = false;
            if (sendDatas.size() > 0) {
                // The size check keeps an empty queue from throwing. It also covers a stray extra
                // next call on an empty list.
                sendDatas.remove(0);
            }
            startSend();
        }
    }

    /**
     * 根据不同的发送数据类型，选择合适的方法来执行
     *
     * @param sendData
     */
    private void judgeType(SendData sendData) {
        // Set before dispatch so that an addSendData arriving while the async call is pending only
        // queues its item.
        isSending = true;
        if (sendData.getCategory() == SendCategory.CATEGORY_UPDATE_DEVICE_INFO) {
            refreshDeviceProperty(sendData);
        } else {
            sendData(sendData);
        }
    }


    /**
     * 执行更新属性
     * @param sendData
     */
    private void refreshDeviceProperty(final SendData sendData) {
        try {

            // A missing device or property makes a call here throw. The catch below still advances
            // the queue and reports failure, so the queue cannot stall.
            Device mDevice = DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress());
            DeviceProperty deviceProperty = mDevice.getDeviceProperty();
            deviceProperty.RefreshProperty(new DeviceProperty.PropertyListener() {
                @Override
                public void onSuccess() {
                    // next runs before the post, so the following item is already dispatched when
                    // subscribers get this result.
                    next();
                    EventBus.getDefault().post(new EventSendData(sendData.getCategory(), true, "1"));
                }

                @Override
                public void onFail(int errorCode) {
                    L.e(TAG, "RefreshProperty onFail = " + errorCode);
                    next();
                    EventBus.getDefault().post(new EventSendData(sendData.getCategory(), false, ""));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            next();
            EventBus.getDefault().post(new EventSendData(sendData.getCategory(), false, ""));
        }
    }

    /**
     * 发送数据至手表
     *
     * @param sendData
     */
    private void sendData(final SendData sendData) {
        L.e(TAG, sendData.getJsonObject().toString());
        // With no connection, the item fails at once instead of waiting. Its failure event is
        // posted only if the item asks for events.
        final DeviceConnection conn = DevConUtils.instance().getConn();
        if (conn == null) {
            L.d(TAG, "conn == NULL");
            next();
            if(sendData.isEventBus() == true){
                EventBus.getDefault().post(new EventSendData(sendData.getCategory(), false, ""));
            }else{
                L.d(TAG, "不用处理");
            }
        } else {
            // The connection call is made on a new thread. Its callbacks call next, which takes
            // the class lock before touching the queue.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The category doubles as the callback's key, with TimeOut.SEND_DATA_TIME_OUT
                    // as its limit. The response string and the item's type are forwarded in the
                    // success event.
                    conn.sendData(sendData.getJsonObject(), sendData.getCategory(), new SendDataCallback(sendData.getCategory(), TimeOut.SEND_DATA_TIME_OUT) {
                        @Override
                        public void onSuccess(String response) {
                            next();
                            if(sendData.isEventBus() == true){
                                EventBus.getDefault().post(new EventSendData(sendData.getCategory(), true, response, sendData.getType()));
                            }else{
                                L.d(TAG, "不用处理");
                            }

                        }

                        @Override
                        public void onFail(int errorCode) {
                            L.e(TAG, "onFail:" + errorCode);
                            next();
                            if(sendData.isEventBus() == true){
                                EventBus.getDefault().post(new EventSendData(sendData.getCategory(), false, "", sendData.getType()));
                            }else{
                                L.d(TAG, "不用处理");
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 停止队列
     */
    public void setStop() {
        L.d(TAG, "停止队列");
        // Stops only new dispatches: the item in flight finishes normally, and the rest stay
        // queued until setStart.
        isStop = true;
    }

    /**
     * 开始队列
     */
    public void setStart() {
        synchronized (SendDataUtils.class) {
            L.d(TAG, "开始队列");
            // Drops any listener and restarts dispatch under the lock, so queued items resume in
            // order.
            onSendOverListener = null;
            isStop = false;
            startSend();
        }
    }

    /**
     * 设置回调接口
     * @param onSendOverListener
     */
    public void setOnSendOverListener(OnSendOverListener onSendOverListener){
        this.onSendOverListener = onSendOverListener;
    }
}
