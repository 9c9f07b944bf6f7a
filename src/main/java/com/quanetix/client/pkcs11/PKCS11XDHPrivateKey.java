/*
 * Represents an XDH private key on a Montgomery curve held in the token, created by generation or
 * by import, and caches its public key. The constructor reads the object back: getReadTemplate
 * requests the curve parameters and the public point after the base attributes, and
 * acceptReadTemplate finds the curve by its OID and decodes the point into pubKey. generate asks
 * the token for a key pair with a session public key, destroys that public key, and keeps only the
 * private one.
 */
package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_ATTRIBUTE;
import com.evderex.cryptoki.CK_MECHANISM;
import com.evderex.cryptoki.Library;
import com.quanetix.client.ObjectType;
import com.quanetix.client.XDHPrivateKeyObject;
import com.quanetix.common.crypto.XDH;
import com.quanetix.provider.KeyParameters;

import java.security.ProviderException;
import java.util.ArrayList;

public class PKCS11XDHPrivateKey extends PKCS11Object implements XDHPrivateKeyObject {
    /**
     * Set by acceptReadTemplate from the private object's own CKA_EC_POINT, not from a separate
     * public object.
     */
    private XDH.Key pubKey;

    PKCS11XDHPrivateKey(PKCS11Session session, int handle) {
        super(ObjectType.XDHPrv, handle);
        read(session);
    }

    @Override
    public XDH.Key getPublicKey() {
        return pubKey;
    }

    @Override
    protected void getReadTemplate(ArrayList<CK_ATTRIBUTE> t) {
        super.getReadTemplate(t);
        // The order here must match the indices in acceptReadTemplate: parameters at index, point
        // at index + 1.
        t.add(new CK_ATTRIBUTE(CKA_EC_PARAMS));
        t.add(new CK_ATTRIBUTE(CKA_EC_POINT));
    }

    @Override
    protected int acceptReadTemplate(CK_ATTRIBUTE[] attrs) throws CKR_Exception {
        int index = super.acceptReadTemplate(attrs);
        byte[] oid = (byte[]) attrs[index + 0].pValue;
        byte[] point = (byte[]) attrs[index + 1].pValue;
        // Only curves that XDH.Curve finds by OID are accepted; an unknown curve makes the read,
        // and therefore the constructor, fail.
        XDH.Curve curve = XDH.Curve.find(oid);
        if (curve == null) {
            throw new ProviderException("XDH curve is not supported");
        }
        // The point is decoded from its DER form as stored in CKA_EC_POINT.
        pubKey = XDH.Key.newPublicFromDer(curve, point);
        return index + 2;
    }

    static ArrayList<CK_ATTRIBUTE> getNewTemplate(String name, KeyParameters kp) {
        if (name == null && kp != null) {
            name = kp.getName();
        }
        ArrayList<CK_ATTRIBUTE> t = new ArrayList<>();
        try {
            // A token object unless kp asks for a session object, as for EC keys.
            t.add(new CK_ATTRIBUTE(CKA_TOKEN, kp == null || kp.isToken()));
            t.add(new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY));
            // The curve itself goes in CKA_EC_PARAMS, which importKey adds to this template and
            // generate puts on the public template.
            t.add(new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_EC_MONTGOMERY));
            if (name != null) {
                t.add(new CK_ATTRIBUTE(CKA_ID, strToId(name)));
            }
            if (kp != null) {
                // Derive is the only usage flag this template takes from kp.
                if (kp.isSetDerive()) {
                    t.add(new CK_ATTRIBUTE(CKA_DERIVE, kp.isAllowDerive()));
                }
                makeExportLevel(t, kp);
            }
            return t;
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }

    static PKCS11XDHPrivateKey importKey(PKCS11Session session, String name,
                                         XDH.Key prvKey, KeyParameters kp) {
        try {
            ArrayList<CK_ATTRIBUTE> t = getNewTemplate(name, kp);
            setGroups(session.getPartition(), t);
            // The curve OID and the private value bytes complete the template for C_CreateObject.
            t.add(new CK_ATTRIBUTE(CKA_EC_PARAMS, prvKey.getCurve().oid));
            t.add(new CK_ATTRIBUTE(CKA_VALUE, prvKey.getPrivate()));
            int keyHandle = Library.C_CreateObject(session.getHandle(), getAttrs(t));
            return new PKCS11XDHPrivateKey(session, keyHandle);
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }

    static PKCS11XDHPrivateKey generate(PKCS11Session session, String name, XDH.Curve curve,
                                        KeyParameters kp) {
        try {
            ArrayList<CK_ATTRIBUTE> t = getNewTemplate(name, kp);
            setGroups(session.getPartition(), t);
            ArrayList<CK_ATTRIBUTE> tPub = new ArrayList<>();
            // A session object, because it is destroyed right after generation.
            tPub.add(new CK_ATTRIBUTE(CKA_TOKEN, false));
            tPub.add(new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY));
            tPub.add(new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_EC_MONTGOMERY));
            tPub.add(new CK_ATTRIBUTE(CKA_EC_PARAMS, curve.oid));
            // The code takes the public key handle at index 0 and the private key handle at index
            // 1.
            int[] keyHandles = Library.C_GenerateKeyPair(session.getHandle(),
                    new CK_MECHANISM(CKM_EC_MONTGOMERY_KEY_PAIR_GEN), getAttrs(tPub),
                    getAttrs(t));
            // The constructor later reads the public point from the private object itself, so the
            // public object is not kept.
            Library.C_DestroyObject(session.getHandle(), keyHandles[0]); // Destroy auxiliary public key
            return new PKCS11XDHPrivateKey(session, keyHandles[1]);
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }
}
