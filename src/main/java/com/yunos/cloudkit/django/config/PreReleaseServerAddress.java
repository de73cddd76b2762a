/*
 * Sets the upload, download and API hosts for the pre-release environment. A system property
 * prefixed with this class name can override each default host.
 */
package com.yunos.cloudkit.django.config;

public class PreReleaseServerAddress extends ServerAddress {

    public PreReleaseServerAddress() {
        upServerHost = System.getProperty("PreReleaseServerAddress.upServerHost", "203.0.113.39");
        dlServerHost = System.getProperty("PreReleaseServerAddress.dlServerHost", "203.0.113.39");
        apiServerHost = System.getProperty("PreReleaseServerAddress.apiServerHost", "203.0.113.130");
    }

}
