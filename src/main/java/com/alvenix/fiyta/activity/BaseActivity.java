/*
 * Common base for the app's screens that keeps the user data held in static fields of PersionUtis
 * across activity recreation, writing it into the saved-instance bundle and reading it back in
 * onCreate. It also tints the status bar, reports resume and pause to MobclickAgent and logs each
 * lifecycle call. It registers every activity with BaseApplication on create and removes it on
 * destroy.
 */
package com.alvenix.fiyta.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.WindowManager;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.PersonalData;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends FragmentActivity {

	private static final String TAG = "BaseActivity";
	private static final String PERSION_DATA = "PERSION_DATA";
	private static final String PERSION_ID = "PERSION_ID";
	BaseApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// A non-null bundle means the activity is being recreated and the statics may have been
		// lost, so they are refilled, but only with non-null data and a non-empty id so current
		// values are not wiped.
		if (savedInstanceState != null) {
			PersonalData persionData = (PersonalData) savedInstanceState
					.getSerializable(PERSION_DATA);
			if (persionData != null) {// 如果不为空
				PersionUtis.persionData = persionData;
			}
			String persionId = savedInstanceState.getString(PERSION_ID);
			if (!TextUtils.isEmpty(persionId)) {// 如果不为空
				PersionUtis.persionId = persionId;
			}
		}
		L.d(TAG, this.getClass().getName() + " onCreate");
		
		setTopTitleColor();

		MobclickAgent.setDebugMode(true);

		// Must be set here because onDestroy uses it to remove this activity from the
		// application's list.
		app = (BaseApplication) this.getApplication();
		app.addAllActivity(this);

	}

	/**
	 * 状态栏与标题栏一体化
	 */
	@TargetApi(19)
	private void setTopTitleColor() { // 标题栏颜色
		// The runtime check limits the translucent flag and tint to API 19 and up; @TargetApi only
		// silences lint and does not guard the call.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			// enable status bar tint
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.black_title);
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		L.d(TAG,
				this.getClass().getName() + " onSaveInstanceState");
		// Writes the same keys onCreate reads, skipping null data and an empty id.
		if (PersionUtis.persionData != null)
			outState.putSerializable(PERSION_DATA, PersionUtis.persionData);
		if (!TextUtils.isEmpty(PersionUtis.persionId))
			outState.putString(PERSION_ID, PersionUtis.persionId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		L.d(TAG, this.getClass().getName() + " onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		L.d(TAG, this.getClass().getName() + " onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		L.d(TAG, this.getClass().getName() + " onDestroy");

		app.removeAllActivity(this);
	}

}
