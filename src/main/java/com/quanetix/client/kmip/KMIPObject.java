/*
 * Maps managed objects on a KMIP server to client-side BaseObject instances and runs the requests
 * that find, read, create, rename and delete them. readNewObject and locateObjects both read a
 * fixed set of attributes by uid. They work out the ObjectType from those attributes when the
 * caller gives none, build the matching subclass through newObject, and fill it with
 * acceptAttributes and then acceptManagedObject. Uids are held as longs and sent as 20-character
 * hex strings through uidToStr and strToUid, with 0 meaning "none" or "unparseable". Related
 * requests go into one RequestMessage batch, and responses are read back by their position in the
 * batch.
 */
package com.quanetix.client.kmip;

import com.quanetix.client.BaseObject;
import com.quanetix.client.LocateParams;
import com.quanetix.client.ObjectType;
import com.quanetix.client.Partition;
import com.quanetix.client.Session;
import com.quanetix.common.Converter;
import com.quanetix.common.HEX;
import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.attribute.Attribute;
import com.quanetix.kmip.attribute.Attributes;
import com.quanetix.kmip.attribute.BoolAttribute;
import com.quanetix.kmip.attribute.BytesAttribute;
import com.quanetix.kmip.attribute.DateAttribute;
import com.quanetix.kmip.attribute.EnumAttribute;
import com.quanetix.kmip.attribute.IntAttribute;
import com.quanetix.kmip.attribute.Link;
import com.quanetix.kmip.attribute.Name;
import com.quanetix.kmip.attribute.TemplateAttribute;
import com.quanetix.kmip.attribute.TextAttribute;
import com.quanetix.kmip.object.ManagedObject;
import com.quanetix.kmip.request.ActivateRequest;
import com.quanetix.kmip.request.CreateKeyPairRequest;
import com.quanetix.kmip.request.DestroyRequest;
import com.quanetix.kmip.request.GetAttributesRequest;
import com.quanetix.kmip.request.GetRequest;
import com.quanetix.kmip.request.LocateRequest;
import com.quanetix.kmip.request.ModifyAttributeRequest;
import com.quanetix.kmip.request.RegisterRequest;
import com.quanetix.kmip.request.RequestMessage;
import com.quanetix.kmip.request.RevokeRequest;
import com.quanetix.kmip.response.CreateKeyPairResponse;
import com.quanetix.kmip.response.GetAttributesResponse;
import com.quanetix.kmip.response.GetResponse;
import com.quanetix.kmip.response.LocateResponse;
import com.quanetix.kmip.response.RegisterResponse;
import com.quanetix.kmip.response.ResponseItem;
import com.quanetix.kmip.response.ResponseMessage;
import com.quanetix.provider.KeyParameters;

