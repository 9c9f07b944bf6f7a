package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKSecretKey;
import com.evderex.pkcs11.CK_ATTRIBUTE;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

import javax.crypto.spec.SecretKeySpec;

/**
 * A handle for a PKCS#11 secret key object. These handles have an embedded reference to the
 * corresponding PKCS#11 object which contains the real key material.
 * <p>
 * This object can hold a software {@link SecretKeySpec} key before a PKCS#11 object is associated to it.
 */
public class SecretKey extends DYKey implements javax.crypto.SecretKey {
	private static final long serialVersionUID = 1L;

	// handle to the PKCS#11 object
	CKSecretKey pkcs11Key = null;

	// bit size
	int bitSize = 0;
	// PKCS#11 key type: 31 AES, 21 DES3, 16 generic secret (Hmac), vendor-defined values for AESXTS and AESSIV
	private int keyType = -1;
	// software key
	private javax.crypto.SecretKey sw = null;
	// parameters to generate, map to a PKCS#11 key
	private KeyParameters keyParams = null;
	// parameters needed to unwrap the object
	private UnwrapInfo unwrapInfo = null;

	/**
	 * Constructor
	 */
	SecretKey() {}

	/**
	 * Constructor
	 * 
	 * @param pkcs11Key reference to the underlying PKCS#11 object
	 */
	SecretKey(CKSecretKey pkcs11Key) {
		this.pkcs11Key = pkcs11Key;
	}

	@Override
	protected CKSecretKey getPkcs11Key() {
		return pkcs11Key;
	}


	@Override
	protected boolean swKeyPresent() {
		return this.sw != null;
	}


	@Override
	protected boolean unwrapInfoPresent() {
		return this.unwrapInfo != null;
	}

	@Override
	protected void unwrap(String alias) throws KeyStoreException {
		// The keyType from initForUnwrap goes into the unwrap template together with the alias and
		// the policy.
		CK_ATTRIBUTE[] t = CKSecretKey.getUnwrapTemplate(alias, KeyParameters.toPolicy(this.keyParams), this.keyType);
		this.pkcs11Key = this.unwrapInfo.unwrap(CKSecretKey.class, t);
		// Cleared only after a successful unwrap, so unwrapInfoPresent() turns false.
		this.unwrapInfo = null; 
	}

	@Override
	protected void create(KeyStore store, String alias) throws KeyStoreException {
		try {
			// Requires a software key from initForImport; its raw bytes become the value of the
			// new token object.
			this.pkcs11Key = CKSecretKey.create(store.slot, alias, KeyParameters.toPolicy(this.keyParams), this.keyType, sw.getEncoded());
		} catch (CKException e) {
			throw new KeyStoreException(e);
		}		
	}


	@Override
	protected void generate(KeyStore store, String alias) throws KeyStoreException {
		try {
			this.pkcs11Key = CKSecretKey.generate(store.slot, alias, KeyParameters.toPolicy(this.keyParams), this.keyType, this.bitSize);
		} catch (CKException e) {
			throw new KeyStoreException(e);
		}
	}

	/**
	 * Prepares this object to be unwrapped with the given {@link UnwrapInfo}.
	 * 
	 * @param unwrapInfo unwrap information for this object
	 * @param keyType key type
	 * @param keyParams key parameters
	 * @return reference to self
	 */
	SecretKey initForUnwrap(UnwrapInfo unwrapInfo, int keyType, KeyParameters keyParams) {
		this.keyParams = keyParams;
		this.unwrapInfo = unwrapInfo;
		this.keyType = keyType;
		return this;
	}
	
	/**
	 * Creates an object with key material in software.
	 * @param keyParams key parameters
	 * @param keyType key type, -1 to derive it from the key spec algorithm
	 * @param keySpec software key
	 * @return reference to self
	 * @throws KeyStoreException 
	 */
	SecretKey initForImport(KeyParameters keyParams, int keyType, SecretKeySpec keySpec) throws KeyStoreException {
		String alg = keySpec.getAlgorithm();
		int algKeyType = -1;
		// Names here are matched case-sensitively and cover only AES, DESede and Hmac, unlike
		// algToKeyType.
		if (alg.equals("AES")) {
			algKeyType = 31;
		} else if (alg.equals("DESede")) {
			algKeyType = 21;
		} else if (alg.equals("Hmac")) {
			algKeyType = 16;
		}
		// An explicit keyType wins over the algorithm and is not compared with it; without one, an
		// unrecognised algorithm is refused.
		if (keyType == -1) {
			keyType = algKeyType;
		}
		if (keyType == -1) {
			throw new KeyStoreException("Unsupported key type");
		}
		this.sw = keySpec;
		this.keyType = keyType;
		this.keyParams = keyParams;
		// Bit size comes from the raw key length, e.g. a 32-byte AES key gives 32 * 8 = 256.
		this.bitSize = keySpec.getEncoded().length * 8;
		return this;
	}
	
	/**
	 * Prepares this object for generation.
	 * 
	 * @param keyParams key parameters
	 * @param keyType key type
	 * @param genBitSize size
	 * @return reference to self
	 */
	SecretKey initForGenerate(KeyParameters keyParams, int keyType, int genBitSize) {
		this.keyParams = keyParams;
	    this.bitSize = genBitSize;
	    this.keyType = keyType;
		return this;
	}

	int getBitSize() throws KeyStoreException {
		// 0 means not yet known; the size is then read from the token once and cached.
		if (this.bitSize == 0) {
			try {
				this.bitSize = this.pkcs11Key.getBitSize();
			} catch (CKException e) {
				throw new KeyStoreException(e);
			}
		}
		return this.bitSize;
	}


	int getKeyType() throws KeyStoreException {
		// -1 means unknown; the type is then fetched from the token once and cached.
		if (this.keyType == -1) {
			try {
				this.keyType = this.pkcs11Key.getKeyType();
			} catch (CKException e) {
				throw new KeyStoreException(e);
			}
		}
		return this.keyType;
	}


	@Override
	public String getAlgorithm() {
		// A token-backed key whose type was never fetched reads it from the token first.
		if (this.keyType == -1 && this.pkcs11Key != null) {
			try {
				getKeyType();
			} catch (KeyStoreException e) {
				throw new ProviderException(e);
			}
		}
		switch (this.keyType) {
		case 31: return "AES";
		case -2147454715: return "AESXTS";
		case -2147454716: return "AESSIV";
		case 21: return "DESede";
		case 16: return "Hmac";
		}
		return "Unknown";
	}

	
	@Override
	public String getFormat() {
		if (this.sw != null) {
			return this.sw.getFormat();
		} else {
			// Token-backed keys report RAW, matching the raw value that getEncoded reads from the
			// token.
			return "RAW"; 
		}
	}

	
	@Override
	public byte[] getEncoded() {
		if (this.sw != null) {
			return this.sw.getEncoded();
		} else if (this.pkcs11Key != null) {
			try {
				return pkcs11Key.getValue();
			} catch (CKException e) {
				throw new ProviderException(e);
			}
		}
		return null;
	}

	static int algToKeyType(String alg) throws NoSuchAlgorithmException {
		if (alg.equalsIgnoreCase("AES")) {
			return 31;
		} 
		if (alg.equalsIgnoreCase("DESede")) {
			return 21;
		}
		if (alg.equalsIgnoreCase("Hmac")) {
			return 16;
		}
		if (alg.equalsIgnoreCase("AESXTS")) {
			return -2147454715;
		}
		if (alg.equalsIgnoreCase("AESSIV")) {
			return -2147454716;
		}

		throw new NoSuchAlgorithmException("Unsupported algorithm " + alg);
	}
}
