package com.ibm.mqttcore.internal;

/**
 * A codec failure, identified by its message id. inserts[0] is left for the caller's client id;
 * the others fill the text that MqttClientModule.mapCoreExceptionsToStrings gives the id.
 */
public class MQTTException extends Exception {
  private long msgId;
  private Object[] inserts;

  public MQTTException(long msgId, Object insert1, Object insert2) {
    super("MQTT error " + msgId);
    this.msgId = msgId;
    this.inserts = new Object[] {null, insert1, insert2};
  }

  public long getMsgId() { return msgId; }
  public Object[] getInserts() { return inserts; }
}
