/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.plugin;

import java.util.Map;

/** A plugin's name and the properties set for it with AlibabaSDK.setProperty. */
public class PluginContext {
    private final String name;
    private final PluginConfigurations configurations;

    public PluginContext(String name, Map<String, String> properties) {
        this.name = name;
        this.configurations = new PluginConfigurations(properties);
    }

    public String getName() {
        return name;
    }

    public PluginConfigurations getPluginConfigurations() {
        return configurations;
    }

    public static class PluginConfigurations {
        private final Map<String, String> properties;

        PluginConfigurations(Map<String, String> properties) {
            this.properties = properties;
        }

        public String getStringValue(String key) {
            return properties == null ? null : properties.get(key);
        }
    }
}
