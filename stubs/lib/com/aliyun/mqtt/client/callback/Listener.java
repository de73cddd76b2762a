/* Stand-in for the push SDK's MQTT client library (com.aliyun.mqtt), on Eclipse Paho: see MQTTClient. */
package com.aliyun.mqtt.client.callback;

import com.aliyun.mqtt.core.message.Message;
import com.aliyun.mqtt.core.message.PublishMessage;

/** Events of one MQTTClient link. */
public interface Listener {
    void onConnected();

    void onDisconnected();

    void onPublish(PublishMessage message);

    void onPingResp(Message message);

    void onPingReq(Message message);
}
