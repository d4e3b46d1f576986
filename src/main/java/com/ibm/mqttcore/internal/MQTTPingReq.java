/*
 * A fixed two-byte PINGREQ: type 12 in the high nibble and a remaining length of 0.
 */
package com.ibm.mqttcore.internal;

public class MQTTPingReq extends MQTTMessage {
  public MQTTPingReq() {
    header = new byte[] {(byte)0xC0, 0};
  }
}
