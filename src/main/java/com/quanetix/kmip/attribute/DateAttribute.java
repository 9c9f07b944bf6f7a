/*
 * Holds one date-time attribute as a long under the tag given at construction, and converts it as
 * a date-time attribute value.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class DateAttribute extends Attribute {

    public long     value;

    public DateAttribute(int tag) {
        super(tag);
        // Only the tag-only constructor starts the value at -1 instead of 0.
        value = -1;
    }

    public DateAttribute(int tag, long val) {
        super(tag);
        value = val;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        value = conv.convert(KMIP.tagAttributeValue(KMIP.TagType.DateTime), value);
    }

    public void log() {
        Log.print("DateAttribute")
            .log("name", getName())
            .log("value", value)
            .end();
    }
}
