/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.ui.support;

import java.util.HashMap;
import java.util.Map;

/** Cookies that the SDK's web screens collected; the stand-in sign-in shows no web page. */
public final class WebViewActivitySupport {
    private static final WebViewActivitySupport INSTANCE = new WebViewActivitySupport();
    private final Map<String, String[]> cookies = new HashMap<String, String[]>();

    public static WebViewActivitySupport getInstance() {
        return INSTANCE;
    }

    public Map<String, String[]> getCookies() {
        return cookies;
    }
}
