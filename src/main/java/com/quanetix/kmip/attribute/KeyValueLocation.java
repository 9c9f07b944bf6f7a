/*
 * Holds a key value location attribute: a string value with an optional integer type, converted
 * inside an attribute-value structure in value-then-type order.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class KeyValueLocation extends Attribute {

    public String value;
    public Integer type;

    public KeyValueLocation() {
        super(KMIP.Tag.KeyValueLocation);
        value = null;
        // Type starts at 0 rather than null, unlike the optional fields of ExtInfo and
        // UsageLimits, which start as null.
        type  = 0;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.tagAttributeValue(KMIP.TagType.Structure));
        value = conv.convert(KMIP.Tag.KeyValueLocationValue, value);
        // Type is optional; when absent on read it is null.
        type  = conv.convertOptional(KMIP.Tag.KeyValueLocationType, type);
        conv.convertEnd(begin);
    }

    public void log() {
        Log.print("KeyValueLocation")
            .log("value", value)
            .log("type", type)
            .end();
    }
}
