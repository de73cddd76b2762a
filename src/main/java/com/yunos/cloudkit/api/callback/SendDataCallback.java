package com.yunos.cloudkit.api.callback;

import com.yunos.cloudkit.devices.connection.bluetooth.AliBluetoothManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Result of one command sent to the device: the device's reply text, or a failure code from
 * ResponseCode. Each callback carries its category, its own sequence number (the frame's "tid")
 * and its reply timeout in seconds.
 */
public abstract class SendDataCallback implements ResponseCode {

	/** Reply timeout, in seconds, when the caller gives none. */
	public static final int DEFAULT_TIMEOUT = 15;

	private static final AtomicInteger sNextSeq = new AtomicInteger(1);

	private final int mCategory;
	private final int mTimeout;
	private final int mSeqId;

	public SendDataCallback(int category) {
		this(category, DEFAULT_TIMEOUT);
	}

	/**
	 * @param timeout seconds to wait for the device's reply
	 */
	public SendDataCallback(int category, int timeout) {
		mCategory = category;
		mTimeout = timeout;
		mSeqId = sNextSeq.getAndIncrement() & 0x7fffffff;
	}

	public abstract void onSuccess(String reply);

	public abstract void onFail(int code);

	public int getCatigory() {
		return mCategory;
	}

	public int getSeqId() {
		return mSeqId;
	}

	/** Seconds to wait for the reply. */
	public int getTimeout() {
		return mTimeout;
	}

	/**
	 * Drops the request if it is still waiting for its reply, then reports the failure.
	 */
	public void failAndRemove(int code) {
		AliBluetoothManager.instance().removeRequest(this);
		onFail(code);
	}
}
