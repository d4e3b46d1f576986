package com.ibm.mqttclient;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * An MQTT v3 client, created by the MqttClientFactory for one connection to a broker.
 */
public interface MqttClient {
  public void connect() throws MqttException;
  public void connect(String willTopic, byte willQoS, String willMsg, boolean willRetain) throws MqttException;
  public void disconnect() throws MqttException;
  /** @return the message id, 0 for QoS 0 */
  public int publish(String topic, MqttPayload payload, byte qos, boolean retained) throws MqttException;
  public int publish(String topic, MqttPayload payload, byte qos, boolean retained, Object ctxForPersistence) throws MqttException;
  public int subscribe(String[] topics, byte[] requestedQos) throws MqttException;
  public int unsubscribe(String[] topics) throws MqttException;
  public void registerCallback(MqttCallback callbackHandler);
  public String getParameter(String name);
  public String getParameter(String name, String defaultValue);
  public void setTraceLevel(byte level) throws MqttException;
}
