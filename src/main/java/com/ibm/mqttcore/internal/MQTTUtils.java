package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

public class MQTTUtils {
  /** Largest remaining length that four length bytes can carry */
  public static final long MAX_REMAINING_LENGTH = 268435455L;

  /** Decodes the one to four remaining length bytes at buf.offset and leaves offset past them. */
  public static long decodeRemainingLength(MqttPayload buf) {
    long value = 0;
    int shift = 0;
    byte b;
    do {
      b = buf.payload[buf.offset++];
      value |= (long)(b & 0x7F) << shift;
      shift += 7;
    } while ((b & 0x80) != 0);
    return value;
  }
}
