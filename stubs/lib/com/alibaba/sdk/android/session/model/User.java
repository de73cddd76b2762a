/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.session.model;

public class User {
    public String id;
    public String nick;
    public String avatarUrl;
}
