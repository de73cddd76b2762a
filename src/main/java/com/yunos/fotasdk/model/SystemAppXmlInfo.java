/*
 * Holds one app entry of the descriptor: a package name and its download URL, both taken from
 * attributes of an app element and possibly null. It is written into a parcel as two strings and
 * read back by CREATOR in the same order, which FotaRootXmlInfo relies on when it parcels its
 * list.
 */
package com.yunos.fotasdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/** One application package named by an update descriptor. */
public class SystemAppXmlInfo implements Parcelable {

    private String packageName;
    private String downloadUrl;

    public SystemAppXmlInfo() {
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeString(downloadUrl);
    }

    public static final Creator<SystemAppXmlInfo> CREATOR = new Creator<SystemAppXmlInfo>() {
        @Override
        public SystemAppXmlInfo createFromParcel(Parcel in) {
            SystemAppXmlInfo info = new SystemAppXmlInfo();
            // Reads must follow writeToParcel's order: package name first, then URL.
            info.packageName = in.readString();
            info.downloadUrl = in.readString();
            return info;
        }

        @Override
        public SystemAppXmlInfo[] newArray(int size) {
            return new SystemAppXmlInfo[size];
        }
    };
}
