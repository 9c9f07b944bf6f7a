/*
 * Creates EC-PRF keys. getNewTemplate turns an optional name and KeyParameters into PKCS#11
 * attributes. generate adds the partition's groups to them, calls C_GenerateKey and wraps the new
 * handle, and the constructor reads the object's attributes through the session.
 */
package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.CK_ATTRIBUTE;
import com.evderex.cryptoki.CK_MECHANISM;
import com.evderex.cryptoki.Library;
import com.quanetix.client.ECPRFKey;
import com.quanetix.client.ObjectType;
import com.quanetix.provider.KeyParameters;

import java.security.ProviderException;
import java.util.ArrayList;

/** PKCS#11 EC-PRF key */
public class PKCS11ECPRFKey extends PKCS11Object implements ECPRFKey {

    /** Package constructor, for use by {@link #generate(PKCS11Session, String, KeyParameters)} */
    PKCS11ECPRFKey(PKCS11Session session, int handle) {
        super(ObjectType.ECPrf, handle);

        // read loads the object's attributes through the given session, so the session must be
        // usable during construction.
        read(session);
    }

    /** Get a template with the relevant parameters for this key. Used to generate a new key. */
    static ArrayList<CK_ATTRIBUTE> getNewTemplate(String name, KeyParameters kp) {
        // An explicit name wins, and otherwise the name from the key parameters is used.
        if (name == null && kp != null)
            name = kp.getName();

        ArrayList<CK_ATTRIBUTE> template = new ArrayList<>();
        try {
            // With null parameters the key is a token object, and otherwise kp.isToken decides.
            template.add(new CK_ATTRIBUTE(CKA_TOKEN, kp == null || kp.isToken()));
            template.add(new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY));
            template.add(new CK_ATTRIBUTE(CKA_KEY_TYPE, DYCKK_ADV_PRF));
            if (name != null)
                template.add(new CK_ATTRIBUTE(CKA_ID, PKCS11Object.strToId(name)));
            if (kp != null) {
                // Each usage attribute is added only when the parameters mark it as set, and
                // otherwise the token's default applies.
                if (kp.isSetEncrypt()) template.add(new CK_ATTRIBUTE(CKA_ENCRYPT, kp.isAllowEncrypt()));
                if (kp.isSetDecrypt()) template.add(new CK_ATTRIBUTE(CKA_DECRYPT, kp.isAllowDecrypt()));
                if (kp.isSetDerive()) template.add(new CK_ATTRIBUTE(CKA_DERIVE, kp.isAllowDerive()));
                // makeExportLevel can throw CKR_Exception, which is rethrown as a
                // ProviderException.
                makeExportLevel(template, kp);
            }
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
        return template;
    }

    /** Generate a new EC-PRF key object */
    static PKCS11ECPRFKey generate(PKCS11Session session, String name, KeyParameters kp) {
        try {
            ArrayList<CK_ATTRIBUTE> template = getNewTemplate(name, kp);
            PKCS11Object.setGroups(session.getPartition(), template);

            // Key generation takes no mechanism parameter, and all key properties come from the
            // template.
            int handle = Library.C_GenerateKey(session.getHandle(), new CK_MECHANISM(DYCKM_PRF_KEY_GEN), PKCS11Object.getAttrs(template));
            return new PKCS11ECPRFKey(session, handle);
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }
}
