/*
 * Encodes an MQTT 3.1 CONNECT. The variable header holds the protocol name, level 3, a flag byte
 * and the keepalive. The payload holds the client id and, when a will is set, the will topic and
 * will message. setHeader then prefixes type 0x10 and the remaining length.
 */
package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

import java.io.ByteArrayOutputStream;

/** CONNECT for MQTT 3.1: protocol name "MQIsdp", level 3 */
public class MQTTConnect extends MQTTMessage {
  private static final byte PROTOCOL_VERSION = 3;

  public MQTTConnect(boolean cleanSession, short keepalive, String clientId, boolean willFlag, String willTopic,
      String willMsg, byte willQoS, boolean willRetain) throws MQTTException {
    ByteArrayOutputStream variableHeader = new ByteArrayOutputStream();
    writeString(variableHeader, "MQIsdp");
    variableHeader.write(PROTOCOL_VERSION);
    int flags = cleanSession ? 0x02 : 0;
    if (willFlag) {
      // A will with QoS 1 and retain gives 0x04|0x08|0x20 = 0x2C; a clean session adds 0x02,
      // giving 0x2E.
      flags |= 0x04 | (willQoS & 0x03) << 3 | (willRetain ? 0x20 : 0);
    }
    variableHeader.write(flags);
    writeShort(variableHeader, keepalive);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeString(out, clientId);
    if (willFlag) {
      writeTopic(out, 1, willTopic);
      writeString(out, willMsg);
    }
    byte[] bytes = out.toByteArray();
    // The payload length is passed in separately so that the remaining length counts it, while
    // header holds only the fixed and variable headers.
    setHeader(0x10, variableHeader.toByteArray(), bytes.length);
    payload = new MqttPayload(bytes, 0);
  }

  public byte getProtocolVersion() { return PROTOCOL_VERSION; }
}
