package com.ibm.mqttclient.v3.internal;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.mqttclient.MqttBrokerUnavailableException;
import com.ibm.mqttclient.MqttCallback;
import com.ibm.mqttclient.MqttClient;
import com.ibm.mqttclient.MqttException;
import com.ibm.mqttclient.MqttNotConnectedException;
import com.ibm.mqttclient.MqttPersistence;
import com.ibm.mqttclient.MqttPersistenceException;
import com.ibm.mqttclient.MqttPersistentData;
import com.ibm.mqttclient.MqttWouldBlockException;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttcore.internal.MQTTAck;
import com.ibm.mqttcore.internal.MQTTConnack;
import com.ibm.mqttcore.internal.MQTTConnect;
import com.ibm.mqttcore.internal.MQTTDisconnect;
import com.ibm.mqttcore.internal.MQTTException;
import com.ibm.mqttcore.internal.MQTTMessage;
import com.ibm.mqttcore.internal.MQTTPingReq;
import com.ibm.mqttcore.internal.MQTTPubRel;
import com.ibm.mqttcore.internal.MQTTPublish;
import com.ibm.mqttcore.internal.MQTTSubscribe;
import com.ibm.mqttcore.internal.MQTTUnsubscribe;
import com.ibm.mqttcore.internal.MQTTUtils;
import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttdirect.core.IFlowControlAware;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.IProvider;
import com.ibm.mqttdirect.core.IRequestor;
import com.ibm.mqttdirect.core.IStackAnchor;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client side of an MQTT v3 connection at the top of a protocol stack. It owns the table of QoS>0
 * messages awaiting acknowledgement, the window that limits that table, message persistence, and
 * the retry and keep alive timers. All state changes are made while holding moduleSync.
 */
public class MqttClientModule implements MqttClient, IRequestor, IFlowControlAware
{
  private static final String NAME = "MqttClientModule";

  /* Failure message fragment */
  private static final String FAILED = " failed";

  /** Parameter key for FFDC control object */
  public static final String FFDC_KEY = "ffdc";
  /** Parameter key for Persistence object */
  public static final String PERSISTENCE_KEY = "persistence";

  public static final String MODULE_KEY = "mqttmodule";

  /* Persistence direction constants */
  protected static final byte  SEND    = 1;
  protected static final byte  RECEIVE = 2;

  /* Persistence action constants */
  protected static final byte  ADD     = 1;
  protected static final byte  REPLACE = 2;
  protected static final byte  DELETE  = 3;
  protected static final byte  OPEN    = 4;
  protected static final byte  RESET   = 5;
  protected static final byte  CLOSE   = 6;

  /* Module state constants */

  protected static final byte RUNNING            = 0x00;
  protected static final byte SEND_STOPPED       = 0x01;
  protected static final byte RECEIVE_STOPPED    = 0x02;
  /**
   * ORed on top of the stopped bits. While it is clear, moduleStopped() reports the stop to the
   * callback as a lost connection.
   */
  protected static final byte CLEAN_DISCONNECT   = 0x04; // Used in conjunction with STOPPED states
  /** Completion tokens for timer events */
  private static final String KEEPALIVE_TOKEN = "KA";
  private static final String RETRY_TOKEN = "RT";

  /* Keep alive timer */
  private int kaTimerId = 0;
  /* Retry interval timer */
  private int retryTimerId = 0;

  /* Set in initModule() */
  protected IDispatcher dispatcher = null;
  private Stack protocolStack = null;
  private IStackAnchor protocolAnchor = null;

  private IProvider downModule = null;

  private StackParameters moduleParams                  = null;

  /**
   * RUNNING is zero, so any set bit means not running. Both stopped bits are set until
   * startModule(), and send() throws MqttNotConnectedException until then.
   */
  protected volatile byte moduleState = RECEIVE_STOPPED+SEND_STOPPED;
  protected Object moduleSync = null; // Sync object for all state variables
  protected Object flowCtrlLock = null;  // Sync object send flow control

  /* Result code from CONNACK */
  private int connackRc = -1;

  /* Module handling received message delivery */
  private MqttClientReceiveModule receiveModule = null;

  /* Minimum MsgID */
  private static final int MIN_MSG_ID = 1;

  /* Maximum MsgID is 16 bits in size */
  private static final int MAX_MSG_ID = 65535;

  /* Messages in flight, keyed by message id, used to keep message ids unique and to
  limit the window of messages allowed in flight */
  private Hashtable inflightMessages = null;

  private FFDC ffdcHandler = null;
  private MqttPersistence persistence = null;

  /* Last MsgId handed out */
  private int nextMsgId = 0;

  /* Time from System.currentTimeMillis() of the last send */
  private long lastKAMillis = 0;

  /* Half the KeepAlive time in millisecs */
  private int halfKAMillis = 0;

  /* Max messages allowed to be in flight */
  private int windowSize = 0;

  /* Cause for stopping the connection if avail */
  private Throwable connLostCause = null;

  /* Thread currently running a callback or timer, sends on it must not block */
  private Thread callbackThread = null;

