/*
 * Stand-in for the MTop client library (android.taobao.apirequest, not served by any registry):
 * calls an api gateway over HTTP. See ApiRequestMgr.
 */
package android.taobao.apirequest;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** A gateway call's parameters: top-level ones, and the data ones, sent as one JSON "data". */
public class TaoApiRequest {
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final Map<String, String> dataParams = new LinkedHashMap<String, String>();

    public void addParams(String key, String value) {
        params.put(key, value);
    }

    public void addDataParam(String key, String value) {
        dataParams.put(key, value);
    }

    /** The base address followed by the query: key=value&...&data={json}. */
    public String generalRequestUrl(String baseUrl) {
        StringBuilder url = new StringBuilder(baseUrl);
        if (baseUrl.indexOf('?') < 0) {
            url.append('?');
        } else if (!baseUrl.endsWith("?") && !baseUrl.endsWith("&")) {
            url.append('&');
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                url.append(param.getKey()).append('=').append(encode(param.getValue())).append('&');
            }
        }
        return url.append("data=").append(encode(JSON.toJSONString(dataParams))).toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
