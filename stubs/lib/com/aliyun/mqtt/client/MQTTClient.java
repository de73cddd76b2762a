/*
 * Stand-in for the push SDK's MQTT client library (com.aliyun.mqtt), on Eclipse Paho (MQTT 3.1.1).
 * Connects with the set credentials and reports the CONNACK code to the connect callback (a
 * refusal too); subscribes to the client's own topic (its client id) so that the server can push
 * to it; publishes with the PUBACK's message id; reports every link that ends, lost or closed,
 * with Listener.onDisconnected. Publishes made while no link is up wait for the next one. The
 * object is reused after close(). Paho keeps the link alive with its own pings (keepalive as
 * set); addSendMessage of a PINGREQ sends one to the broker while the link is up, and the
 * broker's PINGRESP is reported with onPingResp; other raw packets are dropped.
 */
package com.aliyun.mqtt.client;

import com.aliyun.mqtt.client.callback.Callback;
import com.aliyun.mqtt.client.callback.Listener;
import com.aliyun.mqtt.core.message.ConnAckMessage;
import com.aliyun.mqtt.core.message.Message;
import com.aliyun.mqtt.core.message.PingReqMessage;
import com.aliyun.mqtt.core.message.PubAckMessage;
import com.aliyun.mqtt.core.message.PublishMessage;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPingReq;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MQTTClient {
    private String host;
    private int port;
    private String clientID;
    private String username;
    private String password;
    private short keepAlive;
    private Listener listener;

    private MqttAsyncClient client;
    private boolean connected;
    private final List<Object[]> waiting = new ArrayList<Object[]>();

    public void setHost(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setKeepAlive(short keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** True while no link is up or being set up. */
    public synchronized boolean closed() {
        return client == null;
    }

    /** Opens the link; cleanSession as MQTT's flag. */
    public synchronized void connect(boolean cleanSession, final Callback<ConnAckMessage> callback) {
        final MqttAsyncClient c;
        try {
            c = new Link("tcp://" + host + ":" + port, clientID);
        } catch (MqttException e) {
            callback.onFailure(e);
            return;
        }
        client = c;
        c.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                ended(c);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                Listener l = listener;
                if (l != null) {
                    l.onPublish(new PublishMessage(topic, message.getPayload(), message.getId()));
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        options.setCleanSession(cleanSession);
        options.setKeepAliveInterval(keepAlive);
        options.setAutomaticReconnect(false);
        if (username != null) {
            options.setUserName(username);
        }
        if (password != null) {
            options.setPassword(password.toCharArray());
        }
        try {
            c.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    subscribeOwnTopic(c, callback);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable error) {
                    boolean current;
                    synchronized (MQTTClient.this) {
                        current = client == c;
                    }
                    drop(c);
                    if (!current) {
                        return;
                    }
                    int code = error instanceof MqttException ? ((MqttException) error).getReasonCode() : 0;
                    if (code > 0 && code < 256) {
                        callback.onSuccess(new ConnAckMessage((byte) code));
                    } else {
                        callback.onFailure(error);
                    }
                }
            });
        } catch (MqttException e) {
            drop(c);
            callback.onFailure(e);
        }
    }

    private void subscribeOwnTopic(final MqttAsyncClient c, final Callback<ConnAckMessage> callback) {
        try {
            c.subscribe(clientID, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    List<Object[]> sends;
                    synchronized (MQTTClient.this) {
                        if (client != c) {
                            return;
                        }
                        connected = true;
                        sends = new ArrayList<Object[]>(waiting);
                        waiting.clear();
                    }
                    callback.onSuccess(new ConnAckMessage((byte) 0));
                    Listener l = listener;
                    if (l != null) {
                        l.onConnected();
                    }
                    for (Object[] s : sends) {
                        send(s);
                    }
                }

                @Override
                public void onFailure(IMqttToken token, Throwable error) {
                    close();
                    callback.onFailure(error);
                }
            });
        } catch (MqttException e) {
            close();
            callback.onFailure(e);
        }
    }

    /** Publishes at once while the link is up, else when it next comes up. opts are markers only. */
    public void publish(String topic, byte[] payload, JSONObject opts, byte qos, boolean retain,
            Callback<Message> callback) {
        Object[] s = {topic, payload, qos, retain, callback};
        synchronized (this) {
            if (!connected) {
                waiting.add(s);
                return;
            }
        }
        send(s);
    }

    @SuppressWarnings("unchecked")
    private void send(Object[] s) {
        final Callback<Message> callback = (Callback<Message>) s[4];
        MqttAsyncClient c;
        synchronized (this) {
            c = client;
        }
        try {
            c.publish((String) s[0], (byte[]) s[1], (Byte) s[2], (Boolean) s[3], null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    if (callback != null) {
                        callback.onSuccess(new PubAckMessage(token.getMessageId()));
                    }
                }

                @Override
                public void onFailure(IMqttToken token, Throwable error) {
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    public void addSendMessage(final Message message, Callback<Message> callback) {
        MqttAsyncClient c;
        synchronized (this) {
            c = connected ? client : null;
        }
        if (c != null && message instanceof PingReqMessage) {
            try {
                ((Link) c).ping(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken token) {
                        Listener l = listener;
                        if (l != null) {
                            l.onPingResp(message);
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken token, Throwable error) {
                    }
                });
            } catch (MqttException e) {
                // the link is going; its end is reported
            }
        }
    }

    /**
     * Paho's client that sends a PINGREQ when asked: its own checkPing sends none until the link
     * was idle for the whole keep-alive interval. The token completes on the broker's PINGRESP.
     */
    private static final class Link extends MqttAsyncClient {
        Link(String serverURI, String clientId) throws MqttException {
            super(serverURI, clientId, new MemoryPersistence());
        }

        void ping(IMqttActionListener answered) throws MqttException {
            MqttToken token = new MqttToken(getClientId());
            token.setActionCallback(answered);
            comms.sendNoWait(new MqttPingReq(), token);
        }
    }

    /** Ends the link with a DISCONNECT packet. */
    public void disconnect() {
        MqttAsyncClient c;
        synchronized (this) {
            c = client;
        }
        if (c != null) {
            try {
                c.disconnect(1000).waitForCompletion(2000);
            } catch (MqttException e) {
                // closed below either way
            }
            ended(c);
        }
    }

    /** Drops the link at once. */
    public void close() {
        MqttAsyncClient c;
        synchronized (this) {
            c = client;
        }
        if (c != null) {
            ended(c);
        }
    }

    /** Releases c; reports the end of its link if it was up. */
    private void ended(MqttAsyncClient c) {
        boolean wasUp;
        synchronized (this) {
            if (client != c) {
                return;
            }
            wasUp = connected;
        }
        drop(c);
        Listener l = listener;
        if (wasUp && l != null) {
            l.onDisconnected();
        }
    }

    private void drop(final MqttAsyncClient c) {
        synchronized (this) {
            if (client == c) {
                client = null;
                connected = false;
            }
        }
        // Paho refuses close() from its own callback threads: release it on another thread.
        new Thread("mqtt-close") {
            @Override
            public void run() {
                try {
                    if (c.isConnected()) {
                        c.disconnectForcibly(0, 1000);
                    }
                    c.close(true);
                } catch (MqttException e) {
                    // already released
                }
            }
        }.start();
    }
}
