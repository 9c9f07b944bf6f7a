/*
 * Represents an RSA public key object stored in the PKCS#11 token and creates such objects by
 * import. The constructor reads the object's attributes back through read(session).
 * getReadTemplate appends requests for the modulus and public exponent after the base class's
 * requests, and acceptReadTemplate consumes them at the index the base class returns, so the two
 * overrides must keep the same order. importKey builds a creation template with getNewTemplate,
 * adds partition groups and the key material, creates the object with C_CreateObject, and wraps
 * the returned handle.
 */
package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_ATTRIBUTE;
import com.evderex.cryptoki.Library;
import com.quanetix.client.ObjectType;
import com.quanetix.client.RSAPublicKeyObject;
import com.quanetix.common.Converter;
import com.quanetix.provider.KeyParameters;

import java.math.BigInteger;
import java.security.ProviderException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

public class PKCS11RSAPublicKey extends PKCS11Object implements RSAPublicKeyObject {
    /**
     * Filled in from the token when the object is read; null until acceptReadTemplate runs.
     */
    private BigInteger modulus = null;
    private BigInteger publicExponent = null;

    PKCS11RSAPublicKey(PKCS11Session session, int handle) {
        super(ObjectType.RSAPub, handle);
        read(session);
    }

    @Override
    protected void getReadTemplate(ArrayList<CK_ATTRIBUTE> t) {
        super.getReadTemplate(t);
        // The order here must match the indices in acceptReadTemplate: the modulus at index, the
        // exponent at index + 1.
        t.add(new CK_ATTRIBUTE(CKA_MODULUS));
        t.add(new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT));
    }

    @Override
    protected int acceptReadTemplate(CK_ATTRIBUTE[] attrs) throws CKR_Exception {
        int index = super.acceptReadTemplate(attrs);
        // The base class returns the position of the first attribute it did not consume, so index
        // points at the modulus requested above.
        modulus = (BigInteger) attrs[index + 0].pValue;
        publicExponent = (BigInteger) attrs[index + 1].pValue;
        // Returns the next free position so that a subclass could append its own attributes after
        // these two.
        return index + 2;
    }

    // RSAPublicKeyObject interface
    @Override
    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    static ArrayList<CK_ATTRIBUTE> getNewTemplate(String name, KeyParameters kp) {
        // An explicit name takes precedence over the name in kp; with neither, no CKA_ID is set.
        if (name == null && kp != null) {
            name = kp.getName();
        }
        ArrayList<CK_ATTRIBUTE> t = new ArrayList<>();
        try {
            // Public keys are always created as token objects here, whereas the secret key
            // template lets kp choose.
            t.add(new CK_ATTRIBUTE(CKA_TOKEN, true));
            t.add(new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY));
            t.add(new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA));
            if (name != null) {
                t.add(new CK_ATTRIBUTE(CKA_ID, strToId(name)));
            }
            if (kp != null) {
                // Each usage flag is written only if kp marks it as set, so an unset flag is left
                // to the token's default.
                if (kp.isSetTrusted()) {
                    t.add(new CK_ATTRIBUTE(CKA_TRUSTED, kp.isTrusted()));
                }
                if (kp.isSetVerify()) {
                    t.add(new CK_ATTRIBUTE(CKA_VERIFY, kp.isAllowVerify()));
                }
                if (kp.isSetEncrypt()) {
                    t.add(new CK_ATTRIBUTE(CKA_ENCRYPT, kp.isAllowEncrypt()));
                }
                if (kp.isSetWrap()) {
                    t.add(new CK_ATTRIBUTE(CKA_WRAP, kp.isAllowWrap()));
                }

            }
            return t;
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }

    public static RSAPublicKeyObject importKey(PKCS11Session session, String name,
                                               RSAPublicKey keyValue, KeyParameters kp) {
        try {
            // The byte width for serializing the modulus; for example, a 2048-bit modulus gives
            // 2048 / 8 = 256.
            int keySize = keyValue.getModulus().bitLength() / 8;
            ArrayList<CK_ATTRIBUTE> t = getNewTemplate(name, kp);
            setGroups(session.getPartition(), t);
            t.add(new CK_ATTRIBUTE(CKA_MODULUS, Converter.bigNumToBin(keyValue.getModulus(), keySize)));
            t.add(new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, Converter.bigNumToBin(keyValue.getPublicExponent())));
            // C_CreateObject returns the new object's handle, and the constructor then reads the
            // stored attributes back through the same session.
            int keyHandle = Library.C_CreateObject(session.getHandle(), getAttrs(t));
            return new PKCS11RSAPublicKey(session, keyHandle);
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }

    @Override
    public long getReplacedUid() {
        return replacedUid;
    }
}
