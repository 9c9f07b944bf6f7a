package com.quanetix.kmip.attribute;

import com.quanetix.common.Log;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.KMIPConvertException;
import com.quanetix.kmip.KMIPConverter;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Attribute holding one big integer; also the big-endian two's complement coding of big integers.
 */
public class BigNumAttribute extends Attribute {

    public BigInteger value;

    public BigNumAttribute(int tag) {
        super(tag);
    }

    public void convert(KMIPConverter conv) throws KMIPConvertException {
        value = conv.convert(KMIP.tagAttributeValue(KMIP.TagType.BigInteger), value);
    }

    public void log() {
        Log.print("BigNumAttribute")
            .log("name", getName())
            .log("value", value == null ? null : value.toString(16))
            .end();
    }

    /**
     * Writes r as two's complement, sign-extended to fill paddedLength bytes at offset.
     */
    public static void toBin(BigInteger r, byte[] out, int offset, int paddedLength) {
        // toByteArray gives the shortest two's complement form including a sign bit, e.g. 255
        // becomes 00 FF, two bytes.
        byte[] bin = r.toByteArray();
        // paddedLength must be at least bin.length, or fill gets a negative range and throws.
        // Example: -1 in 4 bytes gives FF FF FF FF.
        int pad = paddedLength - bin.length;
        Arrays.fill(out, offset, offset + pad, (byte) (r.signum() < 0 ? 0xFF : 0));
        System.arraycopy(bin, 0, out, offset + pad, bin.length);
    }

    /**
     * Reads length bytes at offset as a signed big-endian number.
     */
    public static BigInteger fromBin(byte[] in, int offset, int length) {
        // Signed: a first byte of 0x80 or above reads as negative, e.g. FF gives -1.
        return new BigInteger(in, offset, length);
    }
}
