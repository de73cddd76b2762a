/*
 * Numeric message codes used when creating plugin log and exception messages.
 */
package com.yunos.cloudkit.plugin;

public class PluginMessageConstants {
    public static final int INVALID_BASE_URL_EXCEPTION = 99999;
}
