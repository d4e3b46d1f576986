/*
 * Marks a failure as its own MqttException subtype, carrying only a reason text.
 */
package com.ibm.mqttclient;

public class MqttBrokerUnavailableException extends MqttException {
  public MqttBrokerUnavailableException(String reason) {
    super(reason);
  }
}
