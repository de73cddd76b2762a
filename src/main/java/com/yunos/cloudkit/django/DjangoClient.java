package com.yunos.cloudkit.django;

import com.yunos.cloudkit.django.api.impl.FileApi;
import com.yunos.cloudkit.django.module.BaseDownResp;

/**
 * A client of the file server: its file calls, and the release of a download's connection once
 * its stream is read. {@link com.yunos.cloudkit.django.impl.HttpDjangoClient} makes them.
 */
public abstract class DjangoClient {

    /** Logs the connection pool's set-up when true. */
    public static boolean DEBUG = false;

    public abstract FileApi getFileApi();

    public abstract void release(BaseDownResp resp);
}
