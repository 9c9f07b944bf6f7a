/*
 * Holds one link (a link type code and the identifier of the linked object) and moves it through a
 * KMIPConverter. The same convert call serves reading and writing, and log prints both fields.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Link attribute: a link type and the identifier of the linked object.
 */
public class Link extends Attribute {

    public int    type;
    public String id;

    public Link() {
        super(KMIP.Tag.Link);
        type = 0;
        id   = null;
    }

    public Link(int type, String id) {
        this();
        this.type = type;
        this.id   = id;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        // The two fields are nested inside an attribute value tag built for the structure type.
        // The begin marker returned here must be handed back to convertEnd once the identifier is
        // done.
        int begin = conv.convertBegin(KMIP.tagAttributeValue(KMIP.TagType.Structure));
        type = conv.convert(KMIP.Tag.LinkType, type);
        id   = conv.convert(KMIP.Tag.LinkedObjectIdentifier, id);
        conv.convertEnd(begin);
    }

    public void log() {
        Log.print("Link")
            .log("type", type)
            .log("id", id)
            .end();
    }
}
