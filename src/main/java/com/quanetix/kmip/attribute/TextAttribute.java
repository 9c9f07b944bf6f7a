/*
 * Holds one text-string attribute under the tag given at construction and converts it as a
 * text-string attribute value.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class TextAttribute extends Attribute {

    public String value;

    public TextAttribute(int tag) {
        super(tag);
    }

    public TextAttribute(int tag, String value) {
        super(tag);
        this.value = value;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        String v = value;
        // When writing, a null value is sent as an empty string so the converter is given a
        // string; on read, the current value is passed in unchanged.
        if (conv.isWrite() && value == null) {
            v = "";
        }
        value = conv.convert(KMIP.tagAttributeValue(KMIP.TagType.TextString), v);
    }

    public void log() {

        Log.print("TextAttribute")
            .log("name", getName())
            .log("value", value)
            .end();
    }

}
