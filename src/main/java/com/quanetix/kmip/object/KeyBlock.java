/*
 * Reads or writes a key block as one KeyBlock structure holding, in order, the format type,
 * optional compression, the key value, optional algorithm and length, and the wrapping data. The
 * key value takes one of three shapes: a bare byte string when the key is wrapped, byte-string
 * material for plain formats, or a nested material structure whose fields depend on formatType.
 * Which fields get filled therefore follows from formatType and keyWrap.
 */
package com.quanetix.kmip.object;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;
import com.quanetix.kmip.attribute.Attributes;
import com.quanetix.kmip.attribute.KeyWrappingData;

import java.math.BigInteger;

public class KeyBlock {

    /**
     * Required format code that selects the key value shape in convert, so it must be set before
     * writing.
     */
    public int formatType;

    public Integer compressionType;

    /**
     * Algorithm and length are converted after the key value, not next to the format type.
     */
    public Integer algorithm;
    public Integer length;


    // zero or more name/value attributes
    public Attributes attrs;

    // wrapping data
    public KeyWrappingData keyWrap;

    // Raw or wrapped key material
    public byte[] buf;

    // RSA keys
    public BigInteger N, E, D, P, Q, DP, DQ, QINV;

    // EC keys
    public Integer curveType;
    /**
     * Public point bytes for the three transparent EC public formats, converted as the Q string.
     */
    public byte[]  ecPoint;

    // True if using generic buf for value, otherwise struct for RSA or EC
    public boolean bufKeyMaterial;

    // LIMA keys
    public byte[] limaPrvKey;
    public byte[] limaPubKey;
    public int    limaType;

    public KeyBlock() {
        formatType      = 0;
        compressionType = null;
        algorithm       = null;
        length          = null;
        attrs           = new Attributes();
        buf             = null;
        N = E = D = P = Q = DP = DQ = QINV = null;
        curveType       = null;
        ecPoint         = null;
        keyWrap         = null;
        limaPrvKey      = null;
        limaPubKey      = null;
        limaType        = 0;

    }

