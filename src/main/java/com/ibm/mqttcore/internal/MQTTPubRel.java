package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

/** PUBREL, with QoS 1 in the fixed header */
public class MQTTPubRel extends MQTTAck {
  public MQTTPubRel(int msgId) {
    super(6, msgId);
    header[0] |= 0x02;
  }

  public MQTTPubRel(MqttPayload header) throws MQTTException {
    super(header);
  }
}
