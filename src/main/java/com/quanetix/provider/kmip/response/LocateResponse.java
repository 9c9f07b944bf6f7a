/*
 * Locate response payload listing object identifiers, converted as UniqueIdentifier elements
 * through convertStrList; log opens a block and prints one line per identifier, so an empty list
 * logs just the header.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.KMIPConvertException;
import com.quanetix.provider.kmip.KMIPConverter;

import java.util.ArrayList;

public class LocateResponse extends ResponseItem
{
	// Response
	public ArrayList<String> list = new ArrayList<>();

	public LocateResponse()
	{
		super(8);
	}

	@Override
	public void convert(KMIPConverter converter) throws KMIPConvertException
	{
		converter.convertStrList(KMIP.Tag.UniqueIdentifier, list);
	}

	@Override
	public void log()
	{
		final Log l = Log.func("LocateResponse").end();
		for (String uid : list)
			Log.print("Objects").log("uid", uid).end();
		l.leave();
	}
}
