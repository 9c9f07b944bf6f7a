/*
 * Builds and parses ASN.1 DER encodings, where each element is a tag byte, a length field and
 * content. Builder appends to a growing byte array. Its begin reserves one length byte and pushes
 * the tag offset, and its end pops that offset and back-patches the length, shifting the content
 * when the long form is needed, so each begin needs a matching end in reverse order. Parser reads
 * forward from a cursor; its begin narrows the readable range to one element's content, and its
 * end checks that this range was fully read before restoring the outer one. The static helpers
 * wrap and unwrap one octet string with these classes.
 */
package com.quanetix.common.crypto;

import com.quanetix.common.HEX;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Stack;
import java.util.TimeZone;

/*
 * ASN.1 DER encoding & decoding classes.
 */
public final class DER {
    /**
     * Universal tag numbers. 0x30 and 0x31 already include the constructed bit 0x20, so sequence
     * and set are written as single-byte tags.
     */
    public static final byte TAG_BOOLEAN         = 0x01;
    public static final byte TAG_INTEGER         = 0x02;
    public static final byte TAG_BIT_STRING      = 0x03;
    public static final byte TAG_OCTET_STRING    = 0x04;
    public static final byte TAG_NULL            = 0x05;
    public static final byte TAG_OID             = 0x06;
    public static final byte TAG_EXTERNAL        = 0x08;
    public static final byte TAG_ENUMERATED      = 0x0A;
    public static final byte TAG_SEQUENCE        = 0x30;
    public static final byte TAG_SET             = 0x31;

    /**
     * String and time tags; Builder.add(byte, String) and Parser.getString() each map these tags
     * to a charset.
     */
    public static final byte TAG_UTF8_STRING     = 0x0C;
    public static final byte TAG_NUMERIC_STRING  = 0x12;
    public static final byte TAG_PRINTABLE_STRING= 0x13;
    public static final byte TAG_T61_STRING      = 0x14;
    public static final byte TAG_VIDEOTEX_STRING = 0x15;
    public static final byte TAG_IA5_STRING      = 0x16;
    public static final byte TAG_UTC_TIME        = 0x17;
    public static final byte TAG_GENERALIZED_TIME= 0x18;
    public static final byte TAG_GRAPHIC_STRING  = 0x19;
    public static final byte TAG_VISIBLE_STRING  = 0x1A;
    public static final byte TAG_GENERAL_STRING  = 0x1B;
    public static final byte TAG_UNIVERSAL_STRING= 0x1C;
    public static final byte TAG_BMP_STRING      = 0x1E;


    private DER() {}

    /**
     * Keeps all output in one byte array, and stack holds the offset of each open element's tag
     * byte until end() closes it.
     */
    public static final class Builder {
        private byte[] bytes;
        /**
         * Number of bytes written so far; the array past this index is spare capacity.
         */
        private int length;
        private Stack<Integer> stack;

        public Builder() {
            bytes = new byte[128];
            length = 0;
            stack = new Stack<>();
        }

        /**
         * For a bit string, a second byte is reserved after the length byte for the unused-bits
         * count, and end() counts it as content. One length byte only holds content up to 127
         * bytes; end() widens the field when the content is larger.
         */
        public Builder begin(byte tag) {
            int bitString = (tag == TAG_BIT_STRING) ? 1 : 0;
            ensureCapacity(length + 2 + bitString);
            stack.push(length);
            bytes[length++] = tag;
            length += 1 + bitString;    // Leave 1 byte for length
            return this;
        }

        /**
         * Returns the backing array itself when it is exactly full, and a trimmed copy otherwise.
         */
        public byte[] toByteArray() {
            if (length == bytes.length)
                return bytes;           // Save CPU and memory here
            return Arrays.copyOfRange(bytes, 0, length);
        }

        /**
         * Grows to at least double the current size, so repeated appends stay amortized linear;
         * only the first length bytes are carried over.
         */
        private void ensureCapacity(int len) {
            if (len <= bytes.length)    // Is there enough capacity?
                return;
            if (len < bytes.length * 2) // At least double any input array
                len = bytes.length * 2;
            byte[] copy = new byte[len];
            System.arraycopy(bytes, 0, copy, 0, length);
            bytes = copy;
        }

