/*
 * Runs the client the way a bundle user would. startBundle boots an Apache Felix framework,
 * installs the bundle jar and starts it. main then takes the MqttClientFactory from that bundle's
 * service registry and creates a client. The client connects, subscribes to example/# at QoS 2 and
 * publishes one message at each QoS from 0 to 2. Callback reports release permits on a semaphore,
 * so main can wait for them with a timeout before it unsubscribes, disconnects, and stops first
 * the bundle and then the framework.
 */
package com.ibm.mqttclient.example;

import com.ibm.mqttclient.MqttCallback;
import com.ibm.mqttclient.MqttClient;
import com.ibm.mqttclient.factory.MqttClientFactory;
import com.ibm.mqttclient.utils.MqttPayload;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The client as its users run it: the bundle started in Apache Felix, the factory taken from the
 * service registry. Arguments: the broker's connection (default tcp://localhost:1883) and the bundle jar.
 */
public class FelixExample {
  /** Starts Felix and in it the bundle from jar; Felix loads the com.ibm classes from the class path */
  public static Bundle startBundle(String jar) throws Exception {
    Map<String, String> config = new HashMap<>();
    // A new temporary directory gives each run an empty bundle cache, so no bundle installed by an
    // earlier run is picked up again.
    config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
    // Together with the next setting, the bundle and this class resolve com.ibm classes through
    // the same application class loader, which is what lets the service object be cast to
    // MqttClientFactory below.
    config.put(Constants.FRAMEWORK_BOOTDELEGATION, "com.ibm.*");
    config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
    Framework felix = new Felix(config);
    felix.start();
    // installBundle takes a location URL, and File.toURI turns a relative jar path into an
    // absolute file: URL.
    Bundle bundle = felix.getBundleContext().installBundle(new File(jar).toURI().toString());
    bundle.start();
    return bundle;
  }

  public static void main(String[] args) throws Exception {
    // args[1] is the jar and args[0] is the connection, so a jar can only be given together with a
    // connection.
    Bundle bundle = startBundle(args.length > 1 ? args[1] : "target/mqttclient.jar");
    BundleContext context = bundle.getBundleContext();
    MqttClientFactory factory = (MqttClientFactory)context.getService(
      context.getServiceReference(MqttClientFactory.MQTT_CLIENT_FACTORY_SERVICE_NAME));
    Hashtable params = new Hashtable();
    params.put("clientid", "felixexample");
    params.put("connection", args.length > 0 ? args[0] : "tcp://localhost:1883");
    MqttClient client = factory.createMqttClient(params);
    // Starts with no permits. Each arrival, each published report and the unsubscribed report
    // release one; subscribed releases none.
    Semaphore reports = new Semaphore(0);
    client.registerCallback(new MqttCallback() {
      public void connectionLost(Throwable cause) { System.out.println("connection lost " + cause); }
      public void publishArrived(String topic, MqttPayload p, byte qos, boolean retained) {
        System.out.println("arrived on " + topic + " at QoS " + qos + ": " + new String(p.payload, p.offset, p.payload.length - p.offset));
        reports.release();
      }
      public void published(int msgId) { System.out.println("published " + msgId); reports.release(); }
      public void subscribed(int msgId, byte[] granted) { System.out.println("subscribed " + msgId + ", granted QoS " + Arrays.toString(granted)); }
      public void unsubscribed(int msgId) { System.out.println("unsubscribed " + msgId); reports.release(); }
    });
    client.connect();
    client.subscribe(new String[] {"example/#"}, new byte[] {2});
    for (byte qos = 0; qos <= 2; qos++) {
      client.publish("example/" + qos, new MqttPayload(("hello at QoS " + qos).getBytes(), 0), qos, false);
    }
    // Three arrivals and two completions, then the unsubscribe
    boolean all = reports.tryAcquire(5, 10, TimeUnit.SECONDS);
    client.unsubscribe(new String[] {"example/#"});
    // The &= keeps the result false if the first wait already timed out; the unsubscribe report
    // supplies the sixth permit.
    all &= reports.tryAcquire(1, 10, TimeUnit.SECONDS);
    client.disconnect();
    // Bundle 0 is the system bundle, that is the framework itself. It is fetched before
    // bundle.stop() because the bundle's context is no longer valid once the bundle has stopped.
    Bundle framework = context.getBundle(0);
    bundle.stop();
    framework.stop();
    System.out.println(all ? "done" : "timed out");
  }
}