  /** Constructor of the MqttClientModule*/
  public MqttClientModule()
  {
    super();
    moduleSync = new Object();
    flowCtrlLock = new Object();
    receiveModule = new MqttClientReceiveModule(this);
  }
  /**
   * Converts the MQTTExceptions returned by the core library into human readable
   * descriptions to allow their inclusion in the MqttExceptions returned to the
   * user.
   *
   * @param e
   * @return String containing the descriptive string.
   */
  public static String mapCoreExceptionsToStrings(MQTTException e){
  String result = null;
  // Callers overwrite inserts[0] with the client id. The specific cases read only inserts[1] and
  // inserts[2].
  Object[] inserts = e.getInserts();

    // Handle the 4 specific messages we can possibly get
    switch((int) e.getMsgId()){
      case 1702:
        result = inserts[1] + " topic '" + inserts[2] + "' contains multibyte characters";
        break;
      case 1701:
        result = "MQTT Message length is too long - " + inserts[1];
        break;
      case 1700:
        result = "'" + inserts[1] + "' encoding not supported by the JVM";
        break;
      case 1699:
        result = "Subscribe mismatch. Topic array size:" + inserts[1] + ", requested QoS array size:" + inserts[2];
        break;
      default:
        // Any other id is shown as the number followed by every insert, separated by spaces.
        result = String.valueOf(e.getMsgId());
        for(int i=0;i<inserts.length;i++)
          result += " " + inserts[i];
        break;
    }

    return result;
  }

  /* Wait for a CONNACK; if none arrives within the timeout the client is treated as not connected */
  private void waitForAndValidateConnack(int timeout, byte mqttVersion) throws MqttException, MqttNotConnectedException, MqttBrokerUnavailableException,
  InterruptedException {
    // This wait() could be terminated without a CONNACK having been received
    // so ensure that we have a valid CONNACK within the response period.
    moduleSync.wait(timeout);
    String reason = null;
    switch (connackRc) {
      case 0:
        // Accepted, proceed no exception
        return;
      case 1:
        reason = "CONNECT failed. Invalid protocol version - " + mqttVersion;
        throw new MqttException(reason);
      case 2:
        reason = "CONNECT failed. Client identifier '" + getParameter("clientid") + "' invalid";
        throw new MqttException(reason);
      case 3:
        reason = "CONNECT failed. Broker unavailable";
        throw new MqttBrokerUnavailableException(reason);
      default:
        reason = MQTTMessage.MSG_TYPES[1]+FAILED+". "+MQTTMessage.MSG_TYPES[2]+" not received";
        throw new MqttNotConnectedException(reason);
    }
  }

  /* To be called with synch lock held */
  private void initialisePersistence(boolean cleanSession) throws MqttPersistenceException {
    // A null persistence object is allowed. Every persistence action then returns without doing
    // anything.
    persistence = (MqttPersistence)moduleParams.getParamValue(this,PERSISTENCE_KEY);

    inflightMessages = new Hashtable();
    Hashtable rcvdInflightMessages = new Hashtable();

    // Open the persistence for this client and connection
    handleMqttMessagePersistence(null,null,SEND,OPEN);

    // Reset persistence if cleansession
    if(cleanSession) {
      handleMqttMessagePersistence(null,null,SEND,RESET);
    } else {
      // Load any inflight stored messages
      restoreMqttMessagePersistence(SEND,inflightMessages);
      restoreMqttMessagePersistence(RECEIVE,rcvdInflightMessages);
    }

    // Hand the restored received messages to the receive module
    receiveModule.initState(rcvdInflightMessages);
  }
  /* Next free message id, wrapping at MAX_MSG_ID and skipping ids still in flight */
  private int generateNextMsgId() {
    // Ids run 1..65535 and then wrap to 1, skipping ids still in flight. For example, 65535 in use
    // leads to 1, and 1 in use leads to 2. The loop ends only if some id is free, so the window
    // must stay below 65535. Held on moduleSync, as publishers on other threads share the counter.
    synchronized (moduleSync) {
      do {
        nextMsgId++;
        if (nextMsgId > MAX_MSG_ID) {
          nextMsgId = MIN_MSG_ID;
        }
      }
      while (inflightMessages.containsKey(new Integer(nextMsgId))); // Loop if in use inflight

      return nextMsgId;
    }
  }

  // Synchronized from within handleTimeOut()
  /*Do keepalive*/
  private void checkKeepAlive() {
    long curTime = System.currentTimeMillis();
    // halfKAMillis is also the timer period. With keepalive 60 s it is 30000 ms, and a PINGREQ
    // goes out only when nothing was sent for more than 30000 ms.
    if (curTime - lastKAMillis > halfKAMillis) {
      // send() updates lastKAMillis
      MQTTPingReq ping = new MQTTPingReq();
      try {
        // Sending on the timer thread must not block
        callbackThread = Thread.currentThread ();
        send(ping,null);
        callbackThread = null;
      }
      catch (MqttException mqtte) {
        // Treat as ffdc
        ffdcHandler.performFFDC(null,mqtte,false);
      }
    }
  }

