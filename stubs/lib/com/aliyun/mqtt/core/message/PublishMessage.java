/* Stand-in for the push SDK's MQTT client library (com.aliyun.mqtt), on Eclipse Paho: see MQTTClient. */
package com.aliyun.mqtt.core.message;

/** A message the server pushed on a topic. */
public class PublishMessage extends Message {
    private final String topic;
    private final byte[] payload;
    private final int messageID;

    public PublishMessage(String topic, byte[] payload, int messageID) {
        this.topic = topic;
        this.payload = payload;
        this.messageID = messageID;
    }

    public String getTopic() {
        return topic;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getMessageID() {
        return messageID;
    }
}