        /**
         * Writes the short form below 128. Otherwise it writes 0x80 plus the byte count, then the
         * value big-endian, filled from the last byte backwards; e.g. 300 (0x012C) becomes 0x82
         * 0x01 0x2C. The caller must have room for lengthOfLength(value) bytes at offset.
         */
        private void encodeLength(int offset, int lengthToEncode) {
            if (lengthToEncode < 128) {
                bytes[offset] = (byte) lengthToEncode;
            } else {
                int bytesCount = lengthOfLength(lengthToEncode) - 1;
                bytes[offset++] = (byte) (bytesCount | 0x80);
                offset += bytesCount;
                while (lengthToEncode != 0) {
                    bytes[--offset] = (byte) lengthToEncode;
                    lengthToEncode >>>= 8;
                }
            }
        }

        /**
         * Writes the value's bytes big-endian, ending at offset + lengthOfInt(length), by filling
         * backwards; negative input is treated as zero.
         */
        private void encodeInt(int offset, int length) {
            if (length < 0)
                length = 0;
            int bytesCount = lengthOfInt(length);
            offset += bytesCount;
            while (length != 0) {
                bytes[--offset] = (byte) length;
                length >>>= 8;
            }
        }

        public Builder add(byte tag, byte[] bytes)
                { return add(tag, bytes, 0, bytes == null ? 0 : bytes.length); }

        /**
         * Appends already-encoded bytes as they are, with no tag or length added, e.g. an element
         * returned by Parser.getFullTag.
         */
        public Builder add(byte[] data) {
            ensureCapacity(length + data.length);
            System.arraycopy(data, 0, this.bytes, length, data.length);
            length += data.length;
            return this;
        }

        /**
         * Writes one primitive element in a single pass, since its length is known up front and no
         * back-patching is needed. For a bit string, a zero unused-bits byte is inserted and
         * counted in the length, so 3 data bytes give 03 04 00 followed by the data. A null array
         * works only with segmentLength 0, as in addNull, which gives 05 00.
         */
        private Builder add(byte tag, byte[] bytes, int offset, int segmentLength) {
            int bitString = (tag == TAG_BIT_STRING) ? 1 : 0;
            int numBytesForLength = lengthOfLength(bitString + segmentLength);
            ensureCapacity(length + 1 + numBytesForLength + bitString + segmentLength);
            this.bytes[length++] = tag;
            encodeLength(length, bitString + segmentLength);
            length += numBytesForLength;
            if (bitString != 0)
                this.bytes[length++] = 0;
            if (segmentLength > 0)
                System.arraycopy(bytes, offset, this.bytes, length, segmentLength);
            length += segmentLength;
            return this;
        }

        /**
         * The pushed offset points at the tag, so i is the reserved length byte and the content
         * runs from i + 1 up to length. Example: 200 content bytes need 2 length bytes (0x81
         * 0xC8), so the content moves up one byte and length grows by one. System.arraycopy copies
         * correctly even though the ranges overlap.
         */
        public Builder end() {
            int i = stack.pop() + 1;    // +1 to skip type/tag byte
            int finalLength = length - i - 1;
            int numBytesForLength = lengthOfLength(finalLength);
            if (numBytesForLength == 1) {
                bytes[i] = (byte) finalLength;
            } else {  // Need 'numBytesForLength' but only have 1 - move everything down.
                ensureCapacity(length + numBytesForLength - 1);
                System.arraycopy(bytes, i + 1, bytes, i + numBytesForLength,
                                                            finalLength);
                encodeLength(i, finalLength);
                length += numBytesForLength - 1;
            }
            return this;
        }

        public Builder beginSet()                   { return begin(TAG_SET); }
        public Builder beginSequence()              { return begin(TAG_SEQUENCE); }
        public Builder beginOctetString()           { return begin(TAG_OCTET_STRING); }
        public Builder beginBitString()             { return begin(TAG_BIT_STRING); }
        public Builder addBitString(byte[] bytes)   { return add(TAG_BIT_STRING, bytes); }
        public Builder addNull()                    { return add(TAG_NULL, (byte[]) null); }
        /**
         * BigInteger.toByteArray gives minimal two's-complement big-endian bytes, which is the
         * INTEGER content; e.g. 128 becomes 00 80.
         */
        public Builder add(BigInteger bigInt)       { return add(TAG_INTEGER, bigInt.toByteArray()); }
        public Builder addInteger(long value)
            { return add(TAG_INTEGER, BigInteger.valueOf(value).toByteArray()); }

