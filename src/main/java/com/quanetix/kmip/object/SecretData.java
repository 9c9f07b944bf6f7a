/*
 * Holds a secret data type code and a key block as a managed object. convert writes the type and
 * then the nested key block inside a SecretData structure. getKMIPObjectType gives the matching
 * fixed code.
 */
package com.quanetix.kmip.object;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Secret data object: secret data type and a key block.
 */
public class SecretData extends ManagedObject {

    public int          type;
    public KeyBlock     keyBlock;

    public SecretData() {
        super(KMIP.Tag.SecretData);

        type     = 0;
        // The key block is made up front so that convert and log can use it without a null check.
        keyBlock = new KeyBlock();
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.SecretData);
        type = conv.convert(KMIP.Tag.SecretDataType, type);
        // The key block is converted after the type code, inside the same SecretData structure.
        keyBlock.convert(conv);
        conv.convertEnd(begin);
    }

    public int getKMIPObjectType() {
        return KMIP.ObjectType.SecretData;
    }

    public void log() {
        Log l = Log.func("SecretData").log("type", type).end();
        keyBlock.log();
        l.leave();
    }
}
