/*
 * Starts a download described by DownloadParams, and cancels it.
 */
package com.yunos.fotasdk.api;

import com.yunos.fotasdk.model.DownloadParams;

public interface IDownloader {
    void download(DownloadParams downloadParams);

    boolean cancelDownload();
}
