package com.quanetix.kmip.object;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Symmetric key object: a key block inside the SymmetricKey structure.
 */
public class SymmetricKey extends ManagedObject {

    public KeyBlock     keyBlock;

    public SymmetricKey() {
        super(KMIP.Tag.SymmetricKey);

        // Created here, so convert can read the key block into it.
        keyBlock = new KeyBlock();
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.SymmetricKey);
        keyBlock.convert(conv);
        conv.convertEnd(begin);
    }

    /**
     * Fixed KMIP object type code for symmetric keys.
     */
    public int getKMIPObjectType() {
        return KMIP.ObjectType.SymmetricKey;
    }

    /**
     * log accepts a null key block, because the public field can be replaced.
     */
    public void log() {
        Log l = Log.func("SymmetricKey").end();
        if (keyBlock != null)
            keyBlock.log();
        l.leave();
    }
}
