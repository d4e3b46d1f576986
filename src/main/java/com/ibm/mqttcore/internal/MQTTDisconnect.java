/*
 * A fixed two-byte DISCONNECT: type 14 in the high nibble and a remaining length of 0.
 */
package com.ibm.mqttcore.internal;

public class MQTTDisconnect extends MQTTMessage {
  public MQTTDisconnect() {
    header = new byte[] {(byte)0xE0, 0};
  }
}
