/*
 * Maps objects stored on a KMIP key server to local Java objects and gives them shared plumbing.
 * UIDs travel as "0x00" plus 16 hex digits, and strToUid and uidToStr convert between that form
 * and a long. The read methods batch Get Attributes (and optionally Get) requests through the
 * Partition, then hand each response to newObject, which picks a subclass by object type. The rest
 * builds requests for a Partition to send: locate filters, revoke-and-destroy batches, rename, and
 * mapping KeyParameters onto usage-mask bits and extra attributes.
 */
package com.quanetix.provider;

import com.evderex.provider.KeyParameters;
import com.quanetix.common.Converter;
import com.quanetix.common.HEX;
import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.attribute.Attributes;
import com.quanetix.provider.kmip.attribute.BoolAttribute;
import com.quanetix.provider.kmip.attribute.DateAttribute;
import com.quanetix.provider.kmip.attribute.EnumAttribute;
import com.quanetix.provider.kmip.attribute.Name;
import com.quanetix.provider.kmip.request.DestroyRequest;
import com.quanetix.provider.kmip.request.LocateRequest;
import com.quanetix.provider.kmip.request.ModifyAttributeRequest;
import com.quanetix.provider.kmip.request.RequestMessage;
import com.quanetix.provider.kmip.request.RevokeRequest;
import com.quanetix.provider.kmip.response.GetAttributesResponse;
import com.quanetix.provider.kmip.response.GetResponse;
import com.quanetix.provider.kmip.response.ResponseMessage;

import java.io.IOException;
import java.security.ProviderException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

abstract class UBObject {

    abstract int kmipObjectType();

    /**
     * Converts the UID string to its core value.
     */
    static long strToUid(String uidStr) {
        // A bare 16-digit form is accepted by prefixing it, so both "0x00"+16 hex digits and 16
        // hex digits alone parse. Any other length or prefix yields 0, which callers cannot tell
        // apart from a real uid of 0.
        if (uidStr.length() == 16)
            uidStr = "0x00" + uidStr;

        if (uidStr.length() != 20 || uidStr.charAt(0) != '0' || uidStr.charAt(1) != 'x' || uidStr.charAt(2) != '0'
            || uidStr.charAt(3) != '0')
            return 0;

        long uid = 0;
        // Eight hex pairs at positions 4..19 fill the long one byte at a time, most significant
        // first. For example, "00000000000001ab" becomes 0x1ab (427). A top byte of 0x80 or more
        // gives a negative long. A non-hex character makes the whole result 0.
        for (int i = 4; i < 20; i += 2) {
            int hi = HEX.from(uidStr.charAt(i));
            int lo = HEX.from(uidStr.charAt(i + 1));
            if (lo < 0 || hi < 0)
                return 0;
            uid = (uid << 8) | (hi << 4) | lo;
        }

        return uid;
    }

    /**
     * Converts the uid long value to a string UID.
     */
    static String uidToStr(long uid) {
        // The uid goes after a leading zero byte, so the output is "0x00" followed by 16 hex
        // digits, 20 characters in all. That is exactly the shape strToUid accepts, so the two
        // round-trip.
        byte cka_id[] = new byte[9];
        cka_id[0] = 0;
        Converter.setBE8(cka_id, 1, uid);

        char out[] = new char[(9 /* bytes */* 2 /* chars */) + 2 /* "0x" prefix */];
        out[0] = '0';
        out[1] = 'x';
        for (int i = 0; i < cka_id.length; i++) {
            out[2 + i * 2 + 0] = HEX.chars[(cka_id[i] >> 4) & 0xf];
            out[2 + i * 2 + 1] = HEX.chars[cka_id[i] & 0xf];
        }

        return new String(out);
    }

    /**
     * uid, name and initialDate are filled either by the attribute constructor or later by a
     * subclass after a create or register round trip. uid stays 0 until then.
     */
    Partition partition;
    long uid;
    String name;
    long initialDate;

    UBObject(Partition partition) {
        this.partition = partition;
    }

    /**
     * Relies on the attribute order in the Get Attributes response: index 2 must be a Name and
     * index 3 the Initial Date. Index 0 (object type) is read by newObject, and a wrong order
     * surfaces as a ClassCastException.
     */
    UBObject(Partition partition, long uid, GetAttributesResponse getAttrResp) {
        this.partition = partition;
        this.uid = uid;
        name = ((Name) getAttrResp.attrs.get(2)).value;
        initialDate = ((DateAttribute) getAttrResp.attrs.get(3)).value;
    }

