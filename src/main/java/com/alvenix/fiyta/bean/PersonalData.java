/*
 * Serializable snapshot of one user's state: identity and device fields, a card list, settings, a
 * second city, step figures, a reset flag, an upload time, an OtaStatusData and a BodyData. The
 * list and the three nested objects are created at construction, so their getters return non-null
 * until a setter passes null. Getters hand out the live objects and setters store the given
 * reference, so any change made through either is shared with this instance. Serializing it also
 * serializes each nested object, so their types must be Serializable too.
 */
package com.alvenix.fiyta.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PersonalData implements Serializable {
    /**
     * Fields are package-private, so classes in this package can read and write them without going
     * through the accessors.
     */
    String  userId;
    String  macAdress;
    String  cpcl;
    String  deviceVersion;
    /**
     * Starts empty and is never null unless setCardDatas(null) is called; serialization writes
     * every CardData in it.
     */
    List<CardData>  cardDatas=new ArrayList<>();
    SettingData  settingData=new SettingData();
    /**
     * The city id and name are set separately, and nothing keeps them in step.
     */
    String  secondCityId  ;
    String  secondCityName  ;
    /**
     * This is an int, so it reads 0 until set; unlike the string fields, it cannot be null.
     */
    int  secondTime  ;
    /**
     * dateStep and dateStepValue hold a single date and its value, set independently; storing a
     * new date leaves the old value in place until it too is replaced.
     */
    String  dateStep  ;      //日期记录
    String dateStepValue   ;//对应日期的步数
    /**
     * Both step figures are text, so comparing them numerically requires parsing by the caller.
     */
    String standardStepValue ;  //标准步数
    String realStepValue  ;  //每日步数
    boolean isDeviceReset=false;
    String upLoadTime ;
    OtaStatusData otaStatusData=new OtaStatusData();
    BodyData  bodyData=new BodyData() ;

    public String getRealStepValue() {
        return realStepValue;
    }

    public void setRealStepValue(String realStepValue) {
        this.realStepValue = realStepValue;
    }

    public boolean isDeviceReset() {
        return isDeviceReset;
    }

    public void setDeviceReset(boolean deviceReset) {
        isDeviceReset = deviceReset;
    }

    public String getStandardStepValue() {
        return standardStepValue;
    }

    public void setStandardStepValue(String standardStepValue) {
        this.standardStepValue = standardStepValue;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getUpLoadTime() {
        return upLoadTime;
    }

    public void setUpLoadTime(String upLoadTime) {
        this.upLoadTime = upLoadTime;
    }

    public int  getSecondTime() {
        return secondTime;
    }

    public void setSecondTime(int  secondTime) {
        this.secondTime = secondTime;
    }

    public BodyData getBodyData() {
        return bodyData;
    }

    public void setBodyData(BodyData bodyData) {
        this.bodyData = bodyData;
    }

    public String getSecondCityName() {
        return secondCityName;
    }

    public void setSecondCityName(String secondCityName) {
        this.secondCityName = secondCityName;
    }

    public SettingData getSettingData() {
        return settingData;
    }

    public void setSettingData(SettingData settingData) {
        this.settingData = settingData;
    }

    public List<CardData> getCardDatas() {
        return cardDatas;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here.
     */
    public void setCardDatas(List<CardData> cardDatas) {
        this.cardDatas = cardDatas;
    }

    public String getMacAdress() {
        return macAdress;
    }

    public void setMacAdress(String macAdress) {
        this.macAdress = macAdress;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCpcl() {
        return cpcl;
    }

    public void setCpcl(String cpcl) {
        this.cpcl = cpcl;
    }

    public String getDateStep() {
        return dateStep;
    }

    public void setDateStep(String dateStep) {
        this.dateStep = dateStep;
    }

    public String getDateStepValue() {
        return dateStepValue;
    }

    public void setDateStepValue(String dateStepValue) {
        this.dateStepValue = dateStepValue;
    }

    public OtaStatusData getOtaStatusData() {
        return otaStatusData;
    }

    public void setOtaStatusData(OtaStatusData otaStatusData) {
        this.otaStatusData = otaStatusData;
    }

    public String getSecondCityId() {
        return secondCityId;
    }

    public void setSecondCityId(String secondCityId) {
        this.secondCityId = secondCityId;
    }

    @Override
    public String toString() {
        // Includes the nested objects' own toString output, so settingData prints in full with all
        // of its flags.
        return "PersonalData{" +
                "userId='" + userId + '\'' +
                ", macAdress='" + macAdress + '\'' +
                ", cpcl='" + cpcl + '\'' +
                ", deviceVersion='" + deviceVersion + '\'' +
                ", cardDatas=" + cardDatas +
                ", settingData=" + settingData +
                ", secondCityId='" + secondCityId + '\'' +
                ", secondCityName='" + secondCityName + '\'' +
                ", secondTime=" + secondTime +
                ", dateStep='" + dateStep + '\'' +
                ", dateStepValue='" + dateStepValue + '\'' +
                ", standardStepValue='" + standardStepValue + '\'' +
                ", realStepValue='" + realStepValue + '\'' +
                ", isDeviceReset=" + isDeviceReset +
                ", upLoadTime='" + upLoadTime + '\'' +
                ", otaStatusData=" + otaStatusData +
                ", bodyData=" + bodyData +
                '}';
    }
}
