/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.plugin;

import com.alibaba.sdk.android.message.Message;

public class PluginLifecycleException extends Exception {
    public final Message message;

    public PluginLifecycleException(Message message) {
        super(String.valueOf(message));
        this.message = message;
    }
}
