/*
 * Vendor derive request payload whose convert handles a fixed tag sequence in both directions:
 * identifier, optional derivation method, optional cryptographic parameters, data, then optional
 * secret size. Reading and writing use the same call order, so reordering these lines changes the
 * encoding.
 */
package com.quanetix.provider.kmip.request.dy;

import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.KMIPConvertException;
import com.quanetix.provider.kmip.KMIPConverter;
import com.quanetix.provider.kmip.attribute.CryptoParams;
import com.quanetix.provider.kmip.request.RequestItem;

public class DyDeriveRequest extends RequestItem
{
	public String uid = null;
	public CryptoParams params = null;
	public Integer derivationMethod = null;
	public Integer secretSize = null;
	public byte[] data = null;

	public DyDeriveRequest()
	{
		// The same operation code that ResponseItem's registry maps to DyDeriveResponse.
		super(-2147483639);
	}

	@Override
	public void convert(KMIPConverter converter) throws KMIPConvertException
	{
		uid = converter.convert(KMIP.Tag.UniqueIdentifier, uid);
		derivationMethod = converter.convertOptional(KMIP.Tag.DerivationMethod, derivationMethod);
		// On read, params is created only when the next tag is CryptographicParameters; on write,
		// a null params leaves that element out.
		if (!converter.isWrite() && converter.getNextTag() == KMIP.Tag.CryptographicParameters)
			params = new CryptoParams();
		if (params != null)
			params.convertValue(converter);
		data = converter.convert(KMIP.Tag.Data, data);
		secretSize = converter.convertOptional(KMIP.Tag.DySecretSize, secretSize);
	}

	@Override
	public void log()
	{
		Log log = Log.func("DyDeriveRequest")
				.log("uid", uid)
				.logLen("dataLen", data)
				.log("secretSize", secretSize)
				.log("derivationMethod", derivationMethod)
				.end();
		if (params != null)
			params.log();
		log.leave();
	}
}
