/*
 * Picks one of two account back ends, AccountManagerImpl for Taobao accounts or
 * OpenAccountManager, through a static default type, and builds session ids and user details on
 * top of the SessionService and Session that each subclass supplies. instance() reads
 * defaultAccountType, while instance(AccountType) also overwrites it, so later no-argument calls
 * return the same kind of manager. A shared static login state, set by subclasses through
 * setAccountLoginState, decides which back end getSuitableSessionId asks. The user accessors fall
 * back to an empty string, false or -1 when dogetSession returns null.
 */
package com.yunos.cloudkit.account.api;

import android.app.Activity;

import com.alibaba.sdk.android.login.callback.LoginCallback;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.session.SessionListener;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.sdk.android.session.model.Session;
import com.yunos.cloudkit.account.AccountManagerImpl;
import com.yunos.cloudkit.account.OpenAccountManager;
import com.yunos.cloudkit.tools.CKLOG;

public abstract class AccountManager implements SessionListener {
	private static final String TAG = AccountManager.class.getSimpleName();
	private static final String OPENACCOUNT_PREFIX = "IDC_OPENACOUNT_TAG_";

	/**
	 * Starts as TaobaoAccount, so instance() returns AccountManagerImpl until setInstanceType
	 * changes it.
	 */
	private static AccountType defaultAccountType = AccountType.TaobaoAccount;
	private static AccountLoginState accountLoginState = AccountLoginState.None;

	public static synchronized AccountManager instance() {
		// Any type other than TaobaoAccount, that is OpenAccount, routes to OpenAccountManager.
		if (defaultAccountType == AccountType.TaobaoAccount) {
			return AccountManagerImpl.instance();
		} else {
			return OpenAccountManager.instance();
		}
	}

	public static AccountManager instance(AccountType accountType) {
		AccountManager instance = null;
		// The requested type becomes the default, which changes what every later no-argument
		// instance() call returns.
		setInstanceType(accountType);
		switch (accountType) {
		case TaobaoAccount:
			instance = AccountManagerImpl.instance();
			break;

		case OpenAccount:
			instance = OpenAccountManager.instance();
			break;
		}
		return instance;
	}

	public static void setInstanceType(AccountType accountType) {
		defaultAccountType = accountType;
	}

	protected abstract SessionService getSessionService();

	/**
	 * 获取sessionid，OpenAccount 账号会拼接前缀
	 * 
	 * @return sessionid，无会话服务时为空
	 */
	public final String getSessionId() {
		CKLOG.Debug(TAG, "in " + this.toString() + " call getSessionId");
		// Stays empty when the subclass has no session service, so callers get an empty string
		// rather than null in that case.
		String id = "";
		final SessionService service = getSessionService();
		if (null != service) {
			final Result<String> res = service.getSId();
			id = res.data;
			// The prefix is added only for OpenAccountManager: a sid of "abc" becomes
			// "IDC_OPENACOUNT_TAG_abc", while other subclasses return "abc" unchanged.
			if (this instanceof OpenAccountManager) {
				id = OPENACCOUNT_PREFIX + id;
			}
		}
		return id;
	}

	/**
	 * 获取用于dbus命令的sessionid，OpenAccount 拼接 "oat_"，其余拼接 "sid_"
	 * 
	 * @return sessionid，无会话服务时为空
	 */
	public final String getDBusSessionId() {
		CKLOG.Debug(TAG, "in " + this.toString() + " call getDBusSessionId");
		String id = "";
		final SessionService service = getSessionService();
		if (null != service) {
			final Result<String> res = service.getSId();
			// A sid of "abc" becomes "oat_abc" for OpenAccountManager and "sid_abc" for any other
			// subclass; with no service the result stays empty and unprefixed.
			if (this instanceof OpenAccountManager) {
				id = "oat_" + res.data;
			} else {
				id = "sid_" + res.data;
			}
		}
		return id;
	}