    // Key format type codes 7 to 21
    public boolean isTransparentFormat() {
        // True only for the fifteen transparent format codes compared here; convert does not call
        // it.
        return (formatType == KMIP.KeyFormatType.TransparentSymmetricKey ||
                formatType == KMIP.KeyFormatType.TransparentDHPrivateKey ||
                formatType == KMIP.KeyFormatType.TransparentDHPublicKey ||
                formatType == KMIP.KeyFormatType.TransparentDSAPrivateKey ||
                formatType == KMIP.KeyFormatType.TransparentDSAPublicKey ||
                formatType == KMIP.KeyFormatType.TransparentECDHPrivateKey ||
                formatType == KMIP.KeyFormatType.TransparentECDHPublicKey ||
                formatType == KMIP.KeyFormatType.TransparentECDSAPrivateKey ||
                formatType == KMIP.KeyFormatType.TransparentECDSAPublicKey ||
                formatType == KMIP.KeyFormatType.TransparentECMQVPrivateKey ||
                formatType == KMIP.KeyFormatType.TransparentECMQVPublicKey ||
                formatType == KMIP.KeyFormatType.TransparentECPrivateKey ||
                formatType == KMIP.KeyFormatType.TransparentECPublicKey ||
                formatType == KMIP.KeyFormatType.TransparentRSAPrivateKey ||
                formatType == KMIP.KeyFormatType.TransparentRSAPublicKey);
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {

        // Opened first and closed last, so every other field of the block sits inside this
        // structure.
        int keyBlockBegin = conv.convertBegin(KMIP.Tag.KeyBlock);

        // KeyFormatType
        formatType = conv.convert(KMIP.Tag.KeyFormatType, formatType);

        // KeyCompressionType
        compressionType = conv.convertOptional(KMIP.Tag.KeyCompressionType, compressionType);


        //
        // When reading, a KeyValue given as a byte buffer means the key is wrapped
        //
        if (!conv.isWrite() && conv.getNextTag() == KMIP.Tag.KeyValueBuf) {
            // On read, a byte-string KeyValue is the only sign of wrapping, so an empty
            // KeyWrappingData is created here and filled at the end of convert. On write, isWrite
            // short-circuits so getNextTag is not called, and the caller chooses the path by
            // setting keyWrap.
            this.keyWrap = new KeyWrappingData();
        }

        // KeyValue
        if (keyWrap != null) {

            // Wrapped material is one opaque byte string, so neither a material structure nor the
            // KeyValue attributes are converted on this path.
            bufKeyMaterial = true;
            buf = conv.convert(KMIP.Tag.KeyValueBuf, buf);
        }

        else {

            // Formats whose key material is a plain byte string
            bufKeyMaterial = (formatType == KMIP.KeyFormatType.Raw ||
                              formatType == KMIP.KeyFormatType.Opaque ||
                              formatType == KMIP.KeyFormatType.PKCS_1 ||
                              formatType == KMIP.KeyFormatType.PKCS_8 ||
                              formatType == KMIP.KeyFormatType.X_509 ||
                              formatType == KMIP.KeyFormatType.PUBLIC_PEM ||
                              formatType == KMIP.KeyFormatType.PFX ||
                              formatType == KMIP.KeyFormatType.ECPrivateKey);

            // Example: formatType Raw gives bufKeyMaterial true, so this KeyValue structure holds
            // KeyMaterialBuf followed by the attributes.
            int valueBegin = conv.convertBegin(KMIP.Tag.KeyValueStruct);

            // bufKeyMaterial is recomputed on every convert, so any value a caller set is
            // overwritten before it is used here.
            if (bufKeyMaterial) {
                buf = conv.convert(KMIP.Tag.KeyMaterialBuf, buf);
            }

            else {

                // Each case converts its format's fields in a fixed order; a format with no case
                // leaves this material structure empty.
                int begin = conv.convertBegin(KMIP.Tag.KeyMaterialStruct);
                switch (formatType) {
                case KMIP.KeyFormatType.TransparentLIMAPrivateKey:
                    limaType = conv.convert(KMIP.Tag.DyLIMAKeyType, limaType);
                    limaPrvKey = conv.convert(KMIP.Tag.DyLIMAPrivateKey, limaPrvKey);
                    limaPubKey = conv.convert(KMIP.Tag.DyLIMAPrivateKey, limaPubKey);
                    break;

                case KMIP.KeyFormatType.TransparentRSAPublicKey:
                    // Example: a TransparentRSAPublicKey block carries only the modulus and the
                    // public exponent here.
                    N = conv.convert(KMIP.Tag.Modulus, N);
                    E = conv.convert(KMIP.Tag.PublicExponent, E);
                    break;

                case KMIP.KeyFormatType.TransparentRSAPrivateKey:
                    // Modulus and private exponent are required; the public exponent, primes,
                    // prime exponents and CRT coefficient that follow are converted as optional.
                    N = conv.convert(KMIP.Tag.Modulus, N);
                    D = conv.convert(KMIP.Tag.PrivateExponent, D);
                    E = conv.convertOptional(KMIP.Tag.PublicExponent, E);
                    P = conv.convertOptional(KMIP.Tag.P, P);
                    Q = conv.convertOptional(KMIP.Tag.Q, Q);
                    DP = conv.convertOptional(KMIP.Tag.PrimeExponentP, DP);
                    DQ = conv.convertOptional(KMIP.Tag.PrimeExponentQ, DQ);
                    QINV = conv.convertOptional(KMIP.Tag.CRTCoefficient, QINV);
                    break;

                case KMIP.KeyFormatType.TransparentSymmetricKey:
                    // The transparent symmetric key lands in buf, the same field used for
                    // byte-string material, even though bufKeyMaterial is false for this format.
                    buf = conv.convert(KMIP.Tag.Key, buf);
                    break;

                case KMIP.KeyFormatType.TransparentECDSAPublicKey:
                case KMIP.KeyFormatType.TransparentECDHPublicKey:
                case KMIP.KeyFormatType.TransparentECPublicKey:
                    // The three EC public formats share one layout: a curve code and then the
                    // public point bytes.
                    curveType = conv.convert(KMIP.Tag.RecommendedCurve, curveType);
                    ecPoint = conv.convert(KMIP.Tag.QString, ecPoint);
                    break;

                case KMIP.KeyFormatType.TransparentECDSAPrivateKey:
                case KMIP.KeyFormatType.TransparentECDHPrivateKey:
                case KMIP.KeyFormatType.TransparentECPrivateKey:
                    curveType = conv.convert(KMIP.Tag.RecommendedCurve, curveType);
                    // EC private keys reuse D, the same field that holds the RSA private exponent.
                    D = conv.convert(KMIP.Tag.D, D);
                    break;

                }

                conv.convertEnd(begin);
            }

            // Attributes inside the KeyValue
            attrs.convert(conv);

            // Close KeyValue
            conv.convertEnd(valueBegin);
        }

        // CryptographicAlgorithm
        algorithm = conv.convertOptional(KMIP.Tag.CryptographicAlgorithm, algorithm);

        // CryptographicLength
        length = conv.convertOptional(KMIP.Tag.CryptographicLength, length);

        // KeyWrappingData
        if (keyWrap != null) {
            // Converted last inside the block, after algorithm and length; on read this fills the
            // KeyWrappingData created when a byte-string KeyValue was seen.
            keyWrap.convert(conv);
        }

        // Close key block
        conv.convertEnd(keyBlockBegin);
    }

    public void log() {
        // Logs only the format, algorithm, length and buffer length, not the RSA, EC or LIMA
        // fields; the attribute and wrapping logs are nested before leave.
        Log l = Log.func("KeyBlock")
            .log("formatType", formatType)
            .log("algorithm", algorithm)
            .log("length", length)
            .logLen("bufLen", buf)
            .end();
        if (attrs != null)
            attrs.log();
        if (keyWrap != null) {
            keyWrap.log();
        }
        l.leave();
    }

}
