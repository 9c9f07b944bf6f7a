/*
 * Builds a PKCS#11 mechanism from the cipher settings inherited from CipherOper and uses it to
 * encrypt, decrypt, wrap and unwrap through Library calls on the session handle and key handle.
 * The mechanism is built once and cached until reset. The session's operation-in-progress flag
 * records whether an Encrypt or Decrypt Init has run. checkCipher calls Init only while that flag
 * is clear, so a run of update calls shares one Init, and the final or single-part calls clear the
 * flag. Wrapping or unwrapping raw bytes goes through a temporary session-only generic secret.
 */
package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_AES_CTR_PARAMS;
import com.evderex.cryptoki.CK_ATTRIBUTE;
import com.evderex.cryptoki.CK_CCM_PARAMS;
import com.evderex.cryptoki.CK_CHACHA20_PARAMS;
import com.evderex.cryptoki.CK_GCM_PARAMS;
import com.evderex.cryptoki.CK_MECHANISM;
import com.evderex.cryptoki.CK_RSA_PKCS_OAEP_PARAMS;
import com.evderex.cryptoki.CK_SALSA20_CHACHA20_POLY1305_PARAMS;
import com.evderex.cryptoki.CK_SESSION_HANDLE;
import com.evderex.cryptoki.DYCK_AES_SIV_PARAMS;
import com.evderex.cryptoki.DYCK_FPE_PARAMS;
import com.evderex.cryptoki.DYCK_SPE_PARAMS;
import com.evderex.cryptoki.Library;
import com.quanetix.client.CipherOper;
import com.quanetix.client.KeyObject;
import com.quanetix.client.ObjectType;
import com.quanetix.common.Converter;
import com.quanetix.provider.KeyParameters;

import java.security.ProviderException;
import java.util.ArrayList;

import static com.evderex.cryptoki.CK.*;

public final class PKCS11CipherOper extends CipherOper {

	/**
	 * Cached mechanism, where null means not yet built; checkMechanism fills it and reset clears
	 * it.
	 */
	private CK_MECHANISM mechanism = null;

	/** Convenience private method to return the key handle from {@link #keyObject} */
	private int getKeyHandle() { return ((PKCS11Object) keyObject).handle; }

	/** Convenience private method to return the session handle from {@link #session} */
	private CK_SESSION_HANDLE getSessionHandle() { return ((PKCS11Session) session).getHandle(); }

	/** Convenience private method to mark the start of operation */
	private void markOperationStarted() { ((PKCS11Session) session).setOperationInProgress(true); }
	/** Convenience private method to mark the end of operation */
	private void markOperationFinished() { ((PKCS11Session) session).setOperationInProgress(false); }

	@Override
	public void reset() {
		// Dropping the cache before the base reset makes the next operation rebuild the mechanism
		// from the settings current at that time, such as a new IV.
		mechanism = null;
		super.reset();
	}

