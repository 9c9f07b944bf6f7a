/*
 * Applies keyed transforms to Java and SQL values: HMAC one-way tokens, type-preserving encryption
 * (SPE), string and format-preserving encryption (FPE), and order-preserving encryption (OPE).
 * Each entry point first checks the purpose fixed at construction. It then either calls the
 * library's in-process routine with rawKey, or builds a cipher operation over the token-held
 * secretKey through newOperation. Typed overloads pack their value into a byte array of a chosen
 * bit width, call the byte-level helpers, and unpack the result. Some of them re-encrypt until the
 * result is valid for the type. After destroy, the token paths have no key object to use.
 */
package com.evderex.advapi;

import com.quanetix.client.CipherMode;
import com.quanetix.client.CipherOper;
import com.quanetix.client.Client;
import com.quanetix.client.pkcs11.PKCS11SecretKey;
import com.quanetix.client.pkcs11.PKCS11Session;
import com.quanetix.common.Converter;
import com.quanetix.common.crypto.FPE;
import com.quanetix.common.crypto.HMAC;
import com.quanetix.common.crypto.SPE;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.ProviderException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/**
 * Each constructor sets exactly one key form: rawKey selects the in-process (clientless) paths,
 * and secretKey selects operations run through the client.
 */
public class SDESessionKey {
	/**
	 * Fixed for the object's life; every public operation compares it with one SDEKey.PURPOSE_*
	 * constant and throws IllegalArgumentException on a mismatch.
	 */
	private final int purpose;
	final SDEKey sdeKey;
	/**
	 * Cleared by destroy; after that, newOperation hands a null key object to every operation it
	 * builds.
	 */
	PKCS11SecretKey secretKey = null;
	/**
	 * When non-null, the in-process FPE, SPE and HMAC routines are used and every OPE method
	 * throws ProviderException.
	 */
	final byte[] rawKey;
	private static final int ONEWAY_TOKEN_SIZE = 16;
	
	/**
	 * Token-backed key; rawKey stays null, so every branch on rawKey takes the client path.
	 */
	SDESessionKey(SDEKey sdeKey, int purpose, PKCS11SecretKey secretKey) {
		this.rawKey = null;
		this.secretKey = secretKey;
		this.sdeKey = sdeKey;
		this.purpose = purpose;
	}

	/**
	 * Clientless key; secretKey keeps its null default, so destroy does nothing for this object.
	 */
	SDESessionKey(SDEKey sdeKey, int purpose, byte[] rawKey) {
		this.rawKey = rawKey;
		this.sdeKey = sdeKey;
		this.purpose = purpose;
	}

	@Override
	protected void finalize() {
		destroy();
	}

	/**
	 * A second call returns at the null check, so calling destroy and then finalizing deletes the
	 * token object once; rawKey is left as it is.
	 */
	public void destroy() {
		if (secretKey == null) return;
		secretKey.delete();
		secretKey = null;
	}
	
	/**
	 * For a raw key, returns the same array the object holds. Otherwise it reads the secret's
	 * value through a session taken from the PRF key's partition, and releases that session in
	 * finally even when the read throws. After destroy, secretKey is null and the read throws
	 * NullPointerException.
	 */
	public byte[] getKeyMaterial( ) {
		if(rawKey != null) return rawKey;
		
		PKCS11Session session = null;
		try {
			session = (PKCS11Session)sdeKey.prfKey.getPartition().acquireSession();
			return (secretKey.getValue(session));
		}
		finally {
			if (session != null) session.release();
		}		
	}
	
	public SDEKey getSDEKey() {
		return sdeKey;
	}

    /**
     * HMAC-SHA256 over the input with this key's material gives a fixed-size tag, 32 bytes by the
     * standard, whatever the input length; the same input and key always give the same tag.
     */
    public byte[] encryptPRF(byte[] in) throws SecurityException {
    	if (purpose != SDEKey.PURPOSE_ONE_WAY) throw new IllegalArgumentException("Invalid purpose");
   		return HMAC.SHA256.hmac(getKeyMaterial(), in);
    }
    
    /**
     * Encodes the text as UTF-8, tags it, and renders the tag bytes as text with bytesToStringTP;
     * a null string throws NullPointerException from getBytes.
     */
    public String encryptPRF(String data) throws SecurityException {
    	byte[] encData = encryptPRF(data.getBytes(StandardCharsets.UTF_8));
    	return (SDEUtils.bytesToStringTP(encData));
    }
 
    /**
     * Builds a fresh operation for each call with direction, mode and key set; callers add the
     * mode-specific fields (speBits, fpeMode, fpeFormat, fpeMaxLen) before enc or dec.
     */
    private CipherOper newOperation(CipherMode mode, boolean enc) {
		CipherOper oper = Client.getInstance().newCipherOperation();
		oper.encMode = enc;
		oper.mode = mode;
		oper.keyObject = secretKey;
		return oper;    	
    }
    
