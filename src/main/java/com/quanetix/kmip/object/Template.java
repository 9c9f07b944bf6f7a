/*
 * Wraps an attribute list as a managed object. convert places the list inside a Template
 * structure, and log prints the list nested under a Template heading.
 */
package com.quanetix.kmip.object;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.Attributes;

/**
 * Template object: a list of attributes.
 */
public class Template extends ManagedObject {

    public Attributes   attrs;

    public Template() {
        super(KMIP.Tag.Template);

        // The attribute list is made up front so that convert can read into it and log never meets
        // a null.
        attrs = new Attributes();
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.Template);
        attrs.convert(conv);
        conv.convertEnd(begin);
    }

    public int getKMIPObjectType() {
        return KMIP.ObjectType.Template;
    }

    public void log() {
        Log l = Log.func("Template").end();
        attrs.log();
        l.leave();
    }
}
