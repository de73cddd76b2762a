package com.yunos.fotasdk.client;

import java.io.File;

/** Where and whether update packages can be stored, and their signature check. */
public interface IFotaEnvironment {
    /** The directory for this key's downloads, or null when no storage has room. */
    String getFileDownloadDir(String packageName);

    boolean isDownloadDirEnough(long fileSize);

    boolean verifyPackage(File file);
}
