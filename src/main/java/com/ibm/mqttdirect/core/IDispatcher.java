package com.ibm.mqttdirect.core;

/** Runs every call into the modules of its stacks on its own thread, in the order they are made. */
public interface IDispatcher {
  public void dispatchSend(IProtocolHandler target, IProtocolHandler source, Packet packet);
  /** @return false when overloaded: fc is then told overloadCleared() once the load has gone */
  public boolean dispatchSendFC(IProtocolHandler target, IFlowControlAware fc, IProtocolHandler source, Packet packet);
  public void dispatchReceive(IProtocolHandler target, IProtocolHandler source, Packet packet);
  public void dispatchShutdownSend(IProtocolHandler target, IProtocolHandler source, Throwable ex);
  public void dispatchShutdownReceive(IProtocolHandler target, IProtocolHandler source, Throwable ex);
  /** @return the non-zero id of a timer that calls handler.handleTimeOut with token */
  public int addTimer(int millis, boolean repeat, IProtocolHandler handler, Object token);
  public void removeTimer(int timerId);
  public void unregisterFlowControlModule(IFlowControlAware fc);
}
