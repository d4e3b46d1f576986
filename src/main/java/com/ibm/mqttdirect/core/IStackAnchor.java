package com.ibm.mqttdirect.core;

/** Owns the stacks it builds and the dispatcher they share */
public interface IStackAnchor {
  public IDispatcher getDispatcher();
  public void stackHasStopped(Stack stack, Throwable ex);
}
