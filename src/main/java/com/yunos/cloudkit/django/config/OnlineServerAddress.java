package com.yunos.cloudkit.django.config;

public class OnlineServerAddress extends ServerAddress {

    /**
     * These are the production hosts. ConnectionManager uses them when it is given a null Env.
     */
    public OnlineServerAddress() {
        upServerHost = "upload.files.example";
        dlServerHost = "download.files.example";
        apiServerHost = "api.files.example";
    }
}
