/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.registry;

public interface ServiceRegistration {
    void unregister();
}
