/*
 * Performs signing on the token, and for some key types performs verification by loading the
 * public key into the token; it extends the generic signature operation. hwSign chooses the
 * PKCS#11 mechanism from the signature mode, runs C_SignInit and C_Sign with the key object's
 * handle, and adapts the input and output to that mechanism. The EdDSA and Schnorr verifiers
 * create a temporary session public key, verify with it, and destroy it, and they turn an
 * invalid-signature error into a false result. The session's operation flag is raised after each
 * init and cleared when the operation ends.
 */
package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_ATTRIBUTE;
import com.evderex.cryptoki.CK_MECHANISM;
import com.evderex.cryptoki.CK_RSA_PKCS_PSS_PARAMS;
import com.evderex.cryptoki.CK_SESSION_HANDLE;
import com.evderex.cryptoki.Library;
import com.quanetix.client.SignatureMode;
import com.quanetix.client.SignatureOper;
import com.quanetix.common.Converter;
import com.quanetix.common.crypto.EC;
import com.quanetix.common.crypto.EDDSA;
import com.quanetix.provider.UBEDPublicKey;

import java.security.ProviderException;
import java.security.interfaces.ECPublicKey;

import static com.evderex.cryptoki.CK.*;

public final class PKCS11SignatureOper extends SignatureOper {

    /**
     * keyObject and session are inherited from SignatureOper and must be PKCS#11 types; otherwise
     * these casts throw ClassCastException.
     */
    private int getKeyHandle() {
        return ((PKCS11Object) keyObject).handle;
    }

    private CK_SESSION_HANDLE getSessionHandle() {
        return ((PKCS11Session) session).getHandle();
    }

    private void markOperationStarted() {
        ((PKCS11Session) session).setOperationInProgress(true);
    }

    private void markOperationFinished() {
        ((PKCS11Session) session).setOperationInProgress(false);
    }

    /**
     * Builds the mechanism for the current mode; only PSS carries a parameter object.
     */
    private CK_MECHANISM getMechanism() {
        int mech = mode.getPkcs11Mech();
        Object parameter = null;
        switch (mech) {
            case CKM_RSA_PKCS_PSS: {
                CK_RSA_PKCS_PSS_PARAMS pss = new CK_RSA_PKCS_PSS_PARAMS();
                // The PSS salt length, message hash and mask-generation hash all come from fields
                // of the base operation.
                pss.sLen = pssSaltLen;
                pss.hashAlg = hashType.getPkcs11Mech();
                pss.mgf = mgfHashType.getPkcs11Mgf();
                parameter = pss;
                break;
            }
            case CKM_RSA_PKCS:
                break; // no parameter
            case CKM_ECDSA:
                break; // no parameter
            case DYCKM_EDDSA:
                // non-proprietary EdDSA keys use the standard mechanism
                if (!((PKCS11EDPrivateKey) keyObject).proprietary) {
                    mech = CKM_EDDSA;
                }
                break;
            default:
                // Any other mechanism is rejected before the token is called.
                throw new ProviderException("Unsupported signature mechanism");
        }
        return new CK_MECHANISM(mech, parameter);
    }

