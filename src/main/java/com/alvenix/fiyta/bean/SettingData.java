/*
 * Serializable set of fourteen independent boolean flags with getters and setters. Every flag
 * starts false except vibrator, which starts true. Each setter writes only its own field, so no
 * flag derives from or updates another.
 */
package com.alvenix.fiyta.bean;

import java.io.Serializable;

public class SettingData implements Serializable {
    /**
     * setAll changes only this field; turning it on does not switch the other flags on, and
     * reading it says nothing about them.
     */
    boolean  all=false;
    boolean  call=false;
    boolean  message=false;
    boolean  wechat=false;
    boolean  qq=false;
    /**
     * misscall and missphone are two separate flags with separate accessors, and setting one
     * leaves the other unchanged.
     */
    boolean  misscall=false;
    boolean  taobao=false;
    boolean  alipay=false;
    /**
     * The only flag that starts true, so a fresh instance, such as the one PersonalData creates,
     * reports isVibrator() as true.
     */
    boolean  vibrator=true;
    boolean  stepcount=false;
    boolean  missphone=false;
    boolean  other=false;
    /**
     * isRing and isVibration keep the is prefix in the field name, but their setters are setRing
     * and setVibration; isVibration is separate from vibrator.
     */
    boolean isRing=false;
    boolean isVibration=false;

    public boolean isOther() {
        return other;
    }

    public void setOther(boolean other) {
        this.other = other;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public boolean isCall() {
        return call;
    }

    public void setCall(boolean call) {
        this.call = call;
    }

    public boolean isMessage() {
        return message;
    }

    public void setMessage(boolean message) {
        this.message = message;
    }

    public boolean isWechat() {
        return wechat;
    }

    public void setWechat(boolean wechat) {
        this.wechat = wechat;
    }

    public boolean isQq() {
        return qq;
    }

    public void setQq(boolean qq) {
        this.qq = qq;
    }

    public boolean isTaobao() {
        return taobao;
    }

    public void setTaobao(boolean taobao) {
        this.taobao = taobao;
    }

    public boolean isAlipay() {
        return alipay;
    }

    public void setAlipay(boolean alipay) {
        this.alipay = alipay;
    }

    public boolean isVibrator() {
        return vibrator;
    }

    public void setVibrator(boolean vibrator) {
        this.vibrator = vibrator;
    }

    public boolean isStepcount() {
        return stepcount;
    }

    public void setStepcount(boolean stepcount) {
        this.stepcount = stepcount;
    }

    public boolean isMissphone() {
        return missphone;
    }

    public void setMissphone(boolean missphone) {
        this.missphone = missphone;
    }

    public boolean isMisscall() {
        return misscall;
    }

    public void setMisscall(boolean misscall) {
        this.misscall = misscall;
    }

    public boolean isRing() {
        return isRing;
    }

    public void setRing(boolean ring) {
        isRing = ring;
    }

    public boolean isVibration() {
        return isVibration;
    }

    public void setVibration(boolean vibration) {
        isVibration = vibration;
    }

    @Override
    public String toString() {
        // Lists all fourteen flags in declaration order; a fresh instance prints vibrator=true and
        // false for the rest.
        return "SettingData{" +
                "all=" + all +
                ", call=" + call +
                ", message=" + message +
                ", wechat=" + wechat +
                ", qq=" + qq +
                ", misscall=" + misscall +
                ", taobao=" + taobao +
                ", alipay=" + alipay +
                ", vibrator=" + vibrator +
                ", stepcount=" + stepcount +
                ", missphone=" + missphone +
                ", other=" + other +
                ", isRing=" + isRing +
                ", isVibration=" + isVibration +
                '}';
    }
}
