package com.quanetix.client.kmip;

import com.quanetix.client.ObjectType;
import com.quanetix.client.SecretKeyObject;
import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.attribute.BoolAttribute;
import com.quanetix.kmip.attribute.EnumAttribute;
import com.quanetix.kmip.attribute.IntAttribute;
import com.quanetix.kmip.attribute.Name;
import com.quanetix.kmip.attribute.TemplateAttribute;
import com.quanetix.kmip.object.SymmetricKey;
import com.quanetix.kmip.request.ActivateRequest;
import com.quanetix.kmip.request.CreateRequest;
import com.quanetix.kmip.request.RegisterRequest;
import com.quanetix.kmip.request.RequestMessage;
import com.quanetix.kmip.response.CreateResponse;
import com.quanetix.kmip.response.ResponseMessage;
import com.quanetix.provider.KeyParameters;

import java.security.ProviderException;

/** KMIP implementation of SecretKeyObject */
public class KMIPSecretKey extends KMIPObject implements SecretKeyObject {
    /**
     * Create an SecretKeyObject from a UID
     *
     * @param type of object for this handle
     * @param uid id of existing secret key object.
     */
    KMIPSecretKey(ObjectType type, long uid) {
        super(type, uid);
    }

    /**
     * Set usage bits in template
     *
     * @param template to set usage in
     * @param usage bits for allowed usage
     * @param mask of bit to set
     * @param tag to use when setting
     * @param value to store
     */
    private static void setUsage(TemplateAttribute template, int usage, int mask, int tag, boolean value) {
        // A flag is added only when the algorithm's usage mask permits that operation, so a key
        // type never carries attributes it cannot use.
        if ((usage & mask) == 0)
            return;

        template.attrs.add(new BoolAttribute(tag, value));
    }

