/*
 * Converts key wrapping data in both directions with one method: the wrapping method always, then
 * the optional encryption key information, then the optional IV.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Key wrapping data of a wrapped key block: the wrapping method, the wrapping key and the IV.
 */
public class KeyWrappingData {

    public int             method;
    public KeyWrappingInfo encKey;
    public byte[]          iv;

    public KeyWrappingData() {
        method = KMIP.WrappingMethod.Encrypt;
        encKey = null;
        iv     = null;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.KeyWrappingData);
        method = conv.convert(KMIP.Tag.WrappingMethod, method);
        // On read, encKey is created only when its tag comes next, so data without one leaves
        // encKey null. On write, a null encKey is left out.
        if (!conv.isWrite() && conv.getNextTag() == KMIP.Tag.EncryptionKeyInformation) {
            encKey = new KeyWrappingInfo();
        }
        if (encKey != null) {
            encKey.convert(conv);
        }
        // The IV follows the key information, so it is converted last to keep the wire order.
        iv = conv.convertOptional(KMIP.Tag.IVCounterNonce, iv);
        conv.convertEnd(begin);
    }

    public void log() {
        Log l = Log.func("KeyWrappingData").log("method", method).logLen("ivLen", iv).end();
        if (encKey != null)
            encKey.log();
        l.leave();
    }
}
