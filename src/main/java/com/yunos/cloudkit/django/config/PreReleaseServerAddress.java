package com.yunos.cloudkit.django.config;

public class PreReleaseServerAddress extends ServerAddress {

    /**
     * In the pre-release environment, upload and download share one address, and API calls use
     * another.
     */
    public PreReleaseServerAddress() {
        upServerHost = "203.0.113.39";
        dlServerHost = "203.0.113.39";
        apiServerHost = "203.0.113.130";
    }

}
