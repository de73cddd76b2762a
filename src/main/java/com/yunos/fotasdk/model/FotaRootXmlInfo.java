/*
 * Holds the update descriptor that OsUpdateXmlService.parse fills, and carries it through a
 * Parcel. writeToParcel and readFromParcel must handle the fields in the same order: the boolean
 * as an int, then the strings and split count, then the app list written with writeTypedList and
 * read back through SystemAppXmlInfo.CREATOR. CREATOR builds an empty instance and reads into it,
 * so every field, fotaKeyName included, takes the value the parcel carried.
 */
package com.yunos.fotasdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The update descriptor the server answers: whether there is an update, where the package is,
 * its size (megabytes), MD5, version and notes, its split count (0 one file, more than 1 parts),
 * and the application packages it names. Crosses the update service's binder.
 */
public class FotaRootXmlInfo implements Parcelable {

    /** The key downloads are reported under unless the service re-keys them. */
    public static final String FOTA_KEY = "com.yunos.osupdate.FOTA_UPDATE";

    private boolean hasUpdate;
    private String error;
    private int splitNum;
    /**
     * Defaults to FOTA_KEY; parse never sets it, so a parsed descriptor keeps that key until
     * setFotaKeyName re-keys it.
     */
    private String fotaKeyName = FOTA_KEY;
    private String downloadUrl;
    private String size;
    private String updateInfoText;
    private String systemVersion;
    private String downloadMd5;
    /**
     * Starts empty and non-null, so parse can add to it at once; after unparceling it is the list
     * the parcel produced.
     */
    private List<SystemAppXmlInfo> systemAppXmlInfos = new ArrayList<SystemAppXmlInfo>();

    public FotaRootXmlInfo() {
    }

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getSplitNum() {
        return splitNum;
    }

    public void setSplitNum(int splitNum) {
        this.splitNum = splitNum;
    }

    public String getFotaKeyName() {
        return fotaKeyName;
    }

    public void setFotaKeyName(String fotaKeyName) {
        this.fotaKeyName = fotaKeyName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getUpdateInfoText() {
        return updateInfoText;
    }

    public void setUpdateInfoText(String updateInfoText) {
        this.updateInfoText = updateInfoText;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getDownloadMd5() {
        return downloadMd5;
    }

    public void setDownloadMd5(String downloadMd5) {
        this.downloadMd5 = downloadMd5;
    }

    /**
     * Returns the live list, not a copy: adding to it changes this descriptor, which is how parse
     * appends app entries.
     */
    public List<SystemAppXmlInfo> getSystemAppXmlInfos() {
        return systemAppXmlInfos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // hasUpdate travels as 1 or 0; readFromParcel takes any non-zero value as true.
        out.writeInt(hasUpdate ? 1 : 0);
        out.writeString(error);
        out.writeInt(splitNum);
        out.writeString(fotaKeyName);
        out.writeString(downloadUrl);
        out.writeString(size);
        out.writeString(updateInfoText);
        out.writeString(systemVersion);
        out.writeString(downloadMd5);
        out.writeTypedList(systemAppXmlInfos);
    }

    /**
     * Must read in exactly the order writeToParcel wrote; swapping two reads would shift every
     * later field.
     */
    private void readFromParcel(Parcel in) {
        hasUpdate = in.readInt() != 0;
        error = in.readString();
        splitNum = in.readInt();
        fotaKeyName = in.readString();
        downloadUrl = in.readString();
        size = in.readString();
        updateInfoText = in.readString();
        systemVersion = in.readString();
        downloadMd5 = in.readString();
        // Builds a new list through SystemAppXmlInfo.CREATOR, replacing the empty list the field
        // started with.
        systemAppXmlInfos = in.createTypedArrayList(SystemAppXmlInfo.CREATOR);
    }

    public static final Creator<FotaRootXmlInfo> CREATOR = new Creator<FotaRootXmlInfo>() {
        @Override
        public FotaRootXmlInfo createFromParcel(Parcel in) {
            FotaRootXmlInfo info = new FotaRootXmlInfo();
            info.readFromParcel(in);
            return info;
        }

        @Override
        public FotaRootXmlInfo[] newArray(int size) {
            return new FotaRootXmlInfo[size];
        }
    };
}
