package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKPrivateKey;
import com.evderex.pkcs11.CKRSAPrivateKey;
import com.evderex.pkcs11.CK_ATTRIBUTE;
import com.evderex.pkcs11.Utils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * A handle for a PKCS#11 RSA private key object. These handles have an embedded reference to the
 * corresponding PKCS#11 object which contains the real key material.
 * <p>
 * This object can hold a software ({@link RSAPrivateCrtKey}) key before a PKCS#11 object is associated to it.
 */
public final class RSAPrivateKey extends DYKey implements RSAPrivateCrtKey {
	private static final long serialVersionUID = 1L;

	// software key associated to the PKCS#11 object
	private RSAPrivateCrtKey sw = null;
	// handle to the PKCS#11 object
	CKRSAPrivateKey pkcs11Key = null;
	// parameters needed to unwrap the private key
	private UnwrapInfo unwrapInfo = null;
	// parameters to generate, map to a PKCS#11 key
	KeyParameters keyParams = null;
	// public key corresponding to generated key
	private RSAPublicKey genPublicKey = null;
	// bit size to generate
	private int bitSize = 0;

	/**
	 * Constructor
	 */
	RSAPrivateKey() {}
	
	/**
	 * Constructor
	 * 
	 * @param pkcs11Key reference to the underlying PKCS#11 object
	 */
	RSAPrivateKey(CKRSAPrivateKey pkcs11Key) {
		this.pkcs11Key = pkcs11Key;
	}

	@Override
	protected CKPrivateKey getPkcs11Key() {
		return pkcs11Key;
	}
	
	@Override
	protected void unwrap(String alias) throws KeyStoreException {
		// The unwrap template carries the alias and the policy derived from keyParams, so
		// initForUnwrap must have set both keyParams and unwrapInfo first.
		CK_ATTRIBUTE[] t = CKRSAPrivateKey.getUnwrapTemplate(alias, KeyParameters.toPolicy(this.keyParams));
		this.pkcs11Key = this.unwrapInfo.unwrap(CKRSAPrivateKey.class, t);
		// Cleared only after a successful unwrap, so unwrapInfoPresent() turns false and the same
		// info is not unwrapped a second time.
		this.unwrapInfo = null; 
	}

	@Override
	protected void create(KeyStore store, String alias) throws KeyStoreException {
		try {
			// Requires a software key from initForImport; every CRT component is copied into the
			// new token object.
			this.pkcs11Key = CKRSAPrivateKey.create(store.slot, alias, KeyParameters.toPolicy(this.keyParams), 
				this.sw.getModulus(), this.sw.getPublicExponent(), this.sw.getPrivateExponent(),
				this.sw.getPrimeP(), this.sw.getPrimeQ(), this.sw.getPrimeExponentP(), this.sw.getPrimeExponentQ(),
				this.sw.getCrtCoefficient());
		} catch (CKException e) {
			throw new KeyStoreException(e);
		}		
	}

	@Override
	protected void generate(KeyStore store, String alias) throws KeyStoreException {		
		try {
			this.pkcs11Key = CKRSAPrivateKey.generate(store.slot, alias, KeyParameters.toPolicy(this.keyParams), this.bitSize);
		} catch (CKException e) {
			throw new KeyStoreException(e);
		}
		// Only set when built through initForGenerate; the paired public key takes n and e from
		// the new token object, and a failure there becomes KeyStoreException even though the
		// private object was already generated.
		if (this.genPublicKey != null) {
			try {
				genPublicKey.init(pkcs11Key.getN(), pkcs11Key.getE());
			} catch (Throwable t) {
				throw new KeyStoreException(t);
			}
		}
	}

	@Override
	protected boolean swKeyPresent() {
		return this.sw != null;
	}

	@Override
	protected boolean unwrapInfoPresent() {
		return this.unwrapInfo != null;
	}

	/**
	 * Prepares this object to be unwrapped with the given {@link UnwrapInfo}.
	 * 
	 * @param unwrapInfo unwrap information for this object
	 * @param keyParams key parameters
	 * @return reference to self
	 */
	RSAPrivateKey initForUnwrap(UnwrapInfo unwrapInfo, KeyParameters keyParams) {
		this.keyParams = keyParams;
		this.unwrapInfo = unwrapInfo;
		return this;
	}

