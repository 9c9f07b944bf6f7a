/*
 * Holds one integer attribute under the tag given at construction; the one-argument constructor
 * sets the value to 0.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class IntAttribute extends Attribute {

    public int value;

    public IntAttribute(int tag) {
        this(tag, 0);
    }

    public IntAttribute(int tag, int value) {
        super(tag);
        this.value = value;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        // Unlike the other scalar attributes here, this call also passes the attribute's own tag
        // to the converter as a third argument.
        value = conv.convert(KMIP.tagAttributeValue(KMIP.TagType.Integer), value, tag);
    }

    public void log() {
        Log.print("IntAttribute")
            .log("name", getName())
            .log("value", value)
            .end();
    }
}
