/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.callback;

import android.content.Intent;

/** The stand-in screens report their results themselves, so no activity result is pending here. */
public final class CallbackContext {
    private CallbackContext() {
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
