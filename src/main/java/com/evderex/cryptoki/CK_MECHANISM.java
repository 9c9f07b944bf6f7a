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
		case -2147451391:
			if(!(this.pParameter instanceof DYCK_AES_SIV_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		/* no parameter */
		case -2147451390:
		case -2147451374:
		case -2147451371:
		case -2147451359:
		case -2147451358:
		case -2147451326:
		case -2147451311:
		case -2147451310:
		case -2147451263:
		case -2147451232:
		case 0:
		case 1:
		case 3:
		case 6:
		case 64:
		case 65:
		case 66:
		case 305:
		case 306:
		case 544:
		case 545:
		case 592:
		case 593:
		case 608:
		case 609:
		case 624:
		case 625:
		case 848:
		case 914:
		case 915:
		case 916:
		case 917:
		case 4160:
		case 4161:
		case 4162:
		case 4164:
		case 4165:
		case 4166:
		case 4183:
		case 4224:
		case 4225:
			// These mechanisms take no parameter, so any non-null value is rejected.
			if(this.pParameter != null) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		case -2147451375:
			if(!(this.pParameter instanceof DYCK_PRF_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;
		case -2147451372:
			if(!(this.pParameter instanceof DYCK_FPE_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;
		case -2147451370:
			if(!(this.pParameter instanceof DYCK_SPE_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;
		case -2147451369:
			if(!(this.pParameter instanceof DYCK_NIST_KDF_CMAC_CTR_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		/* parameter type is: byte[] */
		case -2147451327:
		case 307:
		case 310:
		case 312:
		case 336:
		case 338:
		case 4226:
		case 4229:
		case 4238:
		case 8452:
		case 8455:
			// A null parameter fails the instanceof test, so these mechanisms need a byte array
			// and reject null.
			if(!(this.pParameter instanceof byte[])) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		// The parameter is optional here, but if given it must be DYCK_DERIVE_ECDSA_BIP_PARAMS.
		case -2147451296:
			if(this.pParameter != null) {
				if(!(this.pParameter instanceof DYCK_DERIVE_ECDSA_BIP_PARAMS)) {
					throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
				}
			}
			break;

		 /* parameter type is: CK_RSA_PKCS_OAEP_PARAMS */
		case 9:
			if(!(this.pParameter instanceof CK_RSA_PKCS_OAEP_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		/* parameter type is: CK_RSA_PKCS_PSS_PARAMS */
		case 13:
		case 14:
		case 67:
		case 68:
		case 69:
			if(!(this.pParameter instanceof CK_RSA_PKCS_PSS_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		/* parameter type is: Integer (Java Object Integer) */
		case 546:
		case 594:
		case 610:
		case 626:
			// Only a boxed Integer passes; Long or Short values are rejected even if their value
			// fits.
			if(!(this.pParameter instanceof Integer)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		/* parameter type is: CK_KEY_DERIVATION_STRING_DATA */
		case 866:
		case 867:
			if(!(this.pParameter instanceof CK_KEY_DERIVATION_STRING_DATA)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		/* parameter type is: CK_ECDH1_DERIVE_PARAMS */
		case 4176:
			if(!(this.pParameter instanceof CK_ECDH1_DERIVE_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;
		case 4230:
			if(!(this.pParameter instanceof CK_AES_CTR_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;
		case 4231:
			if(!(this.pParameter instanceof CK_GCM_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;
		case 4232:
			if(!(this.pParameter instanceof CK_CCM_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;
		case 4646:
			if(!(this.pParameter instanceof CK_CHACHA20_PARAMS)) {
				throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
			}
			break;

		case 8457:
		case 8459:
			if(this.pParameter != null) {
				// if not null pParameter must be byte[]
				if(!(this.pParameter instanceof byte[])) {
					throw new CKR_Exception(CKR.CKR_MECHANISM_PARAM_INVALID);
				}
			}
			break;

		/* parameter type is: CK_SALSA20_CHACHA20_POLY1305_PARAMS */
		case 16417:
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
