/*
 * Vendor login request whose single optional boolean travels under the DyGenerateAttestation tag
 * and may be null when absent; its operation code matches DyLoginResponse in ResponseItem's
 * registry.
 */
package com.quanetix.provider.kmip.request.dy;

import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.KMIPConvertException;
import com.quanetix.provider.kmip.KMIPConverter;
import com.quanetix.provider.kmip.request.RequestItem;

public class DyLoginRequest extends RequestItem
{
	public Boolean doCreateJwt;

	public DyLoginRequest()
	{
		super(-2147483627);
	}

	@Override
	public void convert(KMIPConverter converter) throws KMIPConvertException
	{
		doCreateJwt = converter.convertOptional(KMIP.Tag.DyGenerateAttestation, doCreateJwt);
	}

	@Override
	public void log()
	{
		Log.print("DyLoginRequest").log("doCreateJwt", doCreateJwt).end();
	}
}
