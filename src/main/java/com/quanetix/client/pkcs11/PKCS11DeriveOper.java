/*
 * Runs key derivation through PKCS#11. The PRF or ECDH mechanism is built from the settings
 * inherited from DeriveOper and passed to C_DeriveKey. hwDerive returns the raw derived bytes by
 * deriving into a temporary session secret and reading its value. hwDeriveKey keeps the result as
 * a PKCS11SecretKey. When the operation was built with a caller's session, each derivation sets
 * the session field back to null afterwards.
 */
package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_ATTRIBUTE;
import com.evderex.cryptoki.CK_ECDH1_DERIVE_PARAMS;
import com.evderex.cryptoki.CK_MECHANISM;
import com.evderex.cryptoki.CK_SESSION_HANDLE;
import com.evderex.cryptoki.DYCK_PRF_PARAMS;
import com.evderex.cryptoki.Library;
import com.quanetix.client.DeriveOper;
import com.quanetix.client.ObjectType;
import com.quanetix.client.SecretKeyObject;
import com.quanetix.common.crypto.EC;
import com.quanetix.provider.KeyParameters;

import java.security.ProviderException;
import java.util.ArrayList;

import static com.evderex.cryptoki.CK.*;

/** PKCS#11 implementation of {@link DeriveOper} */
public final class PKCS11DeriveOper extends DeriveOper {

    /** Constructor for a derivation operation */
    public PKCS11DeriveOper() {
    }

    /** Constructor for derivation operation to use a given session */
    public PKCS11DeriveOper(PKCS11Session session) {
        // Marks the session as caller-supplied, so both derive methods set the field to null once
        // they have finished.
        isExternalSession = true;
        this.session = session;
    }

    private boolean isExternalSession = false;

    /** Convenience private method to return the key handle from {@link #keyObject} */
    private int getKeyHandle() {
        return ((PKCS11Object) keyObject).handle;
    }

    /** Convenience private method to return the session handle from {@link #session} */
    private CK_SESSION_HANDLE getSessionHandle() {
        return ((PKCS11Session) session).getHandle();
    }

    /** Convenience private method to mark the start of operation */
    private void markOperationStarted() {
        ((PKCS11Session) session).setOperationInProgress(true);
    }
    /** Convenience private method to mark the end of operation */
    private void markOperationFinished() {
        ((PKCS11Session) session).setOperationInProgress(false);
    }

    /** Internal method to return the {@link CK_MECHANISM} for a derivation operation */
    private CK_MECHANISM getMechanism() {
        Object parameter = null;
        // Only the mode chooses the mechanism here, unlike ciphers, where the key type and padding
        // also count.
        int mech = mode.getPkcs11Mech();

        switch (mech) {
            case DYCKM_PRF: {
                DYCK_PRF_PARAMS p = new DYCK_PRF_PARAMS();
                // resultLen also becomes the secret length in the PRF parameters, and when it is
                // nonzero hwDerive adds it as the value length.
                p.ulPurpose = prfPurpose;
                p.pTweak = prfTweak;
                p.ulSecretLen = resultLen;
                parameter = p;
                break;
            }

            case CKM_ECDH1_DERIVE: {
                CK_ECDH1_DERIVE_PARAMS p = new CK_ECDH1_DERIVE_PARAMS();
                // ECDH needs the key to be a PKCS11ECPrivateKey, or the cast throws
                // ClassCastException; its curve DER-encodes the peer's public point.
                EC.Curve c = ((PKCS11ECPrivateKey) keyObject).getCurve();
                p.pPublicData = c.toDer(ecdhPubKey);
                // CKD_NULL applies no KDF, so the raw shared secret is derived.
                p.kdf = CKD_NULL;
                parameter = p;
                break;
            }

            default:
                throw new ProviderException("Unsupported derivation mechanism");
        }

        // Built afresh on every call, so settings changed between derivations take effect.
        return new CK_MECHANISM(mech, parameter);
    }

    @Override
    protected byte[] hwDerive() {
        try {
            // derive into a temporary non-sensitive generic secret and read back its value
            ArrayList<CK_ATTRIBUTE> template = new ArrayList<>();
            template.add(new CK_ATTRIBUTE(CKA_TOKEN, false));
            template.add(new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY));
            template.add(new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GENERIC_SECRET));
            template.add(new CK_ATTRIBUTE(CKA_SENSITIVE, false));
            // A zero resultLen adds no value length and leaves the length to the mechanism.
            if (resultLen != 0)
                template.add(new CK_ATTRIBUTE(CKA_VALUE_LEN, resultLen));
            PKCS11Object.setGroups(session.getPartition(), template);

            // The base key is read from the key handle, and the result is a session-only,
            // non-sensitive generic secret so that its value can be read.
            int tempHandle = Library.C_DeriveKey(getSessionHandle(), getMechanism(), getKeyHandle(), PKCS11Object.getAttrs(template));
            markOperationStarted();
            CK_ATTRIBUTE valueAttr[] = { new CK_ATTRIBUTE(CKA_VALUE) };
            try {
                // The finally destroys the temporary object and clears the flag even when the read
                // fails.
                Library.C_GetAttributeValue(getSessionHandle(), tempHandle, valueAttr);
            } finally {
                Library.C_DestroyObject(getSessionHandle(), tempHandle);
                markOperationFinished();
            }
            // The value was already read, so setting the field to null only affects later use of
            // this operation.
            if (isExternalSession)
                session = null;
            return (byte[]) valueAttr[0].pValue;
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }

    @Override
    protected SecretKeyObject hwDeriveKey(ObjectType objectType, String name, KeyParameters kp) {
        try {
            // The template comes from PKCS11SecretKey for the requested type, and no partition
            // groups are added here, unlike in hwDerive.
            ArrayList<CK_ATTRIBUTE> template = PKCS11SecretKey.getNewTemplate(name, objectType, kp);
            int derivedKeyHandle = Library.C_DeriveKey(getSessionHandle(), getMechanism(), getKeyHandle(), PKCS11Object.getAttrs(template));
            // The derived key stays on the token and is wrapped by handle with the same session.
            PKCS11SecretKey derivedKey = new PKCS11SecretKey(objectType, (PKCS11Session) session, derivedKeyHandle);
            if (isExternalSession)
                session = null;
            return derivedKey;
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }
}