    /**
     * bits is the width of the plaintext domain. The check rejects arrays shorter than 16 bytes
     * only when bits is odd and not 1, so boolean (1), date (20), time (18) and timestamp (46) all
     * pass. The purpose check runs first, so a wrong key fails before any length problem is
     * reported.
     */
    private byte[] encryptTypePreserving(byte[] in, int bits) throws SecurityException {
    	if (purpose != SDEKey.PURPOSE_SP_ENC) throw new IllegalArgumentException("Invalid purpose");
    	if (in.length < 16 && (bits % 2) != 0 && (bits != 1)) throw new IllegalArgumentException("Byte array input for type preserving encryption cannot be odd and less then 16 bytes");
    	if(rawKey != null) return SPE.encrypt(rawKey, in, bits);
    	CipherOper oper = newOperation(CipherMode.SPE, true);
    	oper.speBits = bits;
    	return oper.enc(in);
    }
    
    /**
     * Uses the full bit width of the array: 2 bytes become a 16-bit domain, 8 bytes a 64-bit one.
     * An empty array gives 0 bits, which is even and passes the check.
     */
    public byte[] encryptTypePreserving(byte[] in) throws SecurityException {
    	return encryptTypePreserving(in, in.length * 8);
	}

    /**
     * Mirror of the encrypt helper; the same bits value must be used in both directions, or the
     * result will not match the plaintext.
     */
    private byte[] decryptTypePreserving(byte[] in, int bits) throws SecurityException {
    	if (purpose != SDEKey.PURPOSE_SP_ENC) throw new IllegalArgumentException("Invalid purpose");
    	if (in.length < 16 && (bits % 2) != 0 && (bits != 1)) throw new IllegalArgumentException("Byte array input for type preserving decryption cannot be odd and less then 16 bytes");
    	if(rawKey != null) return SPE.decrypt(rawKey, in, bits);
    	CipherOper oper = newOperation(CipherMode.SPE, false);
    	oper.speBits = bits;
		return oper.dec(in);
    }

    public byte[] decryptTypePreserving(byte[] in) throws SecurityException {
    	return decryptTypePreserving(in, in.length * 8);
	}

    /**
     * Null and empty strings are returned unchanged without touching the key. BMPOnly only chooses
     * the format name given to the operation; the text is always sent as UTF-16BE bytes and the
     * result decoded the same way.
     */
    public String encryptTypePreserving(String in, boolean BMPOnly) throws SecurityException {
		if (purpose != SDEKey.PURPOSE_STRING_ENC) throw new IllegalArgumentException("Invalid purpose");
		if(in == null || in.isEmpty())
			return in;
		if(rawKey != null) 
			return FPE.STR.encrypt(rawKey, in, BMPOnly);
		
		String format = BMPOnly ? "ISO-10646-UCS-2" : "UTF-16BE";
		CipherOper oper = newOperation(CipherMode.FPE, true);

		oper.fpeFormat = format;
		// The same mode number is set in decryptTypePreserving(String, boolean), and the two must
		// stay paired.
		oper.fpeMode = 5;

		byte[] inBuf = in.getBytes(StandardCharsets.UTF_16BE);
		byte[] outBuf = oper.enc(inBuf);
		return new String(outBuf, StandardCharsets.UTF_16BE);
    }

    /**
     * BMPOnly must match the value used at encryption, because it selects both the in-process
     * variant and the format name.
     */
    public String decryptTypePreserving(String in, boolean BMPOnly) throws SecurityException {
		if (purpose != SDEKey.PURPOSE_STRING_ENC) throw new IllegalArgumentException("Invalid purpose");
		if(in == null || in.isEmpty())
			return in;
		if(rawKey != null) return FPE.STR.decrypt(rawKey, in, BMPOnly);
		
		String format = BMPOnly ? "ISO-10646-UCS-2" : "UTF-16BE";
		CipherOper oper = newOperation(CipherMode.FPE, false);
		oper.fpeFormat = format;
		oper.fpeMode = 5;

		byte[] inBuf = in.getBytes(StandardCharsets.UTF_16BE);
		byte[] outBuf = oper.dec(inBuf);
		return new String(outBuf, StandardCharsets.UTF_16BE);
   }
    
	/**
	 * Pads the UTF-8 bytes with trailing zero bytes up to size before OPE. For example, "ab" with
	 * size 8 becomes 2 data bytes plus 6 zeros. The purpose check happens inside encryptOPE.
	 */
	public String encryptOrderPreserving(String data, int size) throws SecurityException {
		if(rawKey != null) throw new ProviderException("Not supported in clientless mode");
		byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
		dataBytes = SDEUtils.addTailing(dataBytes, (byte)0, size - dataBytes.length);
		byte[] encData = encryptOPE(dataBytes);
		return (SDEUtils.bytesToStringOP(encData));
	}
    
	/**
	 * Reverses encryptOrderPreserving: parses the text form, decrypts, then strips the trailing
	 * zero padding before decoding UTF-8, so the size given at encryption is not needed here.
	 */
	public String decryptOrderPreserving(String encDataStr) throws SecurityException {
		if(rawKey != null) throw new ProviderException("Not supported in clientless mode");
		byte[] encData = SDEUtils.stringToBytesOP(encDataStr);
		byte[] data = decryptOPE(encData);
		data = SDEUtils.removeTailing(data, (byte) 0);
		return (new String(data, StandardCharsets.UTF_8));
	}
    
