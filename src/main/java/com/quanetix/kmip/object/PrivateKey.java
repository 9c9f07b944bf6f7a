/*
 * Represents a private key as a PrivateKey structure wrapping one key block, which does all the
 * key conversion; its log is nested between func and leave.
 */
package com.quanetix.kmip.object;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

public class PrivateKey extends ManagedObject {

    public KeyBlock     keyBlock;

    public PrivateKey() {
        super(KMIP.Tag.PrivateKey);

        keyBlock = new KeyBlock();
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.PrivateKey);
        keyBlock.convert(conv);
        conv.convertEnd(begin);
    }

    /**
     * Reports the object type code, which is separate from the PrivateKey structure tag given to
     * the base class.
     */
    public int getKMIPObjectType() {
        return KMIP.ObjectType.PrivateKey;
    }

    public void log() {
        Log l = Log.func("PrivateKey").end();
        if (keyBlock != null)
            keyBlock.log();
        l.leave();
    }
}
