package com.ibm.mqttdirect.core;

/** A module that carries what the module above it sends */
public interface IProvider extends IModule, IProtocolHandler {
}
