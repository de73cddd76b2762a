/*
 * Lazily created singleton that runs account login and logout through the AlibabaSDK LoginService.
 * login checks for an existing session, then on a new thread shows the SDK login screen. On
 * success it copies the SDK's cookies into the WebView CookieManager, records the user id,
 * advances the shared AccountLoginState and registers the user with CloudDataCenter before
 * notifying the listener. logout moves the state back the other way. One login listener and one
 * logout listener are kept for all calls, and each step sends a UTMini analytics event.
 */
package com.yunos.cloudkit.account;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.CallbackContext;
import com.alibaba.sdk.android.login.LoginService;
import com.alibaba.sdk.android.login.callback.LoginCallback;
import com.alibaba.sdk.android.login.callback.LogoutCallback;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.sdk.android.session.model.Session;
import com.alibaba.sdk.android.ui.support.WebViewActivitySupport;
import com.yunos.cloudkit.R;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.devices.impl.DeviceManagerImpl;
import com.yunos.cloudkit.init.YunOSCloudKit;
import com.yunos.cloudkit.plugin.PluginLifecycleManager;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.cloudkit.utils.StringUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AccountManagerImpl extends AccountManager {
    protected static final String TAG = AccountManagerImpl.class.getSimpleName();

    /**
     * Created on the first instance() call; the synchronized method keeps two threads from
     * creating separate copies.
     */
    private static AccountManagerImpl sInstance = null;

    /**
     * Only one listener is held, so each setter call replaces the previous one; when null,
     * outcomes are only logged and tracked.
     */
    private AccountManager.LoginListener mLoginListener = null;
    private AccountManager.LogoutListener mLogoutListener = null;

    /** 单例初始化 */
    public static synchronized AccountManagerImpl instance() {
        // A missing init only logs; the instance is still created and returned.
        if(!YunOSCloudKit.hasInit("AccountManagerImpl's instance")) {
            CKLOG.Debug(TAG, "YunOSWearSDK has not call the asyncInit method!");
        }
        if (sInstance == null) {
            sInstance = new AccountManagerImpl();
        }

        return sInstance;
    }

    @Override
    public void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    @Override
    public void setLogoutListener(LogoutListener listener) {
        mLogoutListener = listener;
    }

    @Override
    protected Session dogetSession() {
        return getService(LoginService.class).getSession();
    }

    /**
     * Returns whatever service is registered for the class passed in.
     */
    protected <T> T getService(@Nullable Class<T> aClass) {
        return AlibabaSDK.getService(aClass);
    }

    /**
     * The SDK login screens report back through CallbackContext, so a host activity forwards its
     * results here for pending LoginCallbacks to fire.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CallbackContext.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 用户退出登录
     */
    @Override
    synchronized public void logout(Activity activity) {
        // The lock covers only starting the logout; the callbacks run later, outside it.
        doLogout(activity);
    }
    void doLogout(Activity activity) {
        Map<String,String> type = new HashMap<String,String>();
        type.put("type", "taobao");
        // Sent before the outcome is known; ck_logout_success or ck_logout_failed follows from the
        // callback.
        UTMini.sendUTData("ck_logout",type);
        LoginService loginService =  AlibabaSDK.getService(LoginService.class);
        loginService.logout(activity, new LogoutCallback() {
            @Override
            public void onSuccess() {
                // The state is changed before the listener runs, so the listener already sees the
                // new state.
                setLoginStateOnLogout();
                if (mLogoutListener != null) {
                    mLogoutListener.onLogoutSuccess();
                }
                Map<String,String> type = new HashMap<String,String>();
                type.put("type", "taobao");
                UTMini.sendUTData("ck_logout_success",type);
            }

            @Override
            public void onFailure(int code, String msg) {
                if(mLogoutListener != null){
                    mLogoutListener.onLogoutFailed(code, msg);
                }
                Map<String,String> type = new HashMap<String,String>();
                type.put("type", "taobao");
                type.put("ck_code", String.valueOf(code));
                // Packs both values into one field, e.g. code 10 and msg "x" give "code=10;msg=x".
                type.put("ck_msg", "code="+ code+";msg="+msg);
                UTMini.sendUTData("ck_logout_failed",type);
            }
        });
    }

    /**
     * Both becomes OpenAccount_Logined_Only and TaobaoAccount_Logined_Only becomes None; any other
     * state is left unchanged.
     */
    private void setLoginStateOnLogout(){
        if(AccountManager.getAccountLoginState().equals(AccountManager.AccountLoginState.Both))
        {
            AccountManager.setAccountLoginState(AccountManager.AccountLoginState.OpenAccount_Logined_Only);
        }
        else if(AccountManager.getAccountLoginState().equals(AccountManager.AccountLoginState.TaobaoAccount_Logined_Only))
        {
            AccountManager.setAccountLoginState(AccountManager.AccountLoginState.None);
        }
    }

    /**
     * 调起淘宝账户源登录
     */
    @Override
    synchronized public void login(final Activity activity) {
        // The lock covers only the logged-in check and starting the thread, not the login UI or
        // its callbacks.
        doLogin(activity);
    }

    private void doLogin(final Activity activity) {
        Map<String,String> type = new HashMap<String,String>();
        type.put("type", "taobao");
        UTMini.sendUTData("ck_login",type);

        // When a session already exists, no UI is shown: the listener gets success at once on the
        // caller's thread, and the same type map is reused for the success event.
        if (isLogin()) {
            // 已经登录时不再弹出登录界面
            if (mLoginListener != null) mLoginListener.onLoginSuccess();
            CKLOG.Debug(TAG, StringUtils.getResourceString(R.string.alreading_logined));
            UTMini.sendUTData("ck_login_success",type);
            return;
        }

        // The service lookup and showLogin run on a new thread, so login() returns immediately;
        // each call starts its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoginService loginService = AlibabaSDK.getService(LoginService.class);
                // With no service, only a log line is written and no listener is notified.
                if (loginService == null) {
                    CKLOG.Debug(TAG, "Login plugin not loaded...");
                } else {
                    loginService.showLogin(activity, new LoginCallback() {

                        @Override
                        public void onSuccess(Session session) {
                            // 将SDK的cookie同步到WebView的CookieManager
                            CookieManager.getInstance().removeAllCookie();
                            CookieSyncManager.createInstance(activity).sync(); // getInstance throws until it is created
                            Map<String, String[]> mapCookies = WebViewActivitySupport.getInstance().getCookies();
                            Iterator iterator = mapCookies.entrySet().iterator();

                            // Each entry holds a key, passed to setCookie as its url argument, and
                            // an array of cookie strings; each string is set on its own.
                            while (iterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) iterator.next();
                                String[] cookies = (String[]) entry.getValue();
                                for (String cookieItem : cookies) {
                                    CookieManager.getInstance().setCookie((String) entry.getKey(), cookieItem);
                                }
                            }
                            // Flushes the copied cookies so WebViews can use them.
                            CookieSyncManager.getInstance().sync();

                            CKLOG.Debug(TAG, "login success...");

                            // Prefs, device manager, login state and analytics user are all
                            // updated before cloud registration, so they stay in place whatever
                            // registration returns.
                            SharedPreferencesUtil.addAccount(getUserId());
                            DeviceManagerImpl.instance().setActiveAccount(getUserId());
                            setLoginStateOnLogin();
                            UTMini.updateUserAccount(getNickName(), getUserId());
                            CloudDataCenter.instance().registerUserToCloud("", new CallCloudCallback() {
                                @Override
                                public void onSuccess(String data) {
                                    CKLOG.Debug(TAG, "bindAccount success...");
                                    if (mLoginListener != null) {
                                        mLoginListener.onLoginSuccess();
                                    }
                                    Map<String,String> type = new HashMap<String,String>();
                                    type.put("type", "taobao");
                                    UTMini.sendUTData("ck_login_success",type);
                                }

                                @Override
                                public void onFail(int code) {
                                    CKLOG.Error(TAG, "bindAccount failed...");
                                    // Registration failure still reports login success to the
                                    // listener; it differs only in the error log and the code
                                    // added to the event.
                                    if (mLoginListener != null) {
                                        mLoginListener.onLoginSuccess();
                                    }
                                    Map<String,String> type = new HashMap<String,String>();
                                    type.put("type", "taobao");
                                    type.put("code", "" + code);
                                    UTMini.sendUTData("ck_login_success",type);
                                }
                            });
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            Map<String,String> type = new HashMap<String,String>();
                            type.put("type", "taobao");
                            type.put("ck_code", String.valueOf(code));
                            type.put("ck_msg", "code="+ code+";msg="+message);
                            UTMini.sendUTData("ck_login_failed",type);
                            if(mLoginListener != null){
                                mLoginListener.onLoginFailed(code, message);
                            }
                            CKLOG.Error(TAG, StringUtils.getResourceString(R.string.auth_canceled) + ": " + code);
                        }

                    });
                }
            }
        }).start();
    }

    /**
     * Mirror of setLoginStateOnLogout: None becomes TaobaoAccount_Logined_Only and
     * OpenAccount_Logined_Only becomes Both; Both stays Both.
     */
    private void setLoginStateOnLogin(){
        if(AccountManager.getAccountLoginState().equals(AccountManager.AccountLoginState.OpenAccount_Logined_Only))
        {
            AccountManager.setAccountLoginState(AccountManager.AccountLoginState.Both);
        }
        else if(AccountManager.getAccountLoginState().equals(AccountManager.AccountLoginState.None))
        {
            AccountManager.setAccountLoginState(AccountManager.AccountLoginState.TaobaoAccount_Logined_Only);
        }
    }

    // 获取session
    @Override
    protected SessionService getSessionService() {
        // Reads the service through reflection; setAccessible allows a non-public method, and
        // invoke(null) works only because the method is static.
        Class clazz = PluginLifecycleManager.class;
        try {
            Method method = clazz.getDeclaredMethod("getSessionService");
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            Object ret = method.invoke(null);
            // A null or non-SessionService result gives null, as does every caught exception, so
            // callers get null rather than an exception.
            if (ret != null && (ret instanceof SessionService)) {
                return (SessionService) ret;
            }
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            CKLOG.Error(TAG, "getSessionService:" + e.getMessage());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            CKLOG.Error(TAG, "getSessionService:" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            CKLOG.Error(TAG, "getSessionService:" + e.getMessage());
        }
        return null;
    }

    // session变化回调
    @Override
    public void onStateChanged(Session session) {
        // Only logs; the session is not stored or acted on here.
        if (session != null) {
            CKLOG.Debug(TAG, "session status changed:" + session.getUserId() + session.getUser() + session.isLogin());
        } else {
            CKLOG.Debug(TAG, "session is null");
        }
        CKLOG.Debug(TAG, "session onStateChanged:" + session);
    }

    @Override
    public void loginWithQrCode(final Activity activity, final LoginListener loginListener) {
        LoginService loginService = AlibabaSDK.getService(LoginService.class);
        // Registers this object so onStateChanged receives session updates from this login.
        loginService.setSessionListener(this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("domain", "yunoswatch");
        loginService.showQrCodeLogin(activity, params, new LoginCallback() {
            @Override
            public void onSuccess(Session session) {
                // Only the listener passed in is notified, not mLoginListener, and no cookie,
                // account or login-state updates are made on this path.
                Toast.makeText(activity, StringUtils.getResourceString(R.string.login_success)+session.getAuthorizationCode(), Toast.LENGTH_LONG).show();

                if(loginListener != null){
                    loginListener.onLoginSuccess();
                }
            }

            @Override
            public void onFailure(int i, String s) {
                Toast.makeText(activity, StringUtils.getResourceString(R.string.login_failed)+s, Toast.LENGTH_LONG).show();
                if(loginListener != null){
                    loginListener.onLoginFailed(i, s);
                }
            }
        });
    }

    @Override
    public void  showQrLoginConfirm(Activity activity, String qrcodeurl, LoginCallback loginCallback){
        // A URL without '?' fails at once through loginCallback.onFailure(-1, "invalid url").
        if(qrcodeurl.indexOf("?") == -1 ||qrcodeurl.indexOf("?") >= qrcodeurl.length()){
            CKLOG.Error(TAG, "showQrLoginConfirm, invalid url");
            loginCallback.onFailure(-1, "invalid url");
            return;
        }
        // Drops the query part, e.g. "abc?t=1" becomes "abc".
        qrcodeurl =  qrcodeurl.substring(0, qrcodeurl.indexOf("?"));
        Map<String, String> params = new HashMap<String, String>();
        params.put("shortUrl", qrcodeurl);
        params.put("domain", "yunoswatch");
        LoginService loginService = AlibabaSDK.getService(LoginService.class);
        loginService.setSessionListener(this);
        CKLOG.Debug(TAG, "showQrLoginConfirm..");
        // The result goes straight to the caller's loginCallback, not to the stored listeners.
        loginService.showQrLoginConfirm(activity, params, loginCallback);
    }

}
