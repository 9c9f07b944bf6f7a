/*
 * Poll request payload carrying one correlation value, which convert passes through the converter
 * and log reports only by its length.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.KMIPConvertException;
import com.quanetix.provider.kmip.KMIPConverter;

public class PollRequest extends RequestItem
{
	// Request
	public byte[] asynch = null;

	public PollRequest()
	{
		// Code 26 pairs with PollResponse in ResponseItem's registry.
		super(26);
	}

	@Override
	public void convert(KMIPConverter converter) throws KMIPConvertException
	{
		asynch = converter.convert(KMIP.Tag.AsynchronousCorrelationValue, asynch);
	}

	@Override
	public void log()
	{
		Log.print("PollRequest").logLen("asynchLen", asynch).end();
	}
}
