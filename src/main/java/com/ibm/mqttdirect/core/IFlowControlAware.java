package com.ibm.mqttdirect.core;

public interface IFlowControlAware {
  /** The dispatcher that refused a send is no longer overloaded */
  public void overloadCleared();
}
