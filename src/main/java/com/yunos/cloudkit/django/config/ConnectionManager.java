/*
 * Holds the settings shared by connection managers: pool limits, the socket timeout and the
 * identity strings. It also picks a server environment, which falls back to ONLINE when none is
 * given. The constructor passes that environment's address to the token and file API enums, and
 * subclasses build the client of type T in getConnection.
 */
package com.yunos.cloudkit.django.config;

import android.annotation.SuppressLint;

import com.yunos.cloudkit.django.api.enums.FileApiInfo;
import com.yunos.cloudkit.django.api.enums.TokenApiInfo;

@SuppressLint("DefaultLocale")
public abstract class ConnectionManager<T> {

    /**
     * Defaults that subclasses read. With these values the pool allows 1000 connections in total
     * and 1000 per route, and the socket timeout is 15000 ms.
     */
    protected int maxConnection = 1000;
    protected int maxRouteConnection = 1000;
    protected int socketTimeout = 15000;
    private String appSecret = "test1234";
    private String acl = "acl";
    private String uid = "uid";
    private String cuuid = "";

    private Env environment;

    /**
     * A null env becomes ONLINE, so getEnvironment never returns null once the object is built.
     */
    public ConnectionManager(Env env) {
        environment = env;
        if (null == environment) {
            environment = Env.ONLINE;
        }
        initApiEnums(environment.getServerAddress());
    }

    public String getCuuid() {
        return cuuid;
    }

    public void setCuuid(String cuuid) {
        this.cuuid = cuuid;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAcl() {
        return acl;
    }

    public void setAcl(String acl) {
        this.acl = acl;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Env getEnvironment() {
        return environment;
    }

    /**
     * The constructor calls this before any subclass constructor body runs.
     */
    protected void initApiEnums(ServerAddress serverAddress) {
        TokenApiInfo.setServerAddress(serverAddress);
        FileApiInfo.setServerAddress(serverAddress);
    }

    public abstract T getConnection();

}
