/*
 * Drives each public client operation through the factory-built stack. The callback reports are
 * collected as text lines in a queue. One Moquette broker on a free loopback port serves the tests
 * that a real broker can handle. The other tests use Peer, which accepts the client's socket,
 * reads each frame it sends and writes exact bytes back. Blocking client calls such as connect and
 * publish run on the shared pool, so the test thread can play the broker at the same time. Store
 * stands in as the caller's persistence, so tests can check which message ids it holds across a
 * restart.
 */
package com.ibm.mqttclient.v3.internal;

import static org.junit.Assert.*;

import com.ibm.mqttclient.*;
import com.ibm.mqttclient.factory.MqttClientFactory;
import com.ibm.mqttclient.utils.MqttPayload;

import io.moquette.broker.Server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Every client operation through the factory's stack, against Moquette or, where a broker can't be made to, a scripted peer */
public class MqttClientTest {
  /**
   * Both fields are shared by every test. The broker is started once before all tests and stopped
   * once after them.
   */
  static Server broker = new Server();
  static ExecutorService pool = Executors.newCachedThreadPool();

  @BeforeClass
  public static void startBroker() throws Exception {
    Properties config = new Properties();
    config.setProperty("host", "127.0.0.1");
    // Port 0 lets the operating system pick a free port, which is then read back through
    // getPort().
    config.setProperty("port", "0");
    config.setProperty("persistence_enabled", "false");
    config.setProperty("allow_anonymous", "true");
    config.setProperty("immediate_buffer_flush", "true");
    broker.startServer(config);
    while (broker.getPort() == 0) {
      Thread.sleep(10); // Moquette reads back the bound port after startServer() returns
    }
  }

  @AfterClass
  public static void stopBroker() {
    broker.stopServer();
  }

  /** The caller's callback: each report as a line of text */
  static class Events implements MqttCallback {
    /**
     * next() waits up to 5 s and returns null on timeout. A missing report therefore fails an
     * assertEquals instead of hanging the test. For example, topic r with payload a at QoS 0 with
     * the retain flag is recorded as "r a 0 retained".
     */
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    public void connectionLost(Throwable cause) { lines.add("lost"); }
    public void publishArrived(String topic, MqttPayload p, byte qos, boolean retained) {
      lines.add(topic + " " + new String(p.payload, p.offset, p.payload.length - p.offset) + " " + qos + (retained ? " retained" : ""));
    }
    public void published(int msgId) { lines.add("published " + msgId); }
    public void subscribed(int msgId, byte[] granted) { lines.add("subscribed " + msgId + " " + Arrays.toString(granted)); }
    public void unsubscribed(int msgId) { lines.add("unsubscribed " + msgId); }
    String next() throws InterruptedException { return lines.poll(5, TimeUnit.SECONDS); }
  }

  /**
   * params alternate key and value, so an odd count throws an ArrayIndexOutOfBoundsException. A
   * null connection selects the shared Moquette broker.
   */
  static MqttClient client(String id, Events events, String connection, Object... params) throws MqttException {
    Hashtable table = new Hashtable();
    table.put("clientid", id);
    table.put("connection", connection == null ? "tcp://127.0.0.1:" + broker.getPort() : connection);
    for (int i = 0; i < params.length; i += 2) {
      table.put(params[i], params[i + 1]);
    }
    MqttClient client = MqttClientFactory.INSTANCE.createMqttClient(table);
    client.registerCallback(events);
    return client;
  }

  /** Moquette may drop what a client sends before its session counts as connected, so tests wait for that */
  static void awaitSession(MqttClient c) throws InterruptedException {
    // Polls every 10 ms with no upper limit, so a session that never appears hangs the test.
    while (broker.listConnectedClients().stream().noneMatch(d -> d.getClientID().equals(c.getParameter("clientid")))) {
      Thread.sleep(10);
    }
  }

  /** A client connected to Moquette, once Moquette counts its session as connected */
  static MqttClient connected(String id, Events events, Object... params) throws Exception {
    MqttClient c = client(id, events, null, params);
    c.connect();
    awaitSession(c);
    return c;
  }

  static MqttPayload text(String s) { return new MqttPayload(s.getBytes(), 0); }

