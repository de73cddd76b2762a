/*
 * Stand-in for the file server that the SDK's django client calls (upload, metadata, download,
 * delete, token), part of the cloud stand-in. It keeps the files in memory by id and by md5; a
 * file call must carry a token that it handed out. Answers are {"code", "msg", "data"}, code 0
 * on success.
 */
package standin.cloud;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileServer implements HttpHandler {

    public static final String PREFIX = "/django/";

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Gson gson = new Gson();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private int lastId;

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("token")) {
            String cuuid = query.get("cuuid");
            if (cuuid == null || cuuid.isEmpty()) {
                answer(exchange, 400, "no cuuid", null);
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, cuuid);
            answer(exchange, 0, "ok", token);
        } else if (!tokens.containsKey(exchange.getRequestHeaders().getFirst("token"))) {
            answer(exchange, 401, "bad token", null);
        } else if (path.equals("file/upload")) {
            upload(exchange);
        } else if (path.equals("file/download")) {
            download(exchange, ids(query));
        } else if (path.equals("file/meta")) {
            List<Map<String, Object>> found = new ArrayList<>();
            for (String id : ids(query)) {
                if (files.containsKey(id)) {
                    found.add(files.get(id));
                }
            }
            answer(exchange, 0, "ok", found);
        } else if (path.equals("file/delete")) {
            List<String> failed = new ArrayList<>();
            for (String id : ids(query)) {
                if (files.remove(id) == null) {
                    failed.add(id);
                }
                contents.remove(id);
            }
            answer(exchange, 0, "ok", failed);
        } else {
            answer(exchange, 404, "no such call", null);
        }
    }

    /** A multipart form: "file" sends a file; "md5" alone asks for a file already held. */
    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> names = new HashMap<>();
        Map<String, byte[]> parts = multipart(exchange, names);
        byte[] bytes = parts.get("file");
        if (bytes == null) {
            String md5 = parts.containsKey("md5") ? new String(parts.get("md5"), StandardCharsets.UTF_8) : null;
            Map<String, Object> held = null;
            for (Map<String, Object> info : files.values()) {
                if (info.get("md5").equals(md5)) {
                    held = info;
                }
            }
            if (held == null) {
                answer(exchange, 404, "no file with md5 " + md5, null);
            } else {
                Map<String, Object> body = frame(0, "ok", held);
                body.put("isRapid", true);
                reply(exchange, 200, body);
            }
            return;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", "F" + (++lastId));
        info.put("name", names.get("file"));
        info.put("size", bytes.length);
        info.put("md5", DigestUtils.md5Hex(bytes));
        files.put((String) info.get("id"), info);
        contents.put((String) info.get("id"), bytes);
        answer(exchange, 0, "ok", info);
    }

    /** The bytes of the files asked for, one after another. */
    private void download(HttpExchange exchange, List<String> ids) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String id : ids) {
            if (!files.containsKey(id)) {
                answer(exchange, 404, "no file " + id, null);
                return;
            }
            out.write(contents.get(id));
        }
        CloudStandIn.reply(exchange, 200, "application/octet-stream", out.toByteArray());
    }

    private void answer(HttpExchange exchange, int code, String msg, Object data) throws IOException {
        reply(exchange, code == 0 ? 200 : code, frame(code, msg, data));
    }

    private static Map<String, Object> frame(int code, String msg, Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("msg", msg);
        if (data != null) {
            body.put("data", data);
        }
        return body;
    }

    private void reply(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        CloudStandIn.reply(exchange, status, "application/json;charset=UTF-8",
                gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> ids(Map<String, String> query) {
        List<String> ids = new ArrayList<>();
        for (String id : query.getOrDefault("fileIds", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    /** The parts of a multipart/form-data body by name; file names go into fileNames. */
    private static Map<String, byte[]> multipart(HttpExchange exchange, Map<String, String> fileNames)
            throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!boundary.find()) {
            return parts;
        }
        // Latin-1 keeps each byte as one char, so the file's bytes come back unchanged.
        String body = new String(CloudStandIn.readBody(exchange), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
            if (name.find() && part.endsWith("\r\n")) {
                Matcher fileName = FILENAME.matcher(part.substring(0, headEnd));
                if (fileName.find()) {
                    fileNames.put(name.group(1), fileName.group(1));
                }
                parts.put(name.group(1),
                        part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }
}
