/*
 * Represents an RSA private key held on a PKCS#11 token, and creates such keys by generating them
 * on the token or by importing CRT key material. The two read-template overrides extend the
 * superclass's attribute list with the modulus and the public exponent, then take those values
 * back at the matching positions. When the token gives no uid (zero), one is derived from the
 * modulus. getNewTemplate builds the attributes shared by both creation paths: storage, class, key
 * type, an optional id, usage flags and the export level. generate and importKey add groups to
 * that template and make the token object, then wrap its handle in a new instance, and library
 * errors come back as ProviderException.
 */
package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_ATTRIBUTE;
import com.evderex.cryptoki.CK_MECHANISM;
import com.evderex.cryptoki.Library;
import com.quanetix.client.Client;
import com.quanetix.client.ObjectType;
import com.quanetix.client.RSAPrivateKeyObject;
import com.quanetix.provider.KeyParameters;

import java.math.BigInteger;
import java.security.ProviderException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;

/**
 * RSA private key on the token; modulus and public exponent are read when the object is
 * constructed.
 */
public final class PKCS11RSAPrivateKey extends PKCS11Object implements RSAPrivateKeyObject {
    /**
     * Both fields are set by acceptReadTemplate; they stay null if no read has filled them.
     */
    private BigInteger modulus = null;
    private BigInteger publicExponent = null;

    PKCS11RSAPrivateKey(PKCS11Session session, int handle) {
        super(ObjectType.RSAPrv, handle);
        read(session);
    }

    @Override
    protected void getReadTemplate(ArrayList<CK_ATTRIBUTE> t) {
        // The superclass attributes go first, so the two added here follow them in this order;
        // acceptReadTemplate relies on that order.
        super.getReadTemplate(t);
        t.add(new CK_ATTRIBUTE(CKA_MODULUS));
        t.add(new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT));
    }

    @Override
    protected int acceptReadTemplate(CK_ATTRIBUTE[] attrs) throws CKR_Exception {
        // index is the first slot after the superclass's own attributes, so the modulus is at
        // index and the exponent at index + 1; the return value points past both.
        int index = super.acceptReadTemplate(attrs);
        modulus = (BigInteger) attrs[index + 0].pValue;
        publicExponent = (BigInteger) attrs[index + 1].pValue;
        // a token without DYCKA_UID: the uid is the one derived from the key
        if (uid == 0)
            uid = Client.getRsaUid(modulus);
        return index + 2;
    }

    @Override
    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    /**
     * An explicit name wins over the name in kp. Without kp the key may sign, decrypt and unwrap.
     */
    static ArrayList<CK_ATTRIBUTE> getNewTemplate(String name, KeyParameters kp) {
        // For example, name null and a kp named "k1" gives a CKA_ID built from "k1"; if both are
        // null, no CKA_ID is added.
        if (name == null && kp != null) {
            name = kp.getName();
        }
        ArrayList<CK_ATTRIBUTE> t = new ArrayList<>();
        try {
            // With a null kp, the key is a token object and may sign, decrypt and unwrap.
            t.add(new CK_ATTRIBUTE(CKA_TOKEN, kp == null || kp.isToken()));
            t.add(new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY));
            t.add(new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA));
            if (name != null) {
                t.add(new CK_ATTRIBUTE(CKA_ID, strToId(name)));
            }
            t.add(new CK_ATTRIBUTE(CKA_SIGN, kp == null || kp.isAllowSign()));
            t.add(new CK_ATTRIBUTE(CKA_DECRYPT, kp == null || kp.isAllowDecrypt()));
            t.add(new CK_ATTRIBUTE(CKA_UNWRAP, kp == null || kp.isAllowUnwrap()));
            if (kp != null) {
                makeExportLevel(t, kp);
            }
            return t;
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }

    static PKCS11RSAPrivateKey generate(PKCS11Session session, String name, int bitSize, KeyParameters kp) {
        try {
            ArrayList<CK_ATTRIBUTE> t = getNewTemplate(name, kp);
            setGroups(session.getPartition(), t);
            // The public half is a session object (CKA_TOKEN false) with exponent F4 (65537), and
            // its modulus is bitSize bits long.
            CK_ATTRIBUTE[] tPub = new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(CKA_TOKEN, false),
                new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY),
                new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA),
                new CK_ATTRIBUTE(CKA_MODULUS_BITS, bitSize),
                new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, RSAKeyGenParameterSpec.F4)
            };
            // keyHandles[0] is the public key, only needed for the generation.
            int[] keyHandles = Library.C_GenerateKeyPair(session.getHandle(),
                    new CK_MECHANISM(CKM_RSA_PKCS_KEY_PAIR_GEN), tPub, getAttrs(t));
            // Only the private key, keyHandles[1], is kept; the public key object is removed right
            // after generation.
            Library.C_DestroyObject(session.getHandle(), keyHandles[0]);
            return new PKCS11RSAPrivateKey(session, keyHandles[1]);
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }

    static PKCS11RSAPrivateKey importKey(PKCS11Session session, String name, RSAPrivateCrtKey keyValue, KeyParameters kp) {
        try {
            ArrayList<CK_ATTRIBUTE> t = getNewTemplate(name, kp);
            setGroups(session.getPartition(), t);
            // The CRT components come after the template and group attributes, so the key is
            // created with its full value in a single C_CreateObject call.
            t.add(new CK_ATTRIBUTE(CKA_MODULUS, keyValue.getModulus()));
            t.add(new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, keyValue.getPublicExponent()));
            t.add(new CK_ATTRIBUTE(CKA_PRIVATE_EXPONENT, keyValue.getPrivateExponent()));
            t.add(new CK_ATTRIBUTE(CKA_PRIME_1, keyValue.getPrimeP()));
            t.add(new CK_ATTRIBUTE(CKA_PRIME_2, keyValue.getPrimeQ()));
            t.add(new CK_ATTRIBUTE(CKA_EXPONENT_1, keyValue.getPrimeExponentP()));
            t.add(new CK_ATTRIBUTE(CKA_EXPONENT_2, keyValue.getPrimeExponentQ()));
            t.add(new CK_ATTRIBUTE(CKA_COEFFICIENT, keyValue.getCrtCoefficient()));
            int handle = Library.C_CreateObject(session.getHandle(), getAttrs(t));
            // The constructor reads the new object back, so the modulus, the public exponent and
            // the uid come from the token itself.
            return new PKCS11RSAPrivateKey(session, handle);
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }
}
