package com.evderex.cryptoki;

/**
 * MECHANISM is a structure that specifies a particular mechanism and any parameters it requires.
 *
 */
public class CK_MECHANISM {
	/**
	 * Mechanism to use
	 */
	public int mechanism;
	/**
	 * Mechanism parameter.<br>
	 * Type of parameter depends on the given mechanism (see {@link #mechanism}).<br>
	 * Possible types are:<br>
	 * <ul>
	 * <li>nothing (no parameter needed): only pass null as parameter (default).</li>
	 * <li>{@link CK_AES_CTR_PARAMS}</li>
	 * <li>{@link CK_CCM_PARAMS}</li>
	 * <li>{@link CK_GCM_PARAMS}</li>
	 * <li>{@link CK_CHACHA20_PARAMS}</li>
	 * <li>{@link CK_SALSA20_CHACHA20_POLY1305_PARAMS}</li>
	 * <li>{@link CK_KEY_DERIVATION_STRING_DATA}</li>
	 * <li>{@link CK_ECDH1_DERIVE_PARAMS}</li>
	 * <li>{@link CK_RSA_PKCS_OAEP_PARAMS}</li>
	 * <li>{@link CK_RSA_PKCS_PSS_PARAMS}</li>
	 * <li>Integer (as Java Object)</li>
	 * <li><code>byte[]</code></li>
	 * </ul>
	 * With {@link CKM} class documentation you can see which one should be used.
	 */
	public Object pParameter;

	/**
	 * Creates CK_MECHANISM using the given ID.<br>
	 * By default parameter will be null.
	 * @param mechanism mechanism ID
	 */
	public CK_MECHANISM(int mechanism) {
		this.mechanism = mechanism;
		this.pParameter = null;
	}

	/**
	 * Initializes a new instance of the '{@link CK_MECHANISM}' class with the given data.
	 * @param mechanism The mechanism (see {@link CKM}).
	 * @param pParameter The mechanism parameter (see above). <br>
	 * If you want no parameters (default) set to <code>null</code>.
	 */
	public CK_MECHANISM(int mechanism, Object pParameter) {
		this.mechanism = mechanism;
		this.pParameter = pParameter;
	}

