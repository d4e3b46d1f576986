/*
 * Checks the MQTT 3.1 wire format of the core message classes byte for byte. PUBLISH, SUBSCRIBE,
 * UNSUBSCRIBE and PUBREL must decode back from their own header and payload with DUP, id and QoS
 * preserved. Other tests cover the one-to-four-byte remaining-length encoding with its upper
 * limit, and the texts mapCoreExceptionsToStrings gives for core errors. Expected frames are built
 * with bytes(), which concatenates strings, single byte values, arrays and payloads, each from its
 * offset.
 */
package com.ibm.mqttcore.internal;

import static com.ibm.mqttclient.v3.internal.MqttClientModule.mapCoreExceptionsToStrings;
import static org.junit.Assert.*;

import com.ibm.mqttclient.utils.MqttPayload;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MQTTCodecTest {
  /** Strings, byte values, byte arrays and payloads, one after the other */
  static byte[] bytes(Object... values) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (Object v : values) {
      // Any value that is not a payload, String or byte[] is cast to Integer, so any other type
      // throws a ClassCastException.
      MqttPayload p = v instanceof MqttPayload ? (MqttPayload)v : new MqttPayload(v instanceof String ? ((String)v).getBytes()
        : v instanceof byte[] ? (byte[])v : new byte[] {((Integer)v).byteValue()}, 0);
      out.write(p.payload, p.offset, p.payload.length - p.offset);
    }
    return out.toByteArray();
  }

  /** What goes on the wire: header then payload */
  static byte[] wire(MQTTMessage m) throws MQTTException {
    return m.getPayload() == null ? m.getHeader() : bytes(m.getHeader(), m.getPayload());
  }

  @Test
  public void connectPublishAndSubscribeMatchMqtt31() throws Exception {
    // Remaining length 21 = 8 for the protocol name, 1 version, 1 flags, 2 keepalive, and 3 each
    // for client id, will topic and will message. Flags 0x0E = clean start 0x02 + will flag 0x04 +
    // will QoS 1 (0x08).
    assertArrayEquals(bytes(0x10, 21, 0, 6, "MQIsdp", 3, 0x0E, 0, 60, 0, 1, "c", 0, 1, "w", 0, 1, "m"),
      wire(new MQTTConnect(true, (short)60, "c", true, "w", "m", (byte)1, false)));
    // 0x33 = PUBLISH 0x30 + QoS 1 (0x02) + RETAIN (0x01). Payload offset 1 skips the x, so the
    // remaining length is 2+3 topic + 2 id + 2 payload = 9.
    assertArrayEquals(bytes(0x33, 9, 0, 3, "a/b", 0, 10, "hi"),
      wire(new MQTTPublish(10, (byte)1, true, "a/b", new MqttPayload(bytes("xhi"), 1))));
    // SUBSCRIBE carries QoS 1 in its fixed header (0x82). Remaining length 10 = 2 id + (2+1+1) +
    // (2+1+1).
    assertArrayEquals(bytes(0x82, 10, 0, 2, 0, 1, "a", 0, 0, 1, "b", 2),
      wire(new MQTTSubscribe(2, new String[] {"a", "b"}, new byte[] {0, 2})));
    assertArrayEquals(bytes(0xA2, 5, 0, 3, 0, 1, "a"), wire(new MQTTUnsubscribe(3, new String[] {"a"})));
    assertArrayEquals(bytes(0x62, 2, 0, 4), wire(new MQTTPubRel(4)));
    assertArrayEquals(bytes(0xC0, 0), wire(new MQTTPingReq()));
    assertArrayEquals(bytes(0xE0, 0), wire(new MQTTDisconnect()));
  }

  @Test
  public void messagesReadBackFromHeaderAndPayload() throws Exception {
    MQTTMessage[] messages = {new MQTTPublish(7, (byte)2, false, "t", new MqttPayload(bytes("data"), 0)),
      new MQTTSubscribe(8, new String[] {"a"}, new byte[] {1}), new MQTTUnsubscribe(9, new String[] {"a"}), new MQTTPubRel(10)};
    for (MQTTMessage m : messages) {
      m.setDuplicate();
      // A junk byte 0x55 is put in front, with offset 1 pointing at the real header, so the
      // decoders must start at the payload's offset.
      MqttPayload header = new MqttPayload(bytes(0x55, m.getHeader()), 1);
      MQTTMessage back = m instanceof MQTTPublish ? new MQTTPublish(header, m.getPayload())
        : m instanceof MQTTSubscribe ? new MQTTSubscribe(header, m.getPayload())
        : m instanceof MQTTUnsubscribe ? new MQTTUnsubscribe(header, m.getPayload()) : new MQTTPubRel(header);
      assertArrayEquals(wire(m), wire(back));
      // The DUP bit set by setDuplicate must survive the round trip in the first header byte.
      assertEquals(0x08, back.getHeader()[0] & 0x08);
      assertTrue(back.isDuplicate());
      assertEquals(m.getMsgId(), back.getMsgId());
      assertEquals(m.getQoS(), back.getQoS());
    }
    // The frame is given whole with a null payload, so topic and data are read from the bytes
    // after the fixed header.
    MQTTPublish received = new MQTTPublish(new MqttPayload(bytes(0x31, 4, 0, 1, "t", "x"), 0), null);
    assertEquals("t", received.getTopic());
    assertTrue(received.isRetained());
    assertArrayEquals(bytes("x"), bytes(received.getPayload()));
    // SUBACK for id 5, with granted QoS 1 and 2 as its payload.
    MQTTAck subAck = new MQTTAck(new MqttPayload(bytes(0x90, 4, 0, 5, 1, 2), 0));
    assertEquals(5, subAck.getMsgId());
    assertArrayEquals(bytes(1, 2), bytes(subAck.getPayload()));
    assertEquals(3, new MQTTConnack(new MqttPayload(bytes(0x20, 2, 0, 3), 0)).getConnackReturnCode());
  }

  @Test
  public void remainingLengthTakesOneToFourBytes() throws Exception {
    // Each pair straddles a size boundary: 127 is the largest one-byte length and 128 the smallest
    // two-byte one, and so on.
    int[] lengths = {127, 128, 16383, 16384, 2097151, 2097152};
    int[] sizes = {1, 2, 2, 3, 3, 4};
    for (int i = 0; i < lengths.length; i++) {
      // The topic t takes 3 bytes and QoS 0 has no id, so a payload of length - 3 gives exactly
      // that remaining length. Decoding leaves header.offset just past the length bytes.
      MQTTPublish p = new MQTTPublish(0, (byte)0, false, "t", new MqttPayload(new byte[lengths[i] - 3], 0));
      MqttPayload header = new MqttPayload(p.getHeader(), 1);
      assertEquals(lengths[i], MQTTUtils.decodeRemainingLength(header));
      assertEquals(1 + sizes[i], header.offset);
    }
    MQTTException e = assertThrows(MQTTException.class,
      () -> new MQTTPublish(0, (byte)0, false, "t", new MqttPayload(new byte[268435453], 0)));
    assertEquals("MQTT Message length is too long - 268435456", mapCoreExceptionsToStrings(e));
  }

  @Test
  public void errorsGiveTheirTexts() throws Exception {
    MQTTException e = assertThrows(MQTTException.class, () -> new MQTTSubscribe(1, new String[] {"a", "b"}, new byte[] {0}));
    assertEquals("Subscribe mismatch. Topic array size:2, requested QoS array size:1", mapCoreExceptionsToStrings(e));
    // A topic with a non-ASCII character is refused when the PUBLISH is built.
    e = assertThrows(MQTTException.class, () -> new MQTTPublish(0, (byte)0, false, "caf\u00e9", null));
    assertEquals("PUBLISH topic 'caf\u00e9' contains multibyte characters", mapCoreExceptionsToStrings(e));
    e = assertThrows(MQTTException.class, () -> new MQTTUnsubscribe(1, new String[] {"\u00e9"}));
    assertEquals(1702, e.getMsgId());
    assertEquals("'UTF-16' encoding not supported by the JVM", mapCoreExceptionsToStrings(new MQTTException(1700, "UTF-16", null)));
    e = new MQTTException(42, "x", "y");
    // Writing into the array returned by getInserts changes the text, which is formed as the id
    // followed by each insert.
    e.getInserts()[0] = "client";
    assertEquals("42 client x y", mapCoreExceptionsToStrings(e));
  }
}
