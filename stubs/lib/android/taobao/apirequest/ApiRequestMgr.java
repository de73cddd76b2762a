/*
 * Stand-in for the MTop client library (android.taobao.apirequest, not served by any registry):
 * calls an api gateway over HTTP (HttpURLConnection), asynchronously on a worker thread with the
 * answer handed to the main thread, or synchronously.
 */
package android.taobao.apirequest;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiRequestMgr {
    private static final ApiRequestMgr INSTANCE = new ApiRequestMgr();

    private final ExecutorService workers = Executors.newCachedThreadPool();
    private volatile int connectTimeout = 10000;
    private volatile int readTimeout = 10000;

    public static ApiRequestMgr getInstance() {
        return INSTANCE;
    }

    /** Timeouts in milliseconds: to connect, (unused: this client does not retry), to read. */
    public void setTimeout(int connect, int retry, int read) {
        connectTimeout = connect;
        readTimeout = read;
    }

    public ApiID asyncConnect(String url, AsyncDataListener listener) {
        return asyncConnect(url, listener, new ApiProperty());
    }

    public ApiID asyncConnect(final String url, final AsyncDataListener listener, final ApiProperty property) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                final ApiResult result = new ApiResult();
                result.bytedata = call(url, property);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDataArrive(result);
                    }
                });
            }
        });
        return new ApiID();
    }

    public Object syncConnect(ConnectorHelper helper, ApiProperty property) {
        return helper.syncPaser(call(helper.getApiUrl(), property));
    }

    /** The response body, or null when the call fails or the server answers an error status. */
    private byte[] call(String url, ApiProperty property) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (property.header != null) {
                for (Map.Entry<String, String> header : property.header.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (property.post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(property.postData);
                out.close();
            }
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
