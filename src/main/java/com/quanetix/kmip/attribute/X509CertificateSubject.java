/*
 * Holds an X.509 certificate subject attribute as two byte strings inside an attribute-value
 * structure: a distinguished name converted as required and an alternative name converted as
 * optional.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class X509CertificateSubject extends Attribute {

    public byte[]       name;
    public byte[]       alternativeName;

    public X509CertificateSubject() {
        super(KMIP.Tag.X509CertificateSubject);
        name            = null;
        alternativeName = null;
    }

    /**
     * The arrays are stored as given, not copied, so later changes to them by the caller show up
     * in the attribute.
     */
    public X509CertificateSubject(byte[] name, byte[] alternativeName) {
        this();
        this.name = name;
        this.alternativeName = alternativeName;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.tagAttributeValue(KMIP.TagType.Structure));
        name            = conv.convert(KMIP.Tag.SubjectDistinguishedName, name);
        alternativeName = conv.convertOptional(KMIP.Tag.SubjectAlternativeName, alternativeName);
        conv.convertEnd(begin);
    }

    public void log() {
        // Only the array lengths are logged, never the subject bytes themselves.
        Log.print("X509CertificateSubject")
            .logLen("nameLen", name)
            .logLen("alternativeNameLen", alternativeName)
            .end();
    }
}
