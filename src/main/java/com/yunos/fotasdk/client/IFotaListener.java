package com.yunos.fotasdk.client;

/** What a downloader needs from its owner, and the events it reports, keyed by FOTA key. */
public interface IFotaListener {
    IFotaEnvironment getEnvironment();

    IDownloadSpeedLimiter getDownloadSpeedLimiter();

    void onDownloadProgress(String fotaKeyName, boolean isBegin, int progress, long completeSize, long totalSize);

    void onDownloadComplete(String fotaKeyName, boolean isBegin);

    void onDownloadError(String fotaKeyName, int status, int code, String msg);
}
