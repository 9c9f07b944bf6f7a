/*
 * Converts the key wrapping specification: always the wrapping method, then the encryption key
 * information when present. It has the same shape as KeyWrappingData but no IV.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Key wrapping specification of a Get: the wrapping method and the wrapping key.
 */
public class KeyWrappingSpec {

    public int             method;
    public KeyWrappingInfo encKey;

    public KeyWrappingSpec() {
        method = KMIP.WrappingMethod.Encrypt;
        encKey = null;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.KeyWrappingSpecification);
        method = conv.convert(KMIP.Tag.WrappingMethod, method);
        // On read, encKey is built only when its tag follows the method. On write, a null encKey
        // is simply omitted.
        if (!conv.isWrite() && conv.getNextTag() == KMIP.Tag.EncryptionKeyInformation) {
            encKey = new KeyWrappingInfo();
        }
        if (encKey != null) {
            encKey.convert(conv);
        }
        conv.convertEnd(begin);
    }

    public void log() {
        Log l = Log.func("KeyWrappingSpec").log("method", method).end();
        if (encKey != null)
            encKey.log();
        l.leave();
    }
}
