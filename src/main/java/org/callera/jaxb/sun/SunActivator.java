/*
 * Registers, while the bundle runs, a prototype-scoped JAXBContextFactory service tagged
 * jaxb.provider=sun, where every getService call builds a new SunJAXBContextFactory. A map links
 * each handed-out factory to its registration from getService until ungetService. The capability
 * annotations advertise the same service and implementation to resolvers, and stop takes down the
 * registration made by start.
 */
package org.callera.jaxb.sun;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContextFactory;

import org.osgi.annotation.bundle.Capabilities;
import org.osgi.annotation.bundle.Capability;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.PrototypeServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * The attributes here match the properties set in start, so what resolvers read agrees with what
 * is registered.
 */
@Capabilities({
		@Capability(
				namespace="osgi.service",
				name="JAXBContextFactory",
				attribute={
						"objectClass=javax.xml.bind.JAXBContextFactory", 
						"service.scope=prototype", 
						"jaxb.provider=sun" },
				uses=JAXBContextFactory.class,
				version="2.3"
				),
		@Capability(
				namespace="osgi.implementation",
				name="jaxb",
				version="2.3",
				attribute="jaxb.provider=sun",
				uses=JAXBContextFactory.class
				),
		})
public class SunActivator implements BundleActivator {
	
	// Each factory instance is its own key, so every prototype copy gets a separate entry until
	// released.
	private volatile Map<JAXBContextFactory, ServiceRegistration<?>> contextFactoryMap = new ConcurrentHashMap<>();
	private ServiceRegistration<JAXBContextFactory> serviceRegistration;

	public void start(BundleContext bc) throws Exception {
		Dictionary<String , Object> properties = new Hashtable<>();
		properties.put("jaxb.provider", "sun");
		properties.put("service.scope", "prototype");
		// With prototype scope the framework calls getService for each request rather than once
		// per consuming bundle.
		serviceRegistration = bc.registerService(JAXBContextFactory.class, new PrototypeServiceFactory<JAXBContextFactory>() {
			@Override
			public JAXBContextFactory getService(Bundle bundle, ServiceRegistration<JAXBContextFactory> registration) {
				JAXBContextFactory factory = new SunJAXBContextFactory();
				contextFactoryMap.put(factory, registration);
				return factory;
			}

			@Override
			public void ungetService(Bundle bundle, ServiceRegistration<JAXBContextFactory> registration, JAXBContextFactory service) {
				// Removal is by instance, and a factory not in the map leaves it unchanged.
				contextFactoryMap.remove(service);
			}
		}, properties);
	}

	public void stop(BundleContext bundleContext) throws Exception {
		// Unregistering makes the framework release instances still held, which goes through
		// ungetService for each.
		serviceRegistration.unregister();
	}

}
