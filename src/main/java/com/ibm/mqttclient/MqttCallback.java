package com.ibm.mqttclient;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * Implemented by the caller to hear what the broker sends. Called on the dispatcher thread: a send
 * made from here that would block gets MqttWouldBlockException.
 */
public interface MqttCallback {
  public void connectionLost(Throwable cause);
  public void publishArrived(String topic, MqttPayload payload, byte qos, boolean retained);
  /** The QoS 1 or 2 publication with this id is complete */
  public void published(int msgId);
  public void subscribed(int msgId, byte[] grantedQoS);
  public void unsubscribed(int msgId);
}
