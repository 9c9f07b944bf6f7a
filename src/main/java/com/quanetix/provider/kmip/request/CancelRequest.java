/*
 * Request payload holding one correlation value, which convert moves through the converter under
 * the AsynchronousCorrelationValue tag; log prints only the class name.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.KMIPConvertException;
import com.quanetix.provider.kmip.KMIPConverter;

public class CancelRequest extends RequestItem
{
	// Attributes
	public byte[] corr = null;

	public CancelRequest()
	{
		// Operation code 25, the same code ResponseItem's registry maps to CancelResponse.
		super(25);
	}

	@Override
	public void convert(KMIPConverter converter) throws KMIPConvertException
	{
		corr = converter.convert(KMIP.Tag.AsynchronousCorrelationValue, corr);
	}

	@Override
	public void log()
	{
		Log.print("CancelRequest").end();
	}
}
