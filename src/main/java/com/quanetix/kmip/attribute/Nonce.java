/*
 * Holds a nonce as an ID byte string and a value byte string, converted in that order inside a
 * Nonce structure; both start as zero-length arrays rather than null.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class Nonce {

    public byte[] id;
    public byte[] value;

    public Nonce() {
        id      = new byte[0];
        value   = new byte[0];
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.Nonce);
        id      = conv.convert(KMIP.Tag.NonceID, id);
        value   = conv.convert(KMIP.Tag.NonceValue, value);
        conv.convertEnd(begin);
    }

}
