/*
 * Response payload returning random bytes in a Data element for code 37; log reports just the byte
 * count, not the bytes themselves.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.KMIPConvertException;
import com.quanetix.provider.kmip.KMIPConverter;

public class RNGRetrieveResponse extends ResponseItem
{
	// Response
	public byte[] data = null;

	public RNGRetrieveResponse()
	{
		super(37);
	}

	@Override
	public void convert(KMIPConverter converter) throws KMIPConvertException
	{
		data = converter.convert(KMIP.Tag.Data, data);
	}

	@Override
	public void log()
	{
		Log.print("RNGRetrieveResponse").logLen("dataLen", data).end();
	}
}
