/*
 * Tracks outgoing peer-to-peer messages by sequence number until they are resolved. Each send gets
 * a new seq, its callback is stored in mTasks, a timeout is posted to mHandler, and the payload is
 * wrapped with sender details before going through the client SDK. Whichever comes first (a send
 * error, OnReceiveData for that seq, or the timeout) removes the entry and calls the callback.
 * Later arrivals find no entry and do nothing, so each callback fires at most once.
 */
package com.yunos.cloudkit.cmns;

import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.yunos.baseservice.cmns_client.sdk.CmnsAndroidClientSDK;
import com.yunos.baseservice.cmns_client.sdk.MessageResult;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class SendP2PTaskMgr {
    /**
     * Sequence numbers start at 1000 and go up by one per send. The value travels in the message
     * as "seq", so a reply must carry it back for OnReceiveData to match it.
     */
    private int mSendSeq = 1000;
    private CmnsAndroidClientSDK mCmnsClientSdk = null;
    /**
     * A Handler built with no arguments uses the looper of the constructing thread, so timeout
     * runnables run on that thread.
     */
    private Handler mHandler = new Handler();
    private HashMap<Integer, CallCloudCallback> mTasks = new HashMap<Integer, CallCloudCallback>();
    private static final String TAG = "SendP2PTaskMgr";

    public SendP2PTaskMgr(CmnsAndroidClientSDK sdk) {
        mCmnsClientSdk = sdk;
    }

    public int getNextSeq() {
        return mSendSeq++;
    }

    /**
     * A seq that is already pending returns false and schedules nothing, so its first callback is
     * never replaced. The timeout is passed to postDelayed, so it is in milliseconds.
     */
    public boolean newTask(int seq, int timeout, CallCloudCallback callback) {
        if (mTasks.containsKey(seq)) {
            return false;
        } else {
            mHandler.postDelayed(new SendTaskRunnable(seq), timeout);
            mTasks.put(seq, callback);
            return true;
        }
    }

    /**
     * send message to other device through the cmns client sdk
     * @param appDevicetoken
     * @param fromPackageName
     * @param jsondata
     * @param category
     * @param destPackageName
     * @param deviceToken
     * @param timeout
     * @param listener
     */
    public void sendMessageToDevice(String appDevicetoken,
            String fromPackageName, JSONObject jsondata, int category,
            String destPackageName, String deviceToken,int timeout, CallCloudCallback listener) {
        // An empty token or package name, or a null payload, fails with FAIL_PARAM before any seq
        // is taken.
        if (StringUtils.isOneParamEmpty("in SendP2PTaskMgr sendMessageToDevice",
                deviceToken, appDevicetoken, fromPackageName, destPackageName)
                || null == jsondata) {
            listener.onFail(ResponseCode.FAIL_PARAM);
            return;
        }
        
        if (null != mCmnsClientSdk) {
            final int seq = getNextSeq();
            JSONObject json_msg = new JSONObject();
            try {
                json_msg.put("from", appDevicetoken);
                json_msg.put("fromPackageName", fromPackageName);
                json_msg.put("seq", seq);
                json_msg.put("category", category);
                json_msg.put("content", jsondata);
                // The task is stored before the SDK call, so an error reported during sendP2PData
                // still finds its callback.
                newTask(seq, timeout, listener);
                mCmnsClientSdk.sendP2PData(destPackageName, "",deviceToken,
                        json_msg.toString(), new MessageResult() {
                    
                    @Override
                    public IBinder asBinder() {
                        return null;
                    }

                    @Override
                    public void sendOver() throws RemoteException {
                        CKLOG.Debug(TAG, "sendOver");

                    }

                    @Override
                    public void sendError(String errorStr) throws RemoteException {
                        CKLOG.Error(errorStr);
                        onSendError(seq);
                    }

                    @Override
                    public void sendSuccess(int size) throws RemoteException {
                        CKLOG.Debug(TAG, "sendSuccess");
                    }
                });
            } catch (Exception e) {
                CKLOG.Error(TAG,"exception in sendMessage: "+e.toString());
                // The posted timeout runnable is not cancelled here. Removing the entry is enough,
                // because it only acts on seqs still in mTasks.
                mTasks.remove(seq);
                listener.onFail(ResponseCode.FAIL_PARAM);
            }
        } else  {
            listener.onFail(ResponseCode.FAIL_CMNS);
        }
    }

    public void onSendError(int seq) {
        if (mTasks.containsKey(seq)) {
            CallCloudCallback callback = mTasks.get(seq);
            mTasks.remove(seq);
            callback.onFail(ResponseCode.FAIL_CMNS);
        }
    }

    public void OnReceiveData(int seq, String data) {
        if (mTasks.containsKey(seq)) {
            CallCloudCallback callback = mTasks.get(seq);
            mTasks.remove(seq);
            callback.onSuccess(data);
        }
    }

    /**
     * A timeout reports -1, unlike FAIL_CMNS from send errors, so callers can tell the two apart.
     */
    private class SendTaskRunnable implements Runnable {
        private int mSeq;

        public SendTaskRunnable(int seq) {
            mSeq = seq;
        }

        @Override
        public void run() {
            if (mTasks.containsKey(mSeq)) {
                CallCloudCallback callback = mTasks.get(mSeq);
                mTasks.remove(mSeq);
                callback.onFail(-1);
            }
        }
    }
}