  /* Called from handleTimeOut() for checking for messages in flight to be retried */
  private void retry() {

    // Retry takes two timer ticks. The first tick marks a message as duplicate, and the second
    // resends it. A freshly sent message is therefore resent after one to two retry intervals.
    // Messages restored on the send side are already marked, so they go out on the retry() in
    // connect().
    Vector toResend = null; // Ordered by message id

    // Resend messages already marked as duplicate, mark the others for the next retry
    Enumeration inflightEnum = inflightMessages.elements();
    while (inflightEnum.hasMoreElements()) {
      MQTTMessage msg = (MQTTMessage)inflightEnum.nextElement();
      if (msg.isDuplicate()) {
        if(toResend == null) {
          toResend = new Vector(inflightMessages.size());
        }
        toResendInsert(toResend,msg);
      } else {
        msg.setDuplicate();
      }
    }
    // Now resend the messages in order if any there be
    if(toResend != null) {
      inflightEnum = toResend.elements();
      while (inflightEnum.hasMoreElements()) {
        MQTTMessage msg = (MQTTMessage)inflightEnum.nextElement();
        Packet packet = new Packet();
        try {
          MqttPayload pBuffer = msg.getPayload();
          packet.addHeader(msg.getHeader());
          if(pBuffer != null) {
            packet.setPayload(pBuffer.payload);
            packet.setOffset(pBuffer.offset);
          }
          // A resend counts as a send for keep alive purposes
          lastKAMillis = System.currentTimeMillis();
          // If we are running then send this now.
          if (moduleState == RUNNING) {
            // When not running, the packet is built but not sent. The message stays in flight for
            // a later retry.
            dispatcher.dispatchSend(downModule,this,packet);
          }
        }
        catch (MQTTException mqtte) {
          // Insert the clientid of who failed
          mqtte.getInserts()[0] = getParameter("clientid");
          ffdcHandler.performFFDC(null,new MqttException(mapCoreExceptionsToStrings(mqtte),mqtte),false);
        }
      }
    }
  }

  /* Inserts msg into toResend keeping the vector ordered by message id */
  private void  toResendInsert(Vector toResend, MQTTMessage msg) {
    Enumeration resend_enum = toResend.elements();
    int pos = 0;
    while (resend_enum.hasMoreElements()) {
      MQTTMessage nextMsg = (MQTTMessage)resend_enum.nextElement();
      // Strict < keeps the vector in ascending id order. For example, ids 5,9 plus 7 give 5,7,9.
      if (msg.getMsgId() < nextMsg.getMsgId()) {
        toResend.insertElementAt(msg,pos);
        return;
      }
      pos++;
    }
    toResend.add(msg);
  }

  /**
   * Sends messages to the server. Synchronized on moduleSync as it may add the message to the inflight table.
   * @param mqttMsg
   * @param ctxForPersistence
   * @throws MqttPersistenceException
   */
  protected void send(MQTTMessage mqttMsg, Object ctxForPersistence) throws MqttPersistenceException, MqttWouldBlockException, MqttNotConnectedException, MqttException {
    Packet packet = null;
    boolean nonBlocking = false;

    synchronized (moduleSync) {
      // If not connected then exception
      if (moduleState != RUNNING) {
        String reason = MQTTMessage.MSG_TYPES[mqttMsg.getMsgType()]+FAILED;
        throw new MqttNotConnectedException(reason);
      }

      // Sends from a callback or timer thread must not block
      if (callbackThread != null && callbackThread.equals(Thread.currentThread())) {
        nonBlocking = true;
      }

      // Construct object to give to the stack
      packet = new Packet();
      try {
        MqttPayload pBuffer = mqttMsg.getPayload();
        packet.addHeader(mqttMsg.getHeader());
        if( pBuffer != null) {
          packet.setPayload(pBuffer.payload);
          packet.setOffset(pBuffer.offset);
        }
      }
      catch (MQTTException mqtte) {
        // Insert clientid of who failed before returning to the user
        mqtte.getInserts()[0] = getParameter("clientid");

        String reason = mapCoreExceptionsToStrings(mqtte);
        throw new MqttException(reason,mqtte);
      }

      // Messages needing acknowledgement are persisted and kept in flight
      if ((mqttMsg.getQoS() > 0)) {
        // Type 6 is PUBREL. It reuses the id and slot of its PUBLISH, so it is not counted against
        // the window. It replaces the persisted PUBLISH instead of adding a record.
        if (mqttMsg.getMsgType() != 6) { // Not a PUBREL
          int size = inflightMessages.size();

          if(size >= windowSize) {
            // Window full: a callback thread cannot wait, so it gets an exception
            if (nonBlocking) {
              String reason = MQTTMessage.MSG_TYPES[mqttMsg.getMsgType()]+FAILED;
              throw new MqttWouldBlockException(reason);
            }
            try {
              // Releases moduleSync while waiting. handleReceive() wakes one sender when a slot
              // frees, and moduleStopping() wakes all of them on shutdown, which is why the state
              // is checked again below.
              pause(moduleSync);
            }
            catch (InterruptedException ie) {
              ; // Nothing to do
            }
            // The connection may have dropped while waiting
            if (moduleState != RUNNING) {
              String reason = MQTTMessage.MSG_TYPES[mqttMsg.getMsgType()]+FAILED;
              throw new MqttNotConnectedException(reason);
            }
          }
          // Persist message
          handleMqttMessagePersistence(mqttMsg,ctxForPersistence,SEND,ADD);
        }
        else {
          // PUBREL replaces the in flight PUBLISH with the same message id
          MQTTMessage previousFlow = (MQTTMessage)inflightMessages.get(new Integer(mqttMsg.getMsgId()));
          if (previousFlow.getMsgType() == 6) {
            /* Already released, ignore the request */
            return;
          }

          handleMqttMessagePersistence(mqttMsg,ctxForPersistence,SEND,REPLACE);
        }
        // For a PUBREL this overwrites the PUBLISH entry under the same id, so retries resend the
        // PUBREL. The entry is removed only by handleTerminatingAck().
        inflightMessages.put(new Integer(mqttMsg.getMsgId()),mqttMsg);// Even for PubRel
      }

      // Any send, QoS 0 included, counts as traffic and postpones the next PINGREQ.
      lastKAMillis = System.currentTimeMillis();
    }

    // The dispatch happens after moduleSync is released, so a sender held up by flow control does
    // not block receives or timers. Callers that still hold moduleSync set callbackThread first,
    // so they never wait here.
    if (packet != null) {
      synchronized (flowCtrlLock) {
        // If the dispatcher is overloaded wait until overloadCleared(), unless on a callback thread
        if (!dispatcher.dispatchSendFC(downModule,this,this,packet)) {
          if (!nonBlocking) {
            try {
              pause(flowCtrlLock);
            }
            catch (InterruptedException e) {
              ;
            }
          }
        }
      }
    }
  }

