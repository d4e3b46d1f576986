/*
 * An MqttException subtype carrying only a reason, so it can be caught on its own.
 */
package com.ibm.mqttclient;

public class MqttWouldBlockException extends MqttException {
  public MqttWouldBlockException(String reason) {
    super(reason);
  }
}
