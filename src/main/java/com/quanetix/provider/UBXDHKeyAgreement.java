/*
 * Computes an X25519 or X448 shared secret with a derive operation, where the private key is the
 * partition object named in that operation and only the peer's public key is passed in. The calls
 * must come in order: init stores the private key object and clears any peer key, one doPhase with
 * lastPhase true parses and stores the peer key, then a generateSecret call derives the secret.
 * All state lives in the single DeriveOper, and each generateSecret clears the peer key, so each
 * further secret needs a new doPhase. The private key stays set across secrets.
 */
package com.quanetix.provider;

import com.quanetix.client.Client;
import com.quanetix.client.DeriveMode;
import com.quanetix.client.DeriveOper;
import com.quanetix.client.XDHPrivateKeyObject;
import com.quanetix.common.crypto.XDH;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * X25519/X448 agreement performed by the key service: the private key stays in the partition and
 * the peer's public key goes to the derive operation as xdhPubKey.
 */
public class UBXDHKeyAgreement extends KeyAgreementSpi
{
	/**
	 * Reads the curve from the private key's public half; callers check that keyObject is set
	 * before calling this.
	 */
	private XDH.Curve getCurve() {
		return ((XDHPrivateKeyObject)oper.keyObject).getPublicKey().getCurve();
	}

	/**
	 * One derive operation per instance, so each agreement holds a single private key and peer
	 * key.
	 */
	final DeriveOper oper = Client.getInstance().newDeriveOperation();

	@Override
	protected void engineInit(Key key, SecureRandom sr) throws InvalidKeyException
	{
		// The SecureRandom is ignored because the derivation runs in the partition.
		if (!(key instanceof UBXDHPrivateKey)) throw new InvalidKeyException("Key must be instance of UBXDHPrivateKey");
		oper.keyObject = ((UBXDHPrivateKey)key).object;
		// Clearing the peer key means a re-init drops any phase done under the previous key.
		oper.xdhPubKey = null;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom sr) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (params != null) throw new InvalidAlgorithmParameterException("Parameters not supported");
		// Delegates with no SecureRandom, which the other init ignores anyway.
		engineInit(key,null);
	}

	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException
	{
		if (oper.keyObject == null) throw new IllegalStateException("Not initialized");
		if (lastPhase == false) throw new IllegalStateException("Only two party agreement supported, lastPhase must be true");
		// A second doPhase before generateSecret is refused rather than replacing the stored peer
		// key.
		if (oper.xdhPubKey != null) throw new IllegalStateException("Phase already executed");
		XDH.Key pubKey;
		try {
			// Any key whose encoding parses as an X.509 XDH public key is accepted, not only this
			// provider's public keys; every parse failure becomes InvalidKeyException.
			pubKey = XDH.Key.importPublicX509(key.getEncoded());
		} catch (Exception e) {
			throw new InvalidKeyException("Key must be an XDH public key");
		}
		if (pubKey.getCurve() != getCurve()) throw new InvalidKeyException("XDH curve doesn't match");
		oper.xdhPubKey = pubKey;
		// Two-party agreement has no intermediate key to return.
		return null;
	}

	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException
	{
		if (oper.keyObject == null || oper.xdhPubKey == null) throw new IllegalStateException("Not initialized correctly");
		// The shared secret is one u-coordinate: 32 bytes for X25519, 56 for X448.
		oper.resultLen = (getCurve().bits + 7) / 8;
		// X25519/X448 is ECDH on a Montgomery curve; the peer key travels in xdhPubKey.
		oper.mode = DeriveMode.ECDH;
		byte[] ret = oper.derive();
		// After this, the private key is still set but the peer key is not, so calling
		// generateSecret again throws until doPhase runs again.
		oper.xdhPubKey = null;
		return ret;
	}

	@Override
	protected int engineGenerateSecret(byte[] buffer, int offset) throws IllegalStateException, ShortBufferException
	{
		if (oper.keyObject == null || oper.xdhPubKey == null) throw new IllegalStateException("Not initialized correctly");
		// For X25519, (255 + 7) / 8 = 32 bytes; with a 40-byte buffer and offset 10 only 30 bytes
		// remain, so this throws.
		int secretLen = (getCurve().bits + 7) / 8;
		// The room is checked before deriving, so a short buffer leaves the peer key in place and
		// a retry with a larger buffer still works.
		if (offset+secretLen > buffer.length) throw new ShortBufferException("Need " + secretLen + " bytes, only " + (buffer.length-offset) + " available");
		byte[] secret = engineGenerateSecret();
		System.arraycopy(secret, 0, buffer, offset, secret.length);
		return secret.length;
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
	{
		if (algorithm == null) throw new NoSuchAlgorithmException("Algorithm must not be null");
		// The comparison is exact, so a name differing only in case is refused.
		if (!algorithm.equals("TlsPremasterSecret")) throw new NoSuchAlgorithmException("Only supported for algorithm TlsPremasterSecret");
		// The raw secret is returned in software under the requested algorithm name.
		return new SecretKeySpec(engineGenerateSecret(), "TlsPremasterSecret");
	}
}
