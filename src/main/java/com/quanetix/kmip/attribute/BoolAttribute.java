/*
 * Holds one boolean attribute under the tag given at construction. convert passes the value
 * through the converter as a boolean attribute value and keeps the result, so the same call serves
 * reading and writing.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class BoolAttribute extends Attribute {

    public boolean value;

    public BoolAttribute(int tag) {
        super(tag);
    }

    public BoolAttribute(int tag, boolean value) {
        super(tag);
        this.value = value;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        value = conv.convert(KMIP.tagAttributeValue(KMIP.TagType.Boolean), value);
    }

    public void log() {
        Log.print("BoolAttribute")
            .log("name", getName())
            .log("value", value)
            .end();
    }
}