    /**
     * The clientless check comes before the purpose check, so a raw key always gets
     * ProviderException whatever its purpose.
     */
    byte[] encryptOPE(byte[] in) throws SecurityException {
    	if(rawKey != null) throw new ProviderException("Not supported in clientless mode");
    	if (purpose != SDEKey.PURPOSE_OP_ENC) throw new IllegalArgumentException("Invalid purpose");
    	CipherOper oper = newOperation(CipherMode.OPE, true);
    	return oper.enc(in);
    } 

    byte[] decryptOPE(byte[] in) throws SecurityException {
    	if(rawKey != null) throw new ProviderException("Not supported in clientless mode");
    	if (purpose != SDEKey.PURPOSE_OP_ENC) throw new IllegalArgumentException("Invalid purpose");
    	CipherOper oper = newOperation(CipherMode.OPE, false);
    	return oper.dec(in);
    }

    /**
     * Packs the long big-endian into 8 bytes and applies 64-bit SPE, so every long maps to a long.
     * For example, 1 becomes 00..01 before encryption.
     */
    public long encryptTypePreserving(long data) throws SecurityException	{
		byte[] dataBytes = ByteBuffer.allocate(8).putLong(data).array();
		byte[] encData = encryptTypePreserving(dataBytes);
		ByteBuffer wrapped = ByteBuffer.wrap(encData); // big-endian by default
		return wrapped.getLong();
	}
    
	public long decryptTypePreserving(long encData) throws SecurityException	{
		byte[] encDataBytes = ByteBuffer.allocate(8).putLong(encData).array();
		byte[] data = decryptTypePreserving(encDataBytes);
		ByteBuffer wrapped = ByteBuffer.wrap(data); // big-endian by default
		return wrapped.getLong();
	}

	/**
	 * Same as the long overload with 4 bytes and a 32-bit domain.
	 */
	public int encryptTypePreserving(int data) throws SecurityException	{
		byte[] dataBytes = ByteBuffer.allocate(4).putInt(data).array();
		byte[] encData = encryptTypePreserving(dataBytes);
		ByteBuffer wrapped = ByteBuffer.wrap(encData); // big-endian by default
		return wrapped.getInt();
	}
    
	public int decryptTypePreserving(int encData) throws SecurityException	{
		byte[] encDataBytes = ByteBuffer.allocate(4).putInt(encData).array();
		byte[] data = decryptTypePreserving(encDataBytes);
		ByteBuffer wrapped = ByteBuffer.wrap(data); // big-endian by default
		return wrapped.getInt();
	}
	
	/**
	 * Sends 4 plaintext bytes to OPE but reads 8 bytes back with getLong. The result is wider than
	 * an int, and an output shorter than 8 bytes would throw BufferUnderflowException.
	 */
	public long encryptOrderPreserving(int data) throws SecurityException	{
		byte[] dataBytes = ByteBuffer.allocate(4).putInt(data).array();
		byte[] encData = encryptOPE(dataBytes);
		ByteBuffer wrapped = ByteBuffer.wrap(encData); // big-endian by default
		return wrapped.getLong();
	}
    
	/**
	 * Writes the long back as 8 big-endian bytes, decrypts, and reads the first 4 bytes of the
	 * plaintext as the int.
	 */
	public int decryptOrderPreserving(long encData) throws SecurityException	{
		byte[] encDataBytes = ByteBuffer.allocate(8).putLong(encData).array();
		byte[] data = decryptOPE(encDataBytes);
		ByteBuffer wrapped = ByteBuffer.wrap(data); // big-endian by default
		return wrapped.getInt();
	}

    /**
     * Same as the int overload with a 16-bit domain.
     */
    public short encryptTypePreserving(short data) throws SecurityException	{
		byte[] dataBytes = ByteBuffer.allocate(2).putShort(data).array();
		byte[] encData = encryptTypePreserving(dataBytes);
		ByteBuffer wrapped = ByteBuffer.wrap(encData); // big-endian by default
		return wrapped.getShort();
	}
    
	public short decryptTypePreserving(short encData) throws SecurityException	{
		byte[] encDataBytes = ByteBuffer.allocate(2).putShort(encData).array();
		byte[] data = decryptTypePreserving(encDataBytes);
		ByteBuffer wrapped = ByteBuffer.wrap(data); // big-endian by default
		return wrapped.getShort();
	}
    
	/**
	 * Widens to int first, so a short and an int with the same value give the same ciphertext.
	 */
	public long encryptOrderPreserving(short data) throws SecurityException	{
		return encryptOrderPreserving((int) data);
	}

	/**
	 * Accepts +0 (0x00000000), every normal number, both infinities and the single NaN pattern
	 * 0x7fc00000. It rejects -0 (0x80000000), all subnormals, and every other NaN payload. This
	 * set is the domain the float cipher walks within.
	 */
	private static boolean isValidFloatBin(int u) {
		int man = (u) & 0x007FFFFF;
		int exp = (u >> 23) & 0xFF;
		int sign = (u >> 31) & 0x01;
		
		if(exp == 0) {
			if(sign != 0) return false;
			if(man == 0)
				return true;
			else 
				return false;
		}
		else {
			if(exp == 255) {
				if(u == 0x7f800000) // Positive infinity
					return true;
				if(u == 0xff800000) // Negative infinity
					return true;
				if(u == 0x7fc00000) // NaN
					return true;
				return false;
			}
			else
				return true;
		}		
	}
	
