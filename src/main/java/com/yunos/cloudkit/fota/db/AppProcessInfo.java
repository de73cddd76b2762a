package com.yunos.cloudkit.fota.db;

/** A downloaded application package: its name and the file it landed in. */
public class AppProcessInfo {

    private final String packageName;
    private final String localFile;

    public AppProcessInfo(String packageName, String localFile) {
        this.packageName = packageName;
        this.localFile = localFile;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLocalFile() {
        return localFile;
    }
}
