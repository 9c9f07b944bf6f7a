/*
 * Handles private keys that live on the KMIP server behind a Partition; subclasses supply the
 * algorithm, default usage mask, key encoding, public-key decoding and generation template. Keys
 * are created by generate, or by register or unwrap, which all call the central register. Both
 * generate and register send one batch of Create/Register, Activate, Get Attributes (Name, Initial
 * Date) and Get (X.509), then fill uid, name, initialDate and pub from response entries 0, 2 and
 * 3. Existing keys arrive through newPrivateKey from UBObject.read, or through locate. sign then
 * addresses the server-side key by its uid string.
 */
package com.quanetix.provider;

import com.evderex.provider.KeyParameters;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.EC;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.attribute.CryptoParams;
import com.quanetix.provider.kmip.attribute.DateAttribute;
import com.quanetix.provider.kmip.attribute.EnumAttribute;
import com.quanetix.provider.kmip.attribute.IntAttribute;
import com.quanetix.provider.kmip.attribute.KeyWrappingData;
import com.quanetix.provider.kmip.attribute.KeyWrappingInfo;
import com.quanetix.provider.kmip.attribute.Name;
import com.quanetix.provider.kmip.attribute.TemplateAttribute;
import com.quanetix.provider.kmip.object.ManagedObject;
import com.quanetix.provider.kmip.request.ActivateRequest;
import com.quanetix.provider.kmip.request.CreateKeyPairRequest;
import com.quanetix.provider.kmip.request.GetAttributesRequest;
import com.quanetix.provider.kmip.request.GetRequest;
import com.quanetix.provider.kmip.request.RegisterRequest;
import com.quanetix.provider.kmip.request.RequestMessage;
import com.quanetix.provider.kmip.request.SignRequest;
import com.quanetix.provider.kmip.response.CreateKeyPairResponse;
import com.quanetix.provider.kmip.response.GetAttributesResponse;
import com.quanetix.provider.kmip.response.GetResponse;
import com.quanetix.provider.kmip.response.RegisterResponse;
import com.quanetix.provider.kmip.response.ResponseMessage;
import com.quanetix.provider.kmip.response.SignResponse;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

abstract class UBPrivateKey extends UBObject implements PrivateKey {

    // public key returned by the server
    PublicKey pub = null;

    @Override
    int kmipObjectType() {
        return 4; // private key
    }

    abstract int getKmipAlg();

    abstract int getDefaultUsageMask();

    abstract ManagedObject prepareManagedObject(KeySpec k) throws InvalidKeySpecException;

    abstract ManagedObject prepareManagedObject(PrivateKey k) throws InvalidKeySpecException;

    abstract PublicKey convertResponseToPublicKey(GetResponse getResp) throws InvalidKeySpecException;

    abstract TemplateAttribute prepareGenerateTemplate(KeyParameters keyParameter, int bitSize, EC.Curve curve);

    UBPrivateKey(Partition partition) {
        super(partition);
    }

    UBPrivateKey(Partition partition, long uid, GetAttributesResponse getAttrResp) {
        super(partition, uid, getAttrResp);
    }

    static UBPrivateKey newPrivateKey(Partition partition, long uid, GetAttributesResponse getAttrResp, GetResponse getResp)
        throws InvalidKeySpecException {
        UBPrivateKey key;
        // The key type is taken from the attribute at index 1 of the Get Attributes response.
        // Values 4 and 26 are mapped as commented, the remaining listed value is also treated as
        // EC, and anything else raises ProviderException.
        int keyType = ((EnumAttribute) getAttrResp.attrs.get(1)).value;
        switch (keyType) {
        case 4: // RSA
            key = new UBRSAPrivateKey(partition, uid, getAttrResp);
            break;
        case 26: // EC
        case -2147483647:
            key = new UBECPrivateKey(partition, uid, getAttrResp);
            break;
        default:
            throw new ProviderException("Unsupported key type");
        }
        // Receives whatever Get response the read produced, which is null when the object was read
        // without get.
        key.pub = key.convertResponseToPublicKey(getResp);
        return key;
    }

    static UBPrivateKey newPrivateKey(KeyParameters keyParameter, Partition partition, String alias, Key key)
        throws InvalidKeySpecException, IOException {

        // Only RSA keys in CRT form are accepted; a plain RSAPrivateKey falls through to the
        // exception. The new key object is unusable until register returns and has filled in its
        // uid.
        if (key instanceof RSAPrivateCrtKey) {
            UBRSAPrivateKey rsa = new UBRSAPrivateKey(partition);
            rsa.register(keyParameter, alias, (PrivateKey) key);
            return rsa;
        }

        if (key instanceof ECPrivateKey) {
            UBECPrivateKey ecc = new UBECPrivateKey(partition);
            ecc.register(keyParameter, alias, (PrivateKey) key);
            return ecc;
        }

        throw new ProviderException("Unsupported key type");
    }

