/*
 * A HandlerThread whose start() does nothing while the thread is alive and otherwise builds
 * mHandler on its Looper. getLooper waits for the Looper, so mHandler is ready when start()
 * returns.
 */
package com.yunos.cloudkit.fota;

import android.os.Handler;
import android.os.HandlerThread;

public abstract class AbstractHandlerThread extends HandlerThread{
    protected Handler mHandler;
    public AbstractHandlerThread(String tag) {
         super(tag);
    }
    
    
    @Override
    public synchronized void start() {
         if (!this.isAlive()) {
            super.start();
            mHandler = new Handler(this.getLooper());
         }
    }
}