  /** Helper method to invoke all persistence functions on the persistence object.
   *
   * @param mqttMsg
   * @param ctxForPersistence
   * @param direction
   * @param action
   * @throws MqttPersistenceException
   */
  protected void handleMqttMessagePersistence(MQTTMessage mqttMsg, Object ctxForPersistence, byte direction, byte action) throws MqttPersistenceException {
    if (persistence == null) {
      return; // Not configured or already closed
    }
    try {
      MqttPersistentData dataToPersist = null;
      if (action == ADD || action == REPLACE) {
        byte[] header = mqttMsg.getHeader();
        MqttPayload pBuffer = mqttMsg.getPayload();

        byte[] payload = null;
        int offset = 0;
        if (pBuffer != null) {
          payload = pBuffer.payload;
          offset = pBuffer.offset;
        }

        dataToPersist =  new MqttPersistentData(mqttMsg.getMsgId(),header,0,payload,offset,ctxForPersistence);
      }

      if (direction == SEND) {
        switch (action) {
          case ADD:
            persistence.addSentMessage(dataToPersist);
            break;
          case REPLACE:
            persistence.updateSentMessage(dataToPersist);
            break;
          case DELETE:
            persistence.deleteSentMessage(mqttMsg.getMsgId());
            break;
          case OPEN:
            persistence.open(getParameter("clientid"),getParameter("connection"));
            break;
          case RESET:
            persistence.reset();
            break;
          case CLOSE:
            persistence.close();
            // Cleared so later calls return at the null check until initialisePersistence() sets
            // it again.
            persistence = null; // Don't allow further use until set up again
            break;
        }
      }
      else {
        // RECEIVE
        switch (action) {
          case ADD:
            persistence.addReceivedMessage(dataToPersist);
            break;
          case DELETE:
            persistence.deleteReceivedMessage(mqttMsg.getMsgId());
            break;
        }
      }
    }
    catch (Exception e) {
      String reason = null;
      if(mqttMsg != null) {
        reason = MQTTMessage.MSG_TYPES[mqttMsg.getMsgType()]+FAILED;
      }
      // The reason is null for OPEN, RESET and CLOSE, which pass no message.
      throw new MqttPersistenceException(reason,e);
    }
  }