import java.security.ProviderException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class KMIPObject implements BaseObject {
    protected final ObjectType type;
    protected KMIPPartition partition = null;
    protected final long uid;
    /**
     * Uid taken from the first ReplacedObjectLink in the attributes; stays 0 when there is no such
     * link.
     */
    protected long replacedUid = 0;
    /**
     * Held in seconds: getInitialDate multiplies it by 1000 to get the milliseconds that Date
     * expects.
     */
    protected long initialDate = 0;
    protected String name = null;

    KMIPObject(ObjectType type, long uid) {
        this.uid = uid;
        this.type = type;
    }

    /**
     * Parses either 16 bare hex digits or the 20-character "0x00" form that uidToStr writes, and
     * returns 0 for anything else. For example, "00000000000000ff" becomes "0x0000000000000000ff",
     * and the loop then reads 8 digit pairs to give 255.
     */
    static long strToUid(String str) {
        // Adds the same prefix that uidToStr writes, so both input forms go through one check.
        if (str.length() == 16)
            str = "0x00" + str;

        if (str.length() != 20)
            return 0;

        if (str.charAt(0) != '0' || str.charAt(1) != 'x' ||
            str.charAt(2) != '0' || str.charAt(3) != '0')
            return 0;

        long uid = 0;
        for (int i = 4; i < 20; i += 2) {
            int hi = HEX.from(str.charAt(i));
            int lo = HEX.from(str.charAt(i + 1));
            // A negative result from HEX.from marks a character that is not a hex digit.
            if (lo < 0 || hi < 0)
                return 0;
            // Each pair shifts one more byte in, so the first pair after the prefix ends up as the
            // most significant byte.
            uid = uid << 8 | (hi << 4) | lo;
        }
        return uid;
    }

    /**
     * Writes a zero byte and then the 8 uid bytes, giving "0x" plus 18 hex digits, which is 20
     * characters and the exact input strToUid accepts. For example, 255 gives
     * "0x0000000000000000ff".
     */
    static String uidToStr(long uid) {
        byte[] buf = new byte[9];
        buf[0] = 0;
        Converter.setBE8(buf, 1, uid);
        char[] out = new char[20];
        out[0] = '0';
        out[1] = 'x';
        for (int i = 0; i < buf.length; ++i) {
            // The mask after the shift keeps the index between 0 and 15 even for negative bytes,
            // whose shift would otherwise extend the sign.
            out[2 + i * 2 + 0] = HEX.chars[buf[i] >> 4 & 0xf];
            out[2 + i * 2 + 1] = HEX.chars[buf[i] & 0xf];
        }
        return new String(out);
    }

    String getUidStr() {
        return uidToStr(uid);
    }

    @Override
    public Partition getPartition() {
        return partition;
    }

    @Override
    public Date getInitialDate() {
        return new Date(initialDate * 1000);
    }

    @Override
    public long getUid() {
        return uid;
    }

    @Override
    public long getReplacedUid() {
        return replacedUid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ObjectType getType() {
        return type;
    }

    /**
     * Returns null when the response has no ObjectType attribute. A missing algorithm or curve is
     * passed on as -1, and the sign flag is set only if the usage mask has the Sign bit.
     */
    private static ObjectType attrsToObjectType(GetAttributesResponse resp) {
        EnumAttribute aObjectType = (EnumAttribute)resp.attrs.find(KMIP.Tag.ObjectType);
        EnumAttribute aCryptoAlg = (EnumAttribute)resp.attrs.find(KMIP.Tag.CryptographicAlgorithm);
        EnumAttribute aCurve = (EnumAttribute)resp.attrs.find(KMIP.Tag.RecommendedCurve);
        IntAttribute aUsage = (IntAttribute)resp.attrs.find(KMIP.Tag.CryptographicUsageMask);
        if (aObjectType == null)
            return null;
        int type = aObjectType.value;
        int alg = (aCryptoAlg == null ? -1 : aCryptoAlg.value);
        int curve = (aCurve == null ? -1 : aCurve.value);
        boolean sign = ((aUsage != null) && ((aUsage.value & KMIP.CryptographicUsageMask.Sign) != 0));
        return ObjectType.getKmip(type, alg, curve, sign);
    }

    /**
     * Public keys are built only for RSA. The ED and EDDSA private types both become
     * KMIPEDPrivateKey and are checked before the algorithm switch. Every other combination,
     * including a public key with another algorithm that breaks out of the inner switch, throws
     * ProviderException.
     */
    private static KMIPObject newObject(ObjectType type, long uid) {
        switch (type.getKmipObjectType()) {
        case KMIP.ObjectType.Certificate:
            return new KMIPCert(uid);
        case KMIP.ObjectType.SymmetricKey:
            return new KMIPSecretKey(type, uid);
        case KMIP.ObjectType.PublicKey:
            switch (type.getKmipAlg()) {
            case KMIP.CryptographicAlgorithm.RSA:
                return new KMIPRSAPublicKey(uid);
            }
            break;
        case KMIP.ObjectType.PrivateKey:
            if (type == ObjectType.EDPrv)
                return new KMIPEDPrivateKey(uid);
            if (type == ObjectType.EDDSAPrv)
                return new KMIPEDPrivateKey(uid);
            if (type == ObjectType.XDHPrv)
                return new KMIPXDHPrivateKey(uid);
            switch (type.getKmipAlg()) {
            case KMIP.CryptographicAlgorithm.DyPRF:
                return new KMIPECPRFKey(uid);
            case KMIP.CryptographicAlgorithm.RSA:
                return new KMIPRSAPrivateKey(uid);
            case KMIP.CryptographicAlgorithm.EC:
                return new KMIPECPrivateKey(uid);
            }
            break;
        }
        throw new ProviderException("Unsupported object type");
    }

    /**
     * With a null type, the attributes are fetched in their own round trip so the type is known
     * before deciding whether a Get is needed. Otherwise the GetAttributes and any Get travel in
     * one batch.
     */
    public static KMIPObject readNewObject(ObjectType type, KMIPSession session, long uid) {
        GetAttributesRequest gaReq = prepareGetAttributes(uid);

        GetRequest getReq = null;
        GetAttributesResponse gaResp = null;
        GetResponse getResp = null;

        if (type == null) {
            // Type unknown: read the attributes first to determine it
            gaResp = (GetAttributesResponse)session.transmit(gaReq);
        }
        if (type == null)
            type = attrsToObjectType(gaResp);

        // Batch the remaining requests
        RequestMessage req = new RequestMessage();

        // gaResp is still null only when the type was given, so the attribute request has not been
        // sent yet.
        if (gaResp == null)
            req.batch.add(gaReq);

        if (needGetManagedObject(type)) {
            getReq = new GetRequest();
            getReq.uid = uidToStr(uid);
            // Only certificates, public keys and private keys reach here, and each is requested in
            // X_509 format.
            getReq.formatType = KMIP.KeyFormatType.X_509;
            req.batch.add(getReq);
        }

        if (!req.batch.isEmpty()) {
            ResponseMessage resp = session.transmit(req);
            // Responses are taken in the order the requests were added, so index must advance in
            // the same order as the adds above.
            int index = 0;
            if (gaResp == null)
                gaResp = (GetAttributesResponse)resp.batch.get(index++);
            if (getReq != null)
                getResp = (GetResponse)resp.batch.get(index++);
        }

        KMIPObject obj = newObject(type, uid);
        obj.partition = (KMIPPartition)session.getPartition();
        // Attributes go in before the managed object, so the object already has its name, date and
        // replacedUid when acceptManagedObject runs.
        obj.acceptAttributes(gaResp);
        if (getResp != null)
            obj.acceptManagedObject(getResp.object);
        return obj;
    }

    /**
     * Does nothing at this level; it is called only with the object from a Get response, after
     * acceptAttributes.
     */
    void acceptManagedObject(ManagedObject managedObject) {
    }

    void acceptAttributes(GetAttributesResponse gaResp) {
        // Name and InitialDate are read by direct cast, so the response must contain both;
        // prepareGetAttributes always asks for them.
        name = ((Name)gaResp.attrs.find(KMIP.Tag.Name)).value;
        initialDate = ((DateAttribute)gaResp.attrs.find(KMIP.Tag.InitialDate)).value;
        for (int i = 0; i < gaResp.attrs.size(); ++i) {
            Attribute attr = gaResp.attrs.get(i);
            if (attr.tag != KMIP.Tag.Link)
                continue;
            Link link = (Link)attr;
            // Only the first ReplacedObjectLink counts; other link types are skipped.
            if (link.type != KMIP.LinkType.ReplacedObjectLink)
                continue;
            replacedUid = strToUid(link.id);
            break;
        }
    }

    /**
     * Changing the name of the object in the Partition.
     * @param session required.
     * @param newName is the new name.
     */
    @Override
    public void changeName(Session session, String newName) {
        Log log = Log.func("KMIPObject.changeName").
            logHex("uid", uid).
            log("newName", newName).end();
        try {
            ModifyAttributeRequest req = new ModifyAttributeRequest();
            req.uid = getUidStr();
            req.attribute = new Name(newName);
            ((KMIPSession)session).transmit(req);
            // The cached name changes only after transmit returns, so a failed request leaves it
            // as it was.
            name = newName;
        } catch (Exception e) {
            log.failed(e);
            throw e;
        } finally {
            log.leave();
        }
    }

    /**
     * Deleting this object in the Partition.
     * @param session required.
     */
    @Override
    public void delete(Session session) {
        Log log = Log.func("KMIPObject.delete").logHex("uid", uid).end();
        try {
            // Revoke and destroy go in one batch. Only the revoke names the uid; the destroy
            // request carries none.
            RequestMessage msg = new RequestMessage();
            RevokeRequest revoke = new RevokeRequest();
            revoke.uid = getUidStr();
            DestroyRequest destroy = new DestroyRequest();
            msg.batch.add(revoke);
            msg.batch.add(destroy);
            ((KMIPSession)session).transmit(msg);
        } catch (Exception e) {
            log.failed(e);
            throw e;
        } finally {
            log.leave();
        }
    }

    /**
     * Deleting this object in the Partition.
     */
    @Override
    public void delete() {
        // Goes through the partition set when the object was read; the session-taking overload
        // sends the actual requests.
        partition.deleteObject(this);
    }

    /**
     * Sends a wiping Destroy only when a Locate finds this uid already in the Destroyed state. A
     * uid of 0, no match, or a failed Locate all return without sending anything.
     */
    static void wipeDeletedObject(KMIPSession session, long uid) {
        if (uid == 0)
            return;
        Log log = Log.func("KMIPObject.wipeDeletedObject").
            logHex("uid", uid).end();
        try {
            String uidStr = uidToStr(uid);
            LocateRequest locateReq = new LocateRequest();
            locateReq.maxItems = 1;
            locateReq.attrs.add(new EnumAttribute(
                KMIP.Tag.State, KMIP.State.Destroyed));
            locateReq.attrs.add(new TextAttribute(
                KMIP.Tag.UniqueIdentifier, uidStr));
            try {
                // locate overrides maxItems to 1, so at most one match comes back to compare with
                // uid.
                long locatedUid = KMIPObject.locate(session, locateReq);
                if (locatedUid != uid)
                    return;
            } catch (Exception e) {
                // A failing Locate is treated as "not found" and is not logged; only failures of
                // the wiping Destroy reach the outer handler.
                return;
            }
            DestroyRequest destroyReq = new DestroyRequest();
            destroyReq.uid = uidStr;
            destroyReq.wipe = true;
            session.transmit(destroyReq);
        } catch (Exception e) {
            log.failed(e);
            throw e;
        } finally {
            log.leave();
        }
    }

    static long locate(KMIPSession session, LocateRequest req) {
        long uid = 0;
        // Replaces any limit the caller set, so only the first match is ever used.
        req.maxItems = 1;
        Log log = Log.func("KMIPObject.locate").end();
        try {
            LocateResponse resp =
                (LocateResponse)session.transmit(req);
            // An empty result gives 0, the same value strToUid returns for an unparseable uid.
            if (resp.list.isEmpty())
                return 0;
            uid = strToUid(resp.list.get(0));
            return uid;
        } catch (Exception e) {
            log.failed(e);
            throw e;
        } finally {
            log.leavePrint().logHex("UID", uid).end();
        }
    }

    /**
     * Adds the partition's object groups to the template, then batches Register with an Activate
     * that names no uid. The uid comes from the first response item, the RegisterResponse.
     */
    static long register(KMIPSession session, RegisterRequest req) {
        setGroups(session.getPartition(), req.template.attrs);
        RequestMessage reqMsg = new RequestMessage();
        reqMsg.batch.add(req);
        reqMsg.batch.add(new ActivateRequest());
        ResponseMessage respMsg = session.transmit(reqMsg);
        RegisterResponse resp = (RegisterResponse)respMsg.batch.get(0);
        return strToUid(resp.uid);
    }

    /**
     * Same batching as register. The partition groups go only onto the private-key attributes, and
     * only the private key's uid is returned.
     */
    static long createKeyPair(KMIPSession session, CreateKeyPairRequest req) {
        setGroups(session.getPartition(), req.prv.attrs);
        RequestMessage reqMsg = new RequestMessage();
        reqMsg.batch.add(req);
        reqMsg.batch.add(new ActivateRequest());
        ResponseMessage respMsg = session.transmit(reqMsg);
        CreateKeyPairResponse resp = (CreateKeyPairResponse)respMsg.batch.get(0);
        return strToUid(resp.prvUID);
    }

    /**
     * Sends each supported type to its subclass's template builder. A certificate gets no key
     * parameters, and the secret-key check comes last as a catch-all for the remaining symmetric
     * types. Anything else throws ProviderException.
     */
    static TemplateAttribute getTemplate(String name, ObjectType type, KeyParameters kp) {
        if (type == ObjectType.RSAPub)
            return KMIPRSAPublicKey.getTemplate(name, kp);
        else if (type == ObjectType.RSAPrv)
            return KMIPRSAPrivateKey.getTemplate(name, kp);
        else if (type == ObjectType.ECPrv)
            return KMIPECPrivateKey.getTemplate(name, kp);
        else if (type == ObjectType.EDDSAPrv)
            return KMIPEDPrivateKey.getTemplate(name, kp);
        else if (type == ObjectType.EDPrv)
            return KMIPEDPrivateKey.getTemplate(name, kp);
        else if (type == ObjectType.XDHPrv)
            return KMIPXDHPrivateKey.getTemplate(name, kp);
        else if (type == ObjectType.ECPrf)
            return KMIPECPRFKey.getTemplate(name, kp);
        else if (type == ObjectType.Certificate)
            return KMIPCert.getTemplate(name);
        else if (type.isSecretKey())
            return KMIPSecretKey.getTemplate(name, type, kp);
        throw new ProviderException("Unsupported object type");
    }

    /**
     * True for certificates, public keys and private keys, which also need a Get for their key or
     * certificate material; symmetric keys are built from attributes alone.
     */
    private static boolean needGetManagedObject(ObjectType objType) {
        switch (objType.getKmipObjectType()) {
        case KMIP.ObjectType.Certificate:
        case KMIP.ObjectType.PublicKey:
        case KMIP.ObjectType.PrivateKey:
            return true;
        }
        return false;
    }

    private static GetAttributesRequest prepareGetAttributes(long uid) {
        GetAttributesRequest gaReq = new GetAttributesRequest();
        gaReq.uid = uidToStr(uid);

        // These are the attributes that attrsToObjectType and acceptAttributes read; a name left
        // out here would be missing from every response they handle.
        gaReq.names.add("Object Type");
        gaReq.names.add("Cryptographic Algorithm");
        gaReq.names.add("Recommended Curve");
        gaReq.names.add("Cryptographic Usage Mask");
        gaReq.names.add("Name");
        gaReq.names.add("Initial Date");
        gaReq.names.add("Link");
        return gaReq;
    }

    /**
     * Active-state objects are searched, filtered by every criterion that was set; -1 means no
     * filter. An explicit uid is looked for among all the matches.
     */
    private static long[] locateHandles(KMIPSession session, LocateParams params, int maxCount) {
        int kmipType = params.getKmipObjectType();
        int kmipAlg = params.getKmipAlg();

        LocateRequest req = new LocateRequest();
        // With an explicit uid, no limit is sent so the wanted uid cannot be cut off by the count;
        // it is filtered out of the full list below.
        req.maxItems = params.uid != 0 ? null : maxCount;
        req.attrs.add(new EnumAttribute(
            KMIP.Tag.State, KMIP.State.Active));
        if (kmipType != -1)
            req.attrs.add(new EnumAttribute(
                KMIP.Tag.ObjectType, kmipType));
        if (kmipAlg != -1)
            req.attrs.add(new EnumAttribute(
                KMIP.Tag.CryptographicAlgorithm, kmipAlg));
        if (params.name != null)
            req.attrs.add(new Name(params.name));

        if (params.privateKeyUid != 0) {
            req.attrs.add(new Link(
                KMIP.LinkType.PrivateKeyLink, uidToStr(params.privateKeyUid)));
        }
        if (params.subject != null) {
            req.attrs.add(new BytesAttribute(
                KMIP.Tag.CKA_SUBJECT, params.subject.getEncoded()));
        }
        if (params.x509 != null) {
            try {
                req.attrs.add(new BytesAttribute(
                    KMIP.Tag.CKA_VALUE, params.x509.getEncoded()));
            } catch (CertificateEncodingException e) {
                // Wrapped so that callers see the same unchecked ProviderException as for other
                // failures.
                throw new ProviderException(e);
            }
        }

        LocateResponse resp =
            (LocateResponse)session.transmit(req);
        if (params.uid != 0)
            resp.list.removeIf(s -> strToUid(s) != params.uid);
        // Handles keep the order the server listed them in.
        long result[] = new long[resp.list.size()];
        int index = 0;
        for (String s: resp.list)
            result[index++] = strToUid(s);
        return result;
    }

    static BaseObject locateObject(KMIPSession session, LocateParams params) {
        int kmipType = params.getKmipObjectType();
        int kmipAlg = params.getKmipAlg();
        long uid = 0;
        Log log = Log.func("KMIPObject.locateObject").
            log("objectType", kmipType).
            log("alg", kmipAlg).end();
        try {
            // A limit of 1 returns at most one handle.
            long[] handles = locateHandles(session, params, 1);
            if (handles == null || handles.length == 0)
                return null;

            uid = handles[0];
            // params.objectType may be null, in which case readNewObject reads the attributes
            // first to work out the type.
            return readNewObject(params.objectType, session, uid);

        } catch (Exception e) {
            log.failed(e);
            throw e;
        } finally {
            log.leavePrint().logHex("UID", uid).end();
        }
    }

    static ArrayList<BaseObject> locateObjects(KMIPSession session, LocateParams params) {
        int kmipType = params.getKmipObjectType();
        int kmipAlg = params.getKmipAlg();
        Log log = Log.func("KMIPObject.locateObjects").
            log("objectType", kmipType).
            log("alg", kmipAlg).end();

        try {

            // Asks for at most 1024 handles, then reads all their attributes in one batch request.
            long[] handles = locateHandles(session, params, 1024);
            if (handles == null || handles.length == 0)
                return new ArrayList<BaseObject>();

            RequestMessage gaReqMsg = new RequestMessage();
            for (long uid: handles) {
                GetAttributesRequest gaReq = prepareGetAttributes(uid);
                gaReqMsg.batch.add(gaReq);
            }
            ResponseMessage gaRespMsg = session.transmit(gaReqMsg);

            HashMap<String, KMIPObject> map = new HashMap<String, KMIPObject>();

            for (ResponseItem r: gaRespMsg.batch) {
                try {
                    // Any exception while building one object drops only that object and leaves
                    // the rest of the list unaffected.
                    GetAttributesResponse gaResp = (GetAttributesResponse)r;
                    ObjectType t = params.objectType;
                    if (t == null)
                        t = attrsToObjectType(gaResp);
                    // Objects whose attributes give no known type are skipped.
                    if (t == null)
                        continue;
                    KMIPObject obj = newObject(t, strToUid(gaResp.uid));
                    obj.partition = (KMIPPartition)session.getPartition();
                    obj.acceptAttributes(gaResp);
                    // Keyed by the uid string from the response, so Get responses can be matched
                    // back by their own uid field.
                    map.put(gaResp.uid, obj);
                } catch (Exception e) {}
            }

            ArrayList<BaseObject> outList = new ArrayList<BaseObject>();

            if (map.isEmpty())
                return outList;

            RequestMessage getReqMsg = new RequestMessage();

            // Output order follows HashMap iteration, not the server's Locate order. Objects that
            // need no Get are added at once, and the rest wait for their Get response.
            for (KMIPObject obj: map.values()) {
                if (!needGetManagedObject(obj.type)) {
                    outList.add(obj);
                    Log.print("Object").logHex("uid", obj.uid).end();
                    continue;
                }
                GetRequest getReq = new GetRequest();
                getReq.uid = obj.getUidStr();
                getReq.formatType = KMIP.KeyFormatType.X_509;
                getReqMsg.batch.add(getReq);
            }

            if (!getReqMsg.batch.isEmpty()) {
                ResponseMessage getRespMsg = session.transmit(getReqMsg);
                for (ResponseItem r: getRespMsg.batch) {
                    try {
                        GetResponse getResp = (GetResponse)r;
                        KMIPObject obj = map.get(getResp.uid);
                        // An object whose Get response fails or cannot be matched here is left out
                        // of the result.
                        obj.acceptManagedObject(getResp.object);
                        outList.add(obj);
                        Log.print("Object").logHex("uid", obj.uid).end();
                    } catch (Exception e) {}
                }
            }

            return outList;

        } catch (Exception e) {
            log.failed(e);
            // Every failure leaves as ProviderException, unlike locateObject, which rethrows the
            // original exception.
            throw new ProviderException(e);
        } finally {
            log.leave();
        }
    }

    /**
     * Adds attributes according to the export protection value: 0 adds one flag, 1 and 2 add the
     * same pair and differ only in CKA_WRAP_WITH_TRUSTED. Any other value adds nothing.
     */
    static void makeExportLevel(TemplateAttribute t, KeyParameters kp) {
        switch (kp.getExportProtection()) {
            case 0:
                t.attrs.add(new BoolAttribute(KMIP.Tag.CKA_SENSITIVE, false));
                break;
            case 1:
                t.attrs.add(new BoolAttribute(KMIP.Tag.CKA_EXTRACTABLE, true));
                t.attrs.add(new BoolAttribute(KMIP.Tag.CKA_WRAP_WITH_TRUSTED, false));
                break;
            case 2:
                t.attrs.add(new BoolAttribute(KMIP.Tag.CKA_EXTRACTABLE, true));
                t.attrs.add(new BoolAttribute(KMIP.Tag.CKA_WRAP_WITH_TRUSTED, true));
                break;
        }
    }

    /**
     * Adds one ObjectGroup attribute for each partition group; a null or empty set leaves the
     * attributes unchanged.
     */
    static void setGroups(Partition partition, Attributes attributes) {
        Set<String> objectGroups = partition.getObjectGroups();
        if (objectGroups == null || objectGroups.isEmpty())
            return;

        for (String str: objectGroups) {
            attributes.add(new TextAttribute(KMIP.Tag.ObjectGroup, str));
        }
    }

}
