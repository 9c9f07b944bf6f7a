/*
 * Holds a certificate type code and the raw certificate bytes as a managed object. convert moves
 * them inside a Certificate structure, and getKMIPObjectType gives the fixed object type code that
 * pairs with that tag.
 */
package com.quanetix.kmip.object;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Certificate object: certificate type and the encoded certificate.
 */
public class Certificate extends ManagedObject {

    public int      type;
    public byte[]   value;

    public Certificate() {
        super(KMIP.Tag.Certificate);

        // Zero and null stand until a caller sets the fields or convert reads them.
        type  = 0;
        value = null;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.Certificate);
        type  = conv.convert(KMIP.Tag.CertificateType, type);
        value = conv.convert(KMIP.Tag.CertificateValue, value);
        conv.convertEnd(begin);
    }

    public int getKMIPObjectType() {
        return KMIP.ObjectType.Certificate;
    }

    public void log() {
        // Only the length of the certificate bytes is logged, not their content.
        Log.print("Certificate")
            .log("type", type)
            .logLen("valueLen", value)
            .end();
    }
}
