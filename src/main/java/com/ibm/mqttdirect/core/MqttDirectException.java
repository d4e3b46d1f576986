/*
 * Checked failure of the stack layer, built from a reason and a cause; the factory wraps it again
 * as MqttException.
 */
package com.ibm.mqttdirect.core;

public class MqttDirectException extends Exception {
  public MqttDirectException(String reason, Throwable cause) {
    super(reason, cause);
  }
}
