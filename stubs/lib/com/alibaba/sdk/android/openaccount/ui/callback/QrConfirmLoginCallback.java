/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.openaccount.ui.callback;

public interface QrConfirmLoginCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
