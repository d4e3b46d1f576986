package com.ibm.mqttclient.v3.internal.factory;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.mqttclient.MqttClient;
import com.ibm.mqttclient.MqttException;
import com.ibm.mqttclient.factory.MqttClientFactory;
import com.ibm.mqttclient.v3.internal.MqttClientModule;
import com.ibm.mqttdirect.core.Dispatcher;
import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttdirect.core.IModule;
import com.ibm.mqttdirect.core.IStackAnchor;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.core.TcpModule;

import java.util.Hashtable;

/**
 * Builds each client's stack, an MqttClientModule over a TcpModule, on one shared dispatcher.
 * A stopped factory creates no clients.
 */
public class MqttClientFactoryImpl implements MqttClientFactory, IStackAnchor {
  /* Above this many queued dispatches, senders wait for the dispatcher */
  private static final int MAX_QUEUED = 1000;
  /* The parameters that the client module parses with no default of its own */
  private static final String[][] DEFAULTS = {{"cleanstart", "true"}, {"keepalivesecs", "60"},
    {"retrysecs", "10"}, {"maxinflight", "10"}};

  private IDispatcher dispatcher = new Dispatcher(MAX_QUEUED);
  private volatile boolean started = true;

  public void start() {
    started = true;
  }

  public void stop() {
    started = false;
  }

  public MqttClient createMqttClient(Hashtable parameters) throws MqttException {
    if (!started) {
      throw new MqttException("MqttClientFactory is stopped");
    }
    Hashtable params = new Hashtable(parameters);
    for (int i = 0; i < DEFAULTS.length; i++) {
      params.putIfAbsent(DEFAULTS[i][0], DEFAULTS[i][1]);
    }
    params.putIfAbsent(MqttClientModule.FFDC_KEY, new FFDC());

    MqttClientModule client = new MqttClientModule();
    TcpModule tcp = new TcpModule();
    Stack stack = new Stack(new IModule[] {client, tcp});
    StackParameters stackParams = new StackParameters(params);
    try {
      client.initModule(this, stack, stackParams);
      tcp.initModule(this, stack, stackParams);
      client.setDownModule(tcp);
      tcp.startModule(null);
      client.startModule(null);
    } catch (MqttDirectException e) {
      throw new MqttException(e.getMessage(), e);
    }
    return client;
  }

  public IDispatcher getDispatcher() {
    return dispatcher;
  }

  /** Cleans up the modules of a stack whose shutdown has ended */
  public void stackHasStopped(Stack stack, Throwable ex) {
    IModule[] modules = stack.getModules();
    for (int i = 0; i < modules.length; i++) {
      modules[i].cleanUp();
    }
  }
}