        /**
         * Tags without their own case fall back to US-ASCII, and String.getBytes replaces
         * characters that charset cannot map.
         */
        public Builder add(byte tag, String s) {
            Charset charset;
            switch (tag) {
                case TAG_UTF8_STRING:           charset = StandardCharsets.UTF_8; break;
                case TAG_NUMERIC_STRING:
                case TAG_T61_STRING:
                case TAG_UTC_TIME:
                case TAG_GENERALIZED_TIME:
                case TAG_PRINTABLE_STRING:
                case TAG_VISIBLE_STRING:
                case TAG_IA5_STRING:            charset = StandardCharsets.US_ASCII; break;
                case TAG_BMP_STRING:            charset = StandardCharsets.UTF_16BE; break;
                case TAG_UNIVERSAL_STRING:      charset = Charset.forName("UTF-32"); break;
                default:                        charset = StandardCharsets.US_ASCII; break;
            }
            return add(tag, s.getBytes(charset));
        }

        /**
         * The timestamp is in seconds since the epoch and is scaled to milliseconds for Calendar.
         * The output is the 15 ASCII bytes YYYYMMDDHHMMSSZ in UTC, e.g. 0 gives 19700101000000Z,
         * and the year is always written as four digits.
         */
        public Builder addTime(long timestamp) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(timestamp * 1000);
            byte[] buf = new byte[15];
            int i = 0;
            int x = c.get(Calendar.YEAR);
            buf[i++] = (byte) ('0' + x / 1000); x %= 1000;
            buf[i++] = (byte) ('0' + x / 100);  x %= 100;
            buf[i++] = (byte) ('0' + x / 10);   x %= 10;
            buf[i++] = (byte) ('0' + x);
            // Calendar months count from 0, so January is written as 01.
            x = c.get(Calendar.MONTH) + 1;
            buf[i++] = (byte) ('0' + x / 10);
            buf[i++] = (byte) ('0' + x % 10);
            x = c.get(Calendar.DATE);
            buf[i++] = (byte) ('0' + x / 10);
            buf[i++] = (byte) ('0' + x % 10);
            x = c.get(Calendar.HOUR_OF_DAY);
            buf[i++] = (byte) ('0' + x / 10);
            buf[i++] = (byte) ('0' + x % 10);
            x = c.get(Calendar.MINUTE);
            buf[i++] = (byte) ('0' + x / 10);
            buf[i++] = (byte) ('0' + x % 10);
            x = c.get(Calendar.SECOND);
            buf[i++] = (byte) ('0' + x / 10);
            buf[i++] = (byte) ('0' + x % 10);
            buf[i++] = (byte) 'Z';
            return add(TAG_GENERALIZED_TIME, buf);
        }

        public Builder add(String s) { return add(TAG_UTF8_STRING, s); }

