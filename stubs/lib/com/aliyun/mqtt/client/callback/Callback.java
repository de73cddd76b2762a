/* Stand-in for the push SDK's MQTT client library (com.aliyun.mqtt), on Eclipse Paho: see MQTTClient. */
package com.aliyun.mqtt.client.callback;

/** Outcome of one asynchronous call. */
public interface Callback<T> {
    void onSuccess(T value);

    void onFailure(Throwable value);
}
