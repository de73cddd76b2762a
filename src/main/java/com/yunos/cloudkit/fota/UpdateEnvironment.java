/*
 * Provides the file system services the update SDK needs: choosing and remembering a download
 * root, creating per-package download directories, checking free space, and verifying update
 * package signatures. The chosen root is kept in shared preferences under "DownloadDir".
 * isEnoughDownloadSpace writes it, getFileDownloadDir reads it, and resetDownloadDir clears it, so
 * the next download picks a root again.
 */
package com.yunos.cloudkit.fota;

import android.app.Service;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.RecoverySystem;
import android.os.StatFs;

import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.fotasdk.client.IFotaEnvironment;
import com.yunos.fotasdk.util.UpdateLog;

import java.io.File;

public class UpdateEnvironment implements IFotaEnvironment {

    private UpdateService context;

    private SharedPreferenceUtils dbUtils;

    public UpdateEnvironment(UpdateService context) {
        this.context = context;
        dbUtils = new SharedPreferenceUtils(context);
    }

    public SharedPreferenceUtils getDbUtils() {
        return dbUtils;
    }

    /**
     * With no stored root, isEnoughDownloadSpace(50 MiB) picks and stores one, or returns null
     * when nothing fits. The result is root/osupdate/packageName, e.g. "/sdcard/osupdate/pkg",
     * which is created if absent and saved as "FinalDownloadDir".
     */
    @Override
    public String getFileDownloadDir(String packageName) {

        String downloadDir = getFileDownloadBaseDir();

        //use default dir
        if (downloadDir == null) {
            boolean bResult = isEnoughDownloadSpace(52428800L);
            if(!bResult) {
                return null;
            }
            
            downloadDir = getFileDownloadBaseDir();
        }
        
        downloadDir = downloadDir + File.separator + "osupdate" + File.separator
                + packageName;

        File filePugin = new File(downloadDir);
        if (!filePugin.exists()) {
            filePugin.mkdirs();
        }
        
        dbUtils.putString("FinalDownloadDir", downloadDir);

        CKLOG.Error("Environment", downloadDir);

        return downloadDir;
    }

    /**
     * Clearing the key makes the next getFileDownloadDir choose a root again; the osupdate folder
     * under each of the three candidate roots is then deleted, with failures only logged.
     */
    public void resetDownloadDir() {
        dbUtils.removeShared("DownloadDir");

        try {
            UpdateUtils.deleteDir(Environment.getDownloadCacheDirectory().getPath() + File.separator + "osupdate", false);
            UpdateUtils.deleteDir(context.getFilesDir().getPath() + File.separator + "osupdate", false);
            UpdateUtils.deleteDir(Environment.getExternalStorageDirectory().getPath() 
                    + File.separator + "osupdate", false);
            
            UpdateLog.d("resetDownloadDir success!");
        } catch (Exception e) {
            UpdateLog.e("resetDownloadDir:" + e.getMessage(), e);
        }

    }

    /**
     * Candidates are tried in a fixed order, and the first that fits is stored. External storage
     * needs the chip property to not contain "amlogic", more free space than fileSize, and over 20
     * MiB free in app data. The download cache needs more than fileSize free plus the same 20 MiB
     * in app data. App data needs more than fileSize + 50 MiB, so a 100 MiB file there needs over
     * 150 MiB free.
     */
    public boolean isEnoughDownloadSpace(long fileSize) {
        boolean result = false;
        
        String dataDir = context.getFilesDir().getPath();
        long dataAvailableSize = getDirAvailableSize(dataDir);

        if (!context.getLocalEnvironment().getSystemProperty("ro.yunos.product.chip", "")
                .contains("amlogic")
                && getDirAvailableSize(Environment.getExternalStorageDirectory().getPath()) > fileSize
                && dataAvailableSize > 20971520)// 20M
        {
            dbUtils.putString("DownloadDir", Environment.getExternalStorageDirectory().getPath());
            result = true;
        } else if (getDirAvailableSize(Environment.getDownloadCacheDirectory().getPath()) > fileSize
                && dataAvailableSize > 20971520) {
            dbUtils.putString("DownloadDir", Environment.getDownloadCacheDirectory().getPath());
            result = true;
        } else if (dataAvailableSize > fileSize + 52428800L) {
            dbUtils.putString("DownloadDir", context.getFilesDir().getPath());
            result = true;
        }

        return result;
    }

    public String getFileDownloadBaseDir() {
        return dbUtils.getString("DownloadDir", null);
    }

    /**
     * Roots under /data/ must keep an extra 50 MiB free, so a 10 MiB file there needs 60 MiB. A
     * null root reads as 0 bytes free, and any shortfall resets the stored download directory.
     */
    @Override
    public boolean isDownloadDirEnough(long fileSize) {
        String rootDir = getFileDownloadBaseDir();
        
        if (rootDir != null && rootDir.startsWith("/data/")) {
            fileSize += 52428800L;
        }

        boolean bResult = getDirAvailableSize(rootDir) >= fileSize;

        if (!bResult) {

            resetDownloadDir();
        }
        
        return bResult;
    }

    /**
     * Free space is available blocks times block size, both as longs; a null path gives 0 rather
     * than an error.
     */
    private long getDirAvailableSize(String path) {
        long availableSize = 0;

        if(path == null) {
            return availableSize;
        }
        StatFs stat = new StatFs(path);
        /** 以byte为单位 */
        long availableBlocks = stat.getAvailableBlocks();
        long blockSize = stat.getBlockSize();

        availableSize = availableBlocks * blockSize;

        UpdateLog.d("path=" + path + ", availableSize=" + availableSize);

        return availableSize;
    }

    /**
     * Returns null when the package is not installed.
     */
    public PackageInfo getPackageInfo(String packageName) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e1) {
        }
        return info;
    }

    public Service getContext() {
        return context;
    }
    
    /**
     * Passing null for the certificate zip makes RecoverySystem check the signature against the
     * device's default OTA keys; any exception, including a bad signature or an I/O error, is
     * logged and gives false.
     */
    @Override
    public boolean verifyPackage(File file) {
        boolean bResult = false;

        try {
            RecoverySystem.verifyPackage(file, null, null);

            bResult = true;
        } catch (Exception e) {
            UpdateLog.e("update file [" + file.getAbsolutePath() + "] signature verify failed!", e);
        }

        return bResult;
    }
}
