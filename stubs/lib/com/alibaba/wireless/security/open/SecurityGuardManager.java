/* Stand-in for the SecurityGuard SDK (shared/DESIGN.md): accepts the calls. */
package com.alibaba.wireless.security.open;

import android.content.Context;

public final class SecurityGuardManager {
    private static SecurityGuardManager instance;

    private SecurityGuardManager() {
    }

    /**
     * This always gives one bare instance, which offers none of the security components that the
     * SDK's manager provides.
     */
    public static synchronized SecurityGuardManager getInstance(Context context) {
        if (instance == null) {
            instance = new SecurityGuardManager();
        }
        return instance;
    }
}
