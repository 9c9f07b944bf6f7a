/*
 * Implements RSA signing through a PKCS#11 session and verification through a signature engine
 * from a Sun provider; the nested subclasses fix the mechanism type. Whether pubSignature is set
 * decides the mode: when it is set, updates and verify go to that engine, and otherwise they go to
 * the PKCS#11 session. checkInit opens that session on first use. engineSign closes it, and so
 * does engineInitSign before opening a new one. NONEwithRSA collects its input in a buffer and
 * signs it in one call, while the hashing mechanisms stream each update to the token. PSS settings
 * are held as PKCS#11 codes that are read only when a session is opened.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CK_MECHANISM;
import com.evderex.pkcs11.CK_RSA_PKCS_PSS_PARAMS;
import com.evderex.pkcs11.Session;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * Provides signature Java services. Supports signature algorithms offloaded to PKCS#11: NONEwithRSA, SHA1withRSA, 
 * SHA256withRSA, SHA384withRSA, SHA512withRSA and RSASSA-PSS.
 * Verification is done in software.
 */
public class RSASignature extends SignatureSpi {
	// PKCS#11 mechanism type: 1 RSA_PKCS, 6 SHA1_RSA_PKCS, 13 RSA_PKCS_PSS, 64/65/66 SHA256/384/512_RSA_PKCS
	private int mechanismType;
	// private key
	private RSAPrivateKey prvKey = null;
	// software signature engine used for verification
	private Signature pubSignature = null;
	// PKCS#11 session
	private Session session = null;
	// RSA buffer (used for NONEwithRSA)
	private ByteArrayOutputStream buffer = null;
	// RSASSA-PSS parameters
	private PSSParameterSpec pss = null;
	// these are the actual "default" parameters if pss is not set
	private int pssSalt = 20;
	// CKM_SHA_1
	private int pssHash = 544;
	// CKG_MGF1_SHA1
	private int pssMgf = 1;
	
	/**
	 * Type 1 gets SunJCE and every other supported type gets SunRsaSign; any other value throws.
	 */
	static String getSunProvider(int mechanismType) throws InvalidAlgorithmParameterException {
		switch (mechanismType) {
		case 1:
			return "SunJCE";
		case 6:
			return "SunRsaSign";
		case 13:
			return "SunRsaSign";
		case 64:
			return "SunRsaSign";
		case 65:
			return "SunRsaSign";
		case 66:
			return "SunRsaSign";
		}
		throw new InvalidAlgorithmParameterException("Unsupported hash algorithm: " + mechanismType);
	}
	
	/**
	 * Type 13 is missing here, so engineInitVerify picks the PSS name before it calls this method.
	 */
	static String mechanismTypeToHashName(int mechanismType) throws InvalidAlgorithmParameterException {
		switch (mechanismType) {
		case 6:
			return "SHA1";
		case 64:
			return "SHA256";
		case 65:
			return "SHA384";
		case 66:
			return "SHA512";
		case 1:
			return "NONE";
		}
		throw new InvalidAlgorithmParameterException("Unsupported hash algorithm: " + mechanismType);
	}
	
	// maps a digest name to the PKCS#11 hash mechanism (CKM_SHA_1, CKM_SHA256, CKM_SHA384, CKM_SHA512)
	private static int hashNameToType(String hashName) throws InvalidAlgorithmParameterException {
		// The name is upper-cased first, so "sha-256" maps to 592, but "SHA256" without the hyphen
		// is refused; only SHA-1 takes both spellings.
		hashName = hashName.toUpperCase();
		if (hashName.equals("SHA1")) {
			return 544;
		} else if (hashName.equals("SHA-1")) {
			return 544;
		} else if (hashName.equals("SHA-256")) {
			return 592;
		} else if (hashName.equals("SHA-384")) {
			return 608;
		} else if (hashName.equals("SHA-512")) {
			return 624;
		}
		
		throw new InvalidAlgorithmParameterException("OAEP hash algorithm not supported: " + hashName);
	}
	
	// maps a hash mechanism to the matching SHAxxx_RSA_PKCS_PSS mechanism, 0 if unknown
	private static int hashTypeToPssMechType(int hashType) {
		// Every value hashNameToType can return is listed here, so the 0 fallback is not reached
		// through engineSetParameter.
		switch (hashType) {
		case 544:
			return 14;
		case 592:
			return 67;
		case 608:
			return 68;
		case 624:
			return 69;
		}
		
		return 0;
	}
	