  static byte[] bytes(int... values) {
    byte[] b = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      b[i] = (byte)values[i];
    }
    return b;
  }

  /** A scripted broker on loopback: reads the frames the client sends and writes what a test gives */
  static class Peer {
    /**
     * Port 0 on the loopback address with a backlog of 5. The field initializer can throw, which
     * is why the constructor declares Exception.
     */
    ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    Socket socket;
    DataInputStream in;

    Peer() throws Exception {
    }

    String url() { return "tcp://127.0.0.1:" + server.getLocalPort(); }

    void accept() throws Exception {
      socket = server.accept();
      // With the 5 s timeout, a read waiting for a frame the client never sends fails with a
      // SocketTimeoutException instead of blocking forever.
      socket.setSoTimeout(5000);
      in = new DataInputStream(socket.getInputStream());
    }

    byte[] read() throws Exception {
      ByteArrayOutputStream frame = new ByteArrayOutputStream();
      frame.write(in.readByte());
      // Decodes the remaining length 7 bits per byte, lowest group first, continuing while bit
      // 0x80 is set. For example, bytes 0xC1 0x02 give 0x41 + (2 << 7) = 321.
      int length = 0, b, shift = 0;
      do {
        frame.write(b = in.readByte());
        length |= (b & 0x7F) << shift;
        shift += 7;
      } while ((b & 0x80) != 0);
      byte[] rest = new byte[length];
      in.readFully(rest);
      frame.write(rest);
      return frame.toByteArray();
    }

    void write(int... values) throws Exception { socket.getOutputStream().write(bytes(values)); }

    /** Takes the client's connection and accepts its CONNECT */
    void connect(MqttClient c) throws Exception {
      accept();
      // connect() returns only once it has a reply, so it runs on the pool while this thread reads
      // the CONNECT. The reply 0x20 2 0 0 is a CONNACK with return code 0, accepted.
      Future<?> connected = pool.submit(() -> { c.connect(); return null; });
      assertEquals(0x10, read()[0]);
      write(0x20, 2, 0, 0);
      connected.get(5, TimeUnit.SECONDS);
    }
  }

  /** The caller's persistence, in memory */
  static class Store implements MqttPersistence {
    /**
     * The maps are keyed by message id, so adding and updating the same id replace one entry.
     */
    Map<Integer, MqttPersistentData> sent = new ConcurrentHashMap<>(), received = new ConcurrentHashMap<>();
    List<MqttPersistentData> invalid = new Vector<>();
    boolean closed;
    public void open(String clientId, String connection) { closed = false; }
    public void reset() { sent.clear(); received.clear(); }
    public void close() { closed = true; }
    public void addSentMessage(MqttPersistentData m) { sent.put(m.getMsgId(), m); }
    public void updateSentMessage(MqttPersistentData m) { sent.put(m.getMsgId(), m); }
    public void deleteSentMessage(int msgId) { sent.remove(msgId); }
    public void addReceivedMessage(MqttPersistentData m) { received.put(m.getMsgId(), m); }
    public void deleteReceivedMessage(int msgId) { received.remove(msgId); }
    public MqttPersistentData[] getAllSentMessages() { return sent.values().toArray(new MqttPersistentData[0]); }
    public MqttPersistentData[] getAllReceivedMessages() { return received.values().toArray(new MqttPersistentData[0]); }
    public void invalidSentMessageRestored(MqttPersistentData m) { invalid.add(m); }
    public void invalidReceivedMessageRestored(MqttPersistentData m) { invalid.add(m); }
  }

  @Test
  public void createsClientWithParameters() throws Exception {
    MqttClient c = connected("params", null, "retrysecs", "5");
    assertEquals("params", c.getParameter("clientid"));
    assertEquals("5", c.getParameter("retrysecs"));
    // keepalivesecs was never set, yet 60 is read back. A key that is absent returns the given
    // default.
    assertEquals("60", c.getParameter("keepalivesecs"));
    assertEquals("none", c.getParameter("absent", "none"));
    c.setTraceLevel((byte)1);
    c.disconnect();
  }

  @Test
  public void willIsPublishedAndConnectionLostReported() throws Exception {
    Events watcher = new Events(), events = new Events();
    MqttClient w = connected("watcher", watcher);
    w.subscribe(new String[] {"will/#"}, new byte[] {1});
    assertTrue(watcher.next().startsWith("subscribed"));
    MqttClient c = client("dropped", events, null);
    c.connect("will/dropped", (byte)1, "gone", false);
    awaitSession(c);
    // Dropping the session without a DISCONNECT makes the broker publish the will, at QoS 1 to the
    // watcher, and the dropped client reports the loss.
    assertTrue(broker.disconnectClient("dropped"));
    assertEquals("will/dropped gone 1", watcher.next());
    assertEquals("lost", events.next());
    w.disconnect();
  }

  @Test
  public void connectFailuresGiveTheirExceptions() throws Exception {
    // Both arrays are indexed by rc - 1. Return codes 1 to 3 come back in a CONNACK. For 4 the
    // peer stays silent, and the client must give up on its own within the 5 s wait.
    Class[] types = {MqttException.class, MqttException.class, MqttBrokerUnavailableException.class, MqttNotConnectedException.class};
    String[] reasons = {"Invalid protocol version - 3", "Client identifier 'refused' invalid", "Broker unavailable", "CONNACK not received"};
    for (int rc = 1; rc <= 4; rc++) {
      Peer peer = new Peer();
      MqttClient c = client("refused", null, peer.url(), "retrysecs", "1");
      peer.accept();
      Future<?> connected = pool.submit(() -> { c.connect(); return null; });
      peer.read();
      if (rc < 4) {
        // 0x20 2 0 rc is a CONNACK with return code rc: in MQTT 3.1, 1 is an unacceptable protocol
        // version, 2 an identifier rejected and 3 a server unavailable.
        peer.write(0x20, 2, 0, rc);
      }
      Throwable e = assertThrows(ExecutionException.class, () -> connected.get(5, TimeUnit.SECONDS)).getCause();
      assertEquals(types[rc - 1], e.getClass());
      assertTrue(e.getMessage(), e.getMessage().endsWith(reasons[rc - 1]));
    }
    // Binding and then closing leaves a port with nothing listening. The client fails already at
    // creation, because creating it opens the connection.
    ServerSocket gone = new ServerSocket(0);
    gone.close();
    assertThrows(MqttException.class, () -> client("nobroker", null, "tcp://127.0.0.1:" + gone.getLocalPort()));
  }

  @Test
  public void publishesAtEachQoS() throws Exception {
    Events events = new Events();
    MqttClient c = connected("publisher", events);
    assertEquals(0, c.publish("p", text("zero"), (byte)0, false));
    int one = c.publish("p", text("one"), (byte)1, false);
    int two = c.publish("p", text("two"), (byte)2, false);
    assertEquals("published " + one, events.next());
    assertEquals("published " + two, events.next());
    // An offset of 2 in a 1-byte array is beyond its end, and publish refuses it.
    assertThrows(MqttException.class, () -> c.publish("p", new MqttPayload(new byte[1], 2), (byte)0, false));
    // Publishers on several threads each get an id of their own
    Set<Integer> ids = ConcurrentHashMap.newKeySet();
    List<Future<?>> runs = new ArrayList<>();
    // 8 threads × 500 publishes at QoS 1 must yield 4000 distinct ids.
    for (int t = 0; t < 8; t++) {
      runs.add(pool.submit(() -> { for (int i = 0; i < 500; i++) ids.add(c.publish("p", text("many"), (byte)1, false)); return null; }));
    }
    for (Future<?> run : runs) {
      run.get(30, TimeUnit.SECONDS);
    }
    assertEquals(4000, ids.size());
    c.disconnect();
    assertThrows(MqttNotConnectedException.class, () -> c.publish("p", text("late"), (byte)1, false));
  }

  @Test
  public void fullWindowBlocksSenderAndRefusesCallbackThread() throws Exception {
    Peer peer = new Peer();
    List<Exception> refused = new Vector<>();
    // With maxinflight 1, a single unacknowledged QoS 1 publish fills the window.
    MqttClient c = client("window", null, peer.url(), "maxinflight", "1");
    c.registerCallback(new Events() {
      public void publishArrived(String topic, MqttPayload p, byte qos, boolean retained) {
        try {
          c.publish("t", text("from callback"), (byte)1, false);
        } catch (MqttException e) {
          refused.add(e);
        }
      }
    });
    peer.connect(c);
    int first = c.publish("t", text("a"), (byte)1, false);
    peer.read();
    Future<Integer> second = pool.submit(() -> c.publish("t", text("b"), (byte)1, false));
    // PUBLISH at QoS 0 with remaining length 3: topic length 0 1, topic t, and no payload.
    peer.write(0x30, 3, 0, 1, 't'); // A QoS 0 publication for the callback
    Thread.sleep(500);
    assertFalse(second.isDone());
    // The publish made from the callback thread into the full window throws
    // MqttWouldBlockException instead of blocking, while the pool's publish stays blocked.
    assertEquals(MqttWouldBlockException.class, refused.get(0).getClass());
    // A PUBACK for the first id frees the window, so the blocked second publish completes and is
    // sent.
    peer.write(0x40, 2, 0, first);
    second.get(5, TimeUnit.SECONDS);
    // The frame is 0x32, length, 0, 1, t, then two id bytes, so index 7 is the first payload byte.
    assertEquals('b', peer.read()[7]);
  }

  @Test
  public void subscribesAndUnsubscribes() throws Exception {
    Events events = new Events();
    MqttClient c = connected("subscriber", events);
    int s = c.subscribe(new String[] {"a", "b/#"}, new byte[] {1, 2});
    assertEquals("subscribed " + s + " [1, 2]", events.next());
    int u = c.unsubscribe(new String[] {"a", "b/#"});
    assertEquals("unsubscribed " + u, events.next());
    MqttException e = assertThrows(MqttException.class, () -> c.subscribe(new String[] {"a", "b"}, new byte[] {1}));
    assertEquals("Subscribe mismatch. Topic array size:2, requested QoS array size:1", e.getMessage());
    c.disconnect();
  }

  @Test
  public void receivesAtEachQoSWithAcksAndRetainedFlag() throws Exception {
    // Moquette sends retained publications without the RETAIN bit, so a scripted peer plays the broker
    Peer peer = new Peer();
    Events events = new Events();
    MqttClient c = client("receiver", events, peer.url());
    peer.connect(c);
    // 0x31 is a QoS 0 PUBLISH with the RETAIN bit set, topic r and payload a.
    peer.write(0x31, 4, 0, 1, 'r', 'a');
    assertEquals("r a 0 retained", events.next());
    // QoS 1 with id 0 5. The client must answer with a PUBACK (0x40) for id 5.
    peer.write(0x32, 6, 0, 1, 'r', 0, 5, 'b');
    assertArrayEquals(bytes(0x40, 2, 0, 5), peer.read());
    assertEquals("r b 1", events.next());
    // QoS 2 with id 6. The client answers PUBREC (0x50), the peer sends PUBREL (0x62), and the
    // client completes with PUBCOMP (0x70).
    peer.write(0x34, 6, 0, 1, 'r', 0, 6, 'c');
    assertArrayEquals(bytes(0x50, 2, 0, 6), peer.read());
    peer.write(0x62, 2, 0, 6);
    assertEquals("r c 2", events.next());
    assertArrayEquals(bytes(0x70, 2, 0, 6), peer.read());
  }

  @Test
  public void disconnectStopsCleanly() throws Exception {
    // Moquette may still publish the will when the socket closes right after DISCONNECT, so a scripted peer reads it
    Peer peer = new Peer();
    Store store = new Store();
    Events events = new Events();
    MqttClient c = client("leaver", events, peer.url(), "persistence", store);
    peer.connect(c);
    c.disconnect();
    // 0xE0 0 is DISCONNECT, the last frame the client sends.
    assertArrayEquals(bytes(0xE0, 0), peer.read());
    assertEquals(-1, peer.in.read()); // The stack has closed its connection
    // A disconnect the caller asked for produces no connectionLost report, at least within 500 ms.
    assertNull(events.lines.poll(500, TimeUnit.MILLISECONDS));
    assertTrue(store.closed);
  }

  @Test
  public void persistedMessagesSurviveARestart() throws Exception {
    Peer peer = new Peer();
    Store store = new Store();
    // A sent record with id 99 is stored before the first connect.
    store.addSentMessage(new MqttPersistentData(99, bytes(0x32, 0), 0, null, 0, null));
    MqttClient first = client("keeper", null, peer.url(), "persistence", store);
    peer.connect(first);
    assertTrue(store.sent.isEmpty()); // cleanstart true
    int id = first.publish("t", text("x"), (byte)1, false);
    byte[] published = peer.read();
    peer.write(0x34, 6, 0, 1, 't', 0, 7, 'y'); // QoS 2, id 7
    assertArrayEquals(bytes(0x50, 2, 0, 7), peer.read());
    assertEquals(Set.of(id), store.sent.keySet());
    assertEquals(Set.of(7), store.received.keySet());
    // Closing the peer's side drops the first client's connection, leaving the outgoing id and the
    // incoming id 7 in the store.
    peer.socket.close();

    // When restored with cleanstart false, this record must be reported through
    // invalidSentMessageRestored rather than resent.
    MqttPersistentData invalid = new MqttPersistentData(98, bytes(0x32, 9), 0, null, 0, null);
    store.addSentMessage(invalid);
    Events events = new Events();
    MqttClient second = client("keeper", events, peer.url(), "persistence", store, "cleanstart", "false");
    peer.connect(second);
    // The stored publish is resent with the DUP bit 0x08 set and otherwise unchanged.
    published[0] |= 0x08;
    assertArrayEquals(published, peer.read());
    // The PUBACK completes the resent publish. The PUBREL for id 7 then delivers the QoS 2 message
    // held since before the restart, and the client answers with PUBCOMP.
    peer.write(0x40, 2, 0, id);
    assertEquals("published " + id, events.next());
    peer.write(0x62, 2, 0, 7);
    assertEquals("t y 2", events.next());
    assertArrayEquals(bytes(0x70, 2, 0, 7), peer.read());
    assertEquals(List.of(invalid), store.invalid);
    assertEquals(Set.of(98), store.sent.keySet()); // The invalid record stays the caller's
    // After the PUBCOMP, the received record for id 7 is gone.
    assertTrue(store.received.isEmpty());
  }

  @Test
  public void unacknowledgedMessageIsResentWithDup() throws Exception {
    Peer peer = new Peer();
    MqttClient c = client("retrier", null, peer.url(), "retrysecs", "1");
    peer.connect(c);
    c.publish("t", text("r"), (byte)1, false);
    byte[] published = peer.read();
    long start = System.currentTimeMillis();
    byte[] again = peer.read();
    long waited = System.currentTimeMillis() - start;
    published[0] |= 0x08;
    assertArrayEquals(published, again);
    // With retrysecs 1, the resend is expected about one second after the first send. The 900 to
    // 2500 ms window allows for timer and scheduling slack.
    assertTrue("waited " + waited, waited >= 900 && waited <= 2500);
  }

  @Test
  public void pingIsSentWhenIdle() throws Exception {
    Peer peer = new Peer();
    // With keepalivesecs 1 and no other traffic, the next frame the peer reads is a PINGREQ (0xC0
    // 0).
    MqttClient c = client("pinger", null, peer.url(), "keepalivesecs", "1");
    peer.connect(c);
    assertArrayEquals(bytes(0xC0, 0), peer.read());
  }

  @Test
  public void senderWaitsWhileDispatcherIsOverloaded() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    Events blocked = new Events() {
      public void publishArrived(String topic, MqttPayload p, byte qos, boolean retained) {
        try {
          lines.add("holding");
          release.await(); // Holds the shared dispatcher thread
        } catch (InterruptedException e) {
        }
      }
    };
    MqttClient stalled = connected("stalled", blocked), c = connected("flooder", new Events());
    stalled.subscribe(new String[] {"stall"}, new byte[] {0});
    assertTrue(blocked.next().startsWith("subscribed"));
    c.publish("stall", text("hold"), (byte)0, false);
    assertEquals("holding", blocked.next());
    Future<?> flood = pool.submit(() -> {
      // The test requires that 1100 QoS 0 publishes have not all returned after one second while
      // the dispatcher thread is held, and that they finish within 5 s once it is released.
      for (int i = 0; i < 1100; i++) {
        c.publish("flood", text("x"), (byte)0, false);
      }
      return null;
    });
    Thread.sleep(1000);
    boolean waited = !flood.isDone();
    // The release comes before the assertion, so a failing assertion does not leave the dispatcher
    // thread blocked for later tests.
    release.countDown();
    assertTrue(waited);
    flood.get(5, TimeUnit.SECONDS);
    stalled.disconnect();
    c.disconnect();
  }
}
