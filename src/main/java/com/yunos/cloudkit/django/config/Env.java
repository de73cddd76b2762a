/*
 * Lists three environments, each tied to one address object. That object is built once, when the
 * enum class initializes, and every user shares it.
 */
package com.yunos.cloudkit.django.config;

public enum Env {

    ONLINE(new OnlineServerAddress()),
    PRE_RELEASE(new PreReleaseServerAddress()),
    DAILY(new DailyServerAddress());

    private ServerAddress serverAddress;

    Env(ServerAddress serverAddress) {
        this.serverAddress = serverAddress;
    }

    public ServerAddress getServerAddress() {
        return serverAddress;
    }
}
