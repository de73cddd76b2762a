/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.login;

import android.app.Activity;

import com.alibaba.sdk.android.login.callback.LoginCallback;
import com.alibaba.sdk.android.login.callback.LogoutCallback;
import com.alibaba.sdk.android.session.SessionListener;
import com.alibaba.sdk.android.session.model.Session;

import java.util.Map;

/** Taobao sign-in. */
public interface LoginService {
    Session getSession();

    void showLogin(Activity activity, LoginCallback callback);

    void logout(Activity activity, LogoutCallback callback);

    void setSessionListener(SessionListener listener);

    void showQrCodeLogin(Activity activity, Map<String, String> params, LoginCallback callback);

    void showQrLoginConfirm(Activity activity, Map<String, String> params, LoginCallback callback);
}
