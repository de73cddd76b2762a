package com.yunos.fotasdk.client;

/** Called by the downloaders after each read; may sleep the download thread. */
public interface IDownloadSpeedLimiter {
    void limitDownloadSpeed(long length, long timeSpent);
}
