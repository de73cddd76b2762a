/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.login.LoginService;
import com.alibaba.sdk.android.login.callback.LoginCallback;
import com.alibaba.sdk.android.login.callback.LogoutCallback;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.openaccount.ui.OpenAccountUIService;
import com.alibaba.sdk.android.openaccount.ui.callback.QrConfirmLoginCallback;
import com.alibaba.sdk.android.openaccount.ui.ui.LoginActivity;
import com.alibaba.sdk.android.openaccount.ui.ui.NoPasswordLoginActivity;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.PluginLifecycleException;
import com.alibaba.sdk.android.registry.ServiceRegistration;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.rpc.model.RpcRequest;
import com.alibaba.sdk.android.session.SessionListener;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.sdk.android.session.SessionStore;
import com.alibaba.sdk.android.session.model.Session;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's entry point. asyncInit reads the app key (application meta-data
 * "com.alibaba.app.appkey"), registers the SDK's own services (RPC, sessions, sign-in) and starts
 * every plugin that the manifest names in meta-data "com.alibaba.sdk.android.plugin.NAME" (value:
 * the plugin class), handing it the properties set for NAME with setProperty.
 */
public final class AlibabaSDK {
    private static final String TAG = "AlibabaSDK";
    private static final String PLUGIN_PREFIX = "com.alibaba.sdk.android.plugin.";
    /** The RPC gateway: the cloud stand-in. */
    public static final String RPC_URL = System.getProperty("RpcService.URL",
            "http://127.0.0.1:" + Integer.getInteger("standin.http.port", 18080) + "/rpc");
    public static final int ERROR_NO_APP_KEY = 10;
    public static final int ERROR_PLUGIN = 11;
    public static final int ERROR_QR_NOT_SIGNED_IN = 10004;

    private static final Map<String, Map<String, String>> pluginProperties = new HashMap<String, Map<String, String>>();
    private static final List<Registration> services = new ArrayList<Registration>();
    private static Context context;

    private AlibabaSDK() {
    }

    public static synchronized void setProperty(String plugin, String key, String value) {
        Map<String, String> properties = pluginProperties.get(plugin);
        if (properties == null) {
            properties = new HashMap<String, String>();
            pluginProperties.put(plugin, properties);
        }
        properties.put(key, value);
    }

    public static void turnOnDebug() {
        Log.d(TAG, "debug on");
    }

    public static String getGlobalProperty(String key) {
        Bundle metaData = metaData();
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public static <T> T getService(Class<T> type) {
        return find(type, null);
    }

    /** Initializes the SDK; the callback runs on the main thread. */
    public static void asyncInit(Context ctx, final InitResultCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            init(ctx.getApplicationContext());
        } catch (final PluginLifecycleException e) {
            main.post(new Runnable() {
                public void run() {
                    callback.onFailure(ERROR_PLUGIN, e.getMessage());
                }
            });
            return;
        } catch (final IllegalStateException e) {
            main.post(new Runnable() {
                public void run() {
                    callback.onFailure(ERROR_NO_APP_KEY, e.getMessage());
                }
            });
            return;
        }
        main.post(new Runnable() {
            public void run() {
                callback.onSuccess();
            }
        });
    }

    private static synchronized void init(Context ctx) throws PluginLifecycleException {
        context = ctx;
        final String appKey = getGlobalProperty("com.alibaba.app.appkey");
        if (appKey == null || appKey.isEmpty()) {
            throw new IllegalStateException("no app key");
        }
        services.clear();
        final SessionStore taobao = new SessionStore(ctx, "taobao");
        final SessionStore openAccount = new SessionStore(ctx, "openaccount");
        register(new Class[]{RpcService.class}, new HttpRpcService(), null);
        register(new Class[]{SessionService.class}, taobao, null);
        register(new Class[]{SessionService.class}, openAccount, Collections.singletonMap("scope", "OpenAccount"));
        register(new Class[]{LoginService.class}, new TaobaoLogin(taobao), null);
        register(new Class[]{OpenAccountService.class, OpenAccountUIService.class}, new OpenAccountLogin(openAccount), null);

        AppContext appContext = new AppContext() {
            public String getAppKey() {
                return appKey;
            }

            public <T> T getService(Class<T> type) {
                return find(type, null);
            }

            public <T> T getService(Class<T> type, Map<String, String> filter) {
                return find(type, filter);
            }

            public ServiceRegistration registerService(Class<?>[] types, Object service, Map<String, String> properties) {
                return register(types, service, properties);
            }
        };
        Bundle metaData = metaData();
        for (String key : metaData.keySet()) {
            if (!key.startsWith(PLUGIN_PREFIX)) {
                continue;
            }
            String name = key.substring(PLUGIN_PREFIX.length());
            PluginLifecycleAdapter plugin;
            try {
                plugin = (PluginLifecycleAdapter) Class.forName(metaData.getString(key)).newInstance();
            } catch (Exception e) {
                throw new PluginLifecycleException(com.alibaba.sdk.android.message.Message.create(ERROR_PLUGIN));
            }
            plugin.start(appContext, new PluginContext(name, pluginProperties.get(name)));
        }
    }

