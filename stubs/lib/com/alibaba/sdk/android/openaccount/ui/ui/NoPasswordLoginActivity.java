/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.openaccount.ui.ui;

/** Sign-in without a password: the same plain form. */
public class NoPasswordLoginActivity extends LoginActivity {
}
