/*
 * Client registration response payload: two required byte fields, a client certificate and a CA
 * certificate, converted in that order; log prints only their lengths.
 */
package com.quanetix.kmip.response.dy;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.response.ResponseItem;

public class DyRegisterClientResponse extends ResponseItem {
	public 	byte[]		clientCertificate = null;
	public 	byte[]		rootCaCertificate = null;

	public DyRegisterClientResponse() {
		super(KMIP.Operation.DyRegister);
	}

	/**
	 * The signed client certificate, then the CA certificate, both DER.
	 */
	public void convert(KMIPConverter converter) throws KMIPConvertException {
		// Unlike the optional login token, both go through convert rather than convertOptional.
		clientCertificate = converter.convert(KMIP.Tag.DyCertificate,clientCertificate);
		rootCaCertificate = converter.convert(KMIP.Tag.DyCaCertificate,rootCaCertificate);
	}

	public void log() {
		Log.print("DyRegisterClientResponse").
			logLen("clientCertificateLen",clientCertificate).
			logLen("rootCaCertificateLen",rootCaCertificate).
			end();
	}
}