    /**
     * Create a template for this object type.
     *
     * @param name of new object
     * @param type of object to create
     * @param kp parameters for new object
     * @return template to create object
     */
    static TemplateAttribute getTemplate(String name, ObjectType type, KeyParameters kp) {
        TemplateAttribute template = new TemplateAttribute();

        template.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm, type.getKmipAlg()));
        int usageMask;
        // Each supported algorithm code selects the operations it may be used for; any other code
        // rejects the request before anything is sent.
        switch (type.getKmipAlg()) {
            // vendor-specific algorithm codes
            case KMIP.CryptographicAlgorithm.DyAES_SIV:
                usageMask = 48;
                break;
            case KMIP.CryptographicAlgorithm.DyAES_XTS:
                usageMask = 12;
                break;

            case KMIP.CryptographicAlgorithm.DES:
            case KMIP.CryptographicAlgorithm.DES3:
            case KMIP.CryptographicAlgorithm.AES:
                usageMask = 444;
                break;

            case KMIP.CryptographicAlgorithm.HMAC_SHA1:
            case KMIP.CryptographicAlgorithm.HMAC_SHA256:
            case KMIP.CryptographicAlgorithm.HMAC_SHA384:
            case KMIP.CryptographicAlgorithm.HMAC_SHA512:
                usageMask = 384;
                break;

            case KMIP.CryptographicAlgorithm.ChaCha20:
                usageMask = 60;
                break;

            default:
                throw new ProviderException("Unsupported key type");
        }
        // key derivation is always part of the usage
        usageMask |= KMIP.CryptographicUsageMask.DeriveKey;

        if (kp != null) {
            if(name == null)
                name = kp.getName();
            setUsage(template, usageMask, KMIP.CryptographicUsageMask.Encrypt, KMIP.Tag.CKA_ENCRYPT, kp.isAllowEncrypt());
            setUsage(template, usageMask, KMIP.CryptographicUsageMask.Decrypt, KMIP.Tag.CKA_DECRYPT, kp.isAllowDecrypt());
            setUsage(template, usageMask, KMIP.CryptographicUsageMask.MACGenerate, KMIP.Tag.CKA_SIGN, kp.isAllowSign());
            setUsage(template, usageMask, KMIP.CryptographicUsageMask.MACVerify, KMIP.Tag.CKA_VERIFY, kp.isAllowVerify());
            setUsage(template, usageMask, KMIP.CryptographicUsageMask.WrapKey, KMIP.Tag.CKA_WRAP, kp.isAllowWrap());
            setUsage(template, usageMask, KMIP.CryptographicUsageMask.UnwrapKey, KMIP.Tag.CKA_UNWRAP, kp.isAllowUnwrap());
            setUsage(template, usageMask, KMIP.CryptographicUsageMask.DeriveKey, KMIP.Tag.CKA_DERIVE, kp.isAllowDerive());
            // Trusted is sent only when explicitly set, leaving the server default otherwise.
            if (kp.isSetTrusted())
                template.attrs.add(new BoolAttribute(KMIP.Tag.CKA_TRUSTED, kp.isTrusted()));
            makeExportLevel(template, kp);
        }else {
            template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicUsageMask, usageMask));
        }
        if (name != null)
            template.attrs.add(new Name(name));
        return template;
    }

    /**
     * Import a symmetric key
     *
     * @param session to execute command
     * @param name of key (null if no name)
     * @param type specifies which key type to import
     * @param keyValue key material to import.
     * @param kp parameters for new object
     * @return new object
     */
    static KMIPSecretKey importKey(KMIPSession session, String name, ObjectType type, byte keyValue[], KeyParameters kp) {
        long uid = 0;
        // The logged bit size is derived from the key length, e.g. 32 bytes logs as 256.
        Log log = Log.func("KMIPSecretKey.importKey").log("alg", type.getAlgName()).log("name", name).log("bitSize", keyValue.length * 8).end();
        try {
            SymmetricKey managedObject = new SymmetricKey();
            // Raw key bytes go in as format type 1, with the algorithm taken from the object type
            // so it matches the template.
            managedObject.keyBlock.formatType = KMIP.KeyFormatType.Raw;
            managedObject.keyBlock.buf = keyValue;
            managedObject.keyBlock.algorithm = type.getKmipAlg();

            RegisterRequest req = new RegisterRequest();
            req.objectType = KMIP.ObjectType.SymmetricKey;
            req.template = getTemplate(name, type, kp);
            req.object = managedObject;

            uid = register(session, req);
            return (KMIPSecretKey) KMIPObject.readNewObject(type, session, uid);
        } catch (Exception e) {
            log.failed(e);
            throw e;
        } finally {
            log.leavePrint().logHex("UID", uid).end();
        }
    }

    /**
     * Generate a symmetric key
     *
     * @param session to execute command
     * @param name of key (null if no name)
     * @param type specifies which key type to generate
     * @param bitSize of key to generate
     * @param kp parameters for new object
     * @return new object
     */
    static KMIPSecretKey generate(KMIPSession session, String name, ObjectType type, int bitSize, KeyParameters kp) {
        long uid = 0;
        Log log = Log.func("KMIPSecretKey.generate").log("alg", type.getAlgName()).log("name", name).log("bitSize", bitSize).end();
        try {
            CreateRequest req = new CreateRequest();

            req.objectType = KMIP.ObjectType.SymmetricKey;
            req.template = getTemplate(name, type, kp);
            req.template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicLength, bitSize));
            // Partition authorization groups are attached only on generation, not in importKey.
            setGroups(session.getPartition(), req.template.attrs);

            RequestMessage reqMsg = new RequestMessage();
            reqMsg.batch.add(req);
            // Create and Activate are batched in one message so the new key is activated in the
            // same round trip; the Activate carries no UID and relies on the server applying it to
            // the object just created.
            reqMsg.batch.add(new ActivateRequest());

            ResponseMessage respMsg = session.transmit(reqMsg);
            // Only the first batch item, the Create response, is read for the UID.
            CreateResponse resp = (CreateResponse) respMsg.batch.get(0);
            uid = strToUid(resp.uid);
            return (KMIPSecretKey) KMIPObject.readNewObject(type, session, uid);
        } catch (Exception e) {
            log.failed(e);
            throw e;
        } finally {
            log.leavePrint().logHex("UID", uid).end();
        }
    }
}
