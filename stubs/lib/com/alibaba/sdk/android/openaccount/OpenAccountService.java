/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.openaccount;

import android.app.Activity;

import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.openaccount.callback.LogoutCallback;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;

public interface OpenAccountService {
    OpenAccountSession getSession();

    void logout(Activity activity, LogoutCallback callback);

    /** Signs in with a token; the stand-in takes the token as the account. */
    void tokenLogin(Activity activity, String token, LoginCallback callback);
}
