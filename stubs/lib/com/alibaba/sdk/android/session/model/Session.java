/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.session.model;

public interface Session {
    String getUserId();

    boolean isLogin();

    Long getLoginTime();

    User getUser();

    String getAuthorizationCode();
}
