package com.quanetix.common;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Byte and number helpers, and a binary serializer for Convertable objects.
 *
 * The serializer has one convert method per type serving both directions: it writes the value when
 * isWrite(), otherwise it reads and returns it. A write with a null pointer only advances the
 * offset (the sizing pass). Layout, all big-endian: int 4 bytes, short 2 bytes, boolean 1 byte;
 * BigInteger, String (UTF-8) and byte[] as a 4-byte length (-1 for null) followed by the bytes
 * (BigInteger in two's complement); convertFixSize writes the bytes alone; a struct is a 4-byte
 * version and the 4-byte length of its content. A read past the end, a bad length or an unexpected
 * struct version throws IllegalArgumentException.
 */
public final class Converter {
	private boolean write;
	private byte[] pointer;
	private int offset;
	private int size;

	/**
	 * Write mode without a buffer: the sizing pass.
	 */
	public Converter() {
		write = true;
	}

	/**
	 * Read mode over in.
	 */
	public Converter(byte[] in) {
		this(false, in, 0, in.length);
	}

	private Converter(boolean write, byte[] pointer, int offset, int size) {
		this.write = write;
		this.pointer = pointer;
		this.offset = offset;
		this.size = size;
	}

	/**
	 * Serializes obj: a sizing pass, then a write pass into a buffer of that size.
	 */
	public static byte[] convert(Convertable obj) {
		Converter sizing = new Converter();
		obj.convert(sizing);
		// The sizing pass leaves offset at the total length, so the write pass must make exactly
		// the same calls.
		byte[] out = new byte[sizing.offset];
		obj.convert(new Converter(true, out, 0, out.length));
		return out;
	}

	/**
	 * Deserializes in into obj.
	 */
	public static void convert(byte[] in, Convertable obj) {
		obj.convert(new Converter(in));
	}

	public boolean isWrite() {
		return write;
	}

	public byte[] getPointer() {
		return pointer;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * On read, fails unless n more bytes are left.
	 */
	public void checkAtLeast(int n) {
		// A negative n is refused too, so a corrupt negative length cannot move offset backwards.
		// Write mode never checks: the first pass sized the buffer.
		if (!write && (n < 0 || n > size - offset)) {
			throw new IllegalArgumentException("Converter: data too short");
		}
	}

	public void forward(int n) {
		// No bounds check here; the next read fails if offset has gone past size.
		offset += n;
	}

	public int beginStructVersion0() {
		return beginStructVersion(0);
	}

	/**
	 * @return the handle that endStruct takes
	 */
	public int beginStructVersion(int version) {
		int begin = offset;
		int v = convert(version);
		// Length placeholder, patched by endStruct on write.
		int length = convert(0);
		if (!write) {
			if (v != version) {
				throw new IllegalArgumentException("Converter: unexpected struct version " + v);
			}
			// The whole struct content must be present before any of it is read.
			checkAtLeast(length);
		}
		return begin;
	}

	/**
	 * On write, stores the struct length; on read, moves to the end of the struct.
	 */
	public void endStruct(int handle) {
		if (write) {
			if (pointer != null) {
				// The handle is the offset of the version field; the length sits at handle + 4 and
				// counts the bytes after handle + 8. Example: a struct holding one int stores
				// length 4.
				setBE4(pointer, handle + 4, offset - (handle + 8));
			}
		} else {
			// Skips any content the reader did not consume, using the stored length.
			offset = handle + 8 + getBE4(pointer, handle + 4);
		}
	}

	public int convert(int value) {
		checkAtLeast(4);
		if (!write) {
			value = getBE4(pointer, offset);
		} else if (pointer != null) {
			setBE4(pointer, offset, value);
		}
		offset += 4;
		return value;
	}

	public short convert(short value) {
		checkAtLeast(2);
		if (!write) {
			value = (short) (((pointer[offset] & 0xff) << 8) | (pointer[offset + 1] & 0xff));
		} else if (pointer != null) {
			setBE2(pointer, offset, value);
		}
		offset += 2;
		return value;
	}

	public boolean convert(boolean value) {
		checkAtLeast(1);
		if (!write) {
			value = pointer[offset] != 0;
		} else if (pointer != null) {
			pointer[offset] = (byte) (value ? 1 : 0);
		}
		offset += 1;
		return value;
	}

	public BigInteger convert(BigInteger value) {
		// Two's complement from toByteArray, so the sign survives: 255 goes as 00 FF, length 2.
		byte[] bin = convert(write && value != null ? value.toByteArray() : null);
		return write ? value : (bin == null ? null : new BigInteger(bin));
	}

	public String convert(String value) {
		byte[] bin = convert(write && value != null ? value.getBytes(StandardCharsets.UTF_8) : null);
		return write ? value : (bin == null ? null : new String(bin, StandardCharsets.UTF_8));
	}

	/**
	 * Variable length, with a 4-byte length (-1 for null) before the bytes.
	 */
	public byte[] convert(byte[] value) {
		int length = convert(value == null ? -1 : value.length);
		// Only -1 means null; any other negative length fails in convertFixSize.
		if (length == -1) {
			return null;
		}
		return convertFixSize(value, length);
	}

	/**
	 * Exactly size bytes, without a length.
	 */
	public byte[] convertFixSize(byte[] value, int size) {
		checkAtLeast(size);
		if (!write) {
			value = new byte[size];
			System.arraycopy(pointer, offset, value, 0, size);
		} else if (pointer != null) {
			System.arraycopy(value, 0, pointer, offset, size);
		}
		offset += size;
		return value;
	}

	public static int getBE4(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public static long getBE8(byte[] b, int off) {
		// The low word is masked so its sign bit does not spread into the high word.
		return ((long) getBE4(b, off) << 32) | (getBE4(b, off + 4) & 0xffffffffL);
	}

	public static void setBE2(byte[] b, int off, short v) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	public static void setBE4(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	public static void setBE8(byte[] b, int off, long v) {
		setBE4(b, off, (int) (v >> 32));
		setBE4(b, off + 4, (int) v);
	}

	public static int getLE4(byte[] b, int off) {
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
	}

	public static void setLE4(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	public static long getLE8(byte[] b, int off) {
		return (getLE4(b, off) & 0xffffffffL) | ((long) getLE4(b, off + 4) << 32);
	}

	public static void setLE8(byte[] b, int off, long v) {
		setLE4(b, off, (int) v);
		setLE4(b, off + 4, (int) (v >> 32));
	}

	/**
	 * a followed by b; either may be null (taken as empty).
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		if (a == null) a = new byte[0];
		if (b == null) b = new byte[0];
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/**
	 * Unsigned big-endian magnitude without a sign byte (one zero byte for zero).
	 */
	public static byte[] bigNumToBin(BigInteger x) {
		return bigNumToBin(x, 0);
	}

	/**
	 * Unsigned big-endian magnitude, left-padded with zeros to size bytes. Significant bytes are never
	 * dropped: a value longer than size comes back at its own length (PKCS11RSAPublicKey passes
	 * bitLength/8, one byte short when the bit length is not a multiple of 8).
	 */
	public static byte[] bigNumToBin(BigInteger x, int size) {
		// At least one byte, so zero comes out as a single 00.
		int len = java.lang.Math.max((x.bitLength() + 7) / 8, 1);
		byte[] out = new byte[java.lang.Math.max(len, size)];
		bigNumToBin(x, out, 0, out.length);
		return out;
	}

	/**
	 * Unsigned big-endian, exactly size bytes at out[off]; throws IllegalArgumentException when the
	 * value does not fit.
	 */
	public static void bigNumToBin(BigInteger x, byte[] out, int off, int size) {
		byte[] bin = x.toByteArray();
		// Drops the sign byte toByteArray adds when the top bit is set: 255 is 00 FF, written as
		// FF.
		int start = (bin.length > 1 && bin[0] == 0) ? 1 : 0;
		int len = bin.length - start;
		if (x.signum() < 0 || len > size) {
			throw new IllegalArgumentException("Number does not fit in " + size + " bytes");
		}
		// Example: 255 with size 4 gives 00 00 00 FF.
		java.util.Arrays.fill(out, off, off + size - len, (byte) 0);
		System.arraycopy(bin, start, out, off + size - len, len);
	}

	public static BigInteger binToBigNum(byte[] in) {
		// Signum 1: the bytes are read as unsigned, never negative.
		return new BigInteger(1, in);
	}

	public static BigInteger binToBigNum(byte[] in, int off, int size) {
		return new BigInteger(1, in, off, size);
	}
}
