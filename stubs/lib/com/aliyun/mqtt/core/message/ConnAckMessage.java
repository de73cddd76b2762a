/* Stand-in for the push SDK's MQTT client library (com.aliyun.mqtt), on Eclipse Paho: see MQTTClient. */
package com.aliyun.mqtt.core.message;

/** The server's answer to CONNECT: 0 accepted, else the refusal code. */
public class ConnAckMessage extends Message {
    private final byte ack;

    public ConnAckMessage(byte ack) {
        this.ack = ack;
    }

    public byte getAck() {
        return ack;
    }
}
