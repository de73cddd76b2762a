package com.elterix.business.util;

import com.elterix.common.IEnvParam;
import com.elterix.common.bean.TaskResult;
import com.elterix.common.env.IEnv;
import com.elterix.common.log.LogUtil;
import com.elterix.common.util.JsonUtil;
import com.elterix.data.interaction.RequesterParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The wallet's settings and its HTTP requester. URL is the card server that hands out the
 * secure element's scripts; the device headers come from the environment SnowballService sets.
 */
public class ConfigUtil {
    public static final String URL = System.getProperty("ConfigUtil.URL", "http://rtsm.example");
    /** Network failure: the app shows its "init network failed" text for this code. */
    public static final String CODE_NET_FAIL = "400814";
    private static final String TAG = "ConfigUtil";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final ConfigUtil INSTANCE = new ConfigUtil();

    private IEnvParam envParam;
    private IEnv env;
    private final Requester requester = new Requester();

    public static ConfigUtil getInstance() {
        return INSTANCE;
    }

    public void setEnv(IEnvParam envParam, IEnv env) {
        this.envParam = envParam;
        this.env = env;
    }

    public Requester instanceRequester() {
        return requester;
    }

    /** The device headers: the env param's, else the environment's, else none. */
    Map<String, String> deviceHeaders() {
        Map<String, String> headers = null;
        try {
            headers = envParam == null ? null : envParam.fetchEnv();
        } catch (RuntimeException e) {
            LogUtil.log(TAG, "env param failed " + e);
        }
        if (headers == null && env != null) {
            headers = env.fetchEnv();
        }
        return headers == null ? new HashMap<String, String>() : headers;
    }

    public class Requester {
        /**
         * Posts the request's body as JSON (request type 3, the one callers set) and parses the
         * answer into type: result_code "0" with the answer as data, or CODE_NET_FAIL when the
         * server can't be reached or answers with an error.
         */
        public <T> TaskResult<T> requestData(RequesterParam<String> param, Class<T> type) {
            TaskResult<T> result = new TaskResult<T>();
            HttpURLConnection http = null;
            try {
                String url = param.getServerUrl();
                http = (HttpURLConnection) new URL(url).openConnection();
                http.setConnectTimeout(15000);
                http.setReadTimeout(30000);
                Map<String, String> headers = deviceHeaders();
                if (param.getHeaderParam() != null) {
                    headers.putAll(param.getHeaderParam());
                }
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    if (h.getValue() != null) {
                        http.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                OutputStream out = http.getOutputStream();
                try {
                    out.write(String.valueOf(param.getRequestObj()).getBytes(UTF_8));
                } finally {
                    out.close();
                }
                int status = http.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status);
                }
                String body = read(http.getInputStream());
                LogUtil.log(TAG, url + " -> " + body);
                result.setData(JsonUtil.getInstance().deSerializeString(body, type));
                result.setResult_code("0");
                result.setResult_msg("success");
            } catch (Exception e) {
                result.setResult_code(CODE_NET_FAIL);
                result.setResult_msg(e.toString());
            } finally {
                if (http != null) {
                    http.disconnect();
                }
            }
            return result;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), UTF_8);
    }
}
