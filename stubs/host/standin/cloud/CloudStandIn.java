/*
 * Stand-in for the app's servers (shared/DESIGN.md): one program on 127.0.0.1 that serves, from
 * state it keeps, what the code asks of its cloud. Each server part registers its routes here.
 * The tests and the start call start(); main() runs it alone. Ports are the settings
 * standin.http.port (every HTTP part) and standin.mqtt.port (the push broker).
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class CloudStandIn {

    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = Integer.getInteger("standin.http.port", 18080);
    public static final int MQTT_PORT = Integer.getInteger("standin.mqtt.port", 18830);

    private static CloudStandIn instance;

    private final HttpServer http;
    /** The IDC command handler; tests publish its biz list entries. */
    public final IdcStandIn idc = new IdcStandIn();
    /** The feedback service (setting FeedbackAPI.URL): each text posted to /feedback, in order. */
    public final List<String> feedback = new CopyOnWriteArrayList<String>();

    private CloudStandIn(HttpServer http) {
        this.http = http;
    }

    /**
     * Starts the stand-in once per JVM. Where another class loader (another Robolectric sandbox)
     * already started it, the ports are taken and that instance serves: returns null then.
     */
    public static synchronized CloudStandIn start() throws IOException {
        if (instance != null) {
            return instance;
        }
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), HTTP_PORT), 0);
        } catch (BindException alreadyRunning) {
            return null;
        }
        server.setExecutor(Executors.newCachedThreadPool());
        CloudStandIn cloud = new CloudStandIn(server);
        CardIssuer.register(cloud, OrderSystem.register(cloud));
        cloud.route(FileServer.PREFIX, new FileServer());
        PushStandIn push = PushStandIn.start(cloud, cloud.idc);
        cloud.route(ProductLookup.PATH, new ProductLookup());
        FirmwareStandIn.register(cloud, push);
        RpcStandIn.register(cloud, push);
        VersionPage.register(cloud);
        cloud.route("/feedback", exchange -> {
            cloud.feedback.add(new String(readBody(exchange), StandardCharsets.UTF_8));
            reply(exchange, 200, "text/plain", new byte[0]);
        });
        server.start();
        instance = cloud;
        return cloud;
    }

    public static String baseUrl() {
        return "http://" + HOST + ":" + HTTP_PORT;
    }

    /** Serves every request whose path starts with prefix. */
    public void route(String prefix, HttpHandler handler) {
        http.createContext(prefix, handler);
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void replyJson(HttpExchange exchange, String json) throws IOException {
        reply(exchange, 200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("cloud stand-in on " + baseUrl());
    }
}
