/*
 * Holds an alternative name attribute as a value string plus an integer type inside an
 * attribute-value structure. convert both reads and writes it: it hands each field to the
 * converter and stores back what comes out.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class AlternativeName extends Attribute {

    public String value;
    public int    type;

    public AlternativeName() {
        super(KMIP.Tag.AlternativeName);
        value = null;
    }

    public AlternativeName(String value, int type) {
        this();
        this.value = value;
        this.type  = type;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        // The fields must stay in this order, value then type, because that order is used for both
        // reading and writing the structure.
        int begin = conv.convertBegin(KMIP.tagAttributeValue(KMIP.TagType.Structure));
        value = conv.convert(KMIP.Tag.AlternativeNameValue, value);
        type  = conv.convert(KMIP.Tag.AlternativeNameType, type);
        conv.convertEnd(begin);
    }

    public void log() {
        Log.print("AlternativeName")
            .log("value", value)
            .log("type", type)
            .end();
    }
}
