package com.ibm.mqttdirect.core;

/** A layer of a protocol stack, called by the dispatcher with what the layer above or below hands it. */
public interface IProtocolHandler {
  public String getName();
  public void handleSend(IProtocolHandler source, Packet packet) throws MqttDirectException;
  public void handleReceive(IProtocolHandler source, Packet packet) throws MqttDirectException;
  public void handleTimeOut(long time, int timerID, Object completionToken) throws MqttDirectException;
  public void shutdownReceive(IProtocolHandler source, Throwable ex);
  public void shutdownSend(IProtocolHandler source, Throwable ex);
}