  /* Restore previous messages in flight */
  protected void restoreMqttMessagePersistence(byte direction, Hashtable state) throws MqttPersistenceException {
    if (persistence == null) {
      return;
    }
    MqttPersistentData[] msgs =null;

    // Load data from persistence
    switch (direction) {
      case SEND:
        msgs = persistence.getAllSentMessages();
        break;
      case RECEIVE:
        msgs = persistence.getAllReceivedMessages();
        break;
    }

    if (msgs != null) {
      for (int i = 0;i<msgs.length;i++) {
        MQTTMessage restoredMsg = null;
        MqttPayload mqttHeader = null;
        MqttPayload mqttPayload = null;

        if(msgs[i] != null) {
          // A header must have at least one byte. A zero-length payload is accepted.
          if((msgs[i].getHeaderLength() <=0) ||(msgs[i].getPayloadLength() < 0)) {
            switch(direction) {
              case SEND:
                persistence.invalidSentMessageRestored(msgs[i]);
                break;
              case RECEIVE:
                persistence.invalidReceivedMessageRestored(msgs[i]);
                break;
            }
          } else {
            byte[] header = msgs[i].getHeader();
            // The message type is the top four bits of the first fixed header byte. For example,
            // 0x32 gives 3, a PUBLISH.
            byte msgType = (byte) ((header[msgs[i].getHeaderOffset()] >>> 4) & 0x0F);

            mqttHeader = new MqttPayload(msgs[i].getHeader(),msgs[i].getHeaderOffset());
            if(msgs[i].getPayload() != null) {
              mqttPayload = new MqttPayload(msgs[i].getPayload(),msgs[i].getPayloadOffset());
            }

            // Check that the encoded remaining length matches the stored lengths
            int startOffset = mqttHeader.offset;

            // The remaining length starts after the type byte. Decoding leaves offset past its one
            // to four length bytes.
            mqttHeader.offset++ ; // Skip message type

            long remLength = MQTTUtils.decodeRemainingLength(mqttHeader);
            long msgLength = msgs[i].getHeaderLength()+msgs[i].getPayloadLength();

            // The fixed header size plus the remaining length must equal the stored header plus
            // payload length. For example, a remaining length of 10 in one byte gives 2+10 = 12.
            if((remLength + mqttHeader.offset - startOffset) != msgLength) {
              switch(direction) {
                case SEND:
                  persistence.invalidSentMessageRestored(msgs[i]);
                  break;
                case RECEIVE:
                  persistence.invalidReceivedMessageRestored(msgs[i]);
                  break;
              }
            } else {
              mqttHeader.offset = startOffset; // Reset ready for when restored MQTTMessage reads it.
              try {
                switch (msgType) {
                  case 3: // PUBLISH
                    restoredMsg = new MQTTPublish(mqttHeader,mqttPayload);
                    break;
                  case 8: // SUBSCRIBE
                    restoredMsg = new MQTTSubscribe(mqttHeader,mqttPayload);
                    break;
                  case 10: // UNSUBSCRIBE
                    restoredMsg = new MQTTUnsubscribe(mqttHeader,mqttPayload);
                    break;
                  case 6: // PUBREL
                    restoredMsg = new MQTTPubRel(mqttHeader);
                    break;
                  default:
                    switch(direction) {
                      case SEND:
                        persistence.invalidSentMessageRestored(msgs[i]);
                        break;
                      case RECEIVE:
                        persistence.invalidReceivedMessageRestored(msgs[i]);
                        break;
                    }
                }
              }
              catch (MQTTException mqtte) {
                // Insert the clientid of who failed before returning to the user.

                Object[] inserts = mqtte.getInserts();
                inserts[0] = moduleParams.getParamValue(this,"clientid");
                String reason = mapCoreExceptionsToStrings(mqtte);
                throw new MqttPersistenceException(reason,mqtte);
              }
              if (restoredMsg != null) {
                if(direction == SEND) {
                  // Restored send-side messages were sent before, so they carry the duplicate flag
                  // and are resent on the first retry().
                  restoredMsg.setDuplicate(); // Because has definitely been sent once
                }

                // Id 0 means QoS 0, which is never kept in flight.
                if (restoredMsg.getMsgId() > 0) { /* Only messages with QoS > 0 have an id */
                  state.put(new Integer(restoredMsg.getMsgId()),restoredMsg);
                }
              }
            }
          }
        }
      }
    }
  }

  /* Record the CONNACK return code and wake the thread waiting in connect() */
  protected void handleConnack(MQTTConnack connack) {
    connackRc = connack.getConnackReturnCode();
    // The caller must hold moduleSync, which notifyAll() requires.
    moduleSync.notifyAll();
  }

  /**
   * Handle any final acks (i.e. acks that are the last ack needed to complete a request/response pair).
   * @param ack
   */
  protected void handleTerminatingAck(MQTTAck ack) {
    // The persisted record is deleted before the table entry is removed. If deletion throws, the
    // message stays in flight and is retried.
    try {
      handleMqttMessagePersistence(ack,null,SEND,DELETE);
      inflightMessages.remove(new Integer(ack.getMsgId()));
    }
    catch (MqttPersistenceException mqttpe) {
      ffdcHandler.performFFDC(null, mqttpe,false);
    }
  }

  // MqttClient interface //
  public void connect() throws MqttException, MqttPersistenceException, MqttBrokerUnavailableException, MqttNotConnectedException {
    this.connect(null,(byte) 0,null,false);
  }

