// stubs/kmip-server: a small working replacement for the key-management server, for tests and trying the library.
package com.quanetix.kmipserver;

import com.quanetix.common.HEX;
import com.quanetix.common.crypto.DER;
import com.quanetix.common.crypto.SHA256;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.attribute.Attribute;
import com.quanetix.kmip.attribute.BoolAttribute;
import com.quanetix.kmip.attribute.BytesAttribute;
import com.quanetix.kmip.attribute.DateAttribute;
import com.quanetix.kmip.attribute.EnumAttribute;
import com.quanetix.kmip.attribute.IntAttribute;
import com.quanetix.kmip.attribute.Link;
import com.quanetix.kmip.attribute.Name;
import com.quanetix.kmip.attribute.TemplateAttribute;
import com.quanetix.kmip.attribute.TextAttribute;

import org.bouncycastle.util.BigIntegers;

import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Part of a small working replacement for the key-management server, for tests and trying the
 * library (stubs/kmip-server): one managed object of a partition, its attributes as the KMIP
 * attribute classes hold them, and its key material.
 */
final class KmipObject {
    String uid;
    final int objectType;
    final ArrayList<Attribute> attrs = new ArrayList<Attribute>();

    byte[] secret;
    PrivateKey prv;
    PublicKey pub;
    byte[] cert;

    /**
     * Keeps the template attributes and adds Object Type, Initial Date, State Pre-Active and a usage
     * mask built from the CKA_* flags when the template has no mask. The UID follows with setUid,
     * once the key is known; it is also the Name when none was given.
     */
    KmipObject(int objectType, TemplateAttribute template) {
        this.objectType = objectType;
        if (template != null) {
            for (int i = 0; i < template.attrs.size(); i++) {
                attrs.add(template.attrs.get(i));
            }
        }
        put(new EnumAttribute(KMIP.Tag.ObjectType, objectType));
        put(new DateAttribute(KMIP.Tag.InitialDate, System.currentTimeMillis() / 1000));
        put(new EnumAttribute(KMIP.Tag.State, KMIP.State.PreActive));
        if (find(KMIP.Tag.CryptographicUsageMask) == null) {
            int[][] flags = { { KMIP.Tag.CKA_SIGN, 1 }, { KMIP.Tag.CKA_VERIFY, 2 }, { KMIP.Tag.CKA_ENCRYPT, 4 },
                { KMIP.Tag.CKA_DECRYPT, 8 }, { KMIP.Tag.CKA_WRAP, 16 }, { KMIP.Tag.CKA_UNWRAP, 32 },
                { KMIP.Tag.CKA_DERIVE, 512 } };
            int mask = 0;
            for (int[] flag : flags) {
                Attribute a = find(flag[0]);
                if (a instanceof BoolAttribute && ((BoolAttribute) a).value) {
                    mask |= flag[1];
                }
            }
            put(new IntAttribute(KMIP.Tag.CryptographicUsageMask, mask));
        }
    }

    void setUid(String uid) {
        this.uid = uid;
        put(new TextAttribute(KMIP.Tag.UniqueIdentifier, uid));
        putIfAbsent(new Name(uid));
    }

    Attribute find(int tag) {
        for (Attribute a : attrs) {
            if (a.tag == tag) {
                return a;
            }
        }
        return null;
    }

    /** Value of an enumeration or integer attribute, or def when absent. */
    int get(int tag, int def) {
        Object v = value(find(tag));
        return v instanceof Integer ? (Integer) v : def;
    }

    void put(Attribute attr) {
        attrs.removeIf(a -> a.tag == attr.tag);
        attrs.add(attr);
    }

    void putIfAbsent(Attribute attr) {
        if (find(attr.tag) == null) {
            attrs.add(attr);
        }
    }

    /**
     * Locate rule: a Link of type PrivateKeyLink matches the certificates whose public key is the
     * linked private key's; any other attribute matches a stored attribute of the same tag and
     * value.
     */
    boolean matches(Attribute want, Map<String, KmipObject> objects) {
        if (want instanceof Link && ((Link) want).type == KMIP.LinkType.PrivateKeyLink) {
            KmipObject key = objects.get(((Link) want).id);
            return objectType == KMIP.ObjectType.Certificate && key != null && key.pub != null
                && Arrays.equals(pub.getEncoded(), key.pub.getEncoded());
        }
        for (Attribute a : attrs) {
            if (a.tag == want.tag && Objects.equals(value(a), value(want))) {
                return true;
            }
        }
        return false;
    }

    static Object value(Attribute a) {
        if (a instanceof EnumAttribute) return ((EnumAttribute) a).value;
        if (a instanceof IntAttribute) return ((IntAttribute) a).value;
        if (a instanceof BoolAttribute) return ((BoolAttribute) a).value;
        if (a instanceof TextAttribute) return ((TextAttribute) a).value;
        if (a instanceof BytesAttribute) return ByteBuffer.wrap(((BytesAttribute) a).value);
        if (a instanceof DateAttribute) return ((DateAttribute) a).value;
        if (a instanceof Name) return ((Name) a).value;
        if (a instanceof Link) return ((Link) a).type + "/" + ((Link) a).id;
        return a;
    }

    /** "0x00" and 16 hex digits: the first 8 bytes of SHA-256 over the given bytes. */
    static String uid(byte[] hashed) {
        return "0x00" + HEX.toString(Arrays.copyOf(SHA256.hash(hashed), 8));
    }

    /**
     * The UID the client derives from a key: SHA-256 over the RSA modulus, or over the DER OCTET
     * STRING of the uncompressed EC point, or of the raw Ed/X public key (the tail of its SPKI).
     */
    static String keyUid(PublicKey pub) {
        if (pub instanceof RSAPublicKey) {
            return uid(((RSAPublicKey) pub).getModulus().toByteArray());
        }
        byte[] raw;
        if (pub instanceof ECPublicKey) {
            ECPublicKey ec = (ECPublicKey) pub;
            int size = (ec.getParams().getCurve().getField().getFieldSize() + 7) / 8;
            raw = new byte[1 + 2 * size];
            raw[0] = 4;
            System.arraycopy(BigIntegers.asUnsignedByteArray(size, ec.getW().getAffineX()), 0, raw, 1, size);
            System.arraycopy(BigIntegers.asUnsignedByteArray(size, ec.getW().getAffineY()), 0, raw, 1 + size, size);
        }
        else {
            byte[] spki = pub.getEncoded();
            raw = Arrays.copyOfRange(spki, 12, spki.length);
        }
        return uid(DER.prependOct(raw));
    }
}
