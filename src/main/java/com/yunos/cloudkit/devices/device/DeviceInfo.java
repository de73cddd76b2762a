package com.yunos.cloudkit.devices.device;

import com.yunos.cloudkit.tools.CommonUtils;

/** A device's description as the device and the cloud give it. toString is its stored JSON. */
public class DeviceInfo {
    private String cuuid;
    private String type;
    private String manufacturer;
    private String model;
    private String deviceModel;
    private String internalName;
    private String osType;
    private String version;
    private String internalVersion;
    private String bleVersion;
    private String detail;
    private String packageName;
    private String deviceToken;
    private String imei;
    private String mac;
    private String phoneNumber;

    public DeviceInfo(String type, String manufacturer, String model, String deviceModel, String internalName,
                      String osType, String version, String internalVersion, String bleVersion, String detail) {
        this.type = type;
        this.manufacturer = manufacturer;
        this.model = model;
        this.deviceModel = deviceModel;
        this.internalName = internalName;
        this.osType = osType;
        this.version = version;
        this.internalVersion = internalVersion;
        this.bleVersion = bleVersion;
        this.detail = detail;
    }

    public void SetExInfo(String cuuid, String packageName, String deviceToken, String imei, String mac,
                          String phoneNumber) {
        this.cuuid = cuuid;
        this.packageName = packageName;
        this.deviceToken = deviceToken;
        this.imei = imei;
        this.mac = mac;
        this.phoneNumber = phoneNumber;
    }

    public String getCuuid() {
        return cuuid;
    }

    public void setCuuid(String cuuid) {
        this.cuuid = cuuid;
    }

    public String getType() {
        return type;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getOsType() {
        return osType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getInternalVersion() {
        return internalVersion;
    }

    public void setInternalVersion(String internalVersion) {
        this.internalVersion = internalVersion;
    }

    public String getBleVersion() {
        return bleVersion;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getImei() {
        return imei;
    }

    public String getMac() {
        return mac;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        return CommonUtils.packDeviceInfo(this);
    }
}
