/*
 * Stand-in for the MediaTek FOTA operator (shared/DESIGN.md: a plain device stand-in).
 * sendFotaFirmwareData reads the firmware file on its own thread while the wearable link is
 * connected and sends it to the watch over that link (command: the type), reporting status 2
 * (transferring), then progress 100 and 3 (done) once the watch answers that it holds the whole
 * image; -100 when the link is not connected, -1 when the file can't be read, is empty or the
 * watch does not confirm it.
 */
package com.mediatek.ctrl.fota.common;

import android.content.Context;

import com.mediatek.wearable.WearableManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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

    public void sendFotaFirmwareData(final int type, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (WearableManager.getInstance().getConnectState() != WearableManager.STATE_CONNECTED) {
                    status(-100);
                    return;
                }
                File file = new File(path);
                byte[] image = new byte[(int) file.length()];
                try {
                    DataInputStream in = new DataInputStream(new FileInputStream(file));
                    try {
                        in.readFully(image);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    status(-1);
                    return;
                }
                status(2);
                if (image.length == 0 || !WearableManager.getInstance().send(type, image)) {
                    status(-1);
                    return;
                }
                for (IFotaOperatorCallback c : callbacks) {
                    c.onProgress(100);
                }
                status(3);
            }
        }).start();
    }

    private void status(int status) {
        for (IFotaOperatorCallback c : callbacks) {
            c.onStatusReceived(status);
        }
    }
}
