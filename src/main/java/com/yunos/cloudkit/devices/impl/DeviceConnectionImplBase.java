/*
 * Keeps one observer list per command behind the DataDispatch lock. The register methods append to
 * it, unregister removes each entry for an observer and clears that entry's timer, and dispatch
 * copies the list before calling any observer.
 */
package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.devices.api.DeviceConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What every device connection shares: its device, and the observers of the commands that the
 * server pushes for it (DeviceManagerImpl hands them in through mDataDispatch).
 */
public abstract class DeviceConnectionImplBase implements DeviceConnection {

    protected DeviceImpl mDevice;
    protected final DataDispatch mDataDispatch = new DataDispatch();

    public DeviceConnectionImplBase(DeviceImpl device) {
        mDevice = device;
    }

    public void registerServerDataObserver(ServerDataObserverModel model, String cmd) {
        mDataDispatch.register(model, cmd);
    }

    public void registerServerDataObserver(ServerDataObserver observer, String cmd) {
        // Wraps the observer in a new model with 0. Nothing is de-duplicated, so registering the
        // same observer twice makes it hear each message twice.
        mDataDispatch.register(new ServerDataObserverModel(observer, 0), cmd);
    }

    public void unRegisterServerDataObserver(ServerDataObserver observer, String cmd) {
        mDataDispatch.unregister(observer, cmd);
    }

    /** The observers per command; each one hears every message of its command until removed. */
    public static class DataDispatch {
        private final Map<String, List<ServerDataObserverModel>> mObservers = new HashMap<String, List<ServerDataObserverModel>>();

        synchronized void register(ServerDataObserverModel model, String cmd) {
            List<ServerDataObserverModel> list = mObservers.get(cmd);
            if (list == null) {
                // A list is made on first use for its command and is never removed, even once it
                // is empty.
                mObservers.put(cmd, list = new ArrayList<ServerDataObserverModel>());
            }
            list.add(model);
        }

        synchronized void unregister(ServerDataObserver observer, String cmd) {
            List<ServerDataObserverModel> list = mObservers.get(cmd);
            // Walks backwards so that remove(i) never shifts an entry still to be checked; a
            // missing list gives -1 and skips the loop.
            for (int i = list == null ? -1 : list.size() - 1; i >= 0; i--) {
                // Matches by identity, so an equal but distinct observer stays; every matching
                // model is removed, not only the first.
                if (list.get(i).mObserver == observer) {
                    list.remove(i).ClearTimer();
                }
            }
        }

        /** A message that came in time ends its observer's timeout. */
        public void dispatch(String content, String cmd, String occurTime) {
            List<ServerDataObserverModel> models;
            synchronized (this) {
                List<ServerDataObserverModel> list = mObservers.get(cmd);
                // Observers run on a copy outside the lock, so one may register or unregister
                // during onReceiveData.
                models = list == null ? new ArrayList<ServerDataObserverModel>() : new ArrayList<ServerDataObserverModel>(list);
            }
            for (ServerDataObserverModel model : models) {
                // A throwing observer stops the loop, and the observers after it hear nothing.
                model.ClearTimer();
                model.mObserver.onReceiveData(content, cmd, occurTime);
            }
        }
    }
}
