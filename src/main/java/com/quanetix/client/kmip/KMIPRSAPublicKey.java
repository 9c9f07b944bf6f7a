/*
 * Wraps a KMIP public-key object as an RSA public key handle. getTemplate builds the creation
 * attributes, and importKey sends the key as an X.509 key block in a register request, then
 * returns the handle that readNewObject builds for the new uid. acceptManagedObject parses a key
 * block back into the modulus and exponent fields, which the two getters return as-is.
 */
package com.quanetix.client.kmip;

import com.quanetix.client.ObjectType;
import com.quanetix.client.RSAPublicKeyObject;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.SystemProvider;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.attribute.BoolAttribute;
import com.quanetix.kmip.attribute.EnumAttribute;
import com.quanetix.kmip.attribute.IntAttribute;
import com.quanetix.kmip.attribute.Name;
import com.quanetix.kmip.attribute.TemplateAttribute;
import com.quanetix.kmip.object.ManagedObject;
import com.quanetix.kmip.object.PublicKey;
import com.quanetix.kmip.request.RegisterRequest;
import com.quanetix.provider.KeyParameters;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.ProviderException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class KMIPRSAPublicKey extends KMIPObject implements RSAPublicKeyObject {
    /** The public modulus */
    BigInteger modulus = null;

    /** The public exponent */
    BigInteger publicExponent = null;

    /**
     * Create an RSAPublicKeyObject from a UID
     *
     * @param uid
     *            id of existing public key object.
     */
    KMIPRSAPublicKey(long uid) {
        // The handle type is fixed to RSAPub; the uid identifies an existing object on the KMIP
        // side.
        super(ObjectType.RSAPub, uid);
    }

    @Override
    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    @Override
    void acceptManagedObject(ManagedObject managedObject) {
        PublicKey kmipPublicKey = (PublicKey) managedObject;
        try {
            // The key block is read as an X.509 encoding, the same format importKey sends; a block
            // in another encoding makes generatePublic throw InvalidKeySpecException, rethrown as
            // the unchecked ProviderException.
            X509EncodedKeySpec spec = new X509EncodedKeySpec(kmipPublicKey.keyBlock.buf);

            KeyFactory kf = SystemProvider.KeyFactory.getInstance("RSA");
            RSAPublicKey rsa = (RSAPublicKey) kf.generatePublic(spec);
            // Both fields stay null until this method runs, so the getters return null before
            // then.
            modulus = rsa.getModulus();
            publicExponent = rsa.getPublicExponent();
        } catch (InvalidKeySpecException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Create a template for this object type.
     *
     * @param name
     *            of new object
     * @param kp
     *            parameters for new object
     * @return template to create object
     */
    static TemplateAttribute getTemplate(String name, KeyParameters kp) {
        TemplateAttribute template = new TemplateAttribute();
        // With parameters, a null name falls back to kp.getName() and each permission becomes its
        // own boolean attribute; without parameters, one fixed usage-mask value is sent instead.
        if (kp != null) {
            if (name == null)
                name = kp.getName();
            template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_ENCRYPT, kp.isAllowEncrypt()));
            template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_VERIFY, kp.isAllowVerify()));
            template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_WRAP, kp.isAllowWrap()));
            template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_TRUSTED, kp.isTrusted()));
        } else {
            template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicUsageMask, 22));
        }
        // The algorithm attribute is added in both branches, but Name only when either argument
        // supplied one, so the object can be created unnamed.
        template.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm, KMIP.CryptographicAlgorithm.RSA));
        if (name != null)
            template.attrs.add(new Name(name));
        return template;
    }

    /**
     * Import an RSA public key
     *
     * @param session
     *            to execute command
     * @param name
     *            of key (null if no name)
     * @param keyValue
     *            key to import.
     * @param kp
     *            parameters for new object
     * @return new object
     */
    static KMIPRSAPublicKey importKey(KMIPSession session, String name, RSAPublicKey keyValue, KeyParameters kp) {
        // uid starts at 0, so the finally block logs 0 when register fails before returning an id.
        long uid = 0;
        Log log = Log.func("KMIPRSAPrivateKey.importKey").end();
        try {
            RegisterRequest req = new RegisterRequest();

            req.objectType = KMIP.ObjectType.PublicKey;
            req.template = getTemplate(name, kp);

            PublicKey mo = new PublicKey();
            req.object = mo;
            // The key travels in its X.509 encoding from getEncoded(), matching what
            // acceptManagedObject parses.
            mo.keyBlock.formatType = KMIP.KeyFormatType.X_509;
            mo.keyBlock.buf = keyValue.getEncoded();
            mo.keyBlock.algorithm = KMIP.CryptographicAlgorithm.RSA;

            uid = register(session, req);

            // The returned handle comes from readNewObject for the uid that register just
            // produced.
            return (KMIPRSAPublicKey) readNewObject(ObjectType.RSAPub, session, uid);
        } catch (Exception e) {
            // Failures are logged and then rethrown unchanged, so callers see the original
            // exception.
            log.failed(e);
            throw e;
        } finally {
            log.leavePrint().logHex("UID", uid).end();
        }
    }
}
