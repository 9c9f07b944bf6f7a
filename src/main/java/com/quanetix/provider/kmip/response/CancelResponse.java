/*
 * Cancel response payload mirroring CancelRequest: one correlation value converted under
 * AsynchronousCorrelationValue, while log prints only the class name.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.KMIPConvertException;
import com.quanetix.provider.kmip.KMIPConverter;

public class CancelResponse extends ResponseItem
{
	// Response
	public byte[] corr = null;

	public CancelResponse()
	{
		// Registered for code 25 in ResponseItem's registry.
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
		Log.print("CancelResponse").end();
	}
}
