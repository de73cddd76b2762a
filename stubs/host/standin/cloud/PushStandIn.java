/*
 * Stand-in for the push server side of the cloud (shared/DESIGN.md): the address lookup that the
 * push client asks over HTTP on 127.0.0.1 port 80 (a JSON array of "host:port"), an MQTT broker
 * (Moquette) on 127.0.0.1:standin.mqtt.port, the app device token (POST /genDeviceToken) and the
 * client messages: a genDeviceToken publish gets its device token, a "$client/server" publish
 * tagged yunos.idc.schedule.center is a D-Bus command for IdcStandIn, whose reply is pushed back
 * to the sender's own topic (its client id). Payloads are coded as the client codes them
 * (the client's own ZLibUtils, under the MD5 of "user:password" from the client's CONNECT).
 * Each client's package and account (from its last command) are kept: when an account registers
 * (userRegister) from another client, its earlier clients get the cloud notice proxyDeviceChange
 * and are forgotten. Cloud notices and pushed results (forward) reach an account's clients as the
 * push bridge reads them: action "<package>_idcserver", extras cuuid, content, noticeId, occurTime.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpServer;
import com.yunos.baseservice.cmns_client.utils.SystemTools;
import com.yunos.baseservice.cmns_client.utils.ZLibUtils;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.InterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class PushStandIn extends AbstractInterceptHandler {
    static final int LOOKUP_PORT = 80;

    private final Server broker = new Server();
    private final IdcStandIn idc;
    /** client id -> payload key, from each CONNECT. */
    private final Map<String, String> keys = new ConcurrentHashMap<String, String>();
    /** client id -> {package, account} of its last IDC command. */
    private final Map<String, String[]> clients = new ConcurrentHashMap<String, String[]>();
    private final AtomicInteger noticeIds = new AtomicInteger();

    private PushStandIn(IdcStandIn idc) {
        this.idc = idc;
    }

    public static PushStandIn start(CloudStandIn cloud, IdcStandIn idc) throws IOException {
        PushStandIn push = new PushStandIn(idc);
        cloud.route("/genDeviceToken", exchange -> {
            Map<String, String> form = form(new String(CloudStandIn.readBody(exchange), StandardCharsets.UTF_8));
            String appKey = form.get("appKey");
            String imei = form.get("imei");
            if (appKey == null || appKey.isEmpty() || imei == null || imei.isEmpty()) {
                CloudStandIn.reply(exchange, 400, "text/plain", new byte[0]);
            } else {
                CloudStandIn.reply(exchange, 200, "text/plain",
                        ("adt" + md5(appKey + ":" + imei).substring(0, 24)).getBytes(StandardCharsets.UTF_8));
            }
        });
        startLookup();
        Properties p = new Properties();
        p.setProperty("host", CloudStandIn.HOST);
        p.setProperty("port", String.valueOf(CloudStandIn.MQTT_PORT));
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        IAuthenticator auth = (clientId, user, password) -> user != null && !user.isEmpty() && password != null;
        push.broker.startServer(new MemoryConfig(p), Collections.<InterceptHandler>singletonList(push), null,
                auth, new PermitAllAuthorizatorPolicy());
        return push;
    }

    /** The lookup on port 80; where another run holds the port, that run's lookup answers. */
    private static void startLookup() throws IOException {
        HttpServer lookup;
        try {
            lookup = HttpServer.create(new InetSocketAddress(InetAddress.getByName(CloudStandIn.HOST), LOOKUP_PORT), 0);
        } catch (BindException taken) {
            System.err.println("push lookup: port " + LOOKUP_PORT + " is taken, that listener answers");
            return;
        }
        lookup.createContext("/", exchange -> CloudStandIn.replyJson(exchange,
                "[\"" + CloudStandIn.HOST + ":" + CloudStandIn.MQTT_PORT + "\"]"));
        lookup.start();
    }

    @Override
    public String getID() {
        return "push-standin";
    }

    @Override
    public void onSessionLoopError(Throwable error) {
        System.err.println("push broker: " + error);
    }

    @Override
    public void onConnect(InterceptConnectMessage msg) {
        if (msg.getPassword() != null) {
            keys.put(msg.getClientID(),
                    md5(msg.getUsername() + ":" + new String(msg.getPassword(), StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void onPublish(InterceptPublishMessage msg) {
        ByteBuf buf = msg.getPayload();
        byte[] raw = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), raw);
        String clientId = msg.getClientID();
        String key = keys.get(clientId);
        try {
            JSONObject in = decode(raw, key);
            if (in == null) {
                return;
            }
            if ("genDeviceToken".equals(in.optString("act"))) {
                push(clientId, key, "genDeviceToken", "dt" + md5(clientId).substring(0, 24));
            } else if ("$client/server".equals(msg.getTopicName())
                    && "yunos.idc.schedule.center".equals(in.optString("tag"))) {
                JSONObject cmd = new JSONObject(in.getString("dat"));
                String reply = idc.handle(cmd);
                String action = in.optString("packageName") + "_idcserver"
                        + ("idcSandBox".equals(in.optString("pAppKey")) ? "_sandbox" : "");
                forward(clientId, action, new JSONObject().put("idcServerReply", reply));
                String account = CloudApiStandIn.account(cmd.has("con") ? cmd.getJSONObject("con").optString("sid") : "");
                if (cmd.optString("fun").endsWith("core.userRegister")) {
                    for (Map.Entry<String, String[]> c : clients.entrySet()) {
                        if (!c.getKey().equals(clientId) && c.getValue()[1].equals(account)) {
                            clients.remove(c.getKey());
                            forward(c.getKey(), c.getValue()[0] + "_idcserver",
                                    notice("", new JSONObject().put("cmd", "proxyDeviceChange")));
                        }
                    }
                }
                clients.put(clientId, new String[] {in.optString("packageName"), account});
            }
        } catch (Exception e) {
            System.err.println("push stand-in: " + e);
        }
    }

    /** A cloud notice's extras: {cuuid, content, noticeId, occurTime}. */
    JSONObject notice(String cuuid, Object content) throws Exception {
        return new JSONObject().put("cuuid", cuuid).put("content", String.valueOf(content))
                .put("noticeId", String.valueOf(noticeIds.incrementAndGet()))
                .put("occurTime", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Pushes {"action": "<package><suffix>", extras} to each client of account (whose package is
     * pkg, where pkg is not null).
     */
    void forward(String account, String pkg, String suffix, JSONObject extras) throws Exception {
        for (Map.Entry<String, String[]> c : clients.entrySet()) {
            if (c.getValue()[1].equals(account) && (pkg == null || pkg.equals(c.getValue()[0]))) {
                forward(c.getKey(), c.getValue()[0] + suffix, extras);
            }
        }
    }

    private void forward(String clientId, String action, JSONObject extras) throws Exception {
        push(clientId, keys.get(clientId), "forward", new JSONObject().put("action", action).put("extras", extras).toString());
    }

    /** Pushes {"pro","act","dat"} to the client's own topic, coded as its uploads are. */
    private void push(String clientId, String key, String act, String dat) throws Exception {
        byte[] json = new JSONObject().put("pro", "CMTP1.0").put("act", act).put("dat", dat).toString()
                .getBytes(StandardCharsets.UTF_8);
        broker.internalPublish(MqttMessageBuilders.publish().topicName(clientId).retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.wrappedBuffer(ZLibUtils.compress(ZLibUtils.encrypt(json, key))))
                .build(), getID());
    }

    /** Plain (compressed) or encrypted JSON, whichever the payload is; null when neither. */
    private static JSONObject decode(byte[] raw, String key) {
        byte[] data = ZLibUtils.decompress(raw);
        try {
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (Exception notPlain) {
            byte[] plain = ZLibUtils.decrypt(data, key);
            try {
                return plain == null ? null : new JSONObject(new String(plain, StandardCharsets.UTF_8));
            } catch (Exception e) {
                return null;
            }
        }
    }

    static String md5(String text) {
        return SystemTools.md5Hex(text);
    }

    static Map<String, String> form(String body) throws IOException {
        Map<String, String> m = new ConcurrentHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }
}
