/*
 * Decodes each inbound MQTT frame by the type in the high nibble of its first byte and drives the
 * receive half of the acknowledgement exchanges through the owning module. QoS 0 and 1
 * publications are delivered at once, and QoS 1 is then PUBACKed. QoS 2 ones are persisted, parked
 * in receivedMessages and PUBRECed, and are delivered, unpersisted and PUBCOMPed only when their
 * PUBREL arrives. CONNACK and the terminating acks go to the module, and the terminating acks are
 * then reported to the callback. Codec and send failures are recorded through the FFDC object in
 * the stack parameters rather than thrown, so setParameters must run before any frame arrives.
 */
package com.ibm.mqttclient.v3.internal;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.mqttclient.MqttCallback;
import com.ibm.mqttclient.MqttException;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttcore.internal.MQTTAck;
import com.ibm.mqttcore.internal.MQTTConnack;
import com.ibm.mqttcore.internal.MQTTException;
import com.ibm.mqttcore.internal.MQTTPubRel;
import com.ibm.mqttcore.internal.MQTTPublish;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.StackParameters;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Receive side of an MqttClientModule: decodes each frame from the broker, answers it with the acks
 * that MQTT 3.1 asks for and reports to the registered callback. Called with moduleSync held.
 */
public class MqttClientReceiveModule
{
  private MqttClientModule module = null;
  private StackParameters moduleParams = null;
  private MqttCallback callback = null;

  /* Received QoS 2 publications waiting for their PUBREL, keyed by message id */
  private Hashtable receivedMessages = new Hashtable();

  public MqttClientReceiveModule(MqttClientModule module) {
    this.module = module;
  }

  public void setParameters(StackParameters params) {
    moduleParams = params;
  }

  /** Takes the received messages restored from persistence */
  public void initState(Hashtable rcvdInflightMessages) {
    // Replaces the table rather than merging, so any entries already held are dropped; the keys
    // must be Integer ids mapped to MQTTPublish values, because the PUBREL path casts them.
    receivedMessages = rcvdInflightMessages;
  }

  public void registerCallback(MqttCallback callbackHandler) {
    callback = callbackHandler;
  }

  public void handleReceive(IProtocolHandler source, Packet packet) {
    // Wraps the packet's own array without copying; the message constructors below advance
    // frame.offset as they parse.
    MqttPayload frame = new MqttPayload(packet.getPayload(), packet.getOffset());
    try {
      // A first byte of 0x32, a QoS 1 PUBLISH, gives type 3.
      switch ((frame.payload[frame.offset] >>> 4) & 0x0F) {
        case 2: // CONNACK
          module.handleConnack(new MQTTConnack(frame));
          break;
        case 3: // PUBLISH
          MQTTPublish publish = new MQTTPublish(frame, null);
          if (publish.getQoS() == 2) {
            // Kept until its PUBREL
            module.handleMqttMessagePersistence(publish, null, MqttClientModule.RECEIVE, MqttClientModule.ADD);
            // A repeated PUBLISH with the same id replaces the parked entry, so the message is
            // still delivered once, at the PUBREL.
            receivedMessages.put(new Integer(publish.getMsgId()), publish);
            module.send(new MQTTAck(5, publish.getMsgId()), null); // PUBREC
          } else {
            // Delivery comes before the PUBACK, so the broker is acknowledged only after the
            // callback has returned.
            deliver(publish);
            if (publish.getQoS() == 1) {
              module.send(new MQTTAck(4, publish.getMsgId()), null); // PUBACK
            }
          }
          break;
        case 6: // PUBREL
          MQTTPubRel pubRel = new MQTTPubRel(frame);
          // remove both finds and releases the entry, so a second PUBREL for the same id finds
          // nothing and delivers nothing.
          publish = (MQTTPublish)receivedMessages.remove(new Integer(pubRel.getMsgId()));
          if (publish != null) {
            deliver(publish);
            module.handleMqttMessagePersistence(publish, null, MqttClientModule.RECEIVE, MqttClientModule.DELETE);
          }
          // PUBCOMP is sent even when no entry was found, for example for a PUBREL repeated after
          // the first was handled, so the broker can still finish the exchange.
          module.send(new MQTTAck(7, pubRel.getMsgId()), null); // PUBCOMP
          break;
        case 5: // PUBREC
          // For a QoS 2 message this client sent, the PUBREC is answered at once with a PUBREL
          // that carries the same id; completion is reported only when the PUBCOMP arrives.
          module.send(new MQTTPubRel(new MQTTAck(frame).getMsgId()), null);
          break;
        case 4: // PUBACK
        case 7: // PUBCOMP
        case 9: // SUBACK
        case 11: // UNSUBACK
          MQTTAck ack = new MQTTAck(frame);
          // The module settles its own state before the callback hears of the ack.
          module.handleTerminatingAck(ack);
          if (callback != null) {
            if (ack.getMsgType() == 9) {
              MqttPayload granted = ack.getPayload();
              // The SUBACK payload starts at the granted QoS bytes, which are copied from that
              // offset to the end of the array.
              callback.subscribed(ack.getMsgId(), Arrays.copyOfRange(granted.payload, granted.offset, granted.payload.length));
            } else if (ack.getMsgType() == 11) {
              callback.unsubscribed(ack.getMsgId());
            } else {
              // PUBACK and PUBCOMP both land here and report the end of a QoS 1 or QoS 2 send.
              callback.published(ack.getMsgId());
            }
          }
          break;
        default: // PINGRESP needs nothing
      }
    }
    catch (MqttException | MQTTException e) {
      ((FFDC)moduleParams.getParamValue(module, MqttClientModule.FFDC_KEY)).performFFDC(this, e, false);
    }
  }

  /**
   * Without a registered callback the message is acknowledged but never seen.
   */
  private void deliver(MQTTPublish publish) throws MQTTException {
    if (callback != null) {
      callback.publishArrived(publish.getTopic(), publish.getPayload(), publish.getQoS(), publish.isRetained());
    }
  }

  public void connectionLost(Throwable cause) {
    if (callback != null) {
      callback.connectionLost(cause);
    }
  }
}
