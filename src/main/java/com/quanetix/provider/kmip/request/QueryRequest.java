/*
 * Query request payload holding a list of integer query function codes, which convertIntList moves
 * as QueryFunction elements; log prints one line per code inside a nested log block.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.KMIPConvertException;
import com.quanetix.provider.kmip.KMIPConverter;

import java.util.ArrayList;
import java.util.List;

public class QueryRequest extends RequestItem
{
	// Request
	public List<Integer> functions = new ArrayList<>();

	public QueryRequest()
	{
		super(24);
	}

	public QueryRequest(List<Integer> functions)
	{
		this();
		// Keeps the caller's list itself rather than a copy; it must not be null, since log
		// iterates it.
		this.functions = functions;
	}

	@Override
	public void convert(KMIPConverter converter) throws KMIPConvertException
	{
		converter.convertIntList(KMIP.Tag.QueryFunction, functions);
	}

	@Override
	public void log()
	{
		final Log l = Log.func("QueryRequest").end();
		for (Integer f : functions)
			Log.print("Funcion").log("code", f);
		l.leave();
	}
}
