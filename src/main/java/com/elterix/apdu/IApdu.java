/*
 * Declares the secure-element operations: running a script, keeping or fetching its channel,
 * closing one or all channels, releasing resources and choosing a device by uuid.
 */
package com.elterix.apdu;

import android.content.Context;

import com.elterix.apdu.bean.Content;
import com.elterix.apdu.internal.INfcChannel;
import com.elterix.common.bean.TaskResult;

/** Runs APDU scripts on a secure element. */
public interface IApdu {
    TaskResult<Content> executeApdu(Context context, Content content);

    TaskResult<Content> executeApduKeep(Context context, Content content);

    TaskResult<INfcChannel> fetchChannel(Context context, Content content);

    void closeChannel(Content content);

    void closeChannlAll();

    void release();

    void SetDevice(String uuid);
}
