/*
 * Lifecycle of a stack layer: initModule with the anchor, stack and parameters, then setDownModule
 * and startModule, as the factory calls them; the factory calls cleanUp once the stack has
 * stopped.
 */
package com.ibm.mqttdirect.core;

import java.util.Hashtable;

public interface IModule {
  public Stack getStack();
  public void checkServiceProperties(Hashtable offeredProperties) throws MqttDirectException;
  public void setDownModule(IProvider down);
  public void cleanUp();
  public void initModule(IStackAnchor anchor, Stack stack, StackParameters params) throws MqttDirectException;
  public void startModule(Object arg) throws MqttDirectException;
}
