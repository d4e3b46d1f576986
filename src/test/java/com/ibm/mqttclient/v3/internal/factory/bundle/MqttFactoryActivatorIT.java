/*
 * Checks the built jar as a bundle in Felix, started through FelixExample.startBundle. While the
 * bundle runs, its registered MqttClientFactory creates a client. After bundle.stop() the service
 * reference is gone, and the factory object obtained earlier throws MqttException when asked for
 * another client.
 */
package com.ibm.mqttclient.v3.internal.factory.bundle;

import static org.junit.Assert.*;

import com.ibm.mqttclient.MqttException;
import com.ibm.mqttclient.example.FelixExample;
import com.ibm.mqttclient.factory.MqttClientFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** The built jar as a bundle in Felix */
public class MqttFactoryActivatorIT {
  @Test
  public void bundlePublishesTheFactoryWhileStarted() throws Exception {
    Bundle bundle = FelixExample.startBundle("target/mqttclient.jar");
    BundleContext context = bundle.getBundleContext();
    // Creating a client opens its connection, which a listening socket accepts
    ServerSocket broker = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    Hashtable params = new Hashtable();
    params.put("clientid", "bundle");
    params.put("connection", "tcp://127.0.0.1:" + broker.getLocalPort());
    MqttClientFactory factory = (MqttClientFactory)context.getService(
      context.getServiceReference(MqttClientFactory.MQTT_CLIENT_FACTORY_SERVICE_NAME));
    assertNotNull(factory.createMqttClient(params));

    // The system bundle's context is taken before the stop, because the stopped bundle's own
    // context can no longer be used.
    BundleContext framework = context.getBundle(0).getBundleContext();
    bundle.stop();
    assertNull(framework.getServiceReference(MqttClientFactory.MQTT_CLIENT_FACTORY_SERVICE_NAME));
    assertThrows(MqttException.class, () -> factory.createMqttClient(params));
    // Stopping the system bundle shuts down the framework started by startBundle.
    framework.getBundle().stop();
  }
}
