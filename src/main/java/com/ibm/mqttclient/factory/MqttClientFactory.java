package com.ibm.mqttclient.factory;

import com.ibm.mqttclient.MqttClient;
import com.ibm.mqttclient.MqttException;
import com.ibm.mqttclient.v3.internal.factory.MqttClientFactoryImpl;

import java.util.Hashtable;

/** Creates MQTT clients. The bundle publishes INSTANCE under MQTT_CLIENT_FACTORY_SERVICE_NAME. */
public interface MqttClientFactory {
  public static final String MQTT_CLIENT_FACTORY_SERVICE_NAME = MqttClientFactory.class.getName();
  public static final MqttClientFactory INSTANCE = new MqttClientFactoryImpl();

  /**
   * @param parameters clientid and connection (tcp://host:port), and optionally cleanstart,
   * keepalivesecs, retrysecs, maxinflight, persistence (an MqttPersistence) and ffdc (an FFDC)
   * @return a client whose connection to the broker is open, ready to connect()
   */
  public MqttClient createMqttClient(Hashtable parameters) throws MqttException;
}