    /**
     * Reads a set of objects, using a single network round trip.
     */
    static UBObject[] read(Partition partition, long[] uids, boolean get)
        throws CertificateException, InvalidKeySpecException, IOException {
        // Returns early on an empty array, so no empty request is sent to the server.
        if (uids.length == 0)
            return new UBObject[0];

        ResponseMessage respMsg = partition.read(uids, get);

        UBObject[] list = new UBObject[uids.length];
        // n walks the response batch independently of i, because each uid owns one entry, or two
        // when get is true. With 3 uids and get set, uid i uses entries 2i and 2i+1, so entries
        // 0..5 are consumed.
        int n = 0;

        for (int i = 0; i < uids.length; i++) {
            GetAttributesResponse getAttrResp = (GetAttributesResponse) respMsg.batch.get(n++);
            GetResponse getResp = null;
            if (get)
                getResp = (GetResponse) respMsg.batch.get(n++);
            list[i] = newObject(partition, uids[i], getAttrResp, getResp);
        }

        return list;
    }

    /**
     * Reads a single object.
     */
    static UBObject read(Partition partition, long uid, boolean get)
        throws CertificateException, InvalidKeySpecException, IOException {
        // The log scope opened here is closed in finally, on both success and failure. Exceptions
        // are logged and then rethrown unchanged.
        Log log = Log.func("UBObject.read").logHex("uid", uid).log("get", get).end();

        try {
            ResponseMessage respMsg = partition.read(uid, get);

            GetAttributesResponse getAttrResp = (GetAttributesResponse) respMsg.batch.get(0);
            // The second batch entry exists only when get was requested, so getResp stays null
            // otherwise.
            GetResponse getResp = get ? (GetResponse) respMsg.batch.get(1) : null;
            return newObject(partition, uid, getAttrResp, getResp);

        } catch (Exception e) {
            log.failed(e);
            throw e;

        } finally {
            log.leave();
        }
    }

    private static UBObject newObject(Partition partition, long uid, GetAttributesResponse getAttrResp, GetResponse getResp)
        throws CertificateException, InvalidKeySpecException {
        // Dispatches on the object-type attribute at index 0. Secret keys are built from
        // attributes alone and ignore getResp, while private keys and certificates also consume
        // the Get response. Any other type raises ProviderException.
        int objectType = ((EnumAttribute) getAttrResp.attrs.get(0)).value;
        switch (objectType) {
        case 2: // symmetric key
            return new UBSecretKey(partition, uid, getAttrResp);
        case 4: // private key
            return UBPrivateKey.newPrivateKey(partition, uid, getAttrResp, getResp);
        case 1: // certificate
            return new UBCertificate(partition, uid, getAttrResp, getResp);
        default:
            throw new ProviderException("Unsupported object type");
        }
    }

