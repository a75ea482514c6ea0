/**
 * Sets version 1.0.0 for this package's OSGi export.
 */
@Version("1.0.0")
package org.callera.jaxb.sun.annotations;

import org.osgi.annotation.versioning.Version;
