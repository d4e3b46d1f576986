/*
 * Builds an outbound PUBLISH from a topic, QoS, retain flag and payload, or reads one back through
 * MQTTMessage; getTopic parses the topic again from the stored header.
 */
package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class MQTTPublish extends MQTTMessage {
  public MQTTPublish(int msgId, byte qos, boolean retained, String topic, MqttPayload payload) throws MQTTException {
    this.msgId = msgId;
    this.payload = payload;
    ByteArrayOutputStream variableHeader = new ByteArrayOutputStream();
    writeTopic(variableHeader, 3, topic);
    // The message id is written only for QoS 1 and 2; a QoS 0 variable header holds the topic
    // alone.
    if (qos > 0) {
      writeShort(variableHeader, msgId);
    }
    long length = (payload == null || payload.payload == null) ? 0 : payload.payload.length - payload.offset;
    // QoS 1 with retain gives a first byte of 0x30|0x02|0x01 = 0x33.
    setHeader(0x30 | (qos & 0x03) << 1 | (retained ? 1 : 0), variableHeader.toByteArray(), length);
  }

  public MQTTPublish(MqttPayload header, MqttPayload payload) throws MQTTException {
    super(header, payload);
  }

  public String getTopic() {
    // Starting at offset 1 skips the first byte, and decoding the remaining-length bytes moves
    // past them, so the topic length is read where the variable header begins.
    MqttPayload h = new MqttPayload(header, 1);
    MQTTUtils.decodeRemainingLength(h);
    int length = readShort(h);
    return new String(header, h.offset, length, StandardCharsets.UTF_8);
  }
}
