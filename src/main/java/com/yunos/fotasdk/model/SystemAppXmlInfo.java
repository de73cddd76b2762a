package com.yunos.fotasdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/** One application package named by an update descriptor. */
public class SystemAppXmlInfo implements Parcelable {

    private String packageName;
    private String downloadUrl;
    private String downloadMd5;
    private String size;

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

    public String getDownloadMd5() {
        return downloadMd5;
    }

    public void setDownloadMd5(String downloadMd5) {
        this.downloadMd5 = downloadMd5;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeString(downloadUrl);
        out.writeString(downloadMd5);
        out.writeString(size);
    }

    public static final Creator<SystemAppXmlInfo> CREATOR = new Creator<SystemAppXmlInfo>() {
        @Override
        public SystemAppXmlInfo createFromParcel(Parcel in) {
            SystemAppXmlInfo info = new SystemAppXmlInfo();
            info.packageName = in.readString();
            info.downloadUrl = in.readString();
            info.downloadMd5 = in.readString();
            info.size = in.readString();
            return info;
        }

        @Override
        public SystemAppXmlInfo[] newArray(int size) {
            return new SystemAppXmlInfo[size];
        }
    };
}
