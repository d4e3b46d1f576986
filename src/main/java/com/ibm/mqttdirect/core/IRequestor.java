package com.ibm.mqttdirect.core;

/** A module that sends through the module below it */
public interface IRequestor extends IModule, IProtocolHandler {
}
