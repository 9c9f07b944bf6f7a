/*
 * Holds a name attribute, a text value plus a name type code, and moves it through a KMIPConverter
 * inside an attribute value structure. The value comes before the type, and log prints both.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Name attribute: a name value and its type, encoded as a structure inside the attribute value.
 */
public class Name extends Attribute {

    public String value;
    public int    type;

    public Name() {
        super(KMIP.Tag.Name);
        value = null;
        // Name(String) calls this constructor, so a name built from text alone carries the
        // uninterpreted text string type.
        type  = KMIP.NameType.UninterpretedTextString;
    }

    public Name(String value) {
        this();
        this.value = value;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.tagAttributeValue(KMIP.TagType.Structure));
        // The assignments take back what the converter returns, which is what lets one method
        // serve both read and write.
        value = conv.convert(KMIP.Tag.NameValue, value);
        type  = conv.convert(KMIP.Tag.NameType, type);
        conv.convertEnd(begin);
    }

    public void log() {
        Log.print("Name")
            .log("value", value)
            .log("type", type)
            .end();
    }
}
