/*
 * Describes one extension as a name with an optional tag and type. It is converted as its own
 * ExtensionInformation structure rather than as an attribute value, and it does not extend
 * Attribute.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class ExtInfo {

    public String   name;
    public Integer  tag;
    public Integer  type;

    public ExtInfo() {
        name    = null;
        tag     = null;
        type    = null;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.ExtensionInformation);
        name = conv.convert(KMIP.Tag.ExtensionName, name);
        // Tag and type are boxed and start as null, and they go through convertOptional, while
        // name is converted with the required form.
        tag  = conv.convertOptional(KMIP.Tag.ExtensionTag, tag);
        type = conv.convertOptional(KMIP.Tag.ExtensionType, type);
        conv.convertEnd(begin);
    }


    public void log() {
        Log.print("ExtInfo")
            .log("name", name)
            .log("tag", tag)
            .log("type", type)
            .end();
    }

}
