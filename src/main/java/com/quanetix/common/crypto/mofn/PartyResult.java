/*
 * Carries one party's partial decryption x with proof values z and c, plus the path and index used
 * to find that party. convert writes and reads them in the fixed order path, index, x, z, c.
 */
package com.quanetix.common.crypto.mofn;

import com.quanetix.common.Convertable;
import com.quanetix.common.Converter;

import java.math.BigInteger;

/**
 * M-of-N party result (partial decryption)
 */
public final class PartyResult implements Convertable
{
	String path;
	int index;

	BigInteger x;
	BigInteger z;
	BigInteger c;

	@Override
	public void convert(Converter converter)
	{
		int struct = converter.beginStructVersion0();
		path = converter.convert(path);
		index = converter.convert(index);

		x = converter.convert(x);
		z = converter.convert(z);
		c = converter.convert(c);
		converter.endStruct(struct);
	}
}
