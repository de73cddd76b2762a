package com.yunos.cloudkit.django.config;

/**
 * The hosts (host[:port]) of one environment's file server: uploads go to the upload host,
 * downloads to the download host, token and metadata calls to the API host.
 */
public abstract class ServerAddress {

    protected String upServerHost;
    protected String dlServerHost;
    protected String apiServerHost;

    public String getUpServerHost() {
        return upServerHost;
    }

    public String getDlServerHost() {
        return dlServerHost;
    }

    public String getApiServerHost() {
        return apiServerHost;
    }
}
