package com.ibm.mqttdirect.core;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttclient.v3.internal.MqttClientModule;
import com.ibm.mqttcore.internal.MQTTUtils;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.Hashtable;

/**
 * The bottom of a stack: a TCP connection to the address in parameter "connection" (tcp://host:port).
 * Each sent packet goes out as one frame; a reader thread hands each received MQTT frame up whole.
 */
public class TcpModule implements IProvider, Runnable {
  private static final String NAME = "TcpModule";
  private static final int DEFAULT_PORT = 1883;

  private IStackAnchor anchor = null;
  private Stack stack = null;
  private StackParameters params = null;
  private IDispatcher dispatcher = null;
  private IProtocolHandler upModule = null;
  private Socket socket = null;
  private OutputStream out = null;
  private boolean closed = false;

  public String getName() {
    return NAME;
  }

  public Stack getStack() {
    return stack;
  }

  public void checkServiceProperties(Hashtable offeredProperties) throws MqttDirectException {
  }

  public void setDownModule(IProvider down) {
    /* Nothing is below */
  }

  public void cleanUp() {
    close();
  }

  public void initModule(IStackAnchor anchor, Stack stack, StackParameters params) throws MqttDirectException {
    this.anchor = anchor;
    this.stack = stack;
    this.params = params;
    dispatcher = anchor.getDispatcher();
  }

  /** Opens the connection and starts reading for the module that registered under MODULE_KEY */
  public void startModule(Object arg) throws MqttDirectException {
    upModule = (IProtocolHandler)params.getParamValue(this, MqttClientModule.MODULE_KEY);
    String connection = (String)params.getParamValue(this, "connection");
    try {
      URI uri = new URI(connection);
      socket = new Socket(uri.getHost(), uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort());
      socket.setTcpNoDelay(true);
      out = new BufferedOutputStream(socket.getOutputStream());
    } catch (Exception e) {
      throw new MqttDirectException("Connection to " + connection + " failed", e);
    }
    Thread reader = new Thread(this, NAME + " " + connection);
    reader.setDaemon(true);
    reader.start();
  }

  public void handleSend(IProtocolHandler source, Packet packet) throws MqttDirectException {
    try {
      for (Object header : packet.getHeaders()) {
        out.write((byte[])header);
      }
      if (packet.getPayload() != null) {
        out.write(packet.getPayload(), packet.getOffset(), packet.getPayload().length - packet.getOffset());
      }
      out.flush();
    } catch (IOException e) {
      // The reader sees the closed socket and reports the loss
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
  }

  public void handleReceive(IProtocolHandler source, Packet packet) throws MqttDirectException {
  }

  public void handleTimeOut(long time, int timerID, Object completionToken) throws MqttDirectException {
  }

  /** Reads frames by their remaining length until the connection ends */
  public void run() {
    Throwable cause = null;
    try {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      int first;
      while ((first = in.read()) >= 0) {
        byte[] fixedHeader = new byte[5];
        fixedHeader[0] = (byte)first;
        int n = 1;
        do {
          fixedHeader[n] = in.readByte();
        } while ((fixedHeader[n++] & 0x80) != 0 && n < fixedHeader.length);
        int remaining = (int)MQTTUtils.decodeRemainingLength(new MqttPayload(fixedHeader, 1));
        byte[] frame = new byte[n + remaining];
        System.arraycopy(fixedHeader, 0, frame, 0, n);
        in.readFully(frame, n, remaining);
        Packet packet = new Packet();
        packet.setPayload(frame);
        dispatcher.dispatchReceive(upModule, this, packet);
      }
    } catch (IOException e) {
      cause = e;
    }
    // A loss the stack did not ask for starts its shutdown from here
    if (close()) {
      stack.checkAndSetClosing(this);
      dispatcher.dispatchShutdownReceive(upModule, this, cause);
    }
  }

  /** @return true if this call closed the connection */
  private synchronized boolean close() {
    if (closed || socket == null) {
      return false;
    }
    closed = true;
    try {
      socket.close();
    } catch (IOException ignored) {
    }
    return true;
  }

  /* Closing one side closes the connection, so the other side above is told it has stopped too */
  public void shutdownReceive(IProtocolHandler source, Throwable ex) {
    if (close()) {
      dispatcher.dispatchShutdownSend(upModule, this, ex);
    } else {
      stopped(ex);
    }
  }

  public void shutdownSend(IProtocolHandler source, Throwable ex) {
    if (close()) {
      dispatcher.dispatchShutdownReceive(upModule, this, ex);
    } else {
      stopped(ex);
    }
  }

  /* The last call of a shutdown that began here */
  private void stopped(Throwable ex) {
    if (stack.isShutdownInitiator(this)) {
      anchor.stackHasStopped(stack, ex);
    }
  }
}
