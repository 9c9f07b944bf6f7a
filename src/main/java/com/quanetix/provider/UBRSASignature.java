package com.quanetix.provider;

import com.quanetix.client.Client;
import com.quanetix.client.HashType;
import com.quanetix.client.SignatureMode;
import com.quanetix.client.SignatureOper;
import com.quanetix.common.crypto.SystemProvider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPublicKey;

/**
 * Signing runs through the key service, which hashes locally and signs the digest with PKCS#1
 * v1.5; verifying uses the system provider with the caller's public key.
 */
public class UBRSASignature extends SignatureSpi {

	/**
	 * Non-null only from initVerify until the next initSign. Its presence decides whether update
	 * data goes to the verifier or to the signing operation.
	 */
	private Signature pubSignature = null;
	/**
	 * One operation per instance, reused for every signature. engineInitSign resets it.
	 */
	private final SignatureOper oper = Client.getInstance().newSignatureOperation();
	private HashType hash;

	// hash is null for "NONEwithRSA"
	UBRSASignature(HashType hash) {
		this.hash = hash;
		// The mode and hash are set only here, never in engineInitSign.
		oper.mode = SignatureMode.RSA_PKCS1;
		oper.hashType = hash;
	}

	// initialize for verification. See JCA doc
	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		// Any RSAPublicKey is accepted, from software or from a partition, because verification
		// runs in software.
		if (publicKey instanceof RSAPublicKey == false)
			throw new InvalidKeyException("Invalid key type");
		try {
			// A null hash means NONEwithRSA, which the system provider resolves as "NONEWithRSA";
			// the digest name without its first hyphen gives "SHA256WithRSA" or "SHA3-256WithRSA".
			String hashName = hash == null? "NONE" : hash.getMdName().replace("SHA-", "SHA");
			pubSignature = SystemProvider.Signature.getInstance(hashName + "WithRSA");

		} catch (Throwable e) {
			// Only InvalidKeyException may leave initVerify, so a failure to look up the algorithm
			// is reported as one.
			throw new InvalidKeyException("engineInitVerify failed");
		}
		pubSignature.initVerify(publicKey);
	}

	// initialize for signing. See JCA doc
	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		// Only partition keys can sign. A software RSA private key must first be imported through
		// UBRSAKeyFactory.
		if (privateKey instanceof UBRSAPrivateKey == false)
			throw new InvalidKeyException("Invalid key type");
		// Clearing the verifier makes update calls feed the signing operation rather than a
		// previous verifier; the reset drops any data of a previous signature.
		pubSignature = null;
		oper.reset();
		oper.keyObject = ((UBRSAPrivateKey)privateKey).object;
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

		// A single byte goes through the array overload, so the signing operation is fed from one
		// place only.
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

		oper.update(in, inOfs, inLen);
	}

	// sign, see JCA doc
	@Override
	protected byte[] engineSign() throws SignatureException {
		// The operation hashes the data (or takes it as is when no hash is used) and the key
		// service signs the result.
		return oper.finalSign();
	}

	// verify, see JCA doc
	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		// Valid only after engineInitVerify; in signing mode pubSignature is null.
		return pubSignature.verify(sigBytes);
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		// This throws an unchecked exception, not the declared InvalidParameterException.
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
	public final static class NONE extends UBRSASignature {
		/**
		 * NONEwithRSA: the data goes to the operation unhashed, so the caller supplies whatever is
		 * to be signed.
		 */
		public NONE() {
			super(null);	
		}
	}


	// SHA1 variant
	public final static class SHA1 extends UBRSASignature {
		public SHA1() {
			super(HashType.SHA1);
		}
	}

	public final static class SHA256 extends UBRSASignature {
		public SHA256() {
			super(HashType.SHA256);
		}
	}

	public final static class SHA384 extends UBRSASignature {
		public SHA384() {
			super(HashType.SHA384);
		}
	}

	public final static class SHA512 extends UBRSASignature {
		public SHA512() {
			super(HashType.SHA512);
		}
	}

	public final static class SHA3_256 extends UBRSASignature {
		public SHA3_256() {
			super(HashType.SHA3_256);
		}
	}

	public final static class SHA3_384 extends UBRSASignature {
		public SHA3_384() {
			super(HashType.SHA3_384);
		}
	}

	public final static class SHA3_512 extends UBRSASignature {
		public SHA3_512() {
			super(HashType.SHA3_512);
		}
	}

}
