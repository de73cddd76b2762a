/*
 * Handles sign-in and sign-out for OpenAccount users by driving the SDK's UI and account services
 * and reporting results to the listeners set through setLoginListener and setLogoutListener. Each
 * of the five SDK login flows (register, password login, no-password login, reset password, token
 * login) passes its session to bindAccount. bindAccount records the user, registers it with the
 * cloud, and only when that succeeds stores the session, advances the shared AccountLoginState and
 * reports success. Logout calls the SDK and on success steps the same shared state back, so the
 * OpenAccount and Taobao login states combine in one static value held by AccountManager. Each
 * login entry point except showQrLoginConfirm needs a login listener set first, and logout needs a
 * logout listener.
 */
package com.yunos.cloudkit.account;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.login.callback.LoginCallback;
import com.alibaba.sdk.android.openaccount.callback.LogoutCallback;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.openaccount.ui.OpenAccountUIService;
import com.alibaba.sdk.android.openaccount.ui.callback.QrConfirmLoginCallback;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.sdk.android.session.model.Session;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.devices.impl.DeviceManagerImpl;
import com.yunos.cloudkit.plugin.PluginLifecycleManager;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class OpenAccountManager extends AccountManager {

  private static final String TAG = OpenAccountManager.class.getSimpleName();

  /**
   * Read by every login path: when it is null, the login entry points return early, and
   * bindAccount's cloud-success branch skips storing the session and the state change.
   */
  private LoginListener mLoginListener = null;
  private LogoutListener mLogoutListener = null;
  /**
   * Created lazily by instance() and shared for the process lifetime.
   */
  private static OpenAccountManager instance;

  /**
   * Assigned only in bindAccount's cloud-registration success branch; the SDK session returned by
   * dogetSession is a separate value.
   */
  private OpenAccountSession mOpenAccountSession = null;

  private OpenAccountManager() {

  }

  public static OpenAccountManager instance() {
    // Locking on the class makes concurrent first calls produce exactly one instance.
    synchronized (OpenAccountManager.class) {
      if (instance == null) {
        instance = new OpenAccountManager();
      }

      return instance;
    }
  }

  @Override
  public void setLoginListener(LoginListener listener) {
    this.mLoginListener = listener;
  }

  @Override
  public void setLogoutListener(LogoutListener listener) {
    this.mLogoutListener = listener;
  }

  @Override
  public void logout(Activity activity) {
    doLogout(activity);
  }

  @Override
  public void login(Activity activity) {
    // The plain login entry maps to the no-password flow, not the password UI in
    // showOpenAccountLogin.
    showOpenAccountNoPasswordLogin(activity);
  }

  @Override
  public void loginWithQrCode(Activity activity, LoginListener loginListener) {
  }

  @Override
  public void showQrLoginConfirm(Activity activity, String shortUrl, final LoginCallback callback) {
    // Builds the two parameters the SDK's QR confirm screen takes: the scanned URL without its
    // query string, and a fixed domain.
    Map<String, String> param = new HashMap<String, String>();
    // drop the query part of the scanned url
    int domainStart=shortUrl.indexOf("?");
    // Example: "host/q/abc?from=scan" has '?' at index 10, so "host/q/abc" is sent; a URL without
    // '?' is sent unchanged, and one starting with '?' becomes the empty string.
    if(domainStart!=-1 && domainStart<shortUrl.length()){
      String truthURL = shortUrl.substring(0,domainStart);
      param.put("shortUrl", truthURL);
    }else{
      param.put("shortUrl", shortUrl);
    }
    param.put("domain","yunoswatch");
    OpenAccountUIService loginService = AlibabaSDK.getService(OpenAccountUIService.class);
    CKLOG.Debug(TAG,"showQrLoginConfirm..");
    loginService.showQrLoginConfirm(activity, param, new QrConfirmLoginCallback() {
      @Override
      public void onSuccess() {
        // No session is produced by QR confirmation, so the caller's callback always receives null
        // on success.
        callback.onSuccess(null);
      }

      @Override
      public void onFailure(int code, String msg) {
        callback.onFailure(code,msg);
      }
    });
  }

  /**
   * Used by dogetSession; the other methods call AlibabaSDK.getService directly.
   */
  protected <T> T getService(@Nullable final Class<T> aClass) {
    return AlibabaSDK.getService(aClass);
  }

  @Override
  protected Session dogetSession() {
    // Returns whatever session the SDK currently holds, independent of mOpenAccountSession.
    com.alibaba.sdk.android.openaccount.OpenAccountService openAccountService =
        getService(com.alibaba.sdk.android.openaccount.OpenAccountService.class);

    return openAccountService.getSession();
  }

  /**
   * In the shown code only onFailure is ever invoked on this callback; successful flows report
   * through bindAccount and mLoginListener instead.
   */
  public interface OpenAccountCallback {
    void onSuccess(OpenAccountSession session);

    void onFailure(int code, String msg);
  }

  public void showOpenAccountRegister(Activity activity, final OpenAccountCallback callback) {
    // 初始化OpenAccount UI服务
    OpenAccountUIService muiAccountService = AlibabaSDK.getService(OpenAccountUIService.class);
    muiAccountService.showRegister(activity, new com.alibaba.sdk.android.openaccount.callback.LoginCallback() {
      @Override
      public void onSuccess(OpenAccountSession openAccountSession) {
        // A completed registration counts as a login: the session goes through bindAccount, and
        // the outcome reaches mLoginListener rather than callback.
        bindAccount(openAccountSession);
      }

      @Override
      public void onFailure(int i, String msg) {
        callback.onFailure(i, msg);
      }
    });
  }

  public void showOpenAccountLogin(Activity activity) {
    if (mLoginListener == null) {
      CKLOG.Error(TAG, "listener is null...return;");
      return;
    }

    // The ck_login event is sent before the UI opens, so every attempt is counted even if the user
    // abandons it.
    Map<String, String> kv = new HashMap<>();
    kv.put("type", "openaccount");
    UTMini.sendUTData("ck_login", kv);

    OpenAccountUIService muiAccountService = AlibabaSDK.getService(OpenAccountUIService.class);

    muiAccountService.showLogin(activity, new com.alibaba.sdk.android.openaccount.callback.LoginCallback() {
      @Override
      public void onSuccess(OpenAccountSession openAccountSession) {
        CKLOG.Error(TAG, "showOpenAccountLogin success...begin bindAccount...");
        bindAccount(openAccountSession);
        // Runs as soon as bindAccount returns, whether or not cloud registration succeeds.
        UTMini.updateUserAccount(getNickName(), getUserId());
      }

      @Override
      public void onFailure(int code, String msg) {
        CKLOG.Error(TAG, "showOpenAccountLogin faled...");
        mLoginListener.onLoginFailed(code, msg);

        Map<String, String> kv = new HashMap<>();
        kv.put("type", "openaccount");
        kv.put("ck_code", String.valueOf(code));
        kv.put("ck_msg", "code=" + code + ";msg=" + msg);
        UTMini.sendUTData("ck_login_failed", kv);
      }
    });
  }

  /**
   * Transition on OpenAccount login: None becomes OpenAccount_Logined_Only and
   * TaobaoAccount_Logined_Only becomes Both; a state that already includes OpenAccount is left as
   * is, so a repeated login does not change it.
   */
  private void setLoginStateOnLogin() {
    if (com.yunos.cloudkit.account.api.AccountManager.getAccountLoginState().equals(
        com.yunos.cloudkit.account.api.AccountManager.AccountLoginState.None)) {
      com.yunos.cloudkit.account.api.AccountManager
          .setAccountLoginState(com.yunos.cloudkit.account.api.AccountManager.AccountLoginState.OpenAccount_Logined_Only);
    } else if (com.yunos.cloudkit.account.api.AccountManager.getAccountLoginState().equals(
        com.yunos.cloudkit.account.api.AccountManager.AccountLoginState.TaobaoAccount_Logined_Only)) {
      com.yunos.cloudkit.account.api.AccountManager
          .setAccountLoginState(com.yunos.cloudkit.account.api.AccountManager.AccountLoginState.Both);
    }
  }

  /**
   * Same listener guard as the password flow but without the ck_login analytics events.
   */
  public void showOpenAccountNoPasswordLogin(Activity activity) {
    if (mLoginListener == null) {
      CKLOG.Error(TAG, "listener is null...return;");
      return;
    }

    OpenAccountUIService muiAccountService = AlibabaSDK.getService(OpenAccountUIService.class);
    muiAccountService.showNoPasswordLogin(activity, new com.alibaba.sdk.android.openaccount.callback.LoginCallback() {

      @Override
      public void onSuccess(OpenAccountSession openAccountSession) {
        bindAccount(openAccountSession);
      }

      @Override
      public void onFailure(int code, String msg) {
        mLoginListener.onLoginFailed(code, msg);
      }
    });
  }

  private void bindAccount(final OpenAccountSession openAccountSession) {

    // The user is added to stored accounts and made the device manager's active account before the
    // cloud call, so both hold even if registration fails.
    SharedPreferencesUtil.addAccount(getUserId());
    DeviceManagerImpl.instance().setActiveAccount(getUserId());

    // Registration with the cloud gates login success; an empty string is passed as the first
    // argument.
    CloudDataCenter.instance().registerUserToCloud("", new CallCloudCallback() {
      @Override
      public void onSuccess(String s) {
        CKLOG.Debug(TAG, "bindAccount success...");
        // Without a listener the success is logged but the session, login state and
        // ck_login_success event are all skipped.
        if (mLoginListener != null) {
          mOpenAccountSession = openAccountSession;
          setLoginStateOnLogin();
          mLoginListener.onLoginSuccess();
          Map<String, String> kv = new HashMap<>();
          kv.put("type", "openaccount");
          UTMini.sendUTData("ck_login_success", kv);
        }
      }

      @Override
      public void onFail(int i) {
        CKLOG.Error(TAG, "bindAccount failed...");
        if (mLoginListener != null) {
          mLoginListener.onLoginFailed(i, "fail to bindaccount");
        }

        // The failure event is sent even when no listener is set, unlike the success event above.
        Map<String, String> kv = new HashMap<>();
        kv.put("type", "openaccount");
        kv.put("ck_code", String.valueOf(i));
        kv.put("ck_msg", "code=" + i + ";msg=bindAccount failed...");
        UTMini.sendUTData("ck_login_failed", kv);
      }
    });
  }

  public void showOpenAccountResetPassword(Activity activity, final OpenAccountCallback callback) {
    // 初始化OpenAccount UI服务
    OpenAccountUIService muiAccountService = AlibabaSDK.getService(OpenAccountUIService.class);

    muiAccountService.showResetPassword(activity, new com.alibaba.sdk.android.openaccount.callback.LoginCallback() {

      @Override
      public void onSuccess(OpenAccountSession openAccountSession) {
        // A successful password reset signs the user in through the same bind path as login.
        bindAccount(openAccountSession);
      }

      @Override
      public void onFailure(int code, String msg) {
        callback.onFailure(code, msg);
      }
    });
  }

  private void doLogout(Activity activity) {
    // ck_logout is sent before the SDK call, so it counts attempts, not outcomes.
    Map<String, String> kv = new HashMap<>();
    kv.put("type", "openaccount");
    UTMini.sendUTData("ck_logout", kv);

    com.alibaba.sdk.android.openaccount.OpenAccountService OpenAccountService =
        AlibabaSDK.getService(com.alibaba.sdk.android.openaccount.OpenAccountService.class);

    OpenAccountService.logout(activity, new LogoutCallback() {
      @Override
      public void onFailure(int code, String msg) {
        // mLogoutListener is used without a null check in both branches, so setLogoutListener has
        // to be called before logout.
        mLogoutListener.onLogoutFailed(code, msg);

        Map<String, String> kv = new HashMap<>();
        kv.put("type", "openaccount");
        kv.put("ck_code", String.valueOf(code));
        kv.put("ck_msg", "code=" + code + ";msg=" + msg);
        UTMini.sendUTData("ck_logout_failed", kv);
      }

      @Override
      public void onSuccess() {
        // The state is updated before the listener runs, so the listener observes the post-logout
        // state.
        setLoginStateOnLogout();
        mLogoutListener.onLogoutSuccess();
        Map<String, String> kv = new HashMap<String, String>();
        kv.put("type", "openaccount");
        UTMini.sendUTData("ck_logout_success", kv);
      }
    });
  }

  /**
   * Reverse of setLoginStateOnLogin: Both becomes TaobaoAccount_Logined_Only and
   * OpenAccount_Logined_Only becomes None; the other states stay unchanged.
   */
  private void setLoginStateOnLogout() {
    if (com.yunos.cloudkit.account.api.AccountManager.getAccountLoginState().equals(
        com.yunos.cloudkit.account.api.AccountManager.AccountLoginState.Both)) {
      com.yunos.cloudkit.account.api.AccountManager
          .setAccountLoginState(com.yunos.cloudkit.account.api.AccountManager.AccountLoginState.TaobaoAccount_Logined_Only);
    } else if (com.yunos.cloudkit.account.api.AccountManager.getAccountLoginState().equals(
        com.yunos.cloudkit.account.api.AccountManager.AccountLoginState.OpenAccount_Logined_Only)) {
      com.yunos.cloudkit.account.api.AccountManager
          .setAccountLoginState(com.yunos.cloudkit.account.api.AccountManager.AccountLoginState.None);
    }
  }

  /**
   * OpenAccount token login
   *
   * @param activity
   * @param tk
   */
  public void openAccountTokenLogin(Activity activity, final String tk) {
    // Same listener guard as the other login entry points; the token tk goes straight to the SDK,
    // and a successful token login is bound like the other flows.
    if (mLoginListener == null) {
      CKLOG.Error(TAG, "listener is null...return;");
      return;
    }

    com.alibaba.sdk.android.openaccount.OpenAccountService openAccountService =
        AlibabaSDK.getService(com.alibaba.sdk.android.openaccount.OpenAccountService.class);
    openAccountService.tokenLogin(activity, tk, new com.alibaba.sdk.android.openaccount.callback.LoginCallback() {
      @Override
      public void onSuccess(OpenAccountSession openAccountSession) {
        bindAccount(openAccountSession);
      }

      @Override
      public void onFailure(int code, String msg) {
        mLoginListener.onLoginFailed(code, msg);
      }
    });
  }

  @Override
  public void onStateChanged(Session session) {
  }

  @Override
  protected SessionService getSessionService() {
    // Reaches a declared method of PluginLifecycleManager by reflection; invoke(null) works only
    // because that method is static, and setAccessible lets it be called even if not public.
    Class<? extends PluginLifecycleManager> moduleClazz = PluginLifecycleManager.class;

    Method m;
    try {
      m = moduleClazz.getDeclaredMethod("getOpenAccountSessionService");
      if (!m.isAccessible()) {
        m.setAccessible(true);
      }
      Object obj = m.invoke(null);
      // Anything other than a SessionService, including null, falls through to return null, as
      // does every exception caught below, so callers must handle a null service.
      if (obj != null && obj instanceof SessionService) {
        return (SessionService) obj;
      }
    } catch (IllegalAccessException ex) {
      ex.printStackTrace();
      CKLOG.Error(TAG, "getSessionService:" + ex.getMessage());
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
      CKLOG.Error(TAG, "getSessionService:" + e.getMessage());
    } catch (Exception e) {
      e.printStackTrace();
      CKLOG.Error(TAG, "getSessionService:" + e.getMessage());
    }

    return null;
  }

}
