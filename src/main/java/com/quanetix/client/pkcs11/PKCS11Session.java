/*
 * Wraps one open PKCS#11 session on a partition and acts as the entry point for creating and
 * finding key and certificate objects. A session is opened through open, handed back to its
 * partition by release, and ended by close. Each generate, import and locate method delegates to a
 * static method of the matching object class. It passes this session so that the new object can be
 * created and its attributes read back through it. Signature operations set and clear the
 * operationInProgress flag around their token calls.
 */
package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_SESSION_HANDLE;
import com.evderex.cryptoki.Library;
import com.quanetix.client.BaseObject;
import com.quanetix.client.CertObject;
import com.quanetix.client.ECPRFKey;
import com.quanetix.client.ECPrivateKeyObject;
import com.quanetix.client.EDPrivateKeyObject;
import com.quanetix.client.LocateParams;
import com.quanetix.client.ObjectType;
import com.quanetix.client.Partition;
import com.quanetix.client.RSAPrivateKeyObject;
import com.quanetix.client.RSAPublicKeyObject;
import com.quanetix.client.SecretKeyObject;
import com.quanetix.client.Session;
import com.quanetix.client.XDHPrivateKeyObject;
import com.quanetix.common.crypto.EC;
import com.quanetix.common.crypto.EDDSA;
import com.quanetix.common.crypto.XDH;
import com.quanetix.provider.KeyParameters;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

public final class PKCS11Session extends Session {
    private final PKCS11Partition partition;
    /**
     * Set to null by close; after that the session keeps its partition but has no token handle.
     */
    private CK_SESSION_HANDLE handle;

    static PKCS11Session open(PKCS11Partition partition, int slotId) throws CKR_Exception {
        // Opens the session in read-write mode, which token object creation requires; a failure
        // propagates as CKR_Exception.
        CK_SESSION_HANDLE session = Library.C_OpenSession(slotId,
                Library.CKF_SERIAL_SESSION | Library.CKF_RW_SESSION);
        return new PKCS11Session(partition, session);
    }

    /**
     * Raised by signature operations after their init call and cleared when the operation ends, so
     * holders of the session can tell that it is in the middle of an operation.
     */
    private boolean operationInProgress = false;

    public boolean isOperationInProgress() {
        return operationInProgress;
    }

    public void setOperationInProgress(boolean operationInProgress) {
        this.operationInProgress = operationInProgress;
    }

    public CK_SESSION_HANDLE getHandle() {
        return handle;
    }

    private PKCS11Session(PKCS11Partition partition, CK_SESSION_HANDLE handle) {
        this.partition = partition;
        this.handle = handle;
    }

    /**
     * Errors from C_CloseSession are ignored. The handle is cleared in every case, so a second
     * call skips the library entirely.
     */
    void close() {
        if (handle != null) {
            try {
                Library.C_CloseSession(handle);
            } catch (CKR_Exception e) {
            }
        }
        handle = null;
    }

    @Override
    public Partition getPartition() {
        return partition;
    }

    @Override
    public void release() {
        // Hands the session back to its partition instead of closing it.
        partition.releaseSession(this);
    }

    /**
     * Every factory method below delegates to the object class for its key type and passes this
     * session, which is used both to create the object and to read it back.
     */
    @Override
    public SecretKeyObject generateSecretKey(String name, ObjectType type, int bitSize, KeyParameters kp) {
        return PKCS11SecretKey.generate(this, name, type, bitSize, kp);
    }

    @Override
    public ECPRFKey generateEcprfKey(String name, KeyParameters kp) {
        return PKCS11ECPRFKey.generate(this, name, kp);
    }

    @Override
    public SecretKeyObject importSecretKey(String name, ObjectType type, byte[] keyValue, KeyParameters kp) {
        return PKCS11SecretKey.importKey(this, name, type, keyValue, kp);
    }

    @Override
    public EDPrivateKeyObject generateEddsaKey(String name, EDDSA.Curve curve, KeyParameters kp) {
        return PKCS11EDPrivateKey.generate(this, name, curve, kp);
    }

    @Override
    public XDHPrivateKeyObject generateXdhKey(String name, XDH.Curve curve, KeyParameters kp) {
        return PKCS11XDHPrivateKey.generate(this, name, curve, kp);
    }

    @Override
    public EDPrivateKeyObject importEddsaKey(String name, EDDSA.Key prvKey, boolean proprietary, KeyParameters kp) {
        return PKCS11EDPrivateKey.importKey(this, name, prvKey, proprietary, kp);
    }

    @Override
    public XDHPrivateKeyObject importXdhKey(String name, XDH.Key prvKey, KeyParameters kp) {
        return PKCS11XDHPrivateKey.importKey(this, name, prvKey, kp);
    }

    @Override
    public RSAPrivateKeyObject generateRsaKey(String name, int bitSize, KeyParameters kp) {
        return PKCS11RSAPrivateKey.generate(this, name, bitSize, kp);
    }

    @Override
    public RSAPrivateKeyObject importRsaKey(String name, RSAPrivateCrtKey keyValue, KeyParameters kp) {
        // RSA private keys are imported from their CRT form.
        return PKCS11RSAPrivateKey.importKey(this, name, keyValue, kp);
    }

    @Override
    public ECPrivateKeyObject generateEcKey(String name, EC.Curve curve, KeyParameters kp) {
        return PKCS11ECPrivateKey.generate(this, name, curve, kp);
    }

    @Override
    public RSAPublicKeyObject importPubRsaKey(String name, RSAPublicKey keyValue, KeyParameters kp) {
        // Only a public key goes to the token through this method, and the result is a public key
        // object.
        return PKCS11RSAPublicKey.importKey(this, name, keyValue, kp);
    }

    @Override
    public ECPrivateKeyObject importEcKey(String name, ECPrivateKey keyValue, KeyParameters kp) {
        return PKCS11ECPrivateKey.importKey(this, name, keyValue, kp);
    }

    @Override
    public CertObject importCert(String name, X509Certificate cert) {
        return PKCS11Cert.importCert(this, name, cert);
    }

    @Override
    public BaseObject locateObject(LocateParams params) {
        // locateObject yields a single object and locateObjects a list; both search through this
        // session.
        return PKCS11Object.locateObject(this, params);
    }

    @Override
    public ArrayList<BaseObject> locateObjects(LocateParams params) {
        return PKCS11Object.locateObjects(this, params);
    }
}
