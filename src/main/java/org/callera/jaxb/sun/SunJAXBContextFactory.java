package org.callera.jaxb.sun;

import com.sun.xml.bind.v2.JAXBContextFactory;

/**
 * The JAXB reference implementation's context factory, handed out by {@link SunActivator}.
 */
public class SunJAXBContextFactory extends JAXBContextFactory {
}
