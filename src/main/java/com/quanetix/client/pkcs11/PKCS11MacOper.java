/*
 * Computes a MAC on the token with the PKCS#11 sign functions. The mechanism is chosen from the
 * key's object type and the hash type, and C_SignInit runs on first use. After that, data goes
 * through C_SignUpdate and C_SignFinal, or through a single C_Sign. The mechanism field shows
 * whether init has run, and the session is flagged as busy from a successful init until the final
 * call.
 */
package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_MECHANISM;
import com.evderex.cryptoki.CK_SESSION_HANDLE;
import com.evderex.cryptoki.Library;
import com.quanetix.client.MacOper;
import com.quanetix.client.ObjectType;

import java.security.ProviderException;

public final class PKCS11MacOper extends MacOper {

	/**
	 * Null until checkMechanism succeeds; reset or a failed C_SignInit sets it back to null, which
	 * makes the next call initialise again.
	 */
	CK_MECHANISM mechanism = null;

	private int getKeyHandle() {
		return ((PKCS11Object)keyObject).handle;
	}

	private CK_SESSION_HANDLE getSessionHandle() {
		return ((PKCS11Session)session).getHandle();
	}

	private void markOperationStarted() {
		((PKCS11Session)session).setOperationInProgress(true);
	}

	private void markOperationFinished() {
		((PKCS11Session)session).setOperationInProgress(false);
	}

	public void reset() {
		mechanism = null;
		super.reset();
	}

	private void checkMechanism() {

		if (mechanism != null)
			return;

		try {

			Object parameter = null;

			ObjectType objectType = ((PKCS11Object)keyObject).objectType;
			// getPkcs11 maps object type and hash type to a mechanism code, which is then checked
			// against the codes below.
			int mech = mode.getPkcs11(objectType, hashType);

			switch (mech) {

			// The codes listed here take no mechanism parameter.
			case 545:
			case 593:
			case 609:
			case 625:
			case 689:
			case 705:
			case 721:
			case 914:
			case 915:
			case 916:
			case 917:
			case 4234:

				break;
			// these mechanisms take the IV as parameter
			case -2147451232:
			case 4238:
				parameter = iv;
				break;

			// Any other code is refused before init, so no sign operation is opened for it.
			default:
				throw new ProviderException("Unsupported MAC mechanism");
			}

			// The mechanism is stored before C_SignInit and cleared again if init throws, so a later
			// call retries init.
			mechanism = new CK_MECHANISM(mech, parameter);

			Library.C_SignInit(getSessionHandle(), mechanism, getKeyHandle());

			// The session is flagged only after init succeeds.
			markOperationStarted();

		} catch (CKR_Exception pex) {
			mechanism = null;
			throw new ProviderException(pex);
		}
	}

	@Override
	protected void hwUpdateMac(byte[] in) {

		try {

			checkMechanism();

			Library.C_SignUpdate(getSessionHandle(), in);

		} catch (CKR_Exception pex) {
			throw new ProviderException(pex);
		}
	}

	@Override
	protected byte[] hwFinalMac(byte[] in) {

		// With no prior update no operation is open, so the whole input is MACed in one C_Sign.
		if (mechanism == null)
			return hwMac(in);

		try {

			checkMechanism();

			// Trailing input is fed as one more update, and null or empty input is skipped.
			if (in != null && in.length != 0)
				hwUpdateMac(in);

			byte[] out = Library.C_SignFinal(getSessionHandle());

			markOperationFinished();

			return out;

		} catch (CKR_Exception pex) {
			throw new ProviderException(pex);
		}
	}

	@Override
	protected byte[] hwMac(byte[] in) {

		try {

			checkMechanism();

			byte[] out = Library.C_Sign(getSessionHandle(), in);

			markOperationFinished();

			return out;

		} catch (CKR_Exception pex) {
			throw new ProviderException(pex);
		}
	}
}
