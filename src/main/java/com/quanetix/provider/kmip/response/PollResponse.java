/*
 * Poll response whose convert transfers no fields, so its payload adds nothing to the encoding;
 * log nests the responseItem's log only when that field is set.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIPConvertException;
import com.quanetix.provider.kmip.KMIPConverter;

public class PollResponse extends ResponseItem
{
	// Payload.
	public ResponseItem responseItem;

	public PollResponse()
	{
		super(26);
	}

	@Override
	public void convert(KMIPConverter converter) throws KMIPConvertException
	{
	}

	@Override
	public void log()
	{
		Log log = Log.func("PollResponse").end();
		if (responseItem != null)
			responseItem.log();
		log.leave();
	}
}
