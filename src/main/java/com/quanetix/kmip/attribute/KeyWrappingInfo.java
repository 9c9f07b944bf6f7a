/*
 * Holds the wrapping key's unique identifier, which is always converted, and optional parameters.
 * The parameters go through convertValue, so they appear under the standalone
 * CryptographicParameters tag rather than an attribute value tag.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Encryption key information: the wrapping key and optional cryptographic parameters.
 */
public class KeyWrappingInfo {

    public String       uid;
    public CryptoParams params;

    public KeyWrappingInfo() {
        uid    = null;
        params = null;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        int begin = conv.convertBegin(KMIP.Tag.EncryptionKeyInformation);
        uid = conv.convert(KMIP.Tag.UniqueIdentifier, uid);
        // On read, params is created only when its tag is next. On write, it is included only when
        // it is set.
        if (!conv.isWrite() && conv.getNextTag() == KMIP.Tag.CryptographicParameters) {
            params = new CryptoParams();
        }
        if (params != null) {
            params.convertValue(conv);
        }
        conv.convertEnd(begin);
    }

    public void log() {
        Log l = Log.func("KeyWrappingInfo").log("uid", uid).end();
        if (params != null)
            params.log();
        l.leave();
    }
}
