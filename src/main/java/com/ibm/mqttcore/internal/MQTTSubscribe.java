/*
 * Encodes a SUBSCRIBE whose payload holds each topic followed by its requested QoS byte, with the
 * message id as variable header and a first byte of 0x82 (type 8, QoS 1). The second constructor
 * reads one back.
 */
package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

import java.io.ByteArrayOutputStream;

/** SUBSCRIBE: QoS 1 in the fixed header, topics and requested QoS in the payload */
public class MQTTSubscribe extends MQTTMessage {
  public MQTTSubscribe(int msgId, String[] topics, byte[] qos) throws MQTTException {
    // Arrays of different lengths are refused before any bytes are written.
    if (topics.length != qos.length) {
      throw new MQTTException(1699, new Integer(topics.length), new Integer(qos.length));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < topics.length; i++) {
      writeTopic(out, 8, topics[i]);
      out.write(qos[i]);
    }
    setHeader(0x82, msgId, out.toByteArray());
  }

  public MQTTSubscribe(MqttPayload header, MqttPayload payload) throws MQTTException {
    super(header, payload);
  }
}
