/*
 * An MqttException subtype carrying only a reason text, so it can be caught apart from its parent.
 */
package com.ibm.mqttclient;

public class MqttNotConnectedException extends MqttException {
  public MqttNotConnectedException(String reason) {
    super(reason);
  }
}
