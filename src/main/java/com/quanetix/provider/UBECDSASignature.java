/*
 * Adapts ECDSA to the JCE SignatureSpi. One SignatureOper per instance holds the mode, the hash
 * type, the data fed in by engineUpdate and the key set by the last init. engineInitSign and
 * engineInitVerify each call reset and then set keyObject or verifyKey. engineSign and
 * engineVerify finish through finalSign and finalVerify. The nested classes fix the hash type, and
 * Raw passes null.
 */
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
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPublicKey;

/**
 * Signing runs through the key service; verifying uses the system provider with the caller's
 * public key.
 */
public class UBECDSASignature extends SignatureSpi
{
	private final SignatureOper oper = Client.getInstance().newSignatureOperation();

	UBECDSASignature(HashType hashType) {
		oper.mode = SignatureMode.ECDSA;
		oper.hashType = hashType;
	}

	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException 
	{
		if (!(key instanceof ECPublicKey)) throw new InvalidKeyException("Invalid key type");
		try {
			// Builds the JCA algorithm name from the digest name. An MD name of SHA-256 would give
			// SHA256withECDSA, while SHA3-256 has no SHA- prefix and stays as it is. A null hash
			// gives NONEwithECDSA.
			String hashName = (oper.hashType == null) ? "NONE" : oper.hashType.getMdName().replace("SHA-", "SHA");
			oper.reset();
			oper.swSignature = SystemProvider.Signature.getInstance(hashName + "withECDSA");
			oper.swSignature.initVerify(key);
			// Kept so that a further verify after the first builds its verifier again.
			oper.verifyKey = key;
		} catch (Exception e) {
			// The cause is dropped; any failure shows as this message.
			throw new InvalidKeyException("engineInitVerify failed");
		}
	}

	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException 
	{
		if (!(key instanceof UBECPrivateKey)) throw new InvalidKeyException("Invalid key type");
		oper.reset();
		// Drops any public key left from an earlier verify init on this instance.
		oper.verifyKey = null;
		oper.keyObject = ((UBECPrivateKey)key).object;
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException
	{
		oper.update(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException 
	{
		oper.update(b,off,len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException 
	{
		return oper.finalSign();
	}

	@Override
	protected boolean engineVerify(byte[] signature) throws SignatureException 
	{
		return oper.finalVerify(signature);
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException 
	{
		// Both parameter methods throw UnsupportedOperationException rather than the declared
		// InvalidParameterException.
		throw new UnsupportedOperationException("setParameter() not supported");
	}

	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException
	{
		throw new UnsupportedOperationException("getParameter() not supported");
	}

	public static final class Raw extends UBECDSASignature {
		/**
		 * A null hash type, which the verify path turns into NONEwithECDSA.
		 */
		public Raw() { super(null); }
	}
	public static final class SHA1 extends UBECDSASignature {
		public SHA1() { super(HashType.SHA1); }
	}
	public static final class SHA256 extends UBECDSASignature {
		public SHA256() { super(HashType.SHA256); }
	}
	public static final class SHA384 extends UBECDSASignature {
		public SHA384() { super(HashType.SHA384); }
	}
	public static final class SHA512 extends UBECDSASignature {
		public SHA512() { super(HashType.SHA512);}
	}
	public static final class SHA3_256 extends UBECDSASignature {
		public SHA3_256() { super(HashType.SHA3_256); }
	}
	public static final class SHA3_384 extends UBECDSASignature {
		public SHA3_384() { super(HashType.SHA3_384); }
	}
	public static final class SHA3_512 extends UBECDSASignature {
		public SHA3_512() { super(HashType.SHA3_512);}
	}
}