    void generate(KeyParameters keyParameter, int bitSize, EC.Curve curve) throws InvalidKeySpecException, IOException {
        Log log = Log.func("UBPrivateKey.generate").log("bitSize", bitSize).end();

        try {
            RequestMessage reqMsg = new RequestMessage();

            CreateKeyPairRequest reqCreateKeyPair = new CreateKeyPairRequest();
            reqMsg.batch.add(reqCreateKeyPair);

            // Only the private-key template is set; the public half is described by nothing beyond
            // what prepareGenerateTemplate puts there.
            reqCreateKeyPair.prv = prepareGenerateTemplate(keyParameter, bitSize, curve);

            // Activate, Get Attributes and Get carry no uid, so they rely on the KMIP ID
            // placeholder from the preceding operation and act on the newly created key. Their
            // order fixes the response indexes read below.
            ActivateRequest reqActivate = new ActivateRequest();
            reqMsg.batch.add(reqActivate);

            GetAttributesRequest reqGetAttr = new GetAttributesRequest();
            reqMsg.batch.add(reqGetAttr);

            reqGetAttr.names.add("Name");
            reqGetAttr.names.add("Initial Date");

            GetRequest reqGet = new GetRequest();
            reqMsg.batch.add(reqGet);

            reqGet.formatType = 5; // X.509

            ResponseMessage respMsg = partition.transmit(reqMsg);

            CreateKeyPairResponse respCreateKeyPair = (CreateKeyPairResponse) respMsg.batch.get(0);
            // Entry 1 is the Activate response and is not inspected. Name and Initial Date sit at
            // attribute indexes 0 and 1 because they were requested in that order.
            GetAttributesResponse respGetAttr = (GetAttributesResponse) respMsg.batch.get(2);
            GetResponse respGet = (GetResponse) respMsg.batch.get(3);

            this.uid = strToUid(respCreateKeyPair.prvUID);
            this.name = ((Name) respGetAttr.attrs.get(0)).value;
            this.initialDate = ((DateAttribute) respGetAttr.attrs.get(1)).value;
            this.pub = convertResponseToPublicKey(respGet);

        } catch (Exception e) {
            log.failed(e);
            throw e;

        } finally {
            // On failure the logged UID is whatever uid held before the call, which is 0 for an
            // object from the partition-only constructor.
            log.leavePrint().logHex("UID", uid).end();
        }
    }

