package com.quanetix.kmip.attribute;

import com.quanetix.common.HEX;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Base of the attributes: an Attribute structure holds the attribute name, an optional index and
 * the value, which each subclass converts under the attribute value tag of its type.
 */
public abstract class Attribute {

    /**
     * The low byte of the tag is its value type; create() switches on it.
     */
    public int      tag;
    public Integer  index;

    /**
     * Standard KMIP attribute names; the tag is the KMIP.Tag field named like the attribute without
     * spaces, dots and '#'. Every other tag (vendor attributes) is named by its KMIP.Tag field name.
     */
    private static final String[] standardNames = {
        "Unique Identifier", "Name", "Object Type", "Cryptographic Algorithm", "Cryptographic Length",
        "Cryptographic Parameters", "Cryptographic Domain Parameters", "Certificate Type",
        "Certificate Length", "X.509 Certificate Identifier", "X.509 Certificate Subject",
        "X.509 Certificate Issuer", "Certificate Identifier", "Certificate Subject", "Certificate Issuer",
        "Digital Signature Algorithm", "Digest", "Operation Policy Name", "Cryptographic Usage Mask",
        "Lease Time", "Usage Limits", "State", "Initial Date", "Activation Date", "Process Start Date",
        "Protect Stop Date", "Deactivation Date", "Destroy Date", "Compromise Occurrence Date",
        "Compromise Date", "Revocation Reason", "Archive Date", "Object Group", "Fresh", "Link",
        "Application Specific Information", "Contact Information", "Last Change Date", "Alternative Name",
        "Key Value Location", "Original Creation Date", "Random Number Generator", "PKCS#12 Friendly Name",
        "Description", "Comment", "Sensitive", "Always Sensitive", "Extractable", "Never Extractable",
        "Recommended Curve"
    };

    private static final HashMap<Integer, String> names = new HashMap<Integer, String>();
    private static final HashMap<String, Integer> tags  = new HashMap<String, Integer>();

    static {
        try {
            // Reads every public field of KMIP.Tag as an int, keyed both ways. If two fields share
            // a value, which name wins follows getFields order, which is unspecified.
            for (Field field : KMIP.Tag.class.getFields()) {
                names.put(field.getInt(null), field.getName());
                tags.put(field.getName(), field.getInt(null));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // A standard name replaces the field name in names and is added as a second key in tags,
        // so both spellings resolve on read.
        for (String name : standardNames) {
            // E.g. "X.509 Certificate Identifier" becomes X509CertificateIdentifier and "PKCS#12
            // Friendly Name" becomes PKCS12FriendlyName. A name with no matching field unboxes
            // null and fails class initialisation.
            int tag = tags.get(name.replaceAll("[ .#]", ""));
            names.put(tag, name);
            tags.put(name, tag);
        }
    }

    public Attribute(int tag) {
        this.tag = tag;
        index    = null;
    }

    public String getName() {
        return names.get(tag);
    }

    public abstract void convert(KMIPConverter conv) throws KMIPConvertException;
    public abstract void log();

    /**
     * Maps an attribute tag to a new empty attribute: scalar values by the type byte of the tag,
     * structures by the tag itself.
     */
    static Attribute create(int tag) throws KMIPConvertException {
        // Scalar types are matched by the type byte alone. Structure tags fall through to the
        // checks by full tag below.
        switch (tag & 0xFF) {
        case KMIP.TagType.Integer: return new IntAttribute(tag);
        case KMIP.TagType.BigInteger: return new BigNumAttribute(tag);
        case KMIP.TagType.Enumeration: return new EnumAttribute(tag);
        case KMIP.TagType.Boolean: return new BoolAttribute(tag);
        case KMIP.TagType.TextString: return new TextAttribute(tag);
        case KMIP.TagType.ByteString: return new BytesAttribute(tag);
        case KMIP.TagType.DateTime: return new DateAttribute(tag);
        case KMIP.TagType.Interval: return new IntervalAttribute(tag);
        }
        if (tag == KMIP.Tag.Name)
            return new Name();
        if (tag == KMIP.Tag.Link)
            return new Link();
        if (tag == KMIP.Tag.CryptographicParameters)
            return new CryptoParams();
        if (tag == KMIP.Tag.UsageLimits)
            return new UsageLimits();
        if (tag == KMIP.Tag.AlternativeName)
            return new AlternativeName();
        if (tag == KMIP.Tag.KeyValueLocation)
            return new KeyValueLocation();
        if (tag == KMIP.Tag.X509CertificateSubject)
            return new X509CertificateSubject();

        KMIPConverter.setError("Unsupported attribute 0x" + HEX.toString(tag));
        return null;
    }

    /**
     * Writes the given attribute, or reads one and returns it as the subclass its name selects.
     */
    public static Attribute convert(KMIPConverter conv, Attribute attr) throws KMIPConvertException {
        // Name, optional index, then value: reading needs the name first to pick the subclass that
        // decodes the value.
        int begin = conv.convertBegin(KMIP.Tag.Attribute);
        // On read attr is null, so null goes in and the decoded name comes back.
        String  name  = conv.convert(KMIP.Tag.AttributeName, attr == null ? null : attr.getName());
        Integer index = conv.convertOptional(KMIP.Tag.AttributeIndex, attr == null ? null : attr.index);
        if (!conv.isWrite()) {
            Integer tag = tags.get(name);
            if (tag == null) {
                KMIPConverter.setError("Unknown attribute " + name);
            }
            attr = create(tag);
            // create() returns a fresh object, so the index that was read is copied onto it here.
            attr.index = index;
        }
        attr.convert(conv);
        conv.convertEnd(begin);
        return attr;
    }
}