  public void connect(String willtopic, byte willQoS, String willmsg, boolean willretain) throws MqttException, MqttPersistenceException,
  MqttBrokerUnavailableException, MqttNotConnectedException {

    synchronized (moduleSync) {
      try {
        try {
          String csString = getParameter("cleanstart");
          boolean cleanSession = false;
          // Only a case-insensitive "true" enables a clean session. Any other value restores the
          // persisted in-flight messages.
          if (csString.equalsIgnoreCase("true")) {
            cleanSession = true;
          }
          initialisePersistence(cleanSession);

          short keepalive = Short.parseShort(getParameter("keepalivesecs"));

          MQTTConnect connect = new MQTTConnect(cleanSession,keepalive,getParameter("clientid"),
            willtopic != null,willtopic,willmsg,willQoS,willretain);

          connackRc = -1;
          // Makes the CONNECT send non-blocking. This thread keeps moduleSync held, and waiting on
          // flow control while holding it would stop receives, including the CONNACK.
          callbackThread = Thread.currentThread();
          send(connect,null);
          callbackThread = null;
          int retry = Integer.parseInt(getParameter("retrysecs"));
          // For example, retrysecs 10 gives 10000 ms. This value is both the CONNACK timeout and
          // the retry timer period.
          retry = retry * 1000; /* Convert to milliseconds */

          waitForAndValidateConnack(retry,connect.getProtocolVersion());

          // If this is a reconnect, retry messages that have already been sent
          retry();
          // Start retry timer
          retryTimerId = dispatcher.addTimer(retry,true,this,RETRY_TOKEN);
          // Start timer if KeepAlives are in use.
          if (keepalive >0) {
            // For example, keepalive 60 gives 60*1000/2 = 30000 ms. A short keepalive of at most
            // 32767 keeps the product within int range.
            halfKAMillis = keepalive * 1000/2;
            kaTimerId = dispatcher.addTimer(halfKAMillis,true,this,KEEPALIVE_TOKEN);
          }
        } catch (MQTTException mqtte) {
          mqtte.getInserts()[0] = getParameter("clientid");
          String reason = mapCoreExceptionsToStrings(mqtte);
          throw new MqttException(reason,mqtte);
        } catch (InterruptedException ie) {
          // Interrupted while waiting for the CONNACK
          String reason = MQTTMessage.MSG_TYPES[1]+FAILED;
          throw new MqttException(reason,ie);
        }
      }
      catch (MqttException mqtte) {
        // Set before stopping so moduleStopped() does not report a lost connection for a connect
        // that never completed.
        moduleState |= CLEAN_DISCONNECT; // Shut down cleanly as only the handshake was in progress
        stopModule(false,null);
        throw mqtte;
      }
    }
  }

  public void disconnect() throws MqttException,MqttPersistenceException {
    MQTTDisconnect disconnect = new MQTTDisconnect();
    // DISCONNECT is sent first. send() throws if the module is not running, and then the state is
    // left unchanged.
    send(disconnect,null);
    synchronized (moduleSync) {
      moduleState |= CLEAN_DISCONNECT; // Shut down cleanly
      stopModule(true,null);
    }
  }

  /**
   * @param name
   * @return String
   * @see com.ibm.mqttclient.MqttClient#getParameter(String)
   */
  public String getParameter(String name) {
    return (String)moduleParams.getParamValue(this,name);
  }

  /**
   * @param name
   * @param defaultValue
   * @return String
   * @see com.ibm.mqttclient.MqttClient#getParameter(String, String)
   */
  public String getParameter(String name, String defaultValue) {
    String value = getParameter(name);
    if (value == null) {
      value = defaultValue;
    }
    return value;
  }

  /**
   * @param topic
   * @param payload
   * @param qos
   * @param retained
   * @return int
   * @throws MqttNotConnectedException
   * @throws MqttPersistenceException
   * @throws MqttWouldBlockException
   * @throws MqttException
   * @see com.ibm.mqttclient.MqttClient#publish(String, MqttPayload, byte, boolean)
   */
  public int publish(String topic, MqttPayload payload, byte qos, boolean retained) throws MqttNotConnectedException,
  MqttPersistenceException, MqttWouldBlockException, MqttException {
    return this.publish(topic,payload,qos,retained,null);
  }

  public int publish(String topic, MqttPayload payload, byte qos, boolean retained, Object ctxForPersistence) throws MqttNotConnectedException,
  MqttPersistenceException, MqttWouldBlockException, MqttException {
    int msgId = 0;
    // An offset equal to the array length is accepted and gives an empty payload.
    if (payload != null && payload.payload != null && payload.offset > payload.payload.length) {
      throw new MqttException("Payload offset:"+payload.offset+" length:"+payload.payload.length);
    }
    try {
      // A QoS 0 publish uses id 0 and is not tracked in flight.
      if (qos > 0) {
        msgId = generateNextMsgId();
      }

      MQTTPublish publish = new MQTTPublish(msgId,qos,retained,topic,payload);
      send(publish,ctxForPersistence);
    }
    catch (MQTTException mqtte) {

      mqtte.getInserts()[0] = getParameter("clientid");

      String reason = mapCoreExceptionsToStrings(mqtte);
      throw new MqttException(reason,mqtte);
    }
    return msgId;
  }

  /**
   * @param callbackHandler
   * @see com.ibm.mqttclient.MqttClient#registerCallback(MqttCallback)
   */
  public void registerCallback(MqttCallback callbackHandler) {
    receiveModule.registerCallback(callbackHandler);
  }

  /**
   * @param level
   * @throws MqttException
   * @see com.ibm.mqttclient.MqttClient#setTraceLevel(byte)
   */
  public void setTraceLevel(byte level) throws MqttException {
    // Not supported
  }

  /**
   * @param topics
   * @param requestedQos
   * @return int
   * @throws MqttNotConnectedException
   * @throws MqttWouldBlockException
   * @throws MqttException
   * @see com.ibm.mqttclient.MqttClient#subscribe(String[], byte[])
   */
  public int subscribe(String[] topics, byte[] requestedQos) throws MqttNotConnectedException, MqttWouldBlockException, MqttException,
  IllegalArgumentException {
    int msgId = generateNextMsgId();
    try {
      MQTTSubscribe subscribe = new MQTTSubscribe(msgId,topics,requestedQos);
      send(subscribe,null);
    }
    catch (MQTTException mqtte) {
      mqtte.getInserts()[0] = getParameter("clientid");

      String reason = mapCoreExceptionsToStrings(mqtte);

      throw new MqttException(reason,mqtte);
    }

    return msgId;
  }

