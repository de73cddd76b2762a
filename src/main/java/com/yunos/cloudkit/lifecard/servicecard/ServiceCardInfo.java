/*
 * A plain data holder filled field by field. Every string starts empty except mBgColor, which
 * starts as white "#FFFFFF", so an unset field never reads as null.
 */
package com.yunos.cloudkit.lifecard.servicecard;

/** A service's card as MinCardInfo.JSonObject2CardInfo reads it from the service JSON. */
public class ServiceCardInfo {
    public String mMainTitle = "";
    public String mSubTitle = "";
    public String mTitleColor = "";
    public String mBgColor = "#FFFFFF";
    public String mLogoUrl = "";
    public String mContentUrl = "";
    public String mBackgroundUrl = "";
    public String mLaunchUrl = "";
    public String mServiceId = "";
    public String mPackageName = "";
    public String mNativeUri = "";
    public String mNativeClass = "";
    /**
     * Starts at 2 until a reader sets it.
     */
    public int mLoginType = 2;
}
