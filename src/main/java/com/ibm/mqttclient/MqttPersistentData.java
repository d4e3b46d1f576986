/*
 * Holds one stored message as an id, a header and a payload array, each with its start offset,
 * plus an opaque context object. The length getters count from each offset to the end of its array
 * and give 0 for a null array.
 */
package com.ibm.mqttclient;

/** One stored message: its header and payload bytes, each from its offset to the end of its array. */
public class MqttPersistentData {
  private int msgId;
  private byte[] header;
  private int headerOffset;
  private byte[] payload;
  private int payloadOffset;
  private Object context;

  /**
   * The arrays are kept as passed, not copied, so later changes by the caller show through.
   */
  public MqttPersistentData(int msgId, byte[] header, int headerOffset, byte[] payload, int payloadOffset, Object context) {
    this.msgId = msgId;
    this.header = header;
    this.headerOffset = headerOffset;
    this.payload = payload;
    this.payloadOffset = payloadOffset;
    this.context = context;
  }

  public int getMsgId() { return msgId; }
  public byte[] getHeader() { return header; }
  public int getHeaderOffset() { return headerOffset; }
  /**
   * A 10-byte header array with offset 2 gives a length of 8.
   */
  public int getHeaderLength() { return header == null ? 0 : header.length - headerOffset; }
  public byte[] getPayload() { return payload; }
  public int getPayloadOffset() { return payloadOffset; }
  public int getPayloadLength() { return payload == null ? 0 : payload.length - payloadOffset; }
  public Object getContext() { return context; }
}
