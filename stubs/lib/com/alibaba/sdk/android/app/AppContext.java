/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.app;

import com.alibaba.sdk.android.registry.ServiceRegistration;

import java.util.Map;

/** What a plugin sees of the SDK: the app key and the service registry. */
public interface AppContext {
    String getAppKey();

    <T> T getService(Class<T> type);

    <T> T getService(Class<T> type, Map<String, String> filter);

    ServiceRegistration registerService(Class<?>[] types, Object service, Map<String, String> properties);
}