	/**
	 * Checks only that the parameter has the Java type the mechanism expects and throws
	 * CKR_MECHANISM_PARAM_INVALID otherwise; unlisted mechanisms accept any parameter, null
	 * included.
	 */
	void toNative() throws CKR_Exception {
		switch(this.mechanism) {
		case CK.DYCKM_AES_SIV:
			if(!(this.pParameter instanceof DYCK_AES_SIV_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		/* no parameter */
		case CK.DYCKM_AES_SIV_KEY_GEN:
		case CK.DYCKM_PRF_KEY_GEN:
		case CK.DYCKM_OPE:
		case CK.DYCKM_PASSWORD:
		case CK.DYCKM_PASSWORD_KEY_GEN:
		case CK.DYCKM_AES_XTS_KEY_GEN:
		case CK.DYCKM_LIMA:
		case CK.DYCKM_LIMA_KEY_GEN:
		case CK.DYCKM_EDDSA:
		case CK.DYCKM_DES3_X919_MAC:
		case CK.CKM_RSA_PKCS_KEY_PAIR_GEN:
		case CK.CKM_RSA_PKCS:
		case CK.CKM_RSA_X_509:
		case CK.CKM_SHA1_RSA_PKCS:
		case CK.CKM_SHA256_RSA_PKCS:
		case CK.CKM_SHA384_RSA_PKCS:
		case CK.CKM_SHA512_RSA_PKCS:
		case CK.CKM_DES3_KEY_GEN:
		case CK.CKM_DES3_ECB:
		case CK.CKM_SHA_1:
		case CK.CKM_SHA_1_HMAC:
		case CK.CKM_SHA256:
		case CK.CKM_SHA256_HMAC:
		case CK.CKM_SHA384:
		case CK.CKM_SHA384_HMAC:
		case CK.CKM_SHA512:
		case CK.CKM_SHA512_HMAC:
		case CK.CKM_GENERIC_SECRET_KEY_GEN:
		case CK.CKM_SHA1_KEY_DERIVATION:
		case CK.CKM_SHA256_KEY_DERIVATION:
		case CK.CKM_SHA384_KEY_DERIVATION:
		case CK.CKM_SHA512_KEY_DERIVATION:
		case CK.CKM_EC_KEY_PAIR_GEN:
		case CK.CKM_ECDSA:
		case CK.CKM_ECDSA_SHA1:
		case CK.CKM_ECDSA_SHA256:
		case CK.CKM_ECDSA_SHA384:
		case CK.CKM_ECDSA_SHA512:
		case CK.CKM_EDDSA:
		case CK.CKM_AES_KEY_GEN:
		case CK.CKM_AES_ECB:
			// These mechanisms take no parameter, so any non-null value is rejected.
			if(this.pParameter != null) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		case CK.DYCKM_PRF:
			if(!(this.pParameter instanceof DYCK_PRF_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;
		case CK.DYCKM_FPE:
			if(!(this.pParameter instanceof DYCK_FPE_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;
		case CK.DYCKM_SPE:
			if(!(this.pParameter instanceof DYCK_SPE_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;
		case CK.DYCKM_NIST_KDF_CMAC_CTR:
			if(!(this.pParameter instanceof DYCK_NIST_KDF_CMAC_CTR_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		/* parameter type is: byte[] */
		case CK.DYCKM_AES_XTS:
		case CK.CKM_DES3_CBC:
		case CK.CKM_DES3_CBC_PAD:
		case CK.CKM_DES3_CMAC:
		case CK.CKM_DES_OFB64:
		case CK.CKM_DES_CFB64:
		case CK.CKM_AES_CBC:
		case CK.CKM_AES_CBC_PAD:
		case CK.CKM_AES_GMAC:
		case CK.CKM_AES_OFB:
		case CK.CKM_AES_CFB128:
			// A null parameter fails the instanceof test, so these mechanisms need a byte array
			// and reject null.
			if(!(this.pParameter instanceof byte[])) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		// The parameter is optional here, but if given it must be DYCK_DERIVE_ECDSA_BIP_PARAMS.
		case CK.DYCKM_DERIVE_ECDSA_BIP:
			if(this.pParameter != null) {
				if(!(this.pParameter instanceof DYCK_DERIVE_ECDSA_BIP_PARAMS)) {
					throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
				}
			}
			break;

		 /* parameter type is: CK_RSA_PKCS_OAEP_PARAMS */
		case CK.CKM_RSA_PKCS_OAEP:
			if(!(this.pParameter instanceof CK_RSA_PKCS_OAEP_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		/* parameter type is: CK_RSA_PKCS_PSS_PARAMS */
		case CK.CKM_RSA_PKCS_PSS:
		case CK.CKM_SHA1_RSA_PKCS_PSS:
		case CK.CKM_SHA256_RSA_PKCS_PSS:
		case CK.CKM_SHA384_RSA_PKCS_PSS:
		case CK.CKM_SHA512_RSA_PKCS_PSS:
			if(!(this.pParameter instanceof CK_RSA_PKCS_PSS_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		/* parameter type is: Integer (Java Object Integer) */
		case CK.CKM_SHA_1_HMAC_GENERAL:
		case CK.CKM_SHA256_HMAC_GENERAL:
		case CK.CKM_SHA384_HMAC_GENERAL:
		case CK.CKM_SHA512_HMAC_GENERAL:
			// Only a boxed Integer passes; Long or Short values are rejected even if their value
			// fits.
			if(!(this.pParameter instanceof Integer)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		/* parameter type is: CK_KEY_DERIVATION_STRING_DATA */
		case CK.CKM_CONCATENATE_BASE_AND_DATA:
		case CK.CKM_CONCATENATE_DATA_AND_BASE:
			if(!(this.pParameter instanceof CK_KEY_DERIVATION_STRING_DATA)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		/* parameter type is: CK_ECDH1_DERIVE_PARAMS */
		case CK.CKM_ECDH1_DERIVE:
			if(!(this.pParameter instanceof CK_ECDH1_DERIVE_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;
		case CK.CKM_AES_CTR:
			if(!(this.pParameter instanceof CK_AES_CTR_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;
		case CK.CKM_AES_GCM:
			if(!(this.pParameter instanceof CK_GCM_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;
		case CK.CKM_AES_CCM:
			if(!(this.pParameter instanceof CK_CCM_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;
		case CK.CKM_CHACHA20:
			if(!(this.pParameter instanceof CK_CHACHA20_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		case CK.CKM_AES_KEY_WRAP:
		case CK.CKM_AES_KEY_WRAP_KWP:
			if(this.pParameter != null) {
				// if not null pParameter must be byte[]
				if(!(this.pParameter instanceof byte[])) {
					throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
				}
			}
			break;

		/* parameter type is: CK_SALSA20_CHACHA20_POLY1305_PARAMS */
		case CK.CKM_CHACHA20_POLY1305:
			if(!(this.pParameter instanceof CK_SALSA20_CHACHA20_POLY1305_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;
		// Mechanisms not listed here are passed on without checking their parameter.
		default:
			break;
		};
	}
}
