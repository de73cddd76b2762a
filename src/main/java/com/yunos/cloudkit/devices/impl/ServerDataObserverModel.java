/*
 * Pairs a server data observer with an optional one-shot timeout. A positive timeout starts a
 * Timer that fires once after that many milliseconds, cancels itself and calls onTimeout, which is
 * empty in this class. ClearTimer cancels a pending timeout.
 */
package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.devices.api.DeviceConnection;

import java.util.Timer;
import java.util.TimerTask;

public class ServerDataObserverModel {
	public DeviceConnection.ServerDataObserver mObserver;
	Timer mTimer;
	public ServerDataObserverModel(DeviceConnection.ServerDataObserver observer, int timeout){
		mObserver = observer;
		if(timeout > 0){
			final Timer timer = new Timer();
			mTimer = timer;
			TimerTask mTimerTask = new TimerTask() {
                @Override
                public void run() {
                	// Cancelling inside the task ends the Timer's thread after this single run.
                	timer.cancel();
                	onTimeout();
                }
            };
            mTimer.schedule(mTimerTask, timeout);
		}
	}
	
	public void onTimeout(){
		
	}
	
	/**
	 * Can be called repeatedly; nulling the field makes later calls do nothing.
	 */
	public void ClearTimer(){
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}
}