	/**
	 * Creates an object with key material in software from a key spec.
	 * @param keyParams key parameters
	 * @param keySpec software key spec
	 * @return reference to self
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchProviderException 
	 * @throws NoSuchAlgorithmException 
	 */
	RSAPrivateKey initForImport(KeyParameters keyParams, KeySpec keySpec) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
		this.keyParams = keyParams;
		// try the providers in order: SunRsaSign, IBMJCE, IBMJSSE2
		KeyFactory kf;
		// Failures of the first two providers are swallowed; only the last lookup's exception
		// reaches the caller.
		try {
			kf = KeyFactory.getInstance("RSA", "SunRsaSign");
		} catch (NoSuchProviderException e) {
			kf = null;
		} catch (NoSuchAlgorithmException e) {
			kf = null;
		}
		
		if (kf == null) {			
			try {
				kf = KeyFactory.getInstance("RSA", "IBMJCE");
			} catch (NoSuchProviderException e) {
				kf = null;
			} catch (NoSuchAlgorithmException e) {
				kf = null;
			}
		}
		
		if (kf == null) {
			kf = KeyFactory.getInstance("RSA", "IBMJSSE2");
		}

		// The spec must yield a CRT key, otherwise this cast throws ClassCastException.
		this.sw = (RSAPrivateCrtKey) kf.generatePrivate(keySpec);
		return this;
	}
	
	/**
	 * Creates an object with key material in software.
	 * @param key software key
	 * @return reference to self
	 */
	RSAPrivateKey initForImport(RSAPrivateCrtKey key) {
		this.sw = key;
		return this;
	}

	/**
	 * Prepares this object for generation and links the paired public key to it.
	 * 
	 * @param keyParams key parameters
	 * @param genPublicKey the public key
	 * @param bitSize size to generate
	 * @return reference to self
	 */
	RSAPrivateKey initForGenerate(KeyParameters keyParams, RSAPublicKey genPublicKey, int bitSize){
		this.keyParams = keyParams;
	    this.genPublicKey = genPublicKey; 
	    this.bitSize = bitSize;
	    // Links both keys to each other; genPublicKey must be non-null here even though generate()
	    // tolerates null.
	    genPublicKey.prvKey = this;
		return this;
	}


	@Override
	public BigInteger getPrivateExponent() {
		// Component getters answer only from the software key; a token-backed key returns null
		// because its material stays in the token.
		return this.sw != null? this.sw.getPrivateExponent(): null;
	}


	@Override
	public String getAlgorithm() {
		return "RSA";
	}


	@Override
	public String getFormat() {
		return this.sw != null? this.sw.getFormat(): "PKCS#8";
	}


	@Override
	public byte[] getEncoded() {
		return this.sw != null? this.sw.getEncoded(): null;
	}


	@Override
	public BigInteger getPrimeP() {
		return this.sw != null? this.sw.getPrimeP(): null;
	}


	@Override
	public BigInteger getPrimeQ() {
		return this.sw != null? this.sw.getPrimeQ(): null;
	}


	@Override
	public BigInteger getPrimeExponentP() {
		return this.sw != null? this.sw.getPrimeExponentP(): null;
	}


	@Override
	public BigInteger getPrimeExponentQ() {
		return this.sw != null? this.sw.getPrimeExponentQ(): null;
	}


	@Override
	public BigInteger getCrtCoefficient() {
		return this.sw != null? this.sw.getCrtCoefficient(): null;
	}


	@Override
	public BigInteger getModulus() {
		if (this.sw != null) {
			return this.sw.getModulus();
		} 
		// Modulus and public exponent can also be read from the token; a token read error yields
		// null rather than an exception.
		if (this.pkcs11Key != null) {
			try {
				return this.pkcs11Key.getN();
			} catch (CKException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public BigInteger getPublicExponent() {
		if (this.sw != null) {
			return this.sw.getPublicExponent();
		} 
		if (this.pkcs11Key != null) {
			try {
				return this.pkcs11Key.getE();
			} catch (CKException e) {
				return null;
			}
		}
		return null;
	}
	
	int getBitSize() throws KeyStoreException {
		// 0 means not yet known and the result is cached. Software keys count whole bytes of the
		// modulus, e.g. a 256-byte modulus gives 256 * 8 = 2048. With neither key present, 0 is
		// returned.
		if (this.bitSize == 0) {
			if (this.sw != null) {
				this.bitSize = Utils.bigIntByteSize(this.sw.getModulus()) * 8;
			} else if (this.pkcs11Key != null) {
				try {
					this.bitSize = this.pkcs11Key.getBitSize();
				} catch (CKException e) {
					throw new KeyStoreException(e);
				}
			}
		}
		return this.bitSize;
	}
}
