package com.yunos.cloudkit.django.api.enums;

import com.yunos.cloudkit.django.config.ServerAddress;
import com.yunos.cloudkit.django.util.DjangoConstant;

/**
 * The token call (a GET), on the API host of the environment set last. Every file call carries
 * the token it hands out.
 */
public enum TokenApiInfo {

    GET_TOKEN;

    private static ServerAddress serverAddress;

    public static void setServerAddress(ServerAddress address) {
        serverAddress = address;
    }

    public String getUrl() {
        return String.format(DjangoConstant.API_URL_FORMAT_HTTP, serverAddress.getApiServerHost(), "django/token");
    }
}