	/**
	 * The 64-bit counterpart: exponent 2047 allows only the two infinities and the single NaN
	 * pattern 0x7ff8000000000000, and exponent 0 allows only +0.
	 */
	private static boolean isValidDoubleBin(long u) {
		long man = (u) & 0xfffffffffffffL;
		int exp = (int)((u >> 52) & 0x7ffL);
		int sign = (int)((u >> 63) & 1L);
		
		if(exp == 0) {
			if(sign != 0) return false;
			if(man == 0)
				return true;
			else 
				return false;
		}
		else {
			if(exp == 2047) {
				if(u == 0x7ff0000000000000L) // Positive infinity
					return true;
				if(u == 0xfff0000000000000L) // Negative infinity
					return true;
				if(u == 0x7ff8000000000000L) // NaN
					return true;
				return false;
			}
			else
				return true;
		}		
	}

	/**
	 * Rejects inputs outside the valid set, then encrypts the 32 bits and repeats on the result
	 * until it lands in the set again (cycle walking). Decryption walks the same chain backward
	 * with the same test, which is why both loops must share isValidFloatBin.
	 */
	public float encryptTypePreserving(float data) throws SecurityException	{
		int u = Float.floatToRawIntBits(data);
		if(!isValidFloatBin(u)) throw new IllegalArgumentException("Invalid float value");
		byte[] b = new byte[4];
		Converter.setLE4(b, 0, u);
		do {
			b = encryptTypePreserving(b);
			u = Converter.getLE4(b, 0);
		} while(!isValidFloatBin(u));
		return Float.intBitsToFloat(u);
	}
    
	/**
	 * Undoes encryptTypePreserving(float) by decrypting repeatedly until the bits are valid again;
	 * an input that fails the validity test is rejected before any decryption.
	 */
	public float decryptTypePreserving(float encData) throws SecurityException	{
		int u = Float.floatToRawIntBits(encData);
		if(!isValidFloatBin(u)) throw new IllegalArgumentException("Invalid float value");
		byte[] b = new byte[4];
		Converter.setLE4(b, 0, u);
		do {
			b = decryptTypePreserving(b);
			u = Converter.getLE4(b, 0);
		} while(!isValidFloatBin(u));
		return Float.intBitsToFloat(u);
	}
    
	/**
	 * Same cycle walk as the float overload over 64 bits, using isValidDoubleBin.
	 */
	public double encryptTypePreserving(double data) throws SecurityException	{
		long u = Double.doubleToRawLongBits(data);
		if(!isValidDoubleBin(u)) throw new IllegalArgumentException("Invalid float value");
		byte[] b = new byte[8];
		Converter.setLE8(b, 0, u);
		do {
			b = encryptTypePreserving(b);
			u = Converter.getLE8(b, 0);
		} while(!isValidDoubleBin(u));
		return Double.longBitsToDouble(u);
	}
    
	/**
	 * Inverse of the double overload, with the same validity test before and inside the loop.
	 */
	public double decryptTypePreserving(double encData) throws SecurityException	{
		long u = Double.doubleToRawLongBits(encData);
		if(!isValidDoubleBin(u)) throw new IllegalArgumentException("Invalid float value");
		byte[] b = new byte[8];
		Converter.setLE8(b, 0, u);
		do {
			b = decryptTypePreserving(b);
			u = Converter.getLE8(b, 0);
		} while(!isValidDoubleBin(u));
		return Double.longBitsToDouble(u);
	}
	
	/**
	 * Takes the calendar date only and counts whole days from the epoch at UTC midnight, so time
	 * of day and zone do not matter. For example, 1970-01-02 gives 1, and earlier dates give
	 * negative counts.
	 */
	static long dateToDays(Date date) {
		LocalDate local = date.toLocalDate();
		Instant instant = local.atStartOfDay().
	            toInstant(ZoneOffset.UTC);
		Instant epoch = Instant.ofEpochMilli(0);
		Duration duration = Duration.between(epoch, instant);		
		return duration.toDays();
	}
	
	/**
	 * Inverse of dateToDays: adds the day count to the epoch and reads the UTC calendar date.
	 */
	static Date daysToDate(long days) {
		Duration duration = Duration.ofDays(days);
		Instant inst = Instant.ofEpochMilli(0).plus(duration);
		LocalDate local = LocalDateTime.ofInstant(inst, ZoneOffset.UTC).toLocalDate();
		return Date.valueOf(local);
	}

	/**
	 * The day count is written big-endian, reversed so the low byte comes first, cut to its low 3
	 * bytes, and encrypted in a 20-bit domain. The result is reversed back and placed in the last
	 * 3 bytes of a zeroed long. Callers must keep the day count within those 20 bits for a round
	 * trip; copyOf drops the higher bytes, including the sign of negative counts.
	 */
	public Date encryptTypePreserving(Date plain) throws SecurityException {
		long d = dateToDays(plain);
		byte[] dataBytes = ByteBuffer.allocate(8).putLong(d).array();
		SDEUtils.reverseBytes(dataBytes);
		dataBytes = Arrays.copyOf(dataBytes, 3);
		byte[] encData = encryptTypePreserving(dataBytes, 20);
		SDEUtils.reverseBytes(encData);
		byte[] longData = new byte[8];
		System.arraycopy(encData, 0, longData, 5, 3);
		ByteBuffer wrapped = ByteBuffer.wrap(longData); // big-endian by default
		long output = wrapped.getLong();
		return daysToDate(output);
	}

