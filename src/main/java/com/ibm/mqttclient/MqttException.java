/*
 * Base checked exception of the client API, holding a reason and optionally the cause it wraps.
 */
package com.ibm.mqttclient;

public class MqttException extends Exception {
  public MqttException(String reason) {
    super(reason);
  }

  public MqttException(String reason, Throwable cause) {
    super(reason, cause);
  }
}