  /**
   * @param topics
   * @return int
   * @throws MqttNotConnectedException
   * @throws MqttWouldBlockException
   * @throws MqttException
   * @see com.ibm.mqttclient.MqttClient#unsubscribe(String[])
   */
  public int unsubscribe(String[] topics) throws MqttNotConnectedException, MqttWouldBlockException, MqttException, IllegalArgumentException {
    int msgId = generateNextMsgId();
    try {
      MQTTUnsubscribe unsubscribe = new MQTTUnsubscribe(msgId,topics);
      send(unsubscribe,null);
    }
    catch (MQTTException mqtte) {
      mqtte.getInserts()[0] = getParameter("clientid");

      String reason = mapCoreExceptionsToStrings(mqtte);

      throw new MqttException(reason,mqtte);
    }

    return msgId;
  }
  // IModule interface methods //
  /**
   * @return Stack
   * @see com.ibm.mqttdirect.core.IModule#getStack()
   */
  public Stack getStack() {
    return protocolStack;
  }

  /**
   * @param offeredProperties
   * @throws MqttDirectException
   */
  public void checkServiceProperties(Hashtable offeredProperties) throws MqttDirectException {
    /* This module does not define any properties. */
  }

  /**
   * @see com.ibm.mqttdirect.core.IModule#setDownModule(IProvider)
   */
  public void setDownModule(IProvider down) {
    downModule = down;
  }

  /**
   * @see com.ibm.mqttdirect.core.IModule#cleanUp()
   */
  public void cleanUp() {
    // Flow control waiters are released before timers are removed and moduleSync waiters are
    // woken, so no sender stays blocked after cleanup.
    dispatcher.unregisterFlowControlModule(this);

    // Release any sender blocked on flow control
    overloadCleared();
    // Remove timers and wake any blocked senders
    moduleStopping();
  }

  /**
   * @param anchor
   * @param stack
   * @param params
   * @throws MqttDirectException
   * @see com.ibm.mqttdirect.core.IModule#initModule(IStackAnchor, Stack, StackParameters)
   */
  public void initModule(IStackAnchor anchor, Stack stack, StackParameters params) throws MqttDirectException {
    moduleParams = params;
    ffdcHandler = (FFDC)moduleParams.getParamValue(this,FFDC_KEY);

    // Maximum number of QoS>0 messages, excluding PUBRELs that replace them, allowed in the
    // in-flight table at once.
    windowSize = Integer.parseInt(getParameter("maxinflight"));

    dispatcher = anchor.getDispatcher();
    protocolStack = stack;
    protocolAnchor = anchor;
    receiveModule.setParameters(params);

    params.mergeParams(MODULE_KEY,this);
  }

  /**
   * @param arg
   * @throws MqttDirectException
   * @see com.ibm.mqttdirect.core.IModule#startModule(Object)
   */
  public void startModule(Object arg) throws MqttDirectException {
    synchronized (moduleSync) {
      moduleState = RUNNING;
    }
  }

  /**
   * @see com.ibm.mqttdirect.core.IModule#stopModule(boolean,Throwable)
   */
  protected void stopModule(boolean quiesce, Throwable cause) {
    // Only the first cause is kept. It is passed to connectionLost() later.
    if(connLostCause == null)
      connLostCause = cause;

    // Shutdown starts at the send side for a quiesced stop (disconnect), and at the receive side
    // otherwise (failed connect).
    if( !protocolStack.checkAndSetClosing(this) ) {
      if(quiesce)
        dispatcher.dispatchShutdownSend(this,this,cause);
      else
        dispatcher.dispatchShutdownReceive(this,this,cause);
    }
  }

  /**
   * Removes the timers and wakes any threads waiting on moduleSync
   */
  private void moduleStopping() {
    synchronized (moduleSync) {
      if (dispatcher!=null) {
        // Remove retry timer
        if (retryTimerId != 0) {
          dispatcher.removeTimer(retryTimerId);
          retryTimerId = 0;
        }
        // and remove KeepAlive timer (may or may not be is use).
        if (kaTimerId != 0) {
          dispatcher.removeTimer(kaTimerId);
          kaTimerId = 0;
        }
      }
      resume(moduleSync,true);
    }
  }

  /**
   * @param ex
   * @see com.ibm.mqttdirect.core.IModule#moduleStopped(Throwable)
   */
  protected void moduleStopped(Throwable ex) {
    try {
      handleMqttMessagePersistence(null,null,SEND,CLOSE);
    }
    catch (MqttPersistenceException mqttpe) {
      ffdcHandler.performFFDC(null,mqttpe,false);
    }
    // If cleanup has been initiated by this module, post up notification to
    // the initiator to say we are done
    if (protocolStack.isShutdownInitiator(this)) {
      protocolAnchor.stackHasStopped(protocolStack,ex);
    }
    // Not a clean disconnect, so report the connection as lost
    if ((moduleState & CLEAN_DISCONNECT) == 0) {
      moduleState |= CLEAN_DISCONNECT;
      receiveModule.connectionLost(connLostCause);
    }
  }

