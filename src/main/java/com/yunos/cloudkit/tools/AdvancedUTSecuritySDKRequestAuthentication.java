/*
 * Gives the analytics SDK the app key and a per-request signature. getSign hashes the text's UTF-8
 * bytes with the app key's UTF-8 bytes as the HMAC key and returns the digest as hex.
 */
package com.yunos.cloudkit.tools;

import android.content.Context;

import com.ut.mini.core.sign.IUTRequestAuthentication;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Signs the analytics requests: an HMAC-SHA1 of the request text keyed by the app key. */
public class AdvancedUTSecuritySDKRequestAuthentication implements IUTRequestAuthentication {
    private final String mAppKey;
    private final Context mContext;

    public AdvancedUTSecuritySDKRequestAuthentication(String appKey, Context context) {
        mAppKey = appKey;
        mContext = context;
    }

    @Override
    public String getAppkey() {
        return mAppKey;
    }

    @Override
    public String getSign(String toBeSigned) {
        // Text that UTMCStringUtils.isEmpty reports as empty gets no signature: null is returned.
        if (UTMCStringUtils.isEmpty(toBeSigned)) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(mAppKey.getBytes("UTF-8"), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(toBeSigned.getBytes("UTF-8"))) {
                // "%02x" writes each byte as two lower-case digits, so the 20-byte SHA1 MAC
                // becomes 40 characters; a byte of -1 prints as "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            CKLOG.Error("UTAuth", "sign failed: " + e);
            return null;
        }
    }
}