	// maps a hash mechanism to the matching CKG_MGF1_xxx value
	private static int hashTypeToMgfType(int hashType) throws InvalidAlgorithmParameterException {
		switch (hashType) {
		case 544:
			return 1;
		case 592:
			return 2;
		case 608:
			return 3;
		case 624:
			return 4;
		}
		
		throw new InvalidAlgorithmParameterException("OAEP MGF hash algorithm not supported: " + hashType);
	}

	
	RSASignature(int mechanismType) {
		this.mechanismType = mechanismType;
	}
	

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		// Provider keys are replaced by their software copy, so the Sun engine never sees a token
		// handle.
		if (publicKey instanceof RSAPublicKey) {
			publicKey = ((RSAPublicKey)publicKey).getSoftwareKey();
		} else if (!(publicKey instanceof java.security.interfaces.RSAPublicKey)) {
			throw new InvalidKeyException("Invalid key type");
		}
		
		try {
			String name;
			// PSS uses the generic name, and its digest comes from the parameter spec instead of
			// the mechanism.
			if (this.mechanismType == 13) {
				name = "RSASSA-PSS";
			} else {
				name = mechanismTypeToHashName(this.mechanismType) + "WithRSA";
			}
			String sunProviderName = RSASignature.getSunProvider(this.mechanismType);
			
			Security.getProvider(sunProviderName);
			
			this.pubSignature = Signature.getInstance(name, sunProviderName);
			if (this.mechanismType == 13) {
				if (this.pss == null) {
					// With no spec set, SHA-1, MGF1-SHA1, salt 20 and trailer 1 are used, the same
					// as the default pss fields. Storing it also lets engineGetParameters succeed
					// afterwards.
					this.pss = new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, 20, 1);
				}
				this.pubSignature.setParameter(this.pss);
			}
		} catch (Throwable t) {
			// Any failure here, including an unsupported mechanism, is reported as an invalid key
			// without its cause.
			throw new InvalidKeyException("engineInitVerify failed");
		} 
		this.pubSignature.initVerify(publicKey);
	}
	

	private void checkInit() {
		// An open session is reused, so PSS values changed while it is open take effect only once
		// engineSign has closed it.
		if (this.session != null) {
			return;
		}
		
		try {
			CK_MECHANISM mech;
			if (this.mechanismType == 13) {
				int pssMechType = hashTypeToPssMechType(pssHash);
				CK_RSA_PKCS_PSS_PARAMS pssParams = new CK_RSA_PKCS_PSS_PARAMS(pssMechType, pssHash, pssMgf, pssSalt);
				mech = pssParams;
			} else {
				mech = new CK_MECHANISM(this.mechanismType); 
			}
			// The private key must already have its token object. engineInitSign ensures this by
			// calling save first.
			this.session = prvKey.pkcs11Key.signInit(mech);
		} catch (CKException e) {
			throw new ProviderException(e);
		}
		if (this.mechanismType == 1) {
			// The buffer is reset each time a session opens, so data from an earlier signature is
			// not carried over.
			if (this.buffer == null) {
				this.buffer = new ByteArrayOutputStream();
			}
			this.buffer.reset();
		}
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (privateKey instanceof RSAPrivateKey) {
			this.prvKey = (RSAPrivateKey)privateKey;
			try {
				// save gives a software-only or pending key its token object, so that pkcs11Key is
				// set before checkInit uses it.
				this.prvKey.save();
			} catch (KeyStoreException e) {
				throw new InvalidKeyException(e);
			}
		} else {
			throw new InvalidKeyException("Invalid key type");
		}
		// leave verify mode so that updates go to the signing session
		this.pubSignature = null;
		closeSession();
		checkInit();
	}

	
	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		if (this.pubSignature != null) {
			this.pubSignature.update(b);
			return;
		}
		// The single byte is wrapped so that checkInit and the buffer or streaming choice apply
		// just as they do for arrays.
		byte[] in = { b };
		engineUpdate(in, 0, 1);
	}

	
	@Override
	protected void engineUpdate(byte[] in, int inOffset, int inLen) throws SignatureException {
		if (this.pubSignature != null) {
			this.pubSignature.update(in, inOffset, inLen);
			return;
		}

		// A session closed by an earlier engineSign is reopened here, so signatures can follow one
		// another after a single engineInitSign.
		checkInit();
		
		if (this.mechanismType == 1) {
			this.buffer.write(in, inOffset, inLen);
		} else {
			try {
				this.session.signUpdate(in, inOffset, inLen);
			} catch (CKException e) {
				throw new SignatureException(e);
			}
		}
	}

	
	@Override
	protected byte[] engineSign() throws SignatureException {
		// If no update came first, this opens a session and signs empty input.
		checkInit();

		try {
			try {
				// The key's bit size is passed to the token call along with the data.
				int size = this.prvKey.pkcs11Key.getBitSize();
				if (this.mechanismType == 1) {				
					return this.session.sign(this.buffer.toByteArray(), size);
				} else {
					return this.session.signFinal(size);
				}
			} catch (CKException e) {
				throw new SignatureException(e);
			}
		} finally {
			// The session is closed even when signing fails, so the next update or sign starts a
			// new one.
			closeSession();
		}
	}

	
	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		return this.pubSignature.verify(sigBytes);
	}

	
	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		throw new UnsupportedOperationException("setParameter() not supported");
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		// Null is accepted and leaves the current PSS settings unchanged.
		if (params == null) {
			return;
		}
		if (params instanceof PSSParameterSpec == false) {
			throw new InvalidAlgorithmParameterException("parameters must be type PSSParameterSpec");
		}
		
		if (this.mechanismType != 13) {
			throw new InvalidAlgorithmParameterException("No parameters accepted");
		}
		
		PSSParameterSpec pss = (PSSParameterSpec)params;
		
		if (!pss.getMGFAlgorithm().equalsIgnoreCase("MGF1")) {
			throw new InvalidAlgorithmParameterException("Only supports MGF1");    		
		}
		if (pss.getTrailerField() != 1) {
			throw new InvalidAlgorithmParameterException("Only supports TrailerFieldBC(1)");    		
		}

		// If any later check throws, the salt and hash already stored here stay changed, while pss
		// keeps its old value.
		pssSalt = pss.getSaltLength();
		pssHash = hashNameToType(pss.getDigestAlgorithm());
		int hash = pssHash;
		AlgorithmParameterSpec mgfParams = pss.getMGFParameters();
		// Without MGF parameters the MGF hash follows the message digest. For example, digest
		// SHA-256 with MGF1ParameterSpec.SHA1 gives pssHash 592 and pssMgf 1, while SHA-256 alone
		// gives pssMgf 2.
		if (mgfParams != null) {
			hash = hashNameToType(((MGF1ParameterSpec)mgfParams).getDigestAlgorithm());
		}
		pssMgf = hashTypeToMgfType(hash);

		this.pss = pss;
	}

	
	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new UnsupportedOperationException("getParameter() not supported");
	}

	
	@Override
	protected AlgorithmParameters engineGetParameters() {
		// pss is set only by engineSetParameter or by verify initialisation for PSS, so other
		// algorithms always throw here.
		if (this.pss == null) {
			throw new ProviderException("Missing required PSS parameters");
		}
		try {
			AlgorithmParameters ap = AlgorithmParameters.getInstance("RSASSA-PSS");
			ap.init(this.pss);
			return ap;
		} catch (GeneralSecurityException e) {
			throw new ProviderException(e);
		}
	}

	
	/**
	 * Signature algorithm NONEwithRSA.
	 */
	public final static class NONEwithRSA extends RSASignature {

		/**
		 * Constructor
		 */
		public NONEwithRSA() {
			super(1);
		}
	}

	
	/**
	 * Signature algorithm SHA1withRSA.
	 */
	public final static class SHA1withRSA extends RSASignature {

		/**
		 * Constructor
		 */	
		public SHA1withRSA() {
			super(6);
		}
	}

	
	/**
	 * Signature algorithm SHA256withRSA.
	 */
	public final static class SHA256withRSA extends RSASignature {

		/**
		 * Constructor
		 */	
		public SHA256withRSA() {
			super(64);
		}
	}

	
	/**
	 * Signature algorithm SHA384withRSA.
	 */
	public final static class SHA384withRSA extends RSASignature {

		/**
		 * Constructor
		 */	
		public SHA384withRSA() {
			super(65);
		}
	}

	
	/**
	 * Signature algorithm SHA512withRSA.
	 */
	public final static class SHA512withRSA extends RSASignature {

		/**
		 * Constructor
		 */	
		public SHA512withRSA() {
			super(66);
		}
	}

	
	/**
	 * PSS algorithm
	 */
	public final static class PSS extends RSASignature {

		/**
		 * Constructor
		 */	
		public PSS() {
			super(13);
		}
	}
	
	private void closeSession() {
		if (this.session != null) {
			this.session.close();
		}
		// Clearing the field even when it was already null lets checkInit treat null as the signal
		// to open a new session.
		this.session = null;
	}
}
