package com.quanetix.client.kmip;

import com.quanetix.client.Client;
import com.quanetix.client.ObjectType;
import com.quanetix.client.RSAPrivateKeyObject;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.SystemProvider;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.attribute.BoolAttribute;
import com.quanetix.kmip.attribute.EnumAttribute;
import com.quanetix.kmip.attribute.IntAttribute;
import com.quanetix.kmip.attribute.Name;
import com.quanetix.kmip.attribute.TemplateAttribute;
import com.quanetix.kmip.object.ManagedObject;
import com.quanetix.kmip.object.PrivateKey;
import com.quanetix.kmip.request.CreateKeyPairRequest;
import com.quanetix.kmip.request.RegisterRequest;
import com.quanetix.provider.KeyParameters;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.ProviderException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/** KMIP implementation of RSAPrivateKeyObject */
public class KMIPRSAPrivateKey extends KMIPObject implements RSAPrivateKeyObject {
    /** The public modulus */
    private BigInteger modulus = null;

    /** The public exponent */
    private BigInteger publicExponent = null;

    /**
     * Create an RSAPrivateKeyObject from a UID
     *
     * @param uid
     *            id of existing private key object.
     */
    KMIPRSAPrivateKey(long uid) {
        super(ObjectType.RSAPrv, uid);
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

        if (kp != null) {
            // An explicit name argument takes precedence over the name in kp.
            if (name == null)
                name = kp.getName();
            template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_DECRYPT, kp.isAllowDecrypt()));
            template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_SIGN, kp.isAllowSign()));
            template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_UNWRAP, kp.isAllowUnwrap()));
            makeExportLevel(template, kp);
        } else {
            // Without key parameters the default usage mask 41 is applied instead of individual
            // CKA_ flags.
            template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicUsageMask, 41));
        }
        // Algorithm code 4 is the value this client sends for RSA in key blocks as well.
        template.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm, KMIP.CryptographicAlgorithm.RSA));
        if (name != null)
            template.attrs.add(new Name(name));

        return template;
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
        PrivateKey kmipPrivateKey = (PrivateKey) managedObject;
        try {
            // The private key's block is parsed as an X.509 public key encoding, so this object
            // keeps only modulus and public exponent, never private material.
            X509EncodedKeySpec spec = new X509EncodedKeySpec(kmipPrivateKey.keyBlock.buf);

            KeyFactory kf = SystemProvider.KeyFactory.getInstance("RSA");
            RSAPublicKey rsa = (RSAPublicKey) kf.generatePublic(spec);
            modulus = rsa.getModulus();
            publicExponent = rsa.getPublicExponent();
        } catch (InvalidKeySpecException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Import an RSA private key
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
    static RSAPrivateKeyObject importKey(KMIPSession session, String name, RSAPrivateCrtKey keyValue, KeyParameters kp) {
        long uid = 0;
        Log log = Log.func("KMIPRSAPrivateKey.importKey").end();
        try {
            // Remove any value that may have pre-existed and been deleted.
            wipeDeletedObject(session, Client.getRsaUid(keyValue.getModulus()));

            RegisterRequest req = new RegisterRequest();

            req.objectType = KMIP.ObjectType.PrivateKey;
            req.template = getTemplate(name, kp);

            PrivateKey mo = new PrivateKey();
            req.object = mo;
            mo.keyBlock.formatType = KMIP.KeyFormatType.PKCS_8;
            // Registered in the key's own encoded form with format type 4; the algorithm field
            // must match the template's RSA code.
            mo.keyBlock.buf = keyValue.getEncoded();
            mo.keyBlock.algorithm = KMIP.CryptographicAlgorithm.RSA;

            uid = register(session, req);

            return (KMIPRSAPrivateKey) readNewObject(ObjectType.RSAPrv, session, uid);
        } catch (Exception e) {
            log.failed(e);
            throw e;
        } finally {
            log.leavePrint().logHex("UID", uid).end();
        }
    }

    /**
     * Generate an RSA Private key of the given size.
     *
     * @param session
     *            to execute
     * @param name
     *            of key (null if no name)
     * @param bitSize
     *            size of key wanted
     * @param kp
     *            parameters for new object
     * @return new object PRIVATE key.
     */
    static RSAPrivateKeyObject generate(KMIPSession session, String name, int bitSize, KeyParameters kp) {
        long uid = 0;
        Log log = Log.func("KMIPRSAPrivateKey.generate").log("bitSize", bitSize).end();
        try {
            TemplateAttribute template = getTemplate(name, kp);
            // Key size is added after the template is built, so getTemplate stays shared with
            // importKey, which takes size from the key itself.
            template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicLength, bitSize));

            CreateKeyPairRequest req = new CreateKeyPairRequest();
            req.prv = template;

            // Only the private template is sent; the returned UID is read back as the private half
            // of the pair.
            uid = createKeyPair(session, req);
            return (KMIPRSAPrivateKey) readNewObject(ObjectType.RSAPrv, session, uid);
        } catch (Exception e) {
            log.failed(e);
            throw e;
        } finally {
            log.leavePrint().logHex("UID", uid).end();
        }
    }
}
