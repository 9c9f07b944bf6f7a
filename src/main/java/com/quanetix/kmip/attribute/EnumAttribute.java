/*
 * Holds one enumeration under its attribute tag; value is 0 until it is set or read.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Attribute whose value is one enumeration.
 */
public class EnumAttribute extends Attribute {

    public int value;

    public EnumAttribute(int tag) {
        this(tag, 0);
    }

    public EnumAttribute(int tag, int value) {
        super(tag);
        this.value = value;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        // The attribute's own tag is passed as a third argument, while the value is coded under
        // the generic Enumeration attribute value tag.
        value = conv.convert(KMIP.tagAttributeValue(KMIP.TagType.Enumeration), value, tag);
    }

    public void log() {
        Log.print("EnumAttribute")
            .log("name", getName())
            .log("value", value)
            .end();
    }
}
