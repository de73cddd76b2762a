/*
 * Logging helpers under UpdateLog's tag. DEBUG is a constant true, so log and logw both always
 * write at debug level, and loge always writes at error level. Both version getters return null,
 * so callers must handle null.
 */
package com.yunos.cloudkit.fota;

import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.fotasdk.util.UpdateLog;

public class FotaSetting {
    public static final boolean DEBUG = true;
    
    private static final String TAG = UpdateLog.TAG;
    
    public static void logw(String strLog){
    	if (DEBUG)
    		CKLOG.Debug(TAG, strLog);
    }
    
    public static void loge(String strLog){
    	CKLOG.Error(TAG, strLog);
    }
    
    public static void log(String strLog){
    	if (DEBUG)
    		CKLOG.Debug(TAG, strLog);
    }
    
    public static String getCommonFotaVersion() {
        return null;
    }
    
    public static String getFirmwareVersion() {
        return null;
    }
}
