/*
 * Sets the upload, download and API hosts for the online environment. A system property prefixed
 * with this class name can override each default host.
 */
package com.yunos.cloudkit.django.config;

public class OnlineServerAddress extends ServerAddress {

    public OnlineServerAddress() {
        upServerHost = System.getProperty("OnlineServerAddress.upServerHost", "upload.files.example");
        dlServerHost = System.getProperty("OnlineServerAddress.dlServerHost", "download.files.example");
        apiServerHost = System.getProperty("OnlineServerAddress.apiServerHost", "api.files.example");
    }
}
