/*
 * Holds a PGP key version and a key block as a managed object. convert puts the version first,
 * then the nested key block, both inside a PGPKey structure. log prints the version and then the
 * key block's own log under it.
 */
package com.quanetix.kmip.object;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * PGP key object: PGP key version and a key block.
 */
public class PGPKey extends ManagedObject {

    public int          version;
    public KeyBlock     keyBlock;

    public PGPKey() {
        super(KMIP.Tag.PGPKey);

        version  = 0;
        // The key block is made up front so that convert can read into it without a null check.
        keyBlock = new KeyBlock();
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.PGPKey);
        version = conv.convert(KMIP.Tag.PGPKeyVersion, version);
        // The key block opens and closes its own structure; it must come after the version.
        keyBlock.convert(conv);
        conv.convertEnd(begin);
    }

    public int getKMIPObjectType() {
        return KMIP.ObjectType.PGPKey;
    }

    public void log() {
        Log l = Log.func("PGPKey").log("version", version).end();
        keyBlock.log();
        l.leave();
    }
}
