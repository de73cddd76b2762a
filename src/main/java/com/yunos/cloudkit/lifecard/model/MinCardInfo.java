/*
 * Builds a ServiceCardInfo from one service entry of a JSON payload. Titles come from the top
 * level, colours and image URLs from the nested "logo" object, and launch details from the first
 * element of the "launch_url" array. The class holds public fields with defaults and three
 * login-type constants, and its private constructor leaves the static converter as the way in.
 */
package com.yunos.cloudkit.lifecard.model;

import com.yunos.cloudkit.lifecard.servicecard.ServiceCardInfo;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.JsonUtils;
import com.yunos.cloudkit.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MinCardInfo {

	/**
	 * service info
	 */
	public String mMainTitle = ""; // main title
	public String mSubTitle = ""; // sub title
	public String mTitleColor = ""; // title color
	public String mBgColor = "#FFFFFF"; // background color

	public String mGroupId = "";
	public int mPosition = 0;

	public String mServiceId = "";
	public String mLogoUrl = ""; // Service logo ,the icon showed to user
	public String mContentUrl = "";
	public String mBackgroundUrl = ""; // background image url

	public String mLaunchUrl = ""; // The launch url of service
	/**
	 * Default 2 equals ACCOUNT_DEPEND_SYSTEM.
	 */
	public int mLoginType = 2;

	public static final int ACCOUNT_NO_NEED_LOGIN = 0;
	public static final int ACCOUNT_NEED_LOGIN = 1;
	public static final int ACCOUNT_DEPEND_SYSTEM = 2;

	private MinCardInfo() {

	}

	/**
	 * Returns a new object in every case. If the input is null or lacks "logo" or "launch_url",
	 * the result keeps its defaults.
	 */
	public static ServiceCardInfo JSonObject2CardInfo(JSONObject jsonData) {
		ServiceCardInfo ret = new ServiceCardInfo();
		if (jsonData != null && jsonData.has("logo") && jsonData.has("launch_url")) {
			// Steps run in order and an exception stops them, but fields already set are kept. For
			// example, an empty "launch_url" array makes getJSONObject(0) throw after the titles
			// and logo fields are filled, so mServiceId keeps its default.
			try {
				ret.mMainTitle = jsonData.optString("name");
				ret.mSubTitle = jsonData.optString("description");

				JSONObject logoObject = jsonData.getJSONObject("logo");
				if (logoObject != null) {
					ret.mTitleColor = logoObject.optString("color");
					String bgColor = logoObject.optString("backgroundColor");
					// An empty backgroundColor keeps the existing default instead of blanking it.
					if (!StringUtils.isEmpty(bgColor)) {
						ret.mBgColor = bgColor;
					}
					ret.mLogoUrl = logoObject.optString("image_url");
					ret.mContentUrl = logoObject.optString("backgroundImage");
					ret.mBackgroundUrl = logoObject.optString("background_url");
				}

				JSONArray launcherData = jsonData.getJSONArray("launch_url");
				if (launcherData != null) {
					JSONObject jsonOb = launcherData.getJSONObject(0); // launch_url
					// getString throws when "url" is absent, which skips login type, native fields
					// and service id.
					String launchUrl = jsonOb.getString("url");
					if (!StringUtils.isEmpty(launchUrl)) {
						ret.mLaunchUrl = launchUrl;
					}

					if (jsonOb.has("login_type")) {
						ret.mLoginType = jsonOb.getInt("login_type");
					}

					ret.mPackageName = jsonOb.optString("package_name", "");
					ret.mNativeUri = jsonOb.optString("native_uri", "");
					ret.mNativeClass = jsonOb.optString("native_class", "");
				}
				ret.mServiceId = JsonUtils.getString(jsonData, "service_id");
			} catch (Exception e) {
				CKLOG.Error("MinCardInfo", "Failed in JSonObject2CardInfo : " + e.getMessage());
			}
		}
		return ret;
	}

}
