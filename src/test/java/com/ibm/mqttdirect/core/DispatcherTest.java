/*
 * Tests two paths through the core layer. First, a Dispatcher runs queued send and shutdown calls
 * alongside a one-shot timer and a repeating timer, and a Recorder queues each call it receives so
 * the order can be checked. Second, a TcpModule reads an MQTT frame that a loopback server socket
 * writes in three pieces. The test expects one whole packet upward, then a receive shutdown once
 * the socket closes.
 */
package com.ibm.mqttdirect.core;

import static org.junit.Assert.*;

import com.ibm.mqttclient.factory.MqttClientFactory;
import com.ibm.mqttclient.v3.internal.MqttClientModule;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DispatcherTest {
  /** A module above that records what reaches it */
  static class Recorder implements IProtocolHandler {
    /**
     * Each handler call adds a marker string, the packet or the timer token, so a test can read
     * back both what arrived and in what order.
     */
    BlockingQueue<Object> calls = new LinkedBlockingQueue<>();
    public String getName() { return "Recorder"; }
    public void handleSend(IProtocolHandler source, Packet packet) { calls.add("send"); }
    public void handleReceive(IProtocolHandler source, Packet packet) { calls.add(packet); }
    public void handleTimeOut(long time, int timerID, Object token) { calls.add(token); }
    public void shutdownReceive(IProtocolHandler source, Throwable ex) { calls.add("shutdownReceive"); }
    public void shutdownSend(IProtocolHandler source, Throwable ex) { calls.add("shutdownSend"); }
    /**
     * Returns null after five seconds, so a call that never arrives fails the assert instead of
     * hanging the test.
     */
    Object next() throws InterruptedException { return calls.poll(5, TimeUnit.SECONDS); }
  }

  @Test
  public void runsDispatchesAndTimersInOrder() throws Exception {
    Dispatcher dispatcher = new Dispatcher(10);
    Recorder r = new Recorder();
    int repeating = dispatcher.addTimer(200, true, r, "tick");
    dispatcher.addTimer(100, false, r, "once");
    dispatcher.dispatchSend(r, r, new Packet());
    dispatcher.dispatchShutdownSend(r, r, null);
    dispatcher.dispatchShutdownReceive(r, r, null);
    // The dispatched calls come first. The 100 ms "once" timer then precedes the first 200 ms
    // "tick", and the repeating timer fires a second "tick" about 400 ms in.
    for (String call : new String[] {"send", "shutdownSend", "shutdownReceive", "once", "tick", "tick"}) {
      assertEquals(call, r.next());
    }
    dispatcher.removeTimer(repeating);
    // The wait of 500 ms is longer than two tick periods, so any tick still firing after removal
    // would be caught.
    assertNull(r.calls.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void frameSplitOverReadsArrivesWhole() throws Exception {
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Recorder up = new Recorder();
    Hashtable params = new Hashtable();
    params.put("connection", "tcp://127.0.0.1:" + server.getLocalPort());
    params.put(MqttClientModule.MODULE_KEY, up);
    TcpModule tcp = new TcpModule();
    tcp.initModule((IStackAnchor)MqttClientFactory.INSTANCE, new Stack(new IModule[] {tcp}), new StackParameters(params));
    tcp.startModule(null);
    Socket socket = server.accept();
    OutputStream out = socket.getOutputStream();
    byte[] frame = new byte[200];
    frame[0] = 0x30;
    // 0xC5 sets the continuation bit with low bits 69, and the next byte adds 1 × 128, giving 197.
    // Three header bytes plus 197 make 200.
    frame[1] = (byte)0xC5; // Remaining length 197 in two bytes
    frame[2] = 0x01;
    // The (offset, length) parts cover bytes 0–1, 2–101 and 102–199, so the first read ends inside
    // the length field. The pauses make separate reads likely.
    for (int[] part : new int[][] {{0, 2}, {2, 100}, {102, 98}}) {
      out.write(frame, part[0], part[1]);
      out.flush();
      Thread.sleep(100);
    }
    // The payload holds the whole frame, header included.
    assertArrayEquals(frame, ((Packet)up.next()).getPayload());
    socket.close();
    assertEquals("shutdownReceive", up.next());
    assertNull(up.calls.poll(300, TimeUnit.MILLISECONDS));
  }
}