	/**
	 * 按当前登陆状态获取合适账号的sessionid
	 * 
	 * @return
	 */
	public static String getSuitableSessionId() {
		// Only OpenAccount_Logined_Only selects the open account; Both, None and
		// TaobaoAccount_Logined_Only all fall through to the Taobao manager.
		if (getAccountLoginState().equals(AccountLoginState.OpenAccount_Logined_Only)) {
			return OpenAccountManager.instance().getSessionId();
		} else {
			return AccountManagerImpl.instance().getSessionId();
		}
	}

	/**
	 * 获取用户id
	 * 
	 * @return 用户id，未登陆为空
	 */
	public String getUserId() {
		// dogetSession is called once for the null check and again to read the value; these
		// accessors return fixed defaults when there is no session.
		return dogetSession() != null ? dogetSession().getUserId() : "";
	}

	/**
	 * 判断用户是否已经登陆
	 * 
	 * @return
	 */
	public boolean isLogin() {
		return dogetSession() != null ? dogetSession().isLogin() : false;
	}

	/**
	 * 获取用户登陆时间
	 * 
	 * @return
	 */
	public Long getLoginTime() {
		// -1 stands for no session, since a missing session cannot give a login time.
		return dogetSession() != null ? dogetSession().getLoginTime() : -1l;
	}

	/**
	 * 获取用户昵称
	 * 
	 * @return
	 */
	public String getNickName() {
		return dogetSession() != null ? dogetSession().getUser().nick : "";
	}

	/**
	 * 获取用户的头像地址
	 * 
	 * @return
	 */
	public String getUserAvatarUrl() {
		return dogetSession() != null ? dogetSession().getUser().avatarUrl : "";
	}

	/**
	 * 刷新SessionId
	 * 
	 */
	public void refreshToken() {
		final SessionService service = getSessionService();
		if (null != service) {
			// Has no effect when the subclass returns no session service.
			service.refreshSession();
		}
	}

	protected abstract Session dogetSession();

	/**
	 * 发起登陆
	 * 
	 * @param activity
	 */
	public abstract void login(Activity activity);

	/**
	 * 二维码登陆
	 * 
	 * @param activity
	 * @param listener
	 */
	public abstract void loginWithQrCode(Activity activity, LoginListener listener);

	/**
	 * 显示二维码登陆确认
	 * 
	 * @param activity
	 * @param token
	 * @param loginCallback
	 */
	public abstract void showQrLoginConfirm(Activity activity, String token, LoginCallback loginCallback);

	/**
	 * 登出
	 */
	public abstract void logout(Activity activity);

	/**
	 * 设置登录回调函数
	 * 
	 * @param listener
	 */
	public abstract void setLoginListener(LoginListener listener);

	/**
	 * 设置登出回调函数
	 * 
	 * @param listener
	 */
	public abstract void setLogoutListener(LogoutListener listener);

	/***
	 * 登陆回调函数
	 */
	public interface LoginListener {
		public void onLoginSuccess();

		public void onLoginFailed(int errCode, String errMsg);
	}

	/***
	 * 登出回调函数
	 */
	public interface LogoutListener {
		public void onLogoutSuccess();

		public void onLogoutFailed(int errCode, String errMsg);
	}

	public enum AccountType {
		OpenAccount, TaobaoAccount
	}

	public enum AccountLoginState {
		// 当前只有openAccount 登陆
		OpenAccount_Logined_Only,
		// 当前只有taobaoAccount 登陆
		TaobaoAccount_Logined_Only,
		// 二者同时登陆
		Both,
		// 二者都没有登陆
		None;
	}

	/**
	 * 设置当前的登陆状态
	 * 
	 * @param state
	 */
	protected static void setAccountLoginState(AccountLoginState state) {
		// Locking on AccountLoginState.class gives writes and getAccountLoginState reads one
		// shared monitor; the getter also holds AccountManager.class because it is static
		// synchronized.
		synchronized (AccountLoginState.class) {
			accountLoginState = state;
		}
	}

	/**
	 * 获取当前的登陆状态
	 * 
	 * @return
	 */
	public synchronized static AccountLoginState getAccountLoginState() {
		synchronized (AccountLoginState.class) {
			return accountLoginState;
		}
	}

}
