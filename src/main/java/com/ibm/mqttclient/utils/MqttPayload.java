package com.ibm.mqttclient.utils;

/** Bytes from offset to the end of the array. */
public class MqttPayload {
  public byte[] payload;
  public int offset;

  public MqttPayload(byte[] payload, int offset) {
    this.payload = payload;
    this.offset = offset;
  }
}
