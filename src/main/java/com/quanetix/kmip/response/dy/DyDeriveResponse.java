/*
 * Payload of the DyDerive response: a single KeyMaterialBuf byte field that convert reads or
 * writes, and that log() shows only as a length.
 */
package com.quanetix.kmip.response.dy;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.response.ResponseItem;

public class DyDeriveResponse extends ResponseItem {
	/**
	 * Stays null until a read fills it or the caller sets it before a write.
	 */
	public 	byte[]		data = null;

	public DyDeriveResponse() {
		super(KMIP.Operation.DyDerive);
	}

	public void convert(KMIPConverter converter) throws KMIPConvertException {
		data = converter.convert(KMIP.Tag.KeyMaterialBuf,data);
	}

	public void log() {
		Log.print("DyDeriveResponse").
			logLen("dataLen",data).
			end();
	}
}