    private static Bundle metaData() {
        if (context == null) {
            return new Bundle();
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? new Bundle() : info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    private static final class Registration implements ServiceRegistration {
        final Class<?>[] types;
        final Object service;
        final Map<String, String> properties;

        Registration(Class<?>[] types, Object service, Map<String, String> properties) {
            this.types = types;
            this.service = service;
            this.properties = properties == null ? Collections.<String, String>emptyMap() : properties;
        }

        public void unregister() {
            synchronized (AlibabaSDK.class) {
                services.remove(this);
            }
        }
    }

    private static synchronized Registration register(Class<?>[] types, Object service, Map<String, String> properties) {
        Registration registration = new Registration(types, service, properties);
        services.add(registration);
        return registration;
    }

    /** Without a filter, a service registered under a "scope" is left to lookups that name it. */
    private static synchronized <T> T find(Class<T> type, Map<String, String> filter) {
        for (Registration registration : services) {
            boolean matches = filter == null ? !registration.properties.containsKey("scope")
                    : registration.properties.entrySet().containsAll(filter.entrySet());
            for (Class<?> registered : registration.types) {
                if (matches && registered == type) {
                    return type.cast(registration.service);
                }
            }
        }
        return null;
    }

    /** Posts each request as JSON {target, version, params} to the RPC gateway. */
    private static final class HttpRpcService implements RpcService {
        public String invoke(RpcRequest request) throws Exception {
            JSONObject body = new JSONObject();
            body.put("target", request.target);
            body.put("version", request.version);
            body.put("params", new JSONObject(request.params));
            HttpURLConnection connection = (HttpURLConnection) new URL(RPC_URL).openConnection();
            try {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                if (connection.getResponseCode() != 200) {
                    throw new java.io.IOException("RPC gateway answered " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                return text.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }
    }

    private static final class TaobaoLogin implements LoginService {
        private final SessionStore store;

        TaobaoLogin(SessionStore store) {
            this.store = store;
        }

        public Session getSession() {
            return store.getSession();
        }

        public void showLogin(Activity activity, final LoginCallback callback) {
            LoginActivity.open(activity, LoginActivity.class, store, new LoginActivity.Result() {
                public void onSignedIn(Session session) {
                    callback.onSuccess(session);
                }

                public void onFailed(int code, String msg) {
                    callback.onFailure(code, msg);
                }
            });
        }

        public void logout(Activity activity, LogoutCallback callback) {
            store.signOut();
            callback.onSuccess();
        }

        public void setSessionListener(SessionListener listener) {
            store.setSessionListener(listener);
        }

        public void showQrCodeLogin(Activity activity, Map<String, String> params, LoginCallback callback) {
            showLogin(activity, callback);
        }

        public void showQrLoginConfirm(Activity activity, Map<String, String> params, LoginCallback callback) {
            Session session = store.getSession();
            if (session.isLogin()) {
                callback.onSuccess(session);
            } else {
                callback.onFailure(ERROR_QR_NOT_SIGNED_IN, "not signed in");
            }
        }
    }

    private static final class OpenAccountLogin implements OpenAccountService, OpenAccountUIService {
        private final SessionStore store;

        OpenAccountLogin(SessionStore store) {
            this.store = store;
        }

        public OpenAccountSession getSession() {
            return store.getSession();
        }

        public void logout(Activity activity, com.alibaba.sdk.android.openaccount.callback.LogoutCallback callback) {
            store.signOut();
            callback.onSuccess();
        }

        public void tokenLogin(Activity activity, String token,
                               com.alibaba.sdk.android.openaccount.callback.LoginCallback callback) {
            if (token == null || token.trim().isEmpty()) {
                callback.onFailure(LoginActivity.ERROR_EMPTY_ACCOUNT, "token is empty");
            } else {
                callback.onSuccess(store.signIn(token.trim()));
            }
        }

        private void show(Activity activity, Class<? extends LoginActivity> screen,
                          final com.alibaba.sdk.android.openaccount.callback.LoginCallback callback) {
            LoginActivity.open(activity, screen, store, new LoginActivity.Result() {
                public void onSignedIn(Session session) {
                    callback.onSuccess((OpenAccountSession) session);
                }

                public void onFailed(int code, String msg) {
                    callback.onFailure(code, msg);
                }
            });
        }

        public void showLogin(Activity activity, com.alibaba.sdk.android.openaccount.callback.LoginCallback callback) {
            show(activity, LoginActivity.class, callback);
        }

        public void showNoPasswordLogin(Activity activity, com.alibaba.sdk.android.openaccount.callback.LoginCallback callback) {
            show(activity, NoPasswordLoginActivity.class, callback);
        }

        public void showRegister(Activity activity, com.alibaba.sdk.android.openaccount.callback.LoginCallback callback) {
            show(activity, LoginActivity.class, callback);
        }

        public void showResetPassword(Activity activity, com.alibaba.sdk.android.openaccount.callback.LoginCallback callback) {
            show(activity, LoginActivity.class, callback);
        }

        public void showQrLoginConfirm(Activity activity, Map<String, String> params, QrConfirmLoginCallback callback) {
            if (store.getSession().isLogin()) {
                callback.onSuccess();
            } else {
                callback.onFailure(ERROR_QR_NOT_SIGNED_IN, "not signed in");
            }
        }
    }
}
