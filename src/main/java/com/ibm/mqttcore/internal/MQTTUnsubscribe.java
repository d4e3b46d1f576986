/*
 * Encodes an UNSUBSCRIBE as the message id followed by the length-prefixed topics, under a first
 * byte of 0xA2 (type 10, QoS 1). The second constructor reads one back through MQTTMessage.
 */
package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

import java.io.ByteArrayOutputStream;

/** UNSUBSCRIBE: QoS 1 in the fixed header, topics in the payload */
public class MQTTUnsubscribe extends MQTTMessage {
  public MQTTUnsubscribe(int msgId, String[] topics) throws MQTTException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < topics.length; i++) {
      writeTopic(out, 10, topics[i]);
    }
    setHeader(0xA2, msgId, out.toByteArray());
  }

  public MQTTUnsubscribe(MqttPayload header, MqttPayload payload) throws MQTTException {
    super(header, payload);
  }
}
