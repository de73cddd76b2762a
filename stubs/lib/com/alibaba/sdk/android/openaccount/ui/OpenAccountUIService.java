/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.openaccount.ui;

import android.app.Activity;

import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.openaccount.ui.callback.QrConfirmLoginCallback;

import java.util.Map;

public interface OpenAccountUIService {
    void showLogin(Activity activity, LoginCallback callback);

    void showNoPasswordLogin(Activity activity, LoginCallback callback);

    void showRegister(Activity activity, LoginCallback callback);

    void showResetPassword(Activity activity, LoginCallback callback);

    void showQrLoginConfirm(Activity activity, Map<String, String> params, QrConfirmLoginCallback callback);
}
