/*
 * Holds one byte string under its attribute tag. convert() writes value under the byte-string
 * attribute value tag, or sets value to what the converter returns when reading.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Attribute holding one byte string.
 */
public class BytesAttribute extends Attribute {

    public byte[] value;

    public BytesAttribute(int tag) {
        super(tag);
    }

    public BytesAttribute(int tag, byte[] value) {
        super(tag);
        this.value = value;
    }

    /**
     * When writing, a null value is sent as an empty byte string.
     */
    public void convert(KMIPConverter conv) throws KMIPConvertException {
        byte[] v = value;
        // The substitution applies only when writing. On read, the current value is passed in and
        // replaced by the result.
        if (conv.isWrite() && value == null) {
            v = new byte[0];
        }
        value = conv.convert(KMIP.tagAttributeValue(KMIP.TagType.ByteString), v);
    }

    public void log() {
        Log.print("BytesAttribute")
            .log("name", getName())
            .logLen("valueLen", value)
            .end();
    }
}
