/*
 * Builds Apache HttpClient instances that all lease connections from one static pooled connection
 * manager, which handles plain HTTP and TLS. The constructor resolves the environment through the
 * base class and then creates the pool, so each new instance replaces the pool that every instance
 * uses. getConnection wraps that shared pool in a fresh client. The static release, getTscc and
 * setTscc methods shut down, expose or swap the same pool.
 */
package com.yunos.cloudkit.django.impl;

import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.yunos.cloudkit.django.DjangoClient;
import com.yunos.cloudkit.django.config.ConnectionManager;
import com.yunos.cloudkit.django.config.Env;
import com.yunos.cloudkit.django.util.DjangoConstant;
import com.yunos.cloudkit.tools.CKLOG;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;

public class HttpConnectionManager extends ConnectionManager<HttpClient> {

    /**
     * This field is static, so every instance and the static helpers share it. It stays null until
     * some instance finishes init.
     */
    private static PoolingHttpClientConnectionManager connectionPool = null;

    /**
     * This flag belongs to each instance, so it only stops the same object from rebuilding; every
     * newly constructed instance still builds a fresh pool.
     */
    private boolean inited;

    public HttpConnectionManager(Env env) {
        super(env);
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        if (!inited) {
            try {
                // TLS context with the platform's default trust managers
                SSLContext sslContext = SSLContexts.custom().useTLS().build();
    
                // Only the http and https schemes get socket factories, so the pool cannot open
                // connections for any other scheme.
                Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                        .register("http", PlainConnectionSocketFactory.INSTANCE)
                        .register("https", new SSLConnectionSocketFactory(sslContext))
                        .build();
                connectionPool = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
                // Both limits are still the base defaults of 1000, so a single route may take the
                // whole pool.
                connectionPool.setMaxTotal(maxConnection);
                connectionPool.setDefaultMaxPerRoute(maxRouteConnection);
                if (DjangoClient.DEBUG) {
                    CKLOG.Debug("DjangoClient", "init connection manager, MaxTotal[{" + maxConnection
                            + "}], MaxPerRoute[{" + maxRouteConnection + "}]");
                }
                inited = true;
            } catch (Exception e) {
                // Any failure while building TLS or the pool ends the process with status 1, so
                // the code never continues without a pool.
                CKLOG.Error("DjangoClient", "create http client factory failed, system exit");
                System.exit(1);
            }
        }
    }

    @Override
    public HttpClient getConnection() {
        // Each call returns a new client, but every client wraps the same connectionPool, so they
        // share open connections.
        HttpClientBuilder clientBuilder = HttpClients.custom();
        clientBuilder.setConnectionManager(connectionPool);
        // The read timeout is socketTimeout, 15000 ms by default. Nagle's algorithm is off, and so
        // is TCP keep-alive.
        SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(socketTimeout).setSoReuseAddress(true)
                .setTcpNoDelay(true).setSoKeepAlive(false).build();
        // The buffer is 256 * 1024 = 262144 bytes.
        ConnectionConfig connectionConfig = ConnectionConfig.custom().setBufferSize(256 * 1024)
                .setCharset(DjangoConstant.DEFAULT_CHARSET).build();
        clientBuilder.setDefaultSocketConfig(socketConfig);
        clientBuilder.setDefaultConnectionConfig(connectionConfig);
        return clientBuilder.build();
    }

    /**
     * The field keeps pointing at the shut-down pool and is not cleared, so clients built
     * afterwards still wrap that same pool.
     */
    public static void release() {
        if (connectionPool != null) {
            connectionPool.shutdown();
        }
    }

    public static PoolingHttpClientConnectionManager getTscc() {
        return connectionPool;
    }

    /**
     * Replaces the pool for all instances and for later getConnection calls. The previous pool is
     * not shut down here.
     */
    public static void setTscc(PoolingHttpClientConnectionManager connectionPool) {
        HttpConnectionManager.connectionPool = connectionPool;
    }
}
