/*
 * Holds one interval attribute as an int under the tag given at construction, starting at 0. It is
 * converted as an interval-typed attribute value, so one call both reads and writes it.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class IntervalAttribute extends Attribute {

    public int     value;

    public IntervalAttribute(int tag) {
        super(tag);
        value = 0;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        value = conv.convert(KMIP.tagAttributeValue(KMIP.TagType.Interval), value);
    }

    public void log() {
        Log.print("IntervalAttribute")
            .log("name", getName())
            .log("value", value)
            .end();
    }
}
