package com.elterix.business.inner;

import android.content.Context;

import com.elterix.common.exception.SnowballException;
import com.elterix.common.log.LogUtil;

/**
 * Makes one transit applet the default card of the secure element; the SE clears the flag of the
 * previous one.
 */
public class BusinessCardSetDefault {
    private final int channel;

    public BusinessCardSetDefault(int channel) {
        this.channel = channel;
    }

    /** 0 on success, else the error code of the SE or the link. */
    public int switchCard(Context context, String instanceId) {
        try {
            new BusinessSe(context).setDefault(instanceId);
            return 0;
        } catch (SnowballException e) {
            LogUtil.log("BusinessCardSetDefault", "channel " + channel + ": " + e.getMessage());
            return e.getCode();
        }
    }
}
