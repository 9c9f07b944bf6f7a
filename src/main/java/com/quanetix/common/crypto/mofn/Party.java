/*
 * Holds one party's share: its index, group size, N, share s and the group check value v. It turns
 * a ciphertext into a partial decryption through Math. A spare party instead carries its own
 * serialized form, encrypted with AES-GCM under the SHA-256 of a random r, and r itself is
 * Paillier-encrypted. For a spare, convert stores only the path and these three spare fields.
 */
package com.quanetix.common.crypto.mofn;

import com.quanetix.common.Convertable;
import com.quanetix.common.Converter;
import com.quanetix.common.crypto.AES;
import com.quanetix.common.crypto.CryptoRandom;
import com.quanetix.common.crypto.Paillier;
import com.quanetix.common.crypto.SHA256;

import java.math.BigInteger;

/**
 * M-of-N party
 */
public final class Party implements Convertable
{
	String path;
	int index;
	int n;
	BigInteger N;
	BigInteger s;
	BigInteger v;

	// if not null - this is spare party
	BigInteger spareEncR = null; // Paillier encrypted r
	byte[] spareIv = null;
	byte[] spareEncData = null; // AES256/GCM encrypted party object

	public Party()
	{}

	/**
	 * Converter.convert(this) runs while the spare fields are still null. The encrypted payload is
	 * therefore the non-spare form holding index, n, N, s and v.
	 */
	Party(Generator generator, PartyNode group, PartyNode node)
	{
		Paillier paillier = generator.paillier;

		index = node.index;
		path = node.getPath();
		n = group.children.size();
		N = paillier.getPublic();
		s = node.s;
		v = group.v;

		if (node.isSpare())
		{
			byte[] buf = Converter.convert(this);

			spareIv = CryptoRandom.generate(16);
			BigInteger r = CryptoRandom.generateBigInteger(N);
			byte[] hash = new SHA256().update(r).end();
			// The AES key is the SHA-256 hash of r, with a fresh 16-byte IV.
			spareEncData = AES.GCM.encrypt(hash, spareIv, null, 12, buf);
			spareEncR = paillier.encrypt(r);
		}
	}

	public String getPath()
	{
		return path;
	}

	public boolean isSpare()
	{
		return spareEncData != null;
	}

	@Override
	public void convert(Converter converter)
	{
		int struct = converter.beginStructVersion(1);

		path = converter.convert(path);
		boolean isSpareParty = isSpare();
		// The flag is written before the fields on write and read back on read, and it selects
		// which field set follows.
		isSpareParty = converter.convert(isSpareParty);
		if (isSpareParty)
		{
			spareIv = converter.convertFixSize(spareIv, 16);
			spareEncR = converter.convert(spareEncR);
			spareEncData = converter.convert(spareEncData);
		}
		else
		{
			index = converter.convert(index);
			n = converter.convert(n);
			N = converter.convert(N);
			s = converter.convert(s);
			v = converter.convert(v);
		}

		converter.endStruct(struct);
	}

	/**
	 * @param u
	 *            ciphertext
	 * @return party result
	 */
	public PartyResult calculate(BigInteger u)
	{
		// A spare holds its share only inside spareEncData, so it has nothing to compute with.
		if (isSpare())
			throw new IllegalArgumentException("Spare party can't calculate");
		PartyResult result = new PartyResult();
		result.index = index;
		result.path = path;
		new Math(N).calculatePartyResult(u, this, result);
		return result;
	}
}
