/* Stand-in for the push SDK's MQTT client library (com.aliyun.mqtt), on Eclipse Paho: see MQTTClient. */
package com.aliyun.mqtt.core.message;

/** An MQTT control packet. */
public abstract class Message {
}
