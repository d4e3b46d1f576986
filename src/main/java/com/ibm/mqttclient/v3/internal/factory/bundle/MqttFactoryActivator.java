/*
 * Ties the shared MQTT client factory singleton to the OSGi bundle lifecycle: construction stops
 * it, start restarts it and registers it as a service, and stop unregisters that service and stops
 * it again.
 */
package com.ibm.mqttclient.v3.internal.factory.bundle;

import com.ibm.mqttclient.factory.MqttClientFactory;
import com.ibm.mqttclient.v3.internal.factory.MqttClientFactoryImpl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class MqttFactoryActivator implements BundleActivator {
	
	/**
	 * Same object as MqttClientFactory.INSTANCE, cast to reach start and stop.
	 */
	MqttClientFactoryImpl factory = null;
	private ServiceRegistration mqttClientServiceRef = null;
	
	public MqttFactoryActivator() {
		factory = (MqttClientFactoryImpl)MqttClientFactory.INSTANCE;
		
		// keep the shared factory stopped until the bundle is started
		factory.stop();
	}

	public void start(BundleContext context) throws Exception {
		factory.start();
		
		try {
			// Registered only after the factory is started, so consumers never receive a stopped
			// factory.
			mqttClientServiceRef  = 
				context.registerService(MqttClientFactory.MQTT_CLIENT_FACTORY_SERVICE_NAME, 
						MqttClientFactory.INSTANCE, 
						null);
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown so the framework fails the bundle start.
			throw(e);
		}
	}

	public void stop(BundleContext context) throws Exception {
		// Null when registration never succeeded, so stop skips unregistering.
		if(mqttClientServiceRef != null)
			mqttClientServiceRef.unregister();
		
		factory.stop();
	}

}
