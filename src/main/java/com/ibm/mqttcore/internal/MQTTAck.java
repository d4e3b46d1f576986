package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * An acknowledgement that carries a message id: PUBACK, PUBREC, PUBREL, PUBCOMP, UNSUBACK, and
 * SUBACK, whose payload holds the granted QoS.
 */
public class MQTTAck extends MQTTMessage {
  public MQTTAck(int type, int msgId) {
    this.msgId = msgId;
    header = new byte[] {(byte)(type << 4), 2, (byte)(msgId >>> 8), (byte)msgId};
  }

  public MQTTAck(MqttPayload header) throws MQTTException {
    super(header, null);
  }
}
