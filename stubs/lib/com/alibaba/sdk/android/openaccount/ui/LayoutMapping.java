/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.openaccount.ui;

import java.util.HashMap;
import java.util.Map;

/** Layouts an app gives for the SDK's screens; the stand-in screens build their plain form in code. */
public final class LayoutMapping {
    private static final Map<Class<?>, Integer> LAYOUTS = new HashMap<Class<?>, Integer>();

    private LayoutMapping() {
    }

    public static synchronized void put(Class<?> screen, int layoutId) {
        LAYOUTS.put(screen, layoutId);
    }
}
