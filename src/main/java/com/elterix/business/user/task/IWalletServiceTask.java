package com.elterix.business.user.task;

import android.content.Context;

import com.elterix.common.exception.SnowballException;

/** One call of the wallet provider: takes the caller's input, returns a TaskResult's JSON. */
public interface IWalletServiceTask {
    String executeTask(TaskParam taskParam) throws SnowballException;

    boolean isNeedNetWork(Context context) throws SnowballException;
}
