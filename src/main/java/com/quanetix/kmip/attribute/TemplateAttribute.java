package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Template attribute: attributes inside a TemplateAttribute structure, or inside one of the
 * Common/PrivateKey/PublicKey template attribute structures, as the tag says.
 */
public class TemplateAttribute {

    /**
     * Structure tag used when writing. CreateKeyPairRequest overwrites it with the common,
     * private-key or public-key tag.
     */
    public int        tag;
    public Attributes attrs;

    public TemplateAttribute() {
        tag   = KMIP.Tag.TemplateAttribute;
        // Always created, so convert can read into it without a null check.
        attrs = new Attributes();
    }

    /**
     * On read the structure tag is taken from the message, so any of the four kinds is accepted.
     */
    public void convert(KMIPConverter conv) throws KMIPConvertException {
        if (!conv.isWrite()) {
            tag = conv.getNextTag();
        }
        int begin = conv.convertBegin(tag);
        attrs.convert(conv);
        conv.convertEnd(begin);
    }

    public void log() {
        // The attributes are logged nested under this entry.
        Log l = Log.func("TemplateAttribute").end();
        attrs.log();
        l.leave();
    }
}