	/**
	 * Returns at once while a mechanism is cached, so settings changed after the first build have
	 * no effect until reset.
	 */
	private void checkMechanism() {
		if (mechanism != null)
			return;

		Object parameter = null;
		ObjectType objectType = ((PKCS11Object) keyObject).objectType;
		// The mechanism number depends on the mode, the key's object type and the padding
		// together.
		int mech = mode.getPkcs11Mech(objectType, padding);

		switch (mech) {
			// mechanisms without parameters
			case DYCKM_OPE: case CKM_RSA_PKCS: case CKM_RSA_X_509:
			case CKM_DES_ECB: case CKM_DES3_ECB: case CKM_AES_ECB:
				break;

			case CKM_RSA_PKCS_OAEP:
				CK_RSA_PKCS_OAEP_PARAMS oaepParams = new CK_RSA_PKCS_OAEP_PARAMS();
				// The OAEP label becomes the source data, and the message hash and MGF hash come
				// from two separate settings.
				oaepParams.pSourceData = oaepLabel;
				oaepParams.hashAlg = hashType.getPkcs11Mech();
				oaepParams.mgf = mgfHashType.getPkcs11Mgf();
				parameter = oaepParams;
				break;

			case CKM_AES_GCM:
				CK_GCM_PARAMS gcmParams = new CK_GCM_PARAMS();
				gcmParams.pIv = iv;
				gcmParams.pAAD = auth;
				// tagLen is in bytes and GCM takes bits, so a 16-byte tag gives 128.
				gcmParams.ulTagBits = tagLen * 8;
				parameter = gcmParams;
				break;

			case CKM_AES_CCM:
				CK_CCM_PARAMS ccmParams = new CK_CCM_PARAMS();
				ccmParams.pAAD = auth;
				ccmParams.pNonce = iv;
				// CCM needs the total data length before any data is processed, so dataLen must be
				// set before the first call; here the MAC length stays in bytes.
				ccmParams.ulDataLen = dataLen;
				ccmParams.ulMACLen = tagLen;
				parameter = ccmParams;
				break;

			// mechanisms taking the IV as their parameter
			case DYCKM_AES_XTS: case CKM_DES_CBC: case CKM_DES_CBC_PAD:
			case CKM_DES3_CBC: case CKM_DES3_CBC_PAD: case CKM_DES_OFB64: case CKM_DES_CFB64:
			case CKM_AES_CBC: case CKM_AES_CBC_PAD:
			case CKM_AES_OFB: case CKM_AES_CFB128: case CKM_AES_KEY_WRAP: case CKM_AES_KEY_WRAP_KWP:
				// For each of these modes the raw IV byte array itself is the mechanism parameter.
				parameter = iv;
				break;

			case CKM_AES_CTR:
				CK_AES_CTR_PARAMS ctrParams = new CK_AES_CTR_PARAMS();
				// The counter occupies the low 32 bits of the counter block, which starts as the
				// IV.
				ctrParams.ulCounterBits = 32;
				ctrParams.cb = iv;
				parameter = ctrParams;
				break;

			case DYCKM_AES_SIV:
				DYCK_AES_SIV_PARAMS sivParams = new DYCK_AES_SIV_PARAMS();
				// A null or empty SIV auth list leaves pAuthData unset, and otherwise each entry
				// is copied into the array in list order.
				if (siv_auth != null && !siv_auth.isEmpty()) {
					sivParams.pAuthData = new byte[siv_auth.size()][];
					siv_auth.toArray(sivParams.pAuthData);
				}
				parameter = sivParams;
				break;

			case DYCKM_FPE:
				DYCK_FPE_PARAMS fpeParams = new DYCK_FPE_PARAMS();
				fpeParams.ulMode = fpeMode;
				// A null format stays null instead of failing on toCharArray.
				fpeParams.pFormat = (fpeFormat == null) ? null : fpeFormat.toCharArray();
				fpeParams.ulMaxLen = fpeMaxLen;
				parameter = fpeParams;
				break;

			case DYCKM_SPE:
				DYCK_SPE_PARAMS speParams = new DYCK_SPE_PARAMS();
				speParams.ulBits = speBits;
				parameter = speParams;
				break;

			case CKM_CHACHA20:
				CK_CHACHA20_PARAMS chacha20Params = new CK_CHACHA20_PARAMS();
				chacha20Params.pNonce = iv;
				parameter = chacha20Params;
				break;

			case CKM_CHACHA20_POLY1305:
				CK_SALSA20_CHACHA20_POLY1305_PARAMS polyParams = new CK_SALSA20_CHACHA20_POLY1305_PARAMS();
				polyParams.pNonce = iv;
				polyParams.pAAD = auth;
				parameter = polyParams;
				break;

			default:
				// An unknown mechanism throws before anything is cached, so a later call tries
				// again.
				throw new ProviderException("Unsupported cipher mechanism");
		}

		mechanism = new CK_MECHANISM(mech, parameter);
	}

	private void checkCipher() {
		// The flag lives on the session, so an Init done by an earlier call on this session is
		// reused rather than repeated.
		if (((PKCS11Session) session).isOperationInProgress())
			return;

		try {
			checkMechanism();
			// encMode picks which Init is called, and the same cached mechanism serves both
			// directions.
			if (encMode) {
				Library.C_EncryptInit(getSessionHandle(), mechanism, getKeyHandle());
			}
			else {
				Library.C_DecryptInit(getSessionHandle(), mechanism, getKeyHandle());
			}
			// The flag is set only after Init succeeds, so a failed Init leaves it clear.
			markOperationStarted();
		} catch (CKR_Exception e) {
			throw new ProviderException(e);
		}
	}

	protected byte[] hwUpdateEnc(byte[] in) {
		try {
			checkCipher();
			// Only the first update call triggers Init, and later updates continue the same
			// operation.
			return Library.C_EncryptUpdate(getSessionHandle(), in);
		} catch (CKR_Exception e) {
			throw new ProviderException(e);
		}
	}

	protected byte[] hwFinalEnc(byte[] in) {
		// With no mechanism built, no update call has run, so the whole input goes through the
		// single-part C_Encrypt path.
		if (mechanism == null)
			return hwEnc(in, false);

		try {
			checkCipher();
			byte[] out1 = null;
			// Trailing input is fed through an update first, and null or empty input skips it.
			if (in != null && in.length > 0)
				out1 = hwUpdateEnc(in);
			byte[] out2 = Library.C_EncryptFinal(getSessionHandle());
			markOperationFinished();
			// out1 stays null when there was no trailing input, and the update output comes before
			// the final output.
			return Converter.concat(out1, out2);
		} catch (CKR_Exception e) {
			throw new ProviderException(e);
		}
	}

