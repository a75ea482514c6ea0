/*
 * Starts an embedded Felix, installs the bundle from its compiled classes and checks that its
 * declared osgi.service capability names JAXBContextFactory. It then starts the bundle, fetches
 * the factory registered with jaxb.provider=sun, round-trips an Item through marshal and
 * unmarshal, and checks that stopping the bundle leaves no factory service.
 */
package org.callera.jaxb.sun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContextFactory;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceObjects;
import org.osgi.framework.wiring.BundleRevision;

/**
 * Runs the bundle in an embedded Felix, from its capabilities to its stop.
 */
public class SunActivatorTest {

	/**
	 * An element to marshal, listed in jaxb.index.
	 */
	@XmlRootElement
	public static class Item {
		public String name;
	}

	@Test
	public void serviceLife() throws Exception {
		Map<String, String> config = new HashMap<>();
		// Wipes the bundle cache on first init, so state from an earlier run cannot carry over.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// The system bundle exports these packages from the test classpath, so the bundle's
		// imports can resolve.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "javax.xml.bind;version=2.3.3,com.sun.xml.bind.v2;version=2.3.9");
		Felix felix = new Felix(config);
		felix.start();
		BundleContext bc = felix.getBundleContext();
		// A reference: location runs the bundle in place from the directory.
		Bundle bundle = bc.installBundle("reference:file:target/classes");
		assertEquals(JAXBContextFactory.class.getName(), bundle.adapt(BundleRevision.class)
				.getDeclaredCapabilities("osgi.service").get(0).getAttributes().get("objectClass"));
		bundle.start();
		ServiceObjects<JAXBContextFactory> objects = bc.getServiceObjects(
				bc.getServiceReferences(JAXBContextFactory.class, "(jaxb.provider=sun)").iterator().next());
		JAXBContextFactory factory = objects.getService();
		// A second getService returns a different instance.
		assertNotSame(factory, objects.getService());
		Item item = new Item();
		item.name = "b";
		StringWriter xml = new StringWriter();
		factory.createContext(new Class<?>[] { Item.class }, null).createMarshaller().marshal(item, xml);
		assertTrue(xml.toString().endsWith("<item><name>b</name></item>"));
		// The package-name form finds Item through jaxb.index.
		item = (Item) factory.createContext("org.callera.jaxb.sun", Item.class.getClassLoader(), null)
				.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
		assertEquals("b", item.name);
		bundle.stop();
		// Stopping the bundle unregisters its services.
		assertTrue(bc.getServiceReferences(JAXBContextFactory.class, null).isEmpty());
		felix.stop();
	}
}
