/*
 * Provides one lazily created FotaManager per process; instance() is synchronized, so the object
 * is built only once.
 */
package com.yunos.cloudkit.fota.api;

import com.yunos.cloudkit.init.YunOSCloudKit;
import com.yunos.cloudkit.tools.CKLOG;

public class FotaManager {

    protected static final String TAG = FotaManager.class.getSimpleName();

    private static FotaManager sInstance = null;
    
    /**
     * 获取升级管理器单例对象
     */
    public static synchronized FotaManager instance() {
        // A missing SDK initialisation is only logged at debug level, and the instance is still
        // returned.
        if (!YunOSCloudKit.hasInit("FotaManager's instance"))
            CKLOG.Debug(TAG, "YunOSWearSDK has not call the asyncInit method!");
        if (sInstance == null) {
            sInstance = new FotaManager();
        }
        return sInstance;
    }

    public void registerDeviceforUpdate(String addr) {
    }
    
}
