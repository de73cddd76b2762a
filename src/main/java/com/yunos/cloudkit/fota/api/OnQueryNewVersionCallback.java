package com.yunos.cloudkit.fota.api;

import org.json.JSONObject;

/**
 *
 * 新版本检测的回调
 *
 */
public interface OnQueryNewVersionCallback {
	/**
	 * Codes for onResult's errorCode. 1 covers both "already newest" and any error, so the code
	 * alone cannot tell them apart; only 0 promises update data.
	 */
	public static final int HAS_NEW_VERSION = 0;
	public static final int IS_NEWEST_OR_ERROR = 1;

	/**
	 * 版本检测回调
	 *
	 * @param errorCode
	 *            {@link #HAS_NEW_VERSION}、{@link #IS_NEWEST_OR_ERROR}
	 * @param data
	 *            此检测类如果有新版本数据会放在返回参数的result字段中
	 *            <p>
	 *            示例:<br>
	 *            {"modelcode":"20507","packagecode":"9800016-phone","md5":"e6b9c8bc9692e2f18fce5024b4aaa736","type":"","fota_version":"3.1.1","updatetype":"force",
	 *            "changelog":
	 *            "1.ninini3.冗电4.发我少房磊5.六年二月部有红女付洛师就顺方尾首发在二6.推姓嘴太道精一就特7.安你八七你九姐8.加快速度而多肉违反为况与交流飞无语9.到吧自己微风阿斯蒂芬十言自行车","size":
	 *            "45000123"}
	 *            </p>
	 */
	public void onResult(int errorCode, JSONObject data);
}