    void register(KeyParameters keyParameter, String alias, int kmipAlg, int kmipUsage, RegisterRequest reqRegister,
                  ManagedObject managedObject) throws InvalidKeySpecException, IOException {
        Log log = Log.func("UBPrivateKey.register").log("kmipAlg", kmipAlg).end();

        try {
            RequestMessage reqMsg = new RequestMessage();

            // A caller-supplied request, as from unwrap, is reused, but its object type, template
            // and object are overwritten below. Any other fields the caller set survive.
            if (reqRegister == null)
                reqRegister = new RegisterRequest();

            reqMsg.batch.add(reqRegister);

            reqRegister.objectType = 4; // private key
            reqRegister.template = new TemplateAttribute();
            if (keyParameter != null) {
                // Usage bits use the asymmetric layout. Attributes derived from key parameters are
                // added before the algorithm, usage mask and name.
                kmipUsage = updateKmipKeyUsageMask(keyParameter, kmipUsage, false);
                UBObject.updateAttrs(keyParameter, reqRegister.template.attrs);
            }

            reqRegister.template.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm, kmipAlg));
            reqRegister.template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicUsageMask, kmipUsage));
            if (alias != null)
                reqRegister.template.attrs.add(new Name(alias));

            reqRegister.object = managedObject;

            ActivateRequest reqActivate = new ActivateRequest();
            reqMsg.batch.add(reqActivate);

            GetAttributesRequest reqGetAttr = new GetAttributesRequest();
            reqMsg.batch.add(reqGetAttr);
            reqGetAttr.names.add("Name");
            reqGetAttr.names.add("Initial Date");

            GetRequest reqGet = new GetRequest();
            reqMsg.batch.add(reqGet);

            reqGet.formatType = 5; // X.509

            ResponseMessage respMsg = partition.transmit(reqMsg);

            RegisterResponse respRegister = (RegisterResponse) respMsg.batch.get(0);
            GetAttributesResponse respGetAttr = (GetAttributesResponse) respMsg.batch.get(2);
            GetResponse respGet = (GetResponse) respMsg.batch.get(3);

            this.uid = strToUid(respRegister.uid);
            // An explicit alias is stored directly; otherwise the name is whatever the server
            // reports.
            this.name = (alias == null) ? ((Name) respGetAttr.attrs.get(0)).value : alias;
            this.initialDate = ((DateAttribute) respGetAttr.attrs.get(1)).value;
            this.pub = convertResponseToPublicKey(respGet);

        } catch (Exception e) {
            log.failed(e);
            throw e;

        } finally {
            log.leavePrint().logHex("uid", uid).end();
        }
    }

    /**
     * Locates an active private key by alias and reads it.
     */
    static UBPrivateKey locate(Partition partition, int kmipAlgType, String alias)
        throws InvalidKeySpecException, CertificateException, IOException {
        long uid = 0;
        Log log = Log.func("UBPrivateKey.locate").log("kmipAlgType", kmipAlgType).log("alias", alias).end();

        try {
            // A result of 0 means no active private key matched, and the method then returns null
            // instead of throwing. Because the search is restricted to object type 4, the read
            // below yields a UBPrivateKey.
            uid = partition.locate(4, 0, alias);
            if (uid == 0)
                return null;

            return (UBPrivateKey) UBObject.read(partition, uid, true);

        } catch (Exception e) {
            log.failed(e);
            throw e;

        } finally {
            log.leavePrint().logHex("uid", uid).end();
        }
    }

    byte[] sign(byte[] in, int kmipAlg, int kmipSigAlg) throws IOException {
        Log log = Log.func("UBPrivateKey.sign").log("kmipAlg", kmipAlg).log("kmipSigAlg", kmipSigAlg)
                     .log("in.length", in.length).end();

        try {
            SignRequest req = new SignRequest();
            req.uid = uidToStr(uid);
            req.data = in;

            // specify the crypto algorithm
            req.params = new CryptoParams();
            req.params.cryptoAlg = kmipAlg;

            // and the padding needed for RSA
            if (kmipAlg == 4) {
                req.params.padding = 8; // PKCS#1 v1.5
            }

            // include signing scheme if known
            if (kmipSigAlg != 0)
                req.params.signingAlg = kmipSigAlg;

            SignResponse resp = (SignResponse) partition.transmit(req);
            return resp.data;

        } catch (Exception e) {
            log.failed(e);
            throw e;

        } finally {
            log.leave();
        }
    }

    void register(KeyParameters keyParameter, String alias, PrivateKey key) throws InvalidKeySpecException, IOException {
        Log log = Log.func("UBPrivateKey.register").log("alias", alias).end();

        try {
            // Converts the Java key through the subclass, then registers it with the subclass
            // algorithm and default usage mask. A conversion failure is logged here before
            // propagating.
            register(keyParameter, alias, getKmipAlg(), getDefaultUsageMask(), null, prepareManagedObject(key));

        } catch (Exception e) {
            log.failed(e);
            throw e;

        } finally {
            log.leave();
        }
    }

    /**
     * Registers a key built from the given key spec.
     */
    void register(KeyParameters keyParameter, KeySpec keySpec) throws InvalidKeySpecException, IOException {
        // Registers without an alias, so the key takes the server-assigned name.
        register(keyParameter, null, getKmipAlg(), getDefaultUsageMask(), null, prepareManagedObject(keySpec));
    }

    void unwrap(KeyParameters keyParameter, RegisterRequest req, long unwrappingKeyUid, CryptoParams kmipParams, byte[] wrapped)
        throws IOException, InvalidKeySpecException {
        Log log = Log.func("UBPrivateKey.unwrap").end();

        try {
            // prepare the managed object with a key wrapping block
            com.quanetix.provider.kmip.object.PrivateKey managedObject = new com.quanetix.provider.kmip.object.PrivateKey();

            req.objectType = 4; // private key
            req.object = managedObject;
            managedObject.keyBlock.buf = wrapped;
            managedObject.keyBlock.formatType = 1; // raw
            managedObject.keyBlock.keyWrap = new KeyWrappingData();
            managedObject.keyBlock.keyWrap.encKey = new KeyWrappingInfo();
            managedObject.keyBlock.keyWrap.encKey.uid = uidToStr(unwrappingKeyUid);
            managedObject.keyBlock.keyWrap.encKey.params = kmipParams;

            // register sets the object type and template again and attaches this same managed
            // object. A failure leaves uid unchanged.
            register(keyParameter, null, getKmipAlg(), getDefaultUsageMask(), req, managedObject);

        } catch (Exception e) {
            log.failed(e);
            throw e;

        } finally {
            log.leavePrint().logHex("UID", uid).end();
        }
    }

}
