/*
 * Payload supplying seed bytes in a Data element; log shows only the byte count, and the matching
 * RNGSeedResponse reports a length under the same code 38.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.KMIPConvertException;
import com.quanetix.provider.kmip.KMIPConverter;

public class RNGSeedRequest extends RequestItem
{
	// Request
	public byte[] data = null;

	public RNGSeedRequest()
	{
		super(38);
	}

	@Override
	public void convert(KMIPConverter converter) throws KMIPConvertException
	{
		data = converter.convert(KMIP.Tag.Data, data);
	}

	@Override
	public void log()
	{
		Log.print("RNGSeedRequest").logLen("dataLen", data).end();
	}
}
