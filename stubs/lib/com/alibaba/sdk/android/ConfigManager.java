/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android;

/** Holds the environment that the SDK was told to use. */
public final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private volatile Environment environment = Environment.ONLINE;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Environment getEnvironment() {
        return environment;
    }
}
