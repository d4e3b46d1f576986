package com.ibm.mqttdirect.core;

import java.util.Vector;

/** Bytes on their way through a stack: the headers of the layers in front, then the payload from its offset. */
public class Packet {
  private Vector headers = new Vector();
  private byte[] payload = null;
  private int offset = 0;

  /** Puts a header in front of those already added */
  public void addHeader(byte[] header) { headers.insertElementAt(header, 0); }
  public Vector getHeaders() { return headers; }
  public void setPayload(byte[] payload) { this.payload = payload; }
  public byte[] getPayload() { return payload; }
  public void setOffset(int offset) { this.offset = offset; }
  public int getOffset() { return offset; }
}