    /**
     * Builds a filter for at most one match that is in the active state and of the given object
     * type. A kmipAlg of 0 adds no algorithm filter, and a null alias adds no name filter.
     */
    static LocateRequest locateRequest(int objectType, int kmipAlg, String alias) {
        LocateRequest req = new LocateRequest();
        req.maxItems = 1;
        req.attrs.add(new EnumAttribute(KMIP.Tag.State, 2)); // active
        req.attrs.add(new EnumAttribute(KMIP.Tag.ObjectType, objectType));

        if (kmipAlg != 0) {
            req.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm, kmipAlg));
        }

        if (alias != null) {
            req.attrs.add(new Name(alias));
        }

        return req;
    }

    static void delete(Partition partition, UBObject obj1) throws IOException {
        delete(partition, obj1, null, null);
    }

    static void delete(Partition partition, UBObject obj1, UBObject obj2) throws IOException {
        delete(partition, obj1, obj2, null);
    }

    static void delete(Partition partition, UBObject obj1, UBObject obj2, UBObject obj3) throws IOException {
        // Absent objects are logged as uid 0 and contribute nothing to the batch.
        long uid1 = obj1 == null ? 0 : obj1.uid;
        long uid2 = obj2 == null ? 0 : obj2.uid;
        long uid3 = obj3 == null ? 0 : obj3.uid;
        Log log = Log.func("UBObject.delete").logHex("uid1", uid1).logHex("uid2", uid2)
                     .logHex("uid3", uid3).end();

        try {
            RequestMessage reqMsg = new RequestMessage();

            RevokeRequest r;
            DestroyRequest d;

            // Each object gets a Revoke followed by a Destroy in the same batch, and all deletions
            // go out in one transmit. The Destroy carries no uid, so it depends on the KMIP ID
            // placeholder left by the preceding Revoke. If all three objects are null, an empty
            // batch is still transmitted.
            if (obj1 != null) {
                r = new RevokeRequest();
                r.uid = uidToStr(obj1.uid);

                d = new DestroyRequest();

                reqMsg.batch.add(r);
                reqMsg.batch.add(d);
            }

            if (obj2 != null) {
                r = new RevokeRequest();
                r.uid = uidToStr(obj2.uid);

                d = new DestroyRequest();

                reqMsg.batch.add(r);
                reqMsg.batch.add(d);
            }

            if (obj3 != null) {
                r = new RevokeRequest();
                r.uid = uidToStr(obj3.uid);

                d = new DestroyRequest();

                reqMsg.batch.add(r);
                reqMsg.batch.add(d);
            }

            partition.transmit(reqMsg);

        } catch (Exception e) {
            log.failed(e);
            throw e;

        } finally {
            log.leave();
        }
    }

    void setName(String name) throws IOException {
        Log log = Log.func("UBObject.setName").logHex("uid", uid).log("name", name).end();

        try {
            // Skips the round trip when the name is unchanged. The cached name is replaced only
            // after transmit returns, so a failed request leaves the local name as it was.
            if (this.name.equals(name)) {
                return;
            }

            ModifyAttributeRequest req = new ModifyAttributeRequest();
            req.uid = uidToStr(uid);
            req.attribute = new Name(name);
            partition.transmit(req);

            this.name = name;

        } catch (Exception e) {
            log.failed(e);
            throw e;

        } finally {
            log.leave();
        }
    }

    /**
     * Only flags the caller explicitly set change the mask; capabilities never mentioned keep
     * their incoming bits, and a null kp returns the mask as is. Bit values follow KMIP usage-mask
     * bits, and symmetric keys sign and verify with the MAC bits 128 and 256. For example, an
     * asymmetric mask of 3 with sign explicitly disallowed becomes 3 & ~1 = 2.
     */
    static int updateKmipKeyUsageMask(KeyParameters kp, int mask, boolean symmetric) {
        if (kp == null)
            return mask;

        int m;

        if (kp.isSetSign()) {
            m = symmetric ? 128 : 1;
            if (kp.isAllowSign())
                mask |= m;
            else
                mask &= ~m;
        }

        if (kp.isSetVerify()) {
            m = symmetric ? 256 : 2;
            if (kp.isAllowVerify())
                mask |= m;
            else
                mask &= ~m;
        }

        if (kp.isSetEncrypt()) {
            m = 4;
            if (kp.isAllowEncrypt())
                mask |= m;
            else
                mask &= ~m;
        }

        if (kp.isSetDecrypt()) {
            m = 8;
            if (kp.isAllowDecrypt())
                mask |= m;
            else
                mask &= ~m;
        }

        if (kp.isSetWrap()) {
            m = 16;
            if (kp.isAllowWrap())
                mask |= m;
            else
                mask &= ~m;
        }

        if (kp.isSetUnwrap()) {
            m = 32;
            if (kp.isAllowUnwrap())
                mask |= m;
            else
                mask &= ~m;
        }

        if (kp.isSetDerive()) {
            m = 512;
            if (kp.isAllowDerive())
                mask |= m;
            else
                mask &= ~m;
        }

        return mask;
    }

    /**
     * Only appends attributes and never removes any. CKA_TRUSTED is added only when true. Export
     * protection 0, 1 and 2 each add their own flags, and any other value adds nothing.
     */
    static void updateAttrs(KeyParameters kp, Attributes attrs) {
        if (kp == null)
            return;

        if (kp.isTrusted()) {
            attrs.add(new BoolAttribute(KMIP.Tag.CKA_TRUSTED, true));
        }

        switch (kp.getExportProtection()) {
        case 0:
            attrs.add(new BoolAttribute(KMIP.Tag.CKA_SENSITIVE, false));
            break;
        case 1:
            attrs.add(new BoolAttribute(KMIP.Tag.CKA_EXTRACTABLE, true));
            break;
        case 2:
            attrs.add(new BoolAttribute(KMIP.Tag.CKA_EXTRACTABLE, true));
            attrs.add(new BoolAttribute(KMIP.Tag.CKA_WRAP_WITH_TRUSTED, true));
            break;
        default:
            break;
        }
    }

}
