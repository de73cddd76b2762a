/*
 * Stores an optional Android Handler for subclasses, given at construction and possibly null.
 */
package com.yunos.cloudkit.devices.connection.bluetooth.ble.listener;

import android.os.Handler;

public class Listener {

    protected Handler mListenerHandler;

    public Listener(Handler handler) {
        mListenerHandler = handler;
    }

}
