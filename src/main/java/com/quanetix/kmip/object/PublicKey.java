/*
 * Represents a public key as a PublicKey structure around a single key block that converts the key
 * itself; the key block's log nests inside this one.
 */
package com.quanetix.kmip.object;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class PublicKey extends ManagedObject {

    public KeyBlock     keyBlock;

    public PublicKey() {
        super(KMIP.Tag.PublicKey);

        keyBlock = new KeyBlock();
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.PublicKey);
        keyBlock.convert(conv);
        conv.convertEnd(begin);
    }

    /**
     * Returns the object type code, not the PublicKey structure tag stored in the base class.
     */
    public int getKMIPObjectType() {
        return KMIP.ObjectType.PublicKey;
    }

    public void log() {
        Log l = Log.func("PublicKey").end();
        if (keyBlock != null)
            keyBlock.log();
        l.leave();
    }
}
