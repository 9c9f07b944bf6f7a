/*
 * Login response payload holding one optional token, carried under the attestation assertion tag;
 * log prints only its byte length, never the token.
 */
package com.quanetix.kmip.response.dy;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.response.ResponseItem;

public class DyLoginResponse extends ResponseItem {
	/**
	 * Raw token bytes; null until converted.
	 */
	public 	byte[]		jwt = null;

	public DyLoginResponse() {
		super(KMIP.Operation.DyLogin);
	}

	public void convert(KMIPConverter converter) throws KMIPConvertException {
		// The token is optional; the server may answer a login without one.
		jwt = converter.convertOptional(KMIP.Tag.AttestationAssertion,jwt);
	}

	public void log() {
		Log.print("DyLoginResponse").
			logLen("jwtLen",jwt).
			end();
	}
}
