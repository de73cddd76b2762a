/* Stand-in for the push SDK's MQTT client library (com.aliyun.mqtt), on Eclipse Paho: see MQTTClient. */
package com.aliyun.mqtt.core.message;

/** Acknowledges the publish with this message id. */
public class PubAckMessage extends Message {
    private final int messageID;

    public PubAckMessage(int messageID) {
        this.messageID = messageID;
    }

    public int getMessageID() {
        return messageID;
    }
}
