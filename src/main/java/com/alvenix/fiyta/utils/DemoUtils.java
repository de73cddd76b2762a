package com.alvenix.fiyta.utils;

import android.os.Environment;

import java.io.File;

public class DemoUtils {

    /**
     * Returns the "django" folder under external storage, creating it and any missing parents when
     * absent.
     */
    public static File getDjangoTestDir() {
        //      todo:judge if has the sdcard ,there only do it on single device
        File sdRoot = Environment.getExternalStorageDirectory();
        File dir = new File(sdRoot, "django");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
