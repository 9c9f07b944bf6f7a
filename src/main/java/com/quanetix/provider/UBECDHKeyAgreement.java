/*
 * Implements ECDH key agreement as a JCE KeyAgreementSpi whose private-key side runs through the
 * client's derive operation. engineInit stores the private key object. engineDoPhase checks that
 * the curves match and stores the peer's public point. engineGenerateSecret asks for a curve-size
 * secret and then clears the peer point, so each secret needs a fresh doPhase. The nested classes
 * fix the hash: Raw returns the derived bytes as they are, and the others run them through an ANSI
 * X9.63 style KDF built on that hash.
 */
package com.quanetix.provider;

import com.quanetix.client.Client;
import com.quanetix.client.DeriveMode;
import com.quanetix.client.DeriveOper;
import com.quanetix.client.ECPrivateKeyObject;
import com.quanetix.common.crypto.EC;
import com.quanetix.common.crypto.Hash;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class UBECDHKeyAgreement extends KeyAgreementSpi
{
	/**
	 * Null selects raw output with no KDF.
	 */
	private final Hash.Type hashType;
	private int				outLen = 0;

	private EC.Curve getCurve() {
		return ((ECPrivateKeyObject)oper.keyObject).getCurve();
	}

	/**
	 * One derive operation per instance carries the key object, peer point, mode and result length
	 * between calls.
	 */
	final DeriveOper oper = Client.getInstance().newDeriveOperation();

	protected UBECDHKeyAgreement(Hash.Type hashType) {
		this.hashType = hashType;
	}
	
	@Override
	protected void engineInit(Key key, SecureRandom sr) throws InvalidKeyException 
	{
		if (!(key instanceof UBECPrivateKey)) throw new InvalidKeyException("Key must be instance of UBECPrivateKey");
		oper.keyObject = ((UBECPrivateKey)key).object;
		// Clearing the peer point lets a re-initialised instance run doPhase again.
		oper.ecdhPubKey = null;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom sr) throws InvalidKeyException, InvalidAlgorithmParameterException 
	{
		if (params != null) throw new InvalidAlgorithmParameterException("Parameters not supported");
		// Only null parameters are accepted; neither init uses the random source.
		engineInit(key,null);
	}

	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException 
	{
		if (oper.keyObject == null) throw new IllegalStateException("Not initialized");
		if (lastPhase == false) throw new IllegalStateException("Only two party agreement supported, lastPhase must be true");
		// can be called once for the secret to be generated later
		if (oper.ecdhPubKey != null) throw new IllegalStateException("Phase already executed");
		if (!(key instanceof ECPublicKey)) throw new InvalidKeyException("Key must be a ECPublicKey");
		ECPublicKey pubKey = (ECPublicKey)key;
		EC.Curve curve = getCurve();
		EC.Curve otherCurve = EC.getCurve(pubKey.getParams());
		// The peer curve comes from EC.getCurve on its parameters. An unrecognised curve gives
		// null and is rejected as a mismatch.
		if (otherCurve == null || !otherCurve.equals(curve)) throw new InvalidKeyException("EC curve doesn't match");
		oper.ecdhPubKey = pubKey.getW();
		// Two-party agreement produces no intermediate key, so null is returned.
		return null;
	}

	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException 
	{
		if (oper.keyObject == null || oper.ecdhPubKey == null) throw new IllegalStateException("Not initialized correctly");
		EC.Curve curve = getCurve();
		oper.resultLen = curve.size;
		oper.mode = DeriveMode.ECDH;
		byte[] ret = oper.derive();
		// Clearing the point means the next secret first needs another doPhase, which the phase
		// check there allows again.
		oper.ecdhPubKey = null;
		if (hashType != null) {
			// outLen 0 means use the curve size.
			ret = KdfAnsiX9_63(ret,null,hashType,outLen == 0 ? curve.size : outLen);
		}
		return ret;
	}

	/**
	 * Each block is Hash(Z || counter || info) with a 4-byte big-endian counter starting at 1.
	 * Blocks are concatenated and cut to outLen. For example, a 32-byte hash with outLen 48 gives
	 * maxCounter 2, a 64-byte buffer and its first 48 bytes returned.
	 */
	static byte[] KdfAnsiX9_63(byte[] secret,byte[] info,Hash.Type hashType,int outLen) {

		int infoLen = info==null ? 0:info.length;
		int bufLen = secret.length + 4 + infoLen;
		byte[] buffer = new byte[bufLen];
		System.arraycopy(secret, 0, buffer, 0, secret.length);
		// big endian counter
		buffer[secret.length+0] = 0;
		buffer[secret.length+1] = 0;
		buffer[secret.length+2] = 0;
		buffer[secret.length+3] = 0;
		if (infoLen > 0) System.arraycopy(info, 0, buffer, secret.length+4, infoLen);

		int hashLen = hashType.getSize();
		// Ceiling division: the number of whole hash blocks needed to cover outLen bytes.
		int	maxCounter = (outLen + hashLen - 1) / hashLen;
		byte[] outBuf = new byte[maxCounter * hashLen];
		Hash h = new Hash(hashType);
		for (int i = 0; i < maxCounter; i++) {
			// The counter is incremented before hashing, so the first block uses 1, not 0.
			buffer[secret.length + 3]++;
			// Z || Counter || [SharedInfo]
			h.init().update(buffer).end(outBuf, i * hashLen);
		}
		// When outLen is a whole number of blocks, the buffer is returned directly without a copy.
		if (outBuf.length == outLen) return outBuf;
		return Arrays.copyOfRange(outBuf,0,outLen);
	}

	@Override
	protected int engineGenerateSecret(byte[] buffer, int offset) throws IllegalStateException, ShortBufferException 
	{
		if (oper.keyObject == null || oper.ecdhPubKey == null) throw new IllegalStateException("Not initialized correctly");
		EC.Curve curve = getCurve();
		// The space check runs before deriving, so a short buffer fails without consuming the
		// stored peer point.
		int	secretLen = outLen==0 ? curve.size : outLen;
		if (offset+secretLen > buffer.length) throw new ShortBufferException("Need " + secretLen + " bytes, only " + (buffer.length-offset) + " available");
	    byte[] secret = engineGenerateSecret();
	    System.arraycopy(secret, 0, buffer, offset, secret.length);
	    return secret.length;
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException 
	{
		if (algorithm == null) throw new NoSuchAlgorithmException("Algorithm must not be null");
		if (!algorithm.equals("TlsPremasterSecret")) throw new NoSuchAlgorithmException("Only supported for algorithm TlsPremasterSecret");
	    // The key wraps the same bytes as engineGenerateSecret(), with the KDF applied for the
	    // hashed variants.
	    return new SecretKeySpec(engineGenerateSecret(), "TlsPremasterSecret");
	}

	public static final class Raw extends UBECDHKeyAgreement {
		/**
		 * A null hash returns the derived secret without the KDF.
		 */
		public Raw() { super(null); }
	}
	public static final class SHA1 extends UBECDHKeyAgreement {
		public SHA1() { super(Hash.SHA1); }
	}
	public static final class SHA256 extends UBECDHKeyAgreement {
		public SHA256() { super(Hash.SHA256); }
	}
	public static final class SHA384 extends UBECDHKeyAgreement {
		public SHA384() { super(Hash.SHA384); }
	}
	public static final class SHA512 extends UBECDHKeyAgreement {
		public SHA512() { super(Hash.SHA512);}
	}

}