  // end-IModule interface methods //
  // IRequestor interface methods //
  /**
   * @return String
   * @see com.ibm.mqttdirect.core.IRequestor#getName()
   */
  public String getName() {
    return NAME;
  }

  /**
   * @param source
   * @param packet
   * @throws MqttDirectException
   * @see com.ibm.mqttdirect.core.IRequestor#handleSend(IProtocolHandler, Packet)
   */
  public void handleSend(IProtocolHandler source, Packet packet) throws MqttDirectException {
  }

  /**
   * @param source
   * @param packet
   * @throws MqttDirectException
   * @see com.ibm.mqttdirect.core.IRequestor#handleReceive(IProtocolHandler, Packet)
   */
  public void handleReceive(IProtocolHandler source, Packet packet) throws MqttDirectException {
    synchronized (moduleSync) {
      // Ignore packets once the module is no longer running
      if (moduleState == RUNNING) {
        // Record the callback thread so that sends on it don't block
        callbackThread = Thread.currentThread();
        receiveModule.handleReceive(source,packet);
        // Wakes one sender for each receive that leaves a slot free, so no waiter is missed when
        // several acks arrive before a woken sender takes its slot.
        if (inflightMessages.size() < windowSize) {
          resume(moduleSync,false); // A window slot is free, wake one waiting sender
        }
        callbackThread = null;
      }
    }
  }

  /**
   * @param time
   * @param timerID
   * @param completionToken
   * @throws MqttDirectException
   * @see com.ibm.mqttdirect.core.IRequestor#handleTimeOut(long, int, Object)
   */
  public void handleTimeOut(long time,int timerID, Object completionToken) throws MqttDirectException   {
    synchronized(moduleSync) {
      // Tokens are matched by equals() against those passed to addTimer() in connect().
      if(completionToken.equals(RETRY_TOKEN))
        retry();
      else if(completionToken.equals(KEEPALIVE_TOKEN))
        checkKeepAlive();
    }
  }

  /**
   * @param source
   * @see com.ibm.mqttdirect.core.IRequestor#shutdownReceive(IProtocolHandler, Throwable)
   */
  public void shutdownReceive(IProtocolHandler source, Throwable ex) {
    synchronized (moduleSync) {
      // The own stopped bit is set only after the work below. Whichever of the receive and send
      // sides stops second sees the other bit set and calls moduleStopped() once.
      if(( moduleState & RECEIVE_STOPPED ) == 0) {
        moduleStopping();
        // Pass the shutdown down the stack unless it came from below,
        // otherwise shut down the send side too
        if( source != downModule)
          dispatcher.dispatchShutdownReceive(downModule,this,ex);
        else if( ( moduleState & SEND_STOPPED )==0 )
          dispatcher.dispatchShutdownSend(this,this,ex);


        // If now completely shutdown, then notify anyone we talk to
        if(( moduleState & SEND_STOPPED )!=0)
          moduleStopped(ex);

        moduleState |= RECEIVE_STOPPED;
      }
    }
  }

  /**
   * @param source
   * @see com.ibm.mqttdirect.core.IRequestor#shutdownSend(IProtocolHandler, Throwable)
   */
  public void shutdownSend(IProtocolHandler source, Throwable ex) {
    synchronized (moduleSync) {
      if(( moduleState & SEND_STOPPED ) == 0) {
        // Cleanup first as will release any blocked senders
        moduleStopping();
        // Pass the shutdown down the stack unless it came from below,
        // otherwise shut down the receive side too
        if( source != downModule)
          dispatcher.dispatchShutdownSend(downModule,this,ex);
        else if( (moduleState & RECEIVE_STOPPED)==0)
          dispatcher.dispatchShutdownReceive(this,this,ex);

        if(( moduleState & RECEIVE_STOPPED )!=0)
          moduleStopped(ex);

        moduleState |= SEND_STOPPED;
      }
    }
  }

  // end-IRequestor interface methods //
  // IFlowControlAware interface methods //
  /**
   * Wakes all senders waiting on flow control.
   * @see com.ibm.mqttdirect.core.IFlowControlAware#overloadCleared()
   */
  public void overloadCleared() {
    synchronized (flowCtrlLock) {
      resume(flowCtrlLock,true);
    }
  }

  /**
   * Blocks the current thread until syncObject is notified; the caller must hold its lock.
   * @param syncObject
   */
  public void pause(Object syncObject) throws InterruptedException{
    // Releases the lock while waiting. A wake can come without the awaited condition, so callers
    // re-check state afterwards.
    syncObject.wait();
  }

  /**
   * Wakes threads waiting on syncObject; the caller must hold its lock.
   * @param      syncObject
   * @param      all                 - single or all waiters
   */
  public void resume(Object syncObject, boolean all) {
    // notify() wakes one waiter, and notifyAll() wakes all of them. Either way the caller must
    // hold the lock of syncObject.
    if(all)
      syncObject.notifyAll();
    else
      syncObject.notify();
  }
}
