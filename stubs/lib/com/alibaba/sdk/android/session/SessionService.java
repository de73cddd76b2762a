/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.session;

import com.alibaba.sdk.android.model.Result;

public interface SessionService {
    /** The session id of the signed-in user; data is null when nobody is signed in. */
    Result<String> getSId();

    void refreshSession();
}
