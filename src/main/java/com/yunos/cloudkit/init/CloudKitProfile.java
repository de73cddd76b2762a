package com.yunos.cloudkit.init;

import android.content.Context;

import com.yunos.cloudkit.cmns.CmnsProxy;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.cloudkit.version.Version;

/**
 * What the SDK knows of its host: the application context, the app key, the environment, and the
 * account and device tokens (read where they are kept).
 */
public class CloudKitProfile {

    /** 0 test, 1 online, 2 pre-release; set by YunOSCloudKit.asyncInit from "env_mode". */
    public static int ENV_INDEX = 1;

    /** RPC target of the life-card service. */
    private static final String CARD_TARGET = "yunos-iot-lifecard-get";

    private static CloudKitProfile sInstance;

    private Context mContext;
    private String mAppKey;

    public static synchronized CloudKitProfile instance() {
        if (sInstance == null) {
            sInstance = new CloudKitProfile();
        }
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setAppKey(String appKey) {
        mAppKey = appKey;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getVersion() {
        return Version.getVersion();
    }

    public String getCardVersion() {
        return CARD_TARGET;
    }

    /** The push client's device id of this phone ("" while the push service is not bound). */
    public String getDeviceId() {
        return CmnsProxy.instance().getDeviceId();
    }

    /** The kp of the active account, as the cloud gave it at user registration. */
    public static String getKp() {
        return SharedPreferencesUtil.getKp();
    }

    public static String getAppDeviceToken() {
        return CmnsProxy.instance().getAppDeviceToken();
    }
}
