package com.yunos.cloudkit;

import com.yunos.fotasdk.model.FotaRootXmlInfo;

/** Events of the update service: status changes, a found update, download progress and errors. */
interface IUpdateServiceListener {
    void onServiceStatusChange(int status);
    void onGotUpdate(in FotaRootXmlInfo updateInfo);
    void onDownloadProgress(int progress);
    void onDownloadError(int code, String msg);
}
