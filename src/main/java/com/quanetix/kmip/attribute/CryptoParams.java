/*
 * Holds optional cryptographic parameters and converts them in either direction through one
 * private routine. The two public entry points differ only in the outer structure tag. convert()
 * uses the generic Structure attribute value tag, since Attribute.convert calls it after the name
 * and index. convertValue() uses the CryptographicParameters tag for the standalone structure that
 * KeyWrappingInfo converts.
 */
package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

/**
 * Cryptographic parameters, all optional: as an attribute value, or as the standalone
 * CryptographicParameters structure of the request payloads.
 */
public class CryptoParams extends Attribute {

    /**
     * A null field marks a parameter that is absent; every field starts out null.
     */
    public Integer mode;
    public Integer padding;
    public Integer hashingAlg;
    public Integer signingAlg;
    public Integer cryptoAlg;
    public Integer tagLength;
    public Integer counterLength;

    public CryptoParams() {
        super(KMIP.Tag.CryptographicParameters);
        mode          = null;
        padding       = null;
        hashingAlg    = null;
        signingAlg    = null;
        cryptoAlg     = null;
        tagLength     = null;
        counterLength = null;
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        convert(conv, KMIP.tagAttributeValue(KMIP.TagType.Structure));
    }

    public void convertValue(KMIPConverter conv) throws KMIPConvertException {
        convert(conv, KMIP.Tag.CryptographicParameters);
    }

    /**
     * Fields in the order of the structure; absent ones are skipped.
     */
    private void convert(KMIPConverter conv, int structTag) throws KMIPConvertException {
        // begin marks the structure that convertEnd closes. Each field call must come between the
        // two, in the order shown, to match the encoding.
        int begin = conv.convertBegin(structTag);
        mode          = conv.convertOptional(KMIP.Tag.BlockCipherMode, mode);
        padding       = conv.convertOptional(KMIP.Tag.PaddingMethod, padding);
        hashingAlg    = conv.convertOptional(KMIP.Tag.HashingAlgorithm, hashingAlg);
        signingAlg    = conv.convertOptional(KMIP.Tag.DigitalSignatureAlgorithm, signingAlg);
        cryptoAlg     = conv.convertOptional(KMIP.Tag.CryptographicAlgorithm, cryptoAlg);
        tagLength     = conv.convertOptional(KMIP.Tag.TagLength, tagLength);
        counterLength = conv.convertOptional(KMIP.Tag.CounterLength, counterLength);
        conv.convertEnd(begin);
    }

    public void log() {
        Log.print("CryptoParams")
            .log("mode", mode)
            .log("padding", padding)
            .log("hashingAlg", hashingAlg)
            .log("signingAlg", signingAlg)
            .log("cryptoAlg", cryptoAlg)
            .log("tagLength", tagLength)
            .log("counterLength", counterLength)
            .end();
    }
}
