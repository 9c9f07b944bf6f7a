/*
 * Payload of a Sign response: a UniqueIdentifier string and the SignatureData bytes, converted in
 * that order in either direction.
 */
package com.quanetix.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class SignResponse extends ResponseItem{
	public String	uid = null;
	public byte[]	data = null;
	public SignResponse() { super(KMIP.Operation.Sign); }

	public void convert(KMIPConverter converter) throws KMIPConvertException {
		uid = converter.convert(KMIP.Tag.UniqueIdentifier,uid);
		data = converter.convert(KMIP.Tag.SignatureData,data);
	}

	public void log() {
		// Only the signature length is logged, not its bytes.
		Log.print("SignResponse").
			log("uid",uid).
			logLen("dataLen",data).
			end();
	}
}
