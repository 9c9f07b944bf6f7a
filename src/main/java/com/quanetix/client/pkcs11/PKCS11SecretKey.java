/*
 * Creates symmetric keys in the PKCS#11 token, either by generation or by importing a raw value,
 * and reads a key's value back. Both creation paths share getNewTemplate, which sets the token
 * flag, class, key type, an optional ID, and any usage flags and export level from the key
 * parameters. Each path then adds partition groups before calling the library. The returned handle
 * is wrapped in a new object whose constructor reads its attributes from the token through the
 * given session.
 */
package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_ATTRIBUTE;
import com.evderex.cryptoki.CK_MECHANISM;
import com.evderex.cryptoki.Library;
import com.quanetix.client.ObjectType;
import com.quanetix.client.SecretKeyObject;
import com.quanetix.provider.KeyParameters;

import java.security.ProviderException;
import java.util.ArrayList;

public final class PKCS11SecretKey extends PKCS11Object implements SecretKeyObject {

    PKCS11SecretKey(ObjectType objectType, PKCS11Session session, int handle) {
        super(objectType, handle);
        read(session);
    }

    static ArrayList<CK_ATTRIBUTE> getNewTemplate(String name, ObjectType type, KeyParameters kp) {
        if (name == null && kp != null) {
            name = kp.getName();
        }
        ArrayList<CK_ATTRIBUTE> t = new ArrayList<>();
        try {
            // Creates a token object unless kp is given and its isToken returns false; with no
            // parameters the key is a token object.
            t.add(new CK_ATTRIBUTE(CKA_TOKEN, (kp == null || kp.isToken())));
            t.add(new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY));
            // The key type comes from the object type, so this one template serves every
            // ObjectType that supplies a PKCS#11 key type.
            t.add(new CK_ATTRIBUTE(CKA_KEY_TYPE, type.getPkcs11KeyType()));
            if (name != null) {
                t.add(new CK_ATTRIBUTE(CKA_ID, strToId(name)));
            }
            if (kp != null) {
                if (kp.isSetSign()) {
                    t.add(new CK_ATTRIBUTE(CKA_SIGN, kp.isAllowSign()));
                }
                if (kp.isSetVerify()) {
                    t.add(new CK_ATTRIBUTE(CKA_VERIFY, kp.isAllowVerify()));
                }
                if (kp.isSetEncrypt()) {
                    t.add(new CK_ATTRIBUTE(CKA_ENCRYPT, kp.isAllowEncrypt()));
                }
                if (kp.isSetDecrypt()) {
                    t.add(new CK_ATTRIBUTE(CKA_DECRYPT, kp.isAllowDecrypt()));
                }
                if (kp.isSetWrap()) {
                    t.add(new CK_ATTRIBUTE(CKA_WRAP, kp.isAllowWrap()));
                }
                if (kp.isSetUnwrap()) {
                    t.add(new CK_ATTRIBUTE(CKA_UNWRAP, kp.isAllowUnwrap()));
                }
                if (kp.isSetDerive()) {
                    t.add(new CK_ATTRIBUTE(CKA_DERIVE, kp.isAllowDerive()));
                }
                if (kp.isSetTrusted()) {
                    t.add(new CK_ATTRIBUTE(CKA_TRUSTED, kp.isTrusted()));
                }
                // Adds the export-level attributes from kp; this is reached only when parameters
                // are given.
                makeExportLevel(t, kp);
            }
            return t;
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }

    static PKCS11SecretKey generate(PKCS11Session session, String name, ObjectType type,
                                    int bitSize, KeyParameters kp) {
        try {
            ArrayList<CK_ATTRIBUTE> t = getNewTemplate(name, type, kp);
            setGroups(session.getPartition(), t);

            // No length is passed for DES and 3DES. For other types the bit size is converted to
            // bytes; for example, bitSize 256 gives a CKA_VALUE_LEN of 32.
            if (type != ObjectType.DES3 && type != ObjectType.DES) {
                t.add(new CK_ATTRIBUTE(CKA_VALUE_LEN, bitSize / 8));
            }
            // The generation mechanism also comes from the object type.
            int handle = Library.C_GenerateKey(session.getHandle(),
                    new CK_MECHANISM(type.getPkcs11GenMech()), getAttrs(t));
            return new PKCS11SecretKey(type, session, handle);
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }

    static PKCS11SecretKey importKey(PKCS11Session session, String name, ObjectType type,
                                     byte[] keyValue, KeyParameters kp) {
        try {
            ArrayList<CK_ATTRIBUTE> t = getNewTemplate(name, type, kp);
            // The raw key bytes become the CKA_VALUE of the new object.
            t.add(new CK_ATTRIBUTE(CKA_VALUE, keyValue));
            setGroups(session.getPartition(), t);
            int handle = Library.C_CreateObject(session.getHandle(), getAttrs(t));
            return new PKCS11SecretKey(type, session, handle);
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }

    public byte[] getValue(PKCS11Session session) {
        try {
            // A template with one attribute and no value; C_GetAttributeValue stores the token's
            // answer in pValue.
            CK_ATTRIBUTE[] t = {new CK_ATTRIBUTE(CKA_VALUE)};
            // The object handle is inherited from the base class, while the session is supplied by
            // the caller.
            Library.C_GetAttributeValue(session.getHandle(), handle, t);
            return (byte[]) t[0].pValue;
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }
}