        // Encodes an OID given in dotted-decimal form
        public Builder addOid(String oid) {
            // The tag and a one-byte length are written first; that length is back-patched as a
            // single byte after the loop.
            ensureCapacity(length + oid.length());
            bytes[length++] = TAG_OID;
            length++;                                                           // Leave room for length
            int lengthOffset = length;                                          // And remember its offset
            int subValue = 0, subLevel = 0, firstValue = 0;
            // Going one step past the end with a virtual '.' flushes the last component through
            // the same branch as the others.
            for (int i = 0; i <= oid.length(); i++) {
                char c = i == oid.length() ? '.' : oid.charAt(i);
                if (c >= '0' && c <= '9') {                                     // Next sub-level
                    subValue = subValue * 10 + (c - '0');
                } else if (c == '.') {
                    // The first two components share one value as first * 40 + second, so 1.2
                    // becomes 42 and 2.999 becomes 1079.
                    if (subLevel == 1)
                        subValue += firstValue * 40;
                    // Components of 128 or more are split into 7-bit groups, most significant
                    // first. Every group but the last carries the 0x80 continuation bit, and
                    // leading zero groups are skipped; e.g. 840 (0x348) becomes 0x86 0x48. Values
                    // of up to 28 bits are covered.
                    if (subValue >= 0x80) {                                     // Here we encode one OID component as multi-byte
                        int b1 = (subValue >> 21) & 0x7F;
                        if (b1 != 0)
                            bytes[length++] = (byte) (b1 | 0x80);               // Bits #27-#21
                        int b2 = (subValue >> 14) & 0x7F;
                        if (b1 != 0 || b2 != 0)
                            bytes[length++] = (byte) (b2 | 0x80);               // Bits #20-#14
                        int b3 = (subValue >> 7) & 0x7F;
                        if (b1 != 0 || b2 != 0 || b3 != 0)
                            bytes[length++] = (byte) (b3 | 0x80);               // Bits #13-#7
                        subValue &= 0x7F;
                    }
                    // The first component is only stored here, because it is written merged into
                    // the second.
                    if (subLevel == 0)
                        firstValue = subValue;
                    else
                        bytes[length++] = (byte) subValue;
                    subValue = 0;
                    subLevel++;
                } else
                    throw new IllegalArgumentException("Invalid OID " + oid);
            }
            bytes[lengthOffset - 1] = (byte) (length - lengthOffset);
            return this;
        }
    }

    private static void checkLength(boolean b) {
        if (!b)
            throw new IllegalArgumentException("DER length error");
    }

    /**
     * Shows the tag that was found in hex, so the mismatch can be located.
     */
    private static void checkTag(byte expected, byte actual) {
        if (expected != actual)
            throw new IllegalArgumentException("Unexpected DER tag " + HEX.toString(actual));
    }

    /**
     * Counts the bytes a positive value needs as a signed big-endian integer, where the first
     * byte's top bit must stay clear; e.g. 0x80 needs 2.
     */
    private static int lengthOfInt(int l) {
        if (l <= 0x7F) return 1;
        if (l <= 0x7FFF) return 2;
        if (l <= 0x7FFFFF) return 3;
        return l > 0 ? 4 : 5; // negative numbers need 5 bytes
    }
    /**
     * Counts the whole length field, including the 0x8n prefix of the long form: up to 0x7F gives
     * 1, 0x80 to 0xFF give 2, and values above 0xFFFFFF give 5.
     */
    private static int lengthOfLength(int l) {
        if (l <= 0x7F) return 1;
        if (l <= 0xFF) return 2;
        if (l <= 0xFFFF) return 3;
        if (l <= 0xFFFFFF) return 4;
        return 5;
    }

    /**
     * Reads elements forward. offset is the cursor, end is the limit of the block being read, and
     * stack holds the limits of enclosing blocks.
     */
    public static final class Parser {
        private byte[] bytes;
        private int offset;
        private Stack<Integer> stack = new Stack<>();
        private int end = 0;

        public Parser(byte[] bytes) {
            this.bytes = bytes;
            end = bytes.length;
        }

        /**
         * Peeks at the next tag without consuming it; it returns false at the end of the current
         * block, so loops over optional or repeated elements stop there.
         */
        public boolean isTag(byte tag) {
            if (offset >= end)
                return false;
            return bytes[offset] == tag;
        }

        private byte getTag() {
            checkLength(offset < end);
            return bytes[offset];
        }

        /**
         * Example: 0x82 0x01 0x2C reads as 300. The content must fit inside the current block.
         */
        private int parseLength() {
            checkLength(offset < end);
            int tagLength = bytes[offset++] & 0xFF;
            if (tagLength >= 0x80) {
                tagLength &= 0x7F;   // Remove length length bit
                // At most 4 length bytes are accepted, because the value is built in an int.
                checkLength(tagLength <= 4);
                checkLength(offset + tagLength <= end);
                int val = 0;
                for (int i = 0; i < tagLength; i++)
                    val = (val << 8) | (bytes[offset++] & 0xFF);
                tagLength = val;
            }
            checkLength(offset + tagLength <= end);
            return tagLength;
        }

        /**
         * An expected tag of 0 accepts any tag, as getFullTag uses it. At least a tag byte and one
         * length byte must remain.
         */
        private int parseTag(byte tag) {
            checkLength(offset + 2 <= end);
            byte t = bytes[offset++];
            if (tag != 0)
                checkTag(tag, t);
            return parseLength();
        }

        /**
         * Consumes only the tag and length; further calls then read the content until end().
         */
        public void begin(byte expectedType) {
            int length = parseTag(expectedType);
            stack.push(end);
            end = offset + length;
        }

        public void beginSequence()     { begin(TAG_SEQUENCE); }
        public void beginOctetString()  { begin(TAG_OCTET_STRING); }
        public void beginSet()          { begin(TAG_SET); }

        /**
         * Fails unless the cursor sits exactly at the block end, so unread trailing elements are
         * reported rather than skipped.
         */
        public void end() {
            checkLength(offset == end);
            end = stack.pop();
        }

        public boolean endOfBlock() { return offset == end; }

        /**
         * The content is read as signed two's-complement big-endian; BigInteger rejects an empty
         * array with NumberFormatException.
         */
        public BigInteger getBigInteger() {
            int l = parseTag(TAG_INTEGER);
            offset += l;
            return new BigInteger(Arrays.copyOfRange(bytes, offset - l, offset));
        }

        public void skipNull() { parseTag(TAG_NULL); }
        /**
         * Returns the whole element, tag and length bytes included, so it can be re-emitted
         * through Builder.add(byte[]).
         */
        public byte[] getFullTag() {
            int start = offset;
            int l = parseTag((byte) 0);
            offset += l;
            return Arrays.copyOfRange(bytes, start, offset);
        }

        public byte[] getBitString() {
            // Skip the leading unused-bits byte
            int l = parseTag(TAG_BIT_STRING);
            // The first content byte, the unused-bits count, is left out of the copy and is not
            // checked.
            offset += l;
            return Arrays.copyOfRange(bytes, offset - l + 1, offset);
        }

        public byte[] getTagBytes(byte tag) {
            int l = parseTag(tag);
            offset += l;
            return Arrays.copyOfRange(bytes, offset - l, offset);
        }

        /**
         * Reads the next OID and compares its dotted-decimal text with the expected one.
         */
        public void checkOid(String oid) {
            String s = getOid();
            if (!oid.equalsIgnoreCase(s))
                throw new IllegalArgumentException("Unexpected OID " + s + " instead of " + oid);
        }

        public String getOid() {
            int l = parseTag(TAG_OID);
            int oidEnd = offset + l;
            int c;
            long first = 0;
            // Each component is base-128, with 0x80 marking continuation; e.g. 0x86 0x48 gives 6 *
            // 128 + 0x48 = 840.
            do {
                c = bytes[offset++] & 0xFF;
                first = (first << 7L) + (c & 0x7F);
            } while ((c & 0x80) != 0);
            // The first value splits back into two components, so 42 becomes 1.2; from 80 on the
            // first arc is 2, so 1079 becomes 2.999.
            long arc = first < 80 ? first / 40 : 2;
            StringBuilder oid = (new StringBuilder()).append(arc).append('.')
                                                     .append(first - arc * 40);
            // The remaining components are read until the OID's content ends.
            while (offset < oidEnd) {
                oid.append('.');
                long v = 0;
                do {
                    c = bytes[offset++] & 0xFF;
                    v = (v << 7L) + (c & 0x7F);
                } while ((c & 0x80) != 0);
                oid.append(v);
            }
            return oid.toString();
        }

        public String getString(byte tag) {
            // The given tag is checked, except that 0 accepts any tag.
            int tagLength = parseTag(tag);
            offset += tagLength;
            // The content is always decoded as UTF-8, whatever the tag is.
            return new String(bytes, offset - tagLength, tagLength, StandardCharsets.UTF_8);
        }
        /**
         * Peeks at the tag to choose a charset, then consumes the element; tags outside the switch
         * fail in checkTag as unexpected.
         */
        public String getString() {
            Charset charset;
            byte tag = getTag();
            switch (tag) {
                case TAG_UTF8_STRING:           charset = StandardCharsets.UTF_8; break;
                case TAG_NUMERIC_STRING:
                case TAG_T61_STRING:
                case TAG_UTC_TIME:
                case TAG_GENERALIZED_TIME:
                case TAG_PRINTABLE_STRING:
                case TAG_VISIBLE_STRING:
                case TAG_IA5_STRING:            charset = StandardCharsets.US_ASCII; break;
                case TAG_BMP_STRING:            charset = StandardCharsets.UTF_16BE; break;
                case TAG_UNIVERSAL_STRING:      charset = Charset.forName("UTF-32"); break;
                default:                        checkTag(TAG_UTF8_STRING, tag); charset = null; break;
            }
            int tagLength = parseTag(tag);
            offset += tagLength;
            return new String(bytes, offset - tagLength, tagLength, charset);
        }
    }


    /**
     * Wraps the data as one OCTET STRING element; e.g. 3 bytes give 04 03 followed by those bytes.
     */
    public static byte[] prependOct(byte[] in) {
        // The builder writes the length in short or long form.
        return new Builder().add(TAG_OCTET_STRING, in).toByteArray();
    }

    public static byte[] stripOct(byte[] der) {
        if (der.length < 2)
            throw new IllegalArgumentException("Too small");
        if (der[0] != TAG_OCTET_STRING)
            throw new IllegalArgumentException("Not octet string");
        // The length is read in short or long form, as prependOct writes it, and must cover the rest.
        Parser parser = new Parser(der);
        byte[] out = parser.getTagBytes(TAG_OCTET_STRING);
        // Bytes left after the octet string are rejected, so the element must span the whole
        // input.
        if (!parser.endOfBlock())
            throw new IllegalArgumentException("Invalid length");
        return out;
    }
}
