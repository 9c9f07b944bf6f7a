/*
 * Payload asking for random bytes: the requested length travels as a DataLength element, and the
 * answer arrives as RNGRetrieveResponse, registered under the same code 37.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.KMIPConvertException;
import com.quanetix.provider.kmip.KMIPConverter;

public class RNGRetrieveRequest extends RequestItem
{
	// Request
	public int length = 0;

	public RNGRetrieveRequest()
	{
		super(37);
	}

	@Override
	public void convert(KMIPConverter converter) throws KMIPConvertException
	{
		length = converter.convert(KMIP.Tag.DataLength, length);
	}

	@Override
	public void log()
	{
		Log.print("RNGRetrieveRequest").log("length", length).end();
	}
}
