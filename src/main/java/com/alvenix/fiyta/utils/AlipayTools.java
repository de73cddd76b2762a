/*
 * Starts an Alipay payment for an already signed order string on a background AsyncTask and
 * reports the outcome through an optional listener. A caller builds it with an Activity and the
 * signed string, may attach an OnAlipayListener through the chainable setter, then calls pay().
 * doInBackground passes the string to PayTask.payV2 and keeps only the "resultStatus" entry.
 * onPostExecute then runs on the UI thread and sends a non-null status to onSucesss and a null one
 * to onFailed(0).
 */
package com.alvenix.fiyta.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 支付宝
 *
 */
public class AlipayTools {
    private Activity mActivity;
    private String signedData;
    private final String tag = "--SZTDemo--";
    private static final String TAG = "AlipayTools";

    public AlipayTools(Activity mActivity, String signedData) {
        this.mActivity = mActivity;
        this.signedData = signedData;
    }

    public interface OnAlipayListener {
        void onSucesss(String resultStatus);

        void onFailed(int errCode);
    }

    private OnAlipayListener onAlipayListener;

    /**
     * Returns this so the call can be chained before pay(); the listener is read only in
     * onPostExecute, so any listener set before the task finishes receives the callback.
     */
    public AlipayTools SetOnAlipayListener(OnAlipayListener onAlipayListener) {
        this.onAlipayListener = onAlipayListener;
        return this;
    }

    public void pay() {
        final  AsyncTask<Void, Void, String> payTask =     new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(final Void... unused) {
                // Note:We should not do the IO operation in the UI thread .
                // These codes are running not in a UI thread.
                PayTask alipay = new PayTask(mActivity);

                L.d(TAG, signedData);
                Map<String, String> result = alipay.payV2(signedData, true);
                // Map.get yields null when "resultStatus" is absent, and onPostExecute reports
                // that case as a failure.
                return result.get("resultStatus");
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    Log.e(tag, "Check alipay result11 ==" + result);
                    if (onAlipayListener != null) {
                        onAlipayListener.onSucesss(result);
                    }
                } else {
                    if (onAlipayListener != null) {
                        onAlipayListener.onFailed(0);
                    }
                }
            }
        };

            payTask.execute();
    }
}