	/**
	 * Uses the same byte layout and 20-bit width as encryption, so the same day-count range
	 * applies to the ciphertext date.
	 */
	public Date decryptTypePreserving(Date enc) throws SecurityException {
		long d = dateToDays(enc);
		byte[] encDataBytes = ByteBuffer.allocate(8).putLong(d).array();
		SDEUtils.reverseBytes(encDataBytes); 
		encDataBytes = Arrays.copyOf(encDataBytes, 3);
		byte[] data = decryptTypePreserving(encDataBytes, 20);
		SDEUtils.reverseBytes(data);
		byte[] longData = new byte[8];
		System.arraycopy(data, 0, longData, 5, 3);
		ByteBuffer wrapped = ByteBuffer.wrap(longData); // big-endian by default
		long output = wrapped.getLong();
		return daysToDate(output);
	}

	/**
	 * Seconds since midnight, 0 to 86399. For example, 01:02:03 gives (1*60+2)*60+3 = 3723.
	 */
	static int timeToSeconds(Time time) {
		LocalTime local = time.toLocalTime();
		return ((local.getHour()*60) + local.getMinute())*60 + local.getSecond();
	}
	
	/**
	 * LocalTime.of throws for hours of 24 or more, so seconds must be below 86400.
	 */
	static Time secondstoTime(int seconds) {
		int hours = seconds / 3600;
		seconds = seconds % 3600;
		int minutes = seconds / 60;
		seconds = seconds % 60;
		LocalTime local = LocalTime.of(hours, minutes, seconds);
		return Time.valueOf(local);
	}
	
	/**
	 * Packs the seconds low byte first into 18 bits (2^18 = 262144), encrypts, and repeats while
	 * the result is 86400 or more, so the output is always a valid time. For example, 3723 =
	 * 0x0E8B is packed as {0x8B, 0x0E, 0x00}.
	 */
	public Time encryptTypePreserving(Time time) throws SecurityException {
		int seconds = timeToSeconds(time);
		byte[] in = new byte[3];
		byte[] out;
		do {
			in[0]=(byte)(seconds&0xff);
			in[1]=(byte)((seconds>>8)&0xff);
			in[2]=(byte)((seconds>>16)&3);

			out = encryptTypePreserving(in, 18);
			if(out == null) throw new RuntimeException("encryptTime failed");

			seconds = ((out[0]&0xff)) | ((out[1]&0xff)<<8) | ((out[2]&3)<<16);
		}
		while(seconds >= 86400);
		return secondstoTime(seconds);
	}
    
	/**
	 * Walks the same 18-bit chain backward, stopping at the first value below 86400, which undoes
	 * the encryption walk.
	 */
	public Time decryptTypePreserving(Time time) throws SecurityException {
		int seconds = timeToSeconds(time);
		byte[] in = new byte[3];
		byte[] out;
		do {
			in[0]=(byte)(seconds&0xff);
			in[1]=(byte)((seconds>>8)&0xff);
			in[2]=(byte)((seconds>>16)&3);

			out = decryptTypePreserving(in, 18);
			if(out == null) throw new RuntimeException("decryptTime failed");

			seconds = ((out[0]&0xff)) | ((out[1]&0xff)<<8) | ((out[2]&3)<<16);
		}
		while(seconds >= 86400);
		return secondstoTime(seconds);
	}
	

