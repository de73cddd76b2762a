/*
 * Fetches the update descriptor: getUpdateInfoFromRemote form-encodes the parameters with encode,
 * posts them over HttpURLConnection (through the proxy when one was given) and hands the response
 * stream to parse, which fills a FotaRootXmlInfo. A non-200 status becomes an IOException, and
 * network or parse errors reach the caller unchanged. parse is public and static, so a descriptor
 * can also be read from any stream.
 */
package com.yunos.fotasdk.httpxml;

import android.util.Xml;

import com.yunos.fotasdk.api.IOsUpdateXmlService;
import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.model.SystemAppXmlInfo;
import com.yunos.fotasdk.util.UpdateLog;

import org.apache.http.HttpHost;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts the device parameters (form-encoded) to the update server and parses the XML descriptor
 * it answers:
 * <pre>
 * &lt;update&gt;
 *   &lt;hasUpdate&gt;true&lt;/hasUpdate&gt; &lt;error&gt;NoError&lt;/error&gt;
 *   &lt;systemVersion/&gt; &lt;updateInfo/&gt; &lt;downloadUrl/&gt; &lt;size/&gt; (megabytes) &lt;md5/&gt;
 *   &lt;splitNum&gt;0&lt;/splitNum&gt;
 *   &lt;app packageName="" downloadUrl=""/&gt; (any number)
 * &lt;/update&gt;
 * </pre>
 */
public class OsUpdateXmlService implements IOsUpdateXmlService {

    private static final int TIMEOUT = 15000;

    private final HttpHost proxyHost;

    /** proxyHost: an HTTP proxy to go through, or null. */
    public OsUpdateXmlService(HttpHost proxyHost) {
        this.proxyHost = proxyHost;
    }

    @Override
    public FotaRootXmlInfo getUpdateInfoFromRemote(String url, Map<String, String> params) throws Exception {
        // The body is built before connecting; in the map's iteration order, {a=1, b=x y} gives
        // a=1&b=x+y.
        byte[] body = encode(params).getBytes("UTF-8");
        URL u = new URL(url);
        // Only the proxy's host name and port are used; a null proxyHost means a direct
        // connection.
        HttpURLConnection connection = (HttpURLConnection) (proxyHost == null ? u.openConnection()
                : u.openConnection(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(proxyHost.getHostName(), proxyHost.getPort()))));
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Any status other than 200 ends the call with an IOException naming the code, before
            // the body is read.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("update server answered " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } finally {
            // The outer finally disconnects on every path, including failures while writing,
            // checking the status or parsing.
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // The ampersand goes before every pair but the first, so none leads or trails; a
                // null or empty map gives an empty body.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are both encoded in UTF-8, and a null value is sent as empty, as
                // in key=.
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /** Reads a descriptor; unknown elements are skipped. */
    public static FotaRootXmlInfo parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        FotaRootXmlInfo info = new FotaRootXmlInfo();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // An app element carries its data in attributes, not text, so each one appends a new
            // entry; a missing attribute gives null.
            if ("app".equals(name)) {
                SystemAppXmlInfo app = new SystemAppXmlInfo();
                app.setPackageName(parser.getAttributeValue(null, "packageName"));
                app.setDownloadUrl(parser.getAttributeValue(null, "downloadUrl"));
                info.getSystemAppXmlInfos().add(app);
            } else if ("hasUpdate".equals(name)) {
                // nextText reads the element's text and moves to its end tag; parseBoolean gives
                // false for anything but a case-insensitive true, so an odd value means no update.
                info.setHasUpdate(Boolean.parseBoolean(parser.nextText().trim()));
            } else if ("error".equals(name)) {
                info.setError(parser.nextText().trim());
            } else if ("systemVersion".equals(name)) {
                info.setSystemVersion(parser.nextText().trim());
            } else if ("updateInfo".equals(name)) {
                info.setUpdateInfoText(parser.nextText().trim());
            } else if ("downloadUrl".equals(name)) {
                // This element sets the package URL; app entries get theirs only from attributes.
                // A repeated element overwrites the earlier value.
                info.setDownloadUrl(parser.nextText().trim());
            } else if ("size".equals(name)) {
                info.setSize(parser.nextText().trim());
            } else if ("md5".equals(name)) {
                info.setDownloadMd5(parser.nextText().trim());
            } else if ("splitNum".equals(name)) {
                String n = parser.nextText().trim();
                // An empty splitNum means 0, one file; any other non-numeric text throws
                // NumberFormatException out of parse.
                info.setSplitNum(n.isEmpty() ? 0 : Integer.parseInt(n));
            }
        }
        UpdateLog.d("descriptor: hasUpdate=" + info.isHasUpdate() + " version=" + info.getSystemVersion());
        return info;
    }
}
