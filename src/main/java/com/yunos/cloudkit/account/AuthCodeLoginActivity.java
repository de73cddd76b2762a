/*
 * Login screen built on the SDK's NoPasswordLoginActivity that adds one view which starts the
 * AccountManager login flow. When it is created it installs empty login and logout listeners on
 * the shared AccountManager.
 */
package com.yunos.cloudkit.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.openaccount.ui.ui.NoPasswordLoginActivity;
import com.yunos.cloudkit.R;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.tools.CKLOG;

public class AuthCodeLoginActivity extends NoPasswordLoginActivity implements View.OnClickListener {

	private static final String TAG = AuthCodeLoginActivity.class.getSimpleName();

	private TextView mTvTaobaoLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout set by super.onCreate must contain this view, or the next line throws.
		mTvTaobaoLogin = (TextView) findViewById(R.id.taobao_login);
		mTvTaobaoLogin.setOnClickListener(this);

		// These empty listeners replace any set earlier, so from now on outcomes reach no other
		// listener.
		AccountManager.instance().setLoginListener(new AccountManager.LoginListener() {
			@Override
			public void onLoginSuccess() {

			}

			@Override
			public void onLoginFailed(int i, String s) {

			}
		});

		AccountManager.instance().setLogoutListener(new AccountManager.LogoutListener() {
			@Override
			public void onLogoutSuccess() {

			}

			@Override
			public void onLogoutFailed(int i, String s) {

			}
		});
	}

	public void showTaobaoLogin(Activity activity) {
		CKLOG.Debug(TAG,"click showTaobaoLogin...");
		AccountManager.instance().login(activity);
	}

	public static LoginCallback loginCallback = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Passes the result to the SDK callbacks before the parent activity's own handling.
		CallbackContext.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.taobao_login) {
			showTaobaoLogin(AuthCodeLoginActivity.this);
		}
	}
}
