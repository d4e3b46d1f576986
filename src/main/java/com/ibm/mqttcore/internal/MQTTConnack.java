package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

public class MQTTConnack extends MQTTMessage {
  private int returnCode;

  public MQTTConnack(MqttPayload header) throws MQTTException {
    super(header, null);
    // The two variable header bytes were read as an id: the second is the return code
    returnCode = msgId & 0xFF;
    msgId = 0;
  }

  public int getConnackReturnCode() { return returnCode; }
}
