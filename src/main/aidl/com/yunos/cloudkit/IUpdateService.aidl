package com.yunos.cloudkit;

import com.yunos.cloudkit.IUpdateServiceListener;
import com.yunos.fotasdk.model.FotaRootXmlInfo;

/** The firmware update service (fota.UpdateService): check, download and the state around them. */
interface IUpdateService {
    int checkUpdate();
    int checkUpdate2();
    FotaRootXmlInfo getUpdateInfo();
    void registerListener(String fotaKeyName, IUpdateServiceListener listener);
    void unregisterListener(String fotaKeyName, IUpdateServiceListener listener);
    int download();
    int cancelDownload();
    int install();
    int verify();
    int getServiceStatus();
    int getProgress();
    int delDownloadApp();
}
