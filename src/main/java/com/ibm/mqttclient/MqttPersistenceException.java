/*
 * Wraps a storage failure as an MqttException, built from a reason and the cause it wraps.
 */
package com.ibm.mqttclient;

public class MqttPersistenceException extends MqttException {
  public MqttPersistenceException(String reason, Throwable cause) {
    super(reason, cause);
  }
}