	/**
	 * Copies the local wall-clock fields into a UTC calendar, so the plaintext is the wall-clock
	 * reading counted as UTC millis; precision below a millisecond is dropped. The low 6 bytes of
	 * that count go through a 46-bit domain. The ciphertext is returned as raw millis with no zone
	 * shift.
	 */
	public Timestamp encryptTypePreserving(Timestamp data) throws SecurityException	{
		Calendar calendar = Calendar.getInstance(); 
		calendar.setTime(data);
	
		Calendar UTCcalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); 
		UTCcalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		UTCcalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		UTCcalendar.set(Calendar.DAY_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH));
		UTCcalendar.set(Calendar.MILLISECOND,calendar.get(Calendar.MILLISECOND));
		UTCcalendar.set(Calendar.SECOND,calendar.get(Calendar.SECOND));
		UTCcalendar.set(Calendar.MINUTE,calendar.get(Calendar.MINUTE));
		UTCcalendar.set(Calendar.HOUR_OF_DAY,calendar.get(Calendar.HOUR_OF_DAY));
		
		long dateAsLongUTC = UTCcalendar.getTimeInMillis();
		
		byte[] dataBytes = ByteBuffer.allocate(8).putLong(dateAsLongUTC).array();
		SDEUtils.reverseBytes(dataBytes);
		dataBytes = Arrays.copyOf(dataBytes, 6);
		byte[] encData = encryptTypePreserving(dataBytes, 46);
		SDEUtils.reverseBytes(encData);
		byte[] longData = new byte[8];
		System.arraycopy(encData, 0, longData, 2, 6);
		ByteBuffer wrapped = ByteBuffer.wrap(longData); // big-endian by default
		long output = wrapped.getLong();
		return new Timestamp(output);
	}
    
	/**
	 * Reads the ciphertext millis without a zone shift, matching how encryption produced them,
	 * then decrypts the low 6 bytes in the 46-bit domain.
	 */
	public Timestamp decryptTypePreserving(Timestamp encData) throws SecurityException	{
		long dateAsLong = encData.getTime();
		byte[] encDataBytes = ByteBuffer.allocate(8).putLong(dateAsLong).array();
		SDEUtils.reverseBytes(encDataBytes); 
		encDataBytes = Arrays.copyOf(encDataBytes, 6);

		byte[] data = decryptTypePreserving(encDataBytes, 46);
		SDEUtils.reverseBytes(data);
		byte[] longData = new byte[8];
		System.arraycopy(data, 0, longData, 2, 6);
		ByteBuffer wrapped = ByteBuffer.wrap(longData); // big-endian by default
		long output = wrapped.getLong();
		
		// Reinterprets the decrypted UTC wall-clock fields in the local zone, undoing the field
		// copy made during encryption; setTimeInMillis(0) first clears any stale fields.
		Calendar localCalendar = Calendar.getInstance();
		Calendar UTCcalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); 
		UTCcalendar.setTimeInMillis(output);
		localCalendar.setTimeInMillis(0);
		localCalendar.set(Calendar.MILLISECOND, UTCcalendar.get(Calendar.MILLISECOND));
		localCalendar.set(Calendar.SECOND, UTCcalendar.get(Calendar.SECOND));
		localCalendar.set(Calendar.MINUTE, UTCcalendar.get(Calendar.MINUTE));
		localCalendar.set(Calendar.HOUR_OF_DAY, UTCcalendar.get(Calendar.HOUR_OF_DAY));
		localCalendar.set(Calendar.DAY_OF_MONTH, UTCcalendar.get(Calendar.DAY_OF_MONTH));
		localCalendar.set(Calendar.MONTH, UTCcalendar.get(Calendar.MONTH));
		localCalendar.set(Calendar.YEAR, UTCcalendar.get(Calendar.YEAR));
		
		return new Timestamp(localCalendar.getTimeInMillis());
	}
    
	/**
	 * 12 bytes in order: millis first, then nanos. Because getNanos holds the whole fractional
	 * second, the millisecond part appears in both fields.
	 */
	public String encryptOrderPreserving(Timestamp data) throws SecurityException {
		long time = data.getTime();
		int nanos = data.getNanos();
		ByteBuffer dataBuffer = ByteBuffer.allocate(12);
	    dataBuffer.putLong(0, time);
	    dataBuffer.putInt(8, nanos);
	    byte[] dataBytes = dataBuffer.array();
 		byte[] encData = encryptOPE(dataBytes);
		return (SDEUtils.bytesToStringOP(encData));
	}
    
	/**
	 * Decrypts to the 12-byte layout; setNanos then overwrites the fraction taken from the millis
	 * with the full nanosecond value. The purpose and clientless checks happen inside decryptOPE.
	 */
	public Timestamp decryptOrderPreservingTS(String encDataStr) throws SecurityException {
		byte[] encData = SDEUtils.stringToBytesOP(encDataStr);
		byte[] data = decryptOPE(encData);
	    ByteBuffer wrapped = ByteBuffer.wrap(data);
	    long time = wrapped.getLong(0);
	    int nanos = wrapped.getInt(8);

		Timestamp ts = new Timestamp(time);
		ts.setNanos(nanos);
		return ts;
	}

	/**
	 * Encrypts a single bit; bits == 1 skips the odd-width length check, and any nonzero result
	 * byte reads as true.
	 */
	public boolean encryptTypePreserving(boolean data) throws SecurityException	{
		byte[] in = new byte[1];
		in[0] = data ? (byte)1: (byte)0;
		return encryptTypePreserving(in, 1)[0] != 0;
	}

	public boolean decryptTypePreserving(boolean encData) throws SecurityException	{
		byte[] in = new byte[1];
		in[0] = encData ? (byte)1: (byte)0;
		return decryptTypePreserving(in, 1)[0] != 0;
	}

	/**
	 * Reads the whole blob from position 1, since JDBC positions start at 1, with its length cast
	 * to int, and returns an in-memory SerialBlob. SQLException is wrapped in SecurityException.
	 */
	public Blob encryptTypePreserving(Blob data) throws SecurityException	{
		try {
			byte[] enc = encryptTypePreserving(data.getBytes(1, (int)data.length()));
			return new SerialBlob(enc);
		} catch (SQLException e) { throw new SecurityException(e);
		}
	}

	public Blob decryptTypePreserving(Blob encData) throws SecurityException	{
		try {
			byte[] data = decryptTypePreserving(encData.getBytes(1, (int)encData.length()));
			return new SerialBlob(data);
		} catch (SQLException e) { throw new SecurityException(e);
		}
	}

	/**
	 * Always uses the BMP-only string variant, so the matching decrypt must use it as well.
	 */
	public Clob encryptTypePreserving(Clob data) throws SecurityException	{
		try {
			String enc = encryptTypePreserving(data.getSubString(1, (int)data.length()), true);
			return new SerialClob(enc.toCharArray());
		} catch (SQLException e) { throw new SecurityException(e);
		}
	}

	public Clob decryptTypePreserving(Clob encData) throws SecurityException	{
		try {
			String data = decryptTypePreserving(encData.getSubString(1, (int)encData.length()), true);
			return new SerialClob(data.toCharArray());
		} catch (SQLException e) { throw new SecurityException(e);
		}
	}

	private static boolean lsb(int x) {
		return (x & 1) != 0;
	}
	
	/**
	 * Parity of every bit in the array: XOR the bytes, then fold the 8 bits of the result. For
	 * example, {0x01, 0x02} XORs to 0x03, which has even parity and gives false, while {0x07}
	 * gives true.
	 */
	private static boolean xorAllBits(byte[] v)	{
		byte x=0;
		for(int i=0;i<v.length;i++)
			x ^= v[i];
		
		boolean res = false;
		for(int i=0; i<8; i++)
			res ^= lsb(x>>i);
		
		return res;
	}

	/**
	 * Treats the unscaled magnitude as 12 bytes (96 bits) and keeps the scale as it is.
	 * toByteArray may add a leading zero sign byte, so 13 bytes are accepted only when the first
	 * is 0; shorter arrays are zero-padded at the front. The output sign is the input's negativity
	 * XOR the parity of the plaintext magnitude. For example, -0.05 has magnitude 5, parity false,
	 * so the ciphertext is positive. Every exception, including the size rejection, comes out as
	 * SecurityException.
	 */
	public BigDecimal encryptTypePreserving(BigDecimal data) throws SecurityException	{
		try {
			int scale = data.scale();
			BigInteger bi = data.unscaledValue();
			boolean bNegative = (bi.signum() == -1);
			bi = bi.abs();
			byte[] biBytes = bi.toByteArray();
			int biBytesLength = biBytes.length;
			if(biBytesLength > 12){
				if(biBytesLength != 13 || biBytes[0] != 0 )
					throw new IllegalArgumentException("Value encryption is not supported");
				
				byte[] newBytes = new byte[12];
				System.arraycopy(biBytes, 1, newBytes, 0, 12);
				biBytes = newBytes;
			}
			else
				biBytes = SDEUtils.addLeading(biBytes, (byte)0, 12 - biBytesLength);
			
			boolean sig = bNegative ^ xorAllBits(biBytes);
			
			byte[] enc = encryptTypePreserving(biBytes);
			// The encrypted magnitude may have its top bit set; the signum-and-magnitude
			// constructor reads it as unsigned, and on decryption that value needs the 13-byte
			// branch.
			BigInteger encBi = new BigInteger(sig?1:-1, enc);
			
			return new BigDecimal(encBi, scale);
		} catch (Exception e) { throw new SecurityException(e);
		}
	}

	/**
	 * Recovers the sign from the ciphertext's negativity XOR the parity of the decrypted
	 * magnitude. Continuing the example, a positive ciphertext with plaintext parity false gives a
	 * negative result, restoring -0.05.
	 */
	public BigDecimal decryptTypePreserving(BigDecimal encData) throws SecurityException	{
		try {
			int scale = encData.scale();
			BigInteger bi = encData.unscaledValue();
			boolean bNegative = (bi.signum() == -1);
			bi = bi.abs();
			byte[] biBytes = bi.toByteArray();
			int biBytesLength = biBytes.length;
			if(biBytesLength > 12) {
				if(biBytesLength != 13 || biBytes[0] != 0 )
					throw new IllegalArgumentException("Value encryption is not supported");
				
				byte[] newBytes = new byte[12];
				System.arraycopy(biBytes, 1, newBytes, 0, 12);
				biBytes = newBytes;
			}
			else
				biBytes = SDEUtils.addLeading(biBytes, (byte)0, 12 - biBytesLength);
			
			byte[] data = decryptTypePreserving(biBytes);
			boolean sig = bNegative ^ xorAllBits(data);
			data = SDEUtils.addLeading(data, (byte)0, 1);
	
			BigInteger dataBi = new BigInteger(sig?1:-1, data);
			
			return new BigDecimal(dataBi, scale);
		} catch (Exception e) { throw new SecurityException(e);
		}
	}

	/**
	 * maxLen is passed only at encryption; decryptEMailAddress takes no length. Client-path
	 * strings are sent and read back as UTF-8.
	 */
	public String encryptEMailAddress(String in, int maxLen) throws SecurityException
	{
		if (purpose != SDEKey.PURPOSE_EMAIL_ENC) throw new IllegalArgumentException("Invalid purpose");
		if(rawKey != null) return FPE.EMail.encrypt(rawKey, in, maxLen);
		byte[] inBuf = in.getBytes(StandardCharsets.UTF_8);
		CipherOper oper = newOperation(CipherMode.FPE, true);
		oper.fpeMaxLen = maxLen;
		oper.fpeMode = 1;
		byte[] outBuf = oper.enc(inBuf);
		return new String(outBuf, StandardCharsets.UTF_8);
	}
	
	/**
	 * Uses the same mode number as encryptEMailAddress; a null input throws NullPointerException
	 * from getBytes on the client path.
	 */
	public String decryptEMailAddress(String in) throws SecurityException
	{
		if (purpose != SDEKey.PURPOSE_EMAIL_ENC) throw new IllegalArgumentException("Invalid purpose");
		if(rawKey != null) return FPE.EMail.decrypt(rawKey, in);
		byte[] inBuf = in.getBytes(StandardCharsets.UTF_8);
		CipherOper oper = newOperation(CipherMode.FPE, false);
		oper.fpeMode = 1;
		byte[] outBuf = oper.dec(inBuf);
		return new String(outBuf, StandardCharsets.UTF_8);
	}
	
	/**
	 * Delegates with a null format, leaving the format choice to the library in both the raw and
	 * client paths.
	 */
	public String encryptCreditCard(String in) throws SecurityException
	{
		return encryptCreditCard(in, null);
	}

	/**
	 * The format given here must be given again when decrypting, since both paths pass it to the
	 * cipher.
	 */
	public String encryptCreditCard(String in, String format) throws SecurityException
	{
		if (purpose != SDEKey.PURPOSE_CREDIT_CARD_ENC) throw new IllegalArgumentException("Invalid purpose");
		if(rawKey != null) return FPE.CreditCard.encrypt(rawKey, in, format);
		byte[] inBuf = in.getBytes(StandardCharsets.UTF_8);
		CipherOper oper = newOperation(CipherMode.FPE, true);
		oper.fpeMode = 2;
		oper.fpeFormat = format;
		byte[] outBuf = oper.enc(inBuf);
		return new String(outBuf, StandardCharsets.UTF_8);
	}
	
	/**
	 * Mirror of encryptCreditCard(String), with a null format.
	 */
	public String decryptCreditCard(String in) throws SecurityException
	{
		return decryptCreditCard(in, null);
	}

	public String decryptCreditCard(String in, String format) throws SecurityException
	{
		if (purpose != SDEKey.PURPOSE_CREDIT_CARD_ENC) throw new IllegalArgumentException("Invalid purpose");
		if(rawKey != null) return FPE.CreditCard.decrypt(rawKey, in, format);
		byte[] inBuf = in.getBytes(StandardCharsets.UTF_8);
		CipherOper oper = newOperation(CipherMode.FPE, false);
		oper.fpeMode = 2;
		oper.fpeFormat = format;
		byte[] outBuf = oper.dec(inBuf);
		return new String(outBuf, StandardCharsets.UTF_8);
	}
	
	/**
	 * Same pattern as the credit-card methods, with its own purpose constant and mode number; the
	 * format must match the one used to decrypt.
	 */
	public String encryptUSPhone(String in, String format) throws SecurityException
	{
		if (purpose != SDEKey.PURPOSE_US_PHONE_ENC) throw new IllegalArgumentException("Invalid purpose");
		if(rawKey != null) return FPE.USPhone.encrypt(rawKey, in, format);
		byte[] inBuf = in.getBytes(StandardCharsets.UTF_8);
		CipherOper oper = newOperation(CipherMode.FPE, true);
		oper.fpeMode = 3;
		oper.fpeFormat = format;
		byte[] outBuf = oper.enc(inBuf);
		return new String(outBuf, StandardCharsets.UTF_8);
	}
	
	public String decryptUSPhone(String in, String format) throws SecurityException
	{
		if (purpose != SDEKey.PURPOSE_US_PHONE_ENC) throw new IllegalArgumentException("Invalid purpose");
		if(rawKey != null) return FPE.USPhone.decrypt(rawKey, in, format);
		byte[] inBuf = in.getBytes(StandardCharsets.UTF_8);
		CipherOper oper = newOperation(CipherMode.FPE, false);
		oper.fpeMode = 3;
		oper.fpeFormat = format;
		byte[] outBuf = oper.dec(inBuf);
		return new String(outBuf, StandardCharsets.UTF_8);
	}
	
	/**
	 * Same pattern again for its own purpose; the mode number and format must match those in
	 * decryptSSN.
	 */
	public String encryptSSN(String in, String format) throws SecurityException
	{
		if (purpose != SDEKey.PURPOSE_SSN_ENC) throw new IllegalArgumentException("Invalid purpose");
		if(rawKey != null) return FPE.SSN.encrypt(rawKey, in, format);
		byte[] inBuf = in.getBytes(StandardCharsets.UTF_8);
		CipherOper oper = newOperation(CipherMode.FPE, true);
		oper.fpeMode = 4;
		oper.fpeFormat = format;
		byte[] outBuf = oper.enc(inBuf);
		return new String(outBuf, StandardCharsets.UTF_8);
	}

	public String decryptSSN(String in, String format) throws SecurityException
	{
		if (purpose != SDEKey.PURPOSE_SSN_ENC) throw new IllegalArgumentException("Invalid purpose");
		if(rawKey != null) return FPE.SSN.decrypt(rawKey, in, format);
		byte[] inBuf = in.getBytes(StandardCharsets.UTF_8);
		CipherOper oper = newOperation(CipherMode.FPE, false);
		oper.fpeMode = 4;
		oper.fpeFormat = format;
		byte[] outBuf = oper.dec(inBuf);
		return new String(outBuf, StandardCharsets.UTF_8);
	}
}
