/*
 * Plugin lifecycle hooks: start records the app key and requires a "YunOSConfig" plugin setting.
 * It then looks up an RPC service and two session services from the app context, and registers a
 * CloudDataCenter built on that RPC service. Stop unregisters that service. The session services
 * and app key sit in static fields, so the static getters return null until start has run.
 */
package com.yunos.cloudkit.plugin;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.message.Message;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.PluginLifecycleException;
import com.alibaba.sdk.android.plugin.PluginSyncLifecycleAdapter;
import com.alibaba.sdk.android.registry.ServiceRegistration;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;

import java.util.Collections;

public class PluginLifecycleManager implements PluginLifecycleAdapter, PluginSyncLifecycleAdapter {

    /**
     * Static, so every instance and caller sees the values set by the latest start call.
     */
    private static SessionService sessionService;
    private static SessionService openAccountSessionService;
    /**
     * Stays null if start threw before registering, which is why stop checks it.
     */
    private ServiceRegistration serviceRegistration;
    private static String appkey;

    public static SessionService getSessionService() {
        return sessionService;
    }

    public static SessionService getOpenAccountSessionService() {
        return openAccountSessionService;
    }

    public static String getAppkey() {
        return appkey;
    }

    @Override
    public void syncStart(AppContext appContext, PluginContext pluginContext) throws PluginLifecycleException {
    }

    @Override
    public void start(AppContext appContext, PluginContext pluginContext) throws PluginLifecycleException {
        appkey = appContext.getAppKey();
        String myConfig = pluginContext.getPluginConfigurations().getStringValue("YunOSConfig");
        // A missing setting aborts start before any service is looked up or registered, leaving
        // the static fields unchanged.
        if (myConfig == null) {
            Message invaludMyConfigMessage = Message.create(PluginMessageConstants.INVALID_BASE_URL_EXCEPTION);
            AliSDKLogger.log("myPlugin", invaludMyConfigMessage);
            throw new PluginLifecycleException(invaludMyConfigMessage);
        }
        final RpcService rpcService = appContext.getService(RpcService.class, null);
        sessionService = appContext.getService(SessionService.class);
        // Same service type as above, narrowed by a "scope" filter of "OpenAccount".
        openAccountSessionService = appContext.getService(SessionService.class, Collections.singletonMap("scope", "OpenAccount"));
        // The "$isv_scope$" attribute is attached to the registration; the handle is kept so stop
        // can undo it.
        this.serviceRegistration = appContext.registerService(new Class[]{
                CloudDataCenter.class}, new CloudDataCenter(rpcService), Collections.singletonMap("$isv_scope$", "true"));

    }

    @Override
    public void stop(AppContext appContext, PluginContext pluginContext) throws PluginLifecycleException {
        if (this.serviceRegistration != null) {
            this.serviceRegistration.unregister();
        }
    }

}
