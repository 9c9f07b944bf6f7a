/*
 * Seed response payload carrying one DataLength integer, left at 0 until convert reads it; log
 * prints that number.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.KMIPConvertException;
import com.quanetix.provider.kmip.KMIPConverter;

public class RNGSeedResponse extends ResponseItem
{
	// Response
	public int length = 0;

	public RNGSeedResponse()
	{
		super(38);
	}

	@Override
	public void convert(KMIPConverter converter) throws KMIPConvertException
	{
		length = converter.convert(KMIP.Tag.DataLength, length);
	}

	@Override
	public void log()
	{
		Log.print("RNGSeedResponse").log("length", length).end();
	}
}
