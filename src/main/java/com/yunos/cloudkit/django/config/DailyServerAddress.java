/*
 * Sets the inherited upload, download and API host fields for the daily environment. A system
 * property named after this class and the field overrides each one.
 */
package com.yunos.cloudkit.django.config;

public class DailyServerAddress extends ServerAddress {

    public DailyServerAddress() {
        upServerHost = System.getProperty("DailyServerAddress.upServerHost", "10.20.0.215");
        dlServerHost = System.getProperty("DailyServerAddress.dlServerHost", "10.20.0.215");
        apiServerHost = System.getProperty("DailyServerAddress.apiServerHost", "10.101.105.6");
    }

}
