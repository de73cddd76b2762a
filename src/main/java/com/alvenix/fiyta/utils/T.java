/*
 * Shows short centred toasts with a custom layout from any thread. show posts to the main looper,
 * where one shared Toast and its TextView are created on first use and then reused for every
 * message.
 */
package com.alvenix.fiyta.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.fiyta.R;
import com.yunos.cloudkit.init.CloudKitProfile;

public class T {

    private T() {

    }

    /**
     * Tied to the main looper, so every toast is built and shown on the UI thread whatever thread
     * calls show.
     */
    private static final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private static Object lock = new Object();
    /**
     * Created once and reused, so a new message replaces the text of the single toast.
     */
    private static Toast sToast = null;
    static TextView toastText;

    public static void show(final String msg) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Layout and context come from CloudKitProfile; the first call inflates
                    // R.layout.toast and keeps its text view in toastText.
                    if (sToast == null) {
                        LayoutInflater inflater = LayoutInflater.from(CloudKitProfile.instance().getContext());
                        View view = inflater.inflate(R.layout.toast, null);
                        toastText = (TextView) view.findViewById(R.id.toastext);
                        sToast = new Toast(CloudKitProfile.instance().getContext());

                        sToast.setGravity(Gravity.CENTER, 0, 0);
                        sToast.setDuration(Toast.LENGTH_SHORT);//设置显示时长
                        sToast.setView(view);
                    }
                }

                // toastText and sToast are both set inside the block above, so the first call's
                // Runnable already has them here.
                toastText.setText(msg);
                sToast.show();
            }
        });
    }


}