    @Override
    protected byte[] hwSign(byte[] in) {
        try {
            CK_MECHANISM mechanism = getMechanism();
            Library.C_SignInit(getSessionHandle(), mechanism, getKeyHandle());
            markOperationStarted();
            // With plain CKM_RSA_PKCS and a hash type set, the hash type's OID bytes are prepended
            // to the input before signing; with no hash type, the input is signed as given.
            if (mechanism.mechanism == CKM_RSA_PKCS) {
                if (hashType != null) {
                    in = Converter.concat(hashType.getOid(), in);
                }
            }
            byte[] out = Library.C_Sign(getSessionHandle(), in);
            // ECDSA output from the token is converted to DER by the key's curve.
            if (mechanism.mechanism == CKM_ECDSA) {
                EC.Curve curve = ((PKCS11ECPrivateKey) keyObject).getCurve();
                out = curve.sigBinToDer(out);
            }
            markOperationFinished();
            return out;
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Returns true for a valid signature and false on CKR_SIGNATURE_INVALID; any other token error
     * becomes a ProviderException. reset runs in every case.
     */
    private boolean verifyEddsa(PKCS11Partition partition, EDDSA.Key pubKey, byte[] sig) {
        // Create temporary object in HSM for public key and perform pkcs11 verification
        int tempHandle;
        boolean ok = false;
        try {
            // Replaces the operation's session with one acquired from the given partition.
            session = partition.acquireSession();
            CK_SESSION_HANDLE sessionHandle = ((PKCS11Session) session).getHandle();
            // CKA_TOKEN false makes this a session object, so the public key is not stored
            // persistently on the token.
            tempHandle = Library.C_CreateObject(sessionHandle, new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(CKA_TOKEN, false),
                    new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY),
                    new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_EC_EDWARDS),
                    new CK_ATTRIBUTE(CKA_EC_PARAMS, pubKey.getCurve().oid),
                    new CK_ATTRIBUTE(CKA_EC_POINT, pubKey.getPublicDER())
            });
            markOperationStarted();
            try {
                Library.C_VerifyInit(sessionHandle, new CK_MECHANISM(CKM_EDDSA), tempHandle);
                // The data verified is the operation's buffered input from getBufferBytes, not a
                // parameter of this method.
                Library.C_Verify(sessionHandle, getBufferBytes(), sig);
                ok = true;
            } finally {
                // C_Verify ends the operation whatever its result; the temporary object goes too.
                Library.C_DestroyObject(getSessionHandle(), tempHandle);
                markOperationFinished();
            }
        } catch (CKR_Exception e) {
            if (e.errorCode != CKR_SIGNATURE_INVALID) {
                throw new ProviderException(e);
            }
        } finally {
            reset();
        }
        return ok;
    }

    /**
     * Follows the same flow as verifyEddsa, but with an EC public key on EC.P256k and the
     * DYCKM_SCHNORR mechanism; the result and error handling are the same.
     */
    public boolean verifySchnorr(PKCS11Partition partition, ECPublicKey pubKey, byte[] sig) {
        // Create temporary object in HSM for public key and perform pkcs11 verification
        int tempHandle;
        boolean ok = false;
        try {
            session = partition.acquireSession();
            CK_SESSION_HANDLE sessionHandle = ((PKCS11Session) session).getHandle();
            tempHandle = Library.C_CreateObject(sessionHandle, new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(CKA_TOKEN, false),
                    new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY),
                    new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_EC),
                    new CK_ATTRIBUTE(CKA_EC_PARAMS, EC.P256k.oid),
                    new CK_ATTRIBUTE(CKA_EC_POINT, EC.P256k.toDer(pubKey.getW()))
            });
            markOperationStarted();
            try {
                Library.C_VerifyInit(sessionHandle,
                        new CK_MECHANISM(DYCKM_SCHNORR), tempHandle);
                Library.C_Verify(sessionHandle, getBufferBytes(), sig);
                ok = true;
            } finally {
                Library.C_DestroyObject(getSessionHandle(), tempHandle);
                markOperationFinished();
            }
        } catch (CKR_Exception e) {
            if (e.errorCode != CKR_SIGNATURE_INVALID) {
                throw new ProviderException(e);
            }
        } finally {
            reset();
        }
        return ok;
    }

    @Override
    public boolean verify(byte[] in, byte[] signature) {
        // EdDSA public key given without a software signature: verify in the HSM
        if (this.mode == SignatureMode.EDDSA &&
                super.swSignature == null && super.verifyKey instanceof UBEDPublicKey) {
            UBEDPublicKey pub = (UBEDPublicKey) super.verifyKey;
            return verifyEddsa((PKCS11Partition) pub.partition, pub.edKey, signature);
        }
        return super.verify(in, signature);
    }
}
