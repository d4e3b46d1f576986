package com.ibm.mqttdirect.core;

/** The modules of one connection, top first, and which of them started its shutdown. */
public class Stack {
  private IModule[] modules;
  private IModule shutdownInitiator = null;

  public Stack(IModule[] modules) {
    this.modules = modules;
  }

  public IModule[] getModules() { return modules; }

  /** @return false for the first caller, which becomes the shutdown initiator */
  public synchronized boolean checkAndSetClosing(IModule module) {
    if (shutdownInitiator != null) {
      return true;
    }
    shutdownInitiator = module;
    return false;
  }

  public synchronized boolean isShutdownInitiator(IModule module) {
    return shutdownInitiator == module;
  }
}
