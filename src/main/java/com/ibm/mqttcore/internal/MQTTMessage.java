package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * An MQTT 3.1 message: the fixed and variable header in one array, and the payload apart.
 */
public abstract class MQTTMessage {
  /** Message type names, indexed by type */
  public static final String[] MSG_TYPES = {"Reserved", "CONNECT", "CONNACK", "PUBLISH", "PUBACK", "PUBREC",
    "PUBREL", "PUBCOMP", "SUBSCRIBE", "SUBACK", "UNSUBSCRIBE", "UNSUBACK", "PINGREQ", "PINGRESP", "DISCONNECT"};

  private static final String ENCODING = "UTF-8";

  protected byte[] header = null;
  protected MqttPayload payload = null;
  protected int msgId = 0;

  protected MQTTMessage() {
  }

  /**
   * Reads a message back from its bytes. h holds the fixed and variable header from its offset and,
   * when p is null, the payload after them up to the end of the array.
   */
  protected MQTTMessage(MqttPayload h, MqttPayload p) {
    int start = h.offset;
    byte first = h.payload[h.offset++];
    long end = MQTTUtils.decodeRemainingLength(h) + h.offset;
    boolean isPublish = ((first >>> 4) & 0x0F) == 3;
    if (isPublish) {
      int topicLength = readShort(h);
      h.offset += topicLength; // Skip the topic
    }
    if (isPublish ? (first & 0x06) != 0 : end - h.offset >= 2) {
      msgId = readShort(h);
    }
    header = new byte[h.offset - start];
    System.arraycopy(h.payload, start, header, 0, header.length);
    if (p != null) {
      payload = p;
    } else if (isPublish || h.offset < h.payload.length) {
      payload = new MqttPayload(h.payload, h.offset);
    }
  }

  public byte getMsgType() { return (byte)((header[0] >>> 4) & 0x0F); }
  public byte getQoS() { return (byte)((header[0] >>> 1) & 0x03); }
  public boolean isRetained() { return (header[0] & 0x01) != 0; }
  public int getMsgId() { return msgId; }
  public boolean isDuplicate() { return (header[0] & 0x08) != 0; }

  /** Sets the DUP bit in the header that is sent again */
  public void setDuplicate() { header[0] |= 0x08; }

  public byte[] getHeader() throws MQTTException { return header; }
  public MqttPayload getPayload() throws MQTTException { return payload; }

  /** Sets header to the fixed header made of first and the remaining length, then the variable header */
  protected void setHeader(int first, byte[] variableHeader, long payloadLength) throws MQTTException {
    long remaining = variableHeader.length + payloadLength;
    if (remaining > MQTTUtils.MAX_REMAINING_LENGTH) {
      throw new MQTTException(1701, new Long(remaining), null);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(first);
    do {
      int digit = (int)(remaining & 0x7F);
      remaining >>>= 7;
      out.write(remaining > 0 ? digit | 0x80 : digit);
    } while (remaining > 0);
    out.write(variableHeader, 0, variableHeader.length);
    header = out.toByteArray();
  }

  /** Sets a header whose variable header is the message id alone, then the payload bytes */
  protected void setHeader(int first, int msgId, byte[] payloadBytes) throws MQTTException {
    this.msgId = msgId;
    setHeader(first, new byte[] {(byte)(msgId >>> 8), (byte)msgId}, payloadBytes.length);
    payload = new MqttPayload(payloadBytes, 0);
  }

  protected static void writeShort(ByteArrayOutputStream out, int value) {
    out.write(value >>> 8);
    out.write(value);
  }

  /** Writes s in UTF-8 after its length */
  protected static void writeString(ByteArrayOutputStream out, String s) throws MQTTException {
    byte[] bytes = encode(s);
    writeShort(out, bytes.length);
    out.write(bytes, 0, bytes.length);
  }

  /** Writes a topic, which must hold single byte characters only */
  protected static void writeTopic(ByteArrayOutputStream out, int type, String topic) throws MQTTException {
    if (encode(topic).length != topic.length()) {
      throw new MQTTException(1702, MSG_TYPES[type], topic);
    }
    writeString(out, topic);
  }

  protected static byte[] encode(String s) throws MQTTException {
    try {
      return s.getBytes(ENCODING);
    } catch (UnsupportedEncodingException e) {
      throw new MQTTException(1700, ENCODING, null);
    }
  }

  protected static int readShort(MqttPayload p) {
    int value = ((p.payload[p.offset] & 0xFF) << 8) | (p.payload[p.offset + 1] & 0xFF);
    p.offset += 2;
    return value;
  }
}
