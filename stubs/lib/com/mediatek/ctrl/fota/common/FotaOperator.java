/*
 * Stand-in for the MediaTek FOTA operator (shared/DESIGN.md: a plain device stand-in).
 * sendFotaFirmwareData reads the firmware file on its own thread while the wearable link is
 * connected, reporting status 2 (transferring), progress by the bytes read, then 3 (done);
 * -100 when the link is not connected, -1 when the file can't be read.
 */
package com.mediatek.ctrl.fota.common;

import android.content.Context;

import com.mediatek.wearable.WearableManager;

import java.io.FileInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FotaOperator {

    private static FotaOperator instance;

    private final List<IFotaOperatorCallback> callbacks = new CopyOnWriteArrayList<IFotaOperatorCallback>();

    public static synchronized FotaOperator getInstance(Context context) {
        if (instance == null) {
            instance = new FotaOperator();
        }
        return instance;
    }

    public void registerFotaCallback(IFotaOperatorCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterFotaCallback(IFotaOperatorCallback callback) {
        callbacks.remove(callback);
    }

    public void sendFotaFirmwareData(int type, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (WearableManager.getInstance().getConnectState() != WearableManager.STATE_CONNECTED) {
                    status(-100);
                    return;
                }
                File file = new File(path);
                long total = file.length();
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        status(2);
                        byte[] buffer = new byte[4096];
                        long done = 0;
                        int last = -1;
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            done += n;
                            int percent = (int) (done * 100 / Math.max(1, total));
                            if (percent != last) {
                                last = percent;
                                for (IFotaOperatorCallback c : callbacks) {
                                    c.onProgress(percent);
                                }
                            }
                        }
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    status(-1);
                    return;
                }
                status(total > 0 ? 3 : -1);
            }
        }).start();
    }

    private void status(int status) {
        for (IFotaOperatorCallback c : callbacks) {
            c.onStatusReceived(status);
        }
    }
}
