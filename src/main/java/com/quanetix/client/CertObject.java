/*
 * Stored object that also exposes its X.509 certificate.
 */
package com.quanetix.client;

import java.security.cert.X509Certificate;

public interface CertObject extends BaseObject {
	public abstract X509Certificate getCert();
}
