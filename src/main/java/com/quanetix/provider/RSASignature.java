package com.quanetix.provider;

import com.quanetix.common.crypto.SystemProvider;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public class RSASignature extends SignatureSpi {

	private Signature pubSignature = null;
	private UBRSAPrivateKey prvKey = null;
	private HashType hash;
	private MessageDigest md = null;
	// RawRSA does not support update/digest - data size is limited
	private byte[] buffer = new byte[501];
	private int bufferOffset = 0;

	// convert hashBitSize to name
	static String hashBitSizeToName(int hashBitSize) throws InvalidAlgorithmParameterException {
		switch(hashBitSize){
		case 0:
			return "NONE";
		case 160:
			return "SHA1";
		case 256:
			return "SHA256";
		case 384:
			return "SHA384";
		case 512:
			return "SHA512";
		default:
			throw new InvalidAlgorithmParameterException("Unsupported hash algorithm");
		}
	}


	// hash is null for "NONEwithRSA"
	RSASignature(HashType hash) {
		this.hash = hash;
	}

	// initialize for verification. See JCA doc
	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		if (publicKey instanceof RSAPublicKey == false)
			throw new InvalidKeyException("Invalid key type");
		try {
			// A null hash means NONEwithRSA, which the system provider resolves as "NONEWithRSA".
			String hashName = hash == null? "NONE" : hash.name;
			pubSignature = SystemProvider.Signature.getInstance(hashName + "WithRSA");

		} catch (Throwable e) {
			throw new InvalidKeyException("engineInitVerify failed");
		}
		pubSignature.initVerify(publicKey);
	}

	// initialize for signing. See JCA doc
	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (privateKey instanceof UBRSAPrivateKey == false)
			throw new InvalidKeyException("Invalid key type");
		prvKey = (UBRSAPrivateKey)privateKey;
		// Clearing the verifier makes update calls feed the local digest or buffer rather than a
		// previous verifier.
		pubSignature = null;

		// Starting a new signature drops any data buffered for the previous one.
		bufferOffset = 0;
		md = hash == null? null: hash.getMessageDigest(); 
		// md will be null if hash is not specified	
	}

	/**
	 * Update the signature with the plaintext data. See JCA doc.
	 */
	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		if (pubSignature != null) {
			pubSignature.update(b);
			return;
		}

		byte[] in = new byte[] { b };
		engineUpdate(in, 0, 1);
	}

	// update, see JCA doc
	@Override
	protected void engineUpdate(byte[] in, int inOfs, int inLen) throws SignatureException {
		if (pubSignature != null) {
			pubSignature.update(in, inOfs, inLen);
			return;
		}

		if(md==null){
			// No length check here: input beyond the 501-byte buffer makes arraycopy throw.
			System.arraycopy(in, inOfs, buffer, bufferOffset, inLen);
			bufferOffset += inLen;
			return;
		}
		md.update(in, inOfs, inLen);
	}

	// sign, see JCA doc
	@Override
	protected byte[] engineSign() throws SignatureException {
		byte[] byteToSign = md == null? Arrays.copyOfRange(buffer, 0, bufferOffset) : md.digest();
		int hashAlg = hash == null? 0 : hash.kmipRsaSignatureCode;

		try {
			// Signing is done by the private key with code 4 and the hash's signature code, or 0
			// when no hash is used.
			return prvKey.sign(byteToSign, 4, hashAlg);
		} catch (IOException ioe) {
			throw new ProviderException(ioe);
		}
	}

	// verify, see JCA doc
	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		// Valid only after engineInitVerify; in signing mode pubSignature is null.
		return pubSignature.verify(sigBytes);
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		throw new UnsupportedOperationException("setParameter() not supported");
	}

	// get parameter, see JCA doc
	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new UnsupportedOperationException("getParameter() not supported");
	}

	/**
	 * Each nested class fixes the hash, so the provider can register one class per algorithm name.
	 */
	public final static class NONEwithRSA extends RSASignature {
		public NONEwithRSA() {
			super(null);	
		}
	}


	// SHA1 variant
	public final static class SHA1withRSA extends RSASignature {
		public SHA1withRSA() {
			super(HashType.SHA1);
		}
	}

	public final static class SHA256withRSA extends RSASignature {
		public SHA256withRSA() {
			super(HashType.SHA256);
		}
	}

	public final static class SHA384withRSA extends RSASignature {
		public SHA384withRSA() {
			super(HashType.SHA384);
		}
	}

	public final static class SHA512withRSA extends RSASignature {
		public SHA512withRSA() {
			super(HashType.SHA512);
		}
	}

}