	protected byte[] hwEnc(byte[] in, boolean wrapPurpose) {
		try {
			byte[] out = null;
			// Ordinary encryption takes the single-part C_Encrypt path after Init.
			if (!wrapPurpose) {
				checkCipher();
				out = Library.C_Encrypt(getSessionHandle(), in);
			} else {
				// The wrap path needs only the mechanism, because C_WrapKey takes it directly
				// without an Init.
				checkMechanism();
				// temporary non-sensitive generic secret holding the data to wrap
				CK_ATTRIBUTE attrs[] = {
						new CK_ATTRIBUTE(CKA_TOKEN, false),
						new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY),
						new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GENERIC_SECRET),
						new CK_ATTRIBUTE(CKA_SENSITIVE, false),
						new CK_ATTRIBUTE(CKA_VALUE, in)
				};
				// The input becomes the value of a session-only, non-sensitive generic secret, so
				// the wrap mechanism can encrypt it as a key.
				int tempHandle = Library.C_CreateObject(getSessionHandle(), attrs);
				// The flag is set while the temporary object exists, and the outer finally clears
				// it.
				markOperationStarted();
				try {
					out = Library.C_WrapKey(getSessionHandle(), mechanism, getKeyHandle(), tempHandle);
				} finally {
					// The temporary object is destroyed whether the wrap succeeds or throws.
					Library.C_DestroyObject(getSessionHandle(), tempHandle);
				}
			}
			return out;
		} catch (CKR_Exception e) {
			throw new ProviderException(e);
		} finally {
			// C_Encrypt and C_WrapKey leave no operation active, whether they succeed or fail.
			markOperationFinished();
		}
	}

	protected byte[] hwUpdateDec(byte[] in) {
		try {
			// Only the first update triggers C_DecryptInit, and later updates continue the same
			// operation.
			checkCipher();
			return Library.C_DecryptUpdate(getSessionHandle(), in);
		} catch (CKR_Exception e) {
			throw new ProviderException(e);
		}
	}

	protected byte[] hwFinalDec(byte[] in) {
		// With no mechanism built, the whole input goes through the single-part C_Decrypt path
		// instead.
		if (mechanism == null)
			return hwDec(in, false);

		try {
			checkCipher();
			byte[] out1 = null;
			// Trailing ciphertext is fed through an update first, and null or empty input skips
			// it.
			if (in != null && in.length > 0)
				out1 = hwUpdateDec(in);
			byte[] out2 = Library.C_DecryptFinal(getSessionHandle());
			return Converter.concat(out1, out2);
		} catch (CKR_Exception e) {
			throw new ProviderException(e);
		} finally {
			// A failed C_DecryptFinal (e.g. a wrong tag) has ended the operation too.
			markOperationFinished();
		}
	}

	protected byte[] hwDec(byte[] in, boolean unwrapPurpose) {
		try {
			byte[] out = null;
			if (!unwrapPurpose) {
				checkCipher();
				out = Library.C_Decrypt(getSessionHandle(), in);
			} else {
				// The unwrap path needs only the mechanism, with no DecryptInit.
				checkMechanism();
				// unwrap into a temporary non-sensitive generic secret and read back its value
				CK_ATTRIBUTE template[] = { new CK_ATTRIBUTE(CKA_TOKEN, false),
						new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY),
						new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GENERIC_SECRET),
						new CK_ATTRIBUTE(CKA_SENSITIVE, false) };
				// The input is unwrapped into a session-only, non-sensitive generic secret so that
				// its value can be read back in plain form.
				int tempHandle = Library.C_UnwrapKey(getSessionHandle(), mechanism, getKeyHandle(), in, template);
				markOperationStarted();
				CK_ATTRIBUTE valueAttr[] = { new CK_ATTRIBUTE(CKA_VALUE) };
				try {
					// The value is read before the object is destroyed, and the finally destroys
					// it even if the read fails.
					Library.C_GetAttributeValue(getSessionHandle(), tempHandle, valueAttr);
				} finally {
					Library.C_DestroyObject(getSessionHandle(), tempHandle);
				}
				// The unwrapped bytes come from the value attribute that C_GetAttributeValue
				// filled in.
				out = (byte[]) valueAttr[0].pValue;
			}
			return out;
		} catch (CKR_Exception e) {
			throw new ProviderException(e);
		} finally {
			// C_Decrypt ends the operation even when it fails (a wrong tag or padding).
			markOperationFinished();
		}
	}

	protected byte[] hwWrap(KeyObject wrappedKey) {
		try {
			checkMechanism();
			// The existing key is wrapped directly by its handle, so no temporary object is
			// needed.
			byte[] out = Library.C_WrapKey(getSessionHandle(), mechanism, getKeyHandle(), ((PKCS11Object) wrappedKey).handle);
			markOperationFinished();
			return out;
		} catch (CKR_Exception e) {
			throw new ProviderException(e);
		}
	}

	protected KeyObject hwUnwrap(byte[] in, String name, ObjectType type, KeyParameters kp) {
		try {
			checkMechanism();

			// The new key's attributes come from the name, the type and the key parameters, built
			// by PKCS11Object.
			ArrayList<CK_ATTRIBUTE> template = PKCS11Object.getNewTemplate(name, type, kp);
			int unwrappedKeyHandle = Library.C_UnwrapKey(getSessionHandle(), mechanism, getKeyHandle(), in, PKCS11Object.getAttrs(template));
			markOperationFinished();

			// newObject wraps the new handle in the class matching the requested type, using this
			// operation's session.
			return (KeyObject) PKCS11Object.newObject(type, (PKCS11Session) session, unwrappedKeyHandle);
		} catch (CKR_Exception e) {
			throw new ProviderException(e);
		}
	}
}
