package com.evderex.cryptoki;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Attribute is a name/value pair that defines a certain characteristic of an item.<br>
 * The CK_ATTRIBUTE class represents an attribute in PKCS#11 API. It is used in PKCS#11 API in order to
 * create/generate objects and search for objects. <br>
 * It is recommended to create objects using the
 * {@link com.evderex.cryptoki.CK_ATTRIBUTE#CK_ATTRIBUTE(int, Object) CK_ATTRIBUTE(int,Object)} constructor. 
 * It has no type checking at creation, but later the library will make sanity checks and throw an exception if values
 * were not formatted as expected.
 *
 */
public class CK_ATTRIBUTE {
	/**
	 * type of attribute, see {@link CKA}
	 */
	public int type;					/* attribute type */

	/**
	 * Attribute value. Its type depends on the attribute being used.<br>
	 * For most attributes the next table shows the expected datatype. If types do not match,
	 * an {@link CKR_Exception} will be thrown with {@value CKR#CKR_ATTRIBUTE_VALUE_INVALID}.
	 *  <table border="1">
	 *  	<tr><th>Type</th><th>Java Data Type</th></tr>
	 *  	<tr><td>Boolean</td><td> {@link java.lang.Boolean} </td></tr>
	 *  	<tr><td>Integer</td><td> {@link java.lang.Byte}, {@link java.lang.Short}, {@link java.lang.Integer}, {@link java.lang.Long} (must fit in 32 bits)</td></tr>
	 *  	<tr><td>Long</td><td> {@link java.lang.Long} </td></tr>
	 *  	<tr><td>BigInteger</td><td> {@link java.math.BigInteger} , <b>{@code byte[]}</b></td></tr>
	 *  	<tr><td>String</td><td> {@link java.lang.String} , <b>{@code char[]}</b>, <b>{@code byte[]}</b></td></tr>
	 *  	<tr><td>Date</td><td> {@link CK_DATE} , <b>{@code byte[]}</b> (must be 8 bytes)</td></tr>
	 *  	<tr><td>other</td><td> <b>{@code byte[]}</b></td></tr>
	 *  </table>
	 *  <b>Note:</b> before calling a PKCS#11 method this object is converted (if needed) to a PKCS#11 
	 *  type representation, in this transformation 
	 *  it is possible that a {@link CKR_Exception} is thrown with error code 
	 * {@value CKR#CKR_ATTRIBUTE_VALUE_INVALID}, this is the case when the type does not match the expected type for the passed attribute.
	 *  <p>
	 *  When values are read back from the library, pValue is updated to match the attribute type.
	 *  </p>
	 */
	public Object pValue = null;	/* the value of the attribute */

	/** length in bytes of value. It is set internally by the method {@link CK_ATTRIBUTE#toNative() toNative()}.*/
	private int size;

	/* =========================================== */
	/* === extra fields used in JNI ref layout === */
	/* =========================================== */
	/** Attribute value stored as long, it is set internally by {@link CK_ATTRIBUTE#toNative() toNative()}
	 * and used by the JNI library.
	 */
	private long longValue;

	/** Attribute value stored as byte array, it is set internally by {@link CK_ATTRIBUTE#toNative() toNative()}
	 * and used by the JNI library.
	 */
	private byte[] bufValue = null;

	/* =========================================== */
	/* ====== JNI attribute types constants ====== */
	/* =========================================== */
	private static final int attr_bytes = 0;
	private static final int attr_bool = 1;
	private static final int attr_int = 2;
	private static final int attr_bigint = 3;
	private static final int attr_str = 4;
	private static final int attr_date = 5;
	private static final int attr_long = 6;

	/**
	 * Creates an attribute specified by a type. Later it will be necessary
	 * to set the attribute value using the field {@link CK_ATTRIBUTE#pValue pValue}.
	 * @param type type of attribute.
	 */
	public CK_ATTRIBUTE(int type) {
		this.type = type;
	}
	/**
	 * Creates an attribute specified by a type and a value.
	 * @param type type of attribute.
	 * @param value any value supported for this attribute (see {@link CK_ATTRIBUTE#pValue pValue}).
	 * @throws CKR_Exception declared only; the value is checked when the attribute is converted for the library.
	 */
	public CK_ATTRIBUTE(int type, Object value) throws CKR_Exception {
		this.type = type;
		this.pValue = value;
	}
	/**
	 * Creates an attribute specified by a type and a value.<br>
	 * If the passed type does not match an attribute of type boolean 
	 * then an {@link CKR_Exception} will be thrown with {@value CKR#CKR_ATTRIBUTE_VALUE_INVALID}.
	 * @param type type of attribute.
	 * @param value attribute value.
	 * @throws CKR_Exception with {@value CKR#CKR_ATTRIBUTE_VALUE_INVALID} if wrong type.
	 */
	public CK_ATTRIBUTE(int type, boolean value) throws CKR_Exception {
		// These typed constructors set only longValue and leave pValue null; toNative keeps
		// longValue, which carries the value to the library, and fromNative leaves pValue null.
		int mode = getAttrMode(type);
		if(mode != attr_bool)
			throw new CKR_Exception(CKR.CKR_ATTRIBUTE_VALUE_INVALID);
		this.type = type;
		this.longValue = value ? 1 : 0;
	}
	/**
	 * Creates an attribute specified by a type and a value.<br>
	 * If the passed type does not match an attribute of type integer 
	 * then an {@link CKR_Exception} will be thrown with {@value CKR#CKR_ATTRIBUTE_VALUE_INVALID}.
	 * @param type type of attribute.
	 * @param value attribute value.
	 * @throws CKR_Exception with {@value CKR#CKR_ATTRIBUTE_VALUE_INVALID} if wrong type.
	 */
	public CK_ATTRIBUTE(int type, int value) throws CKR_Exception {
		int mode = getAttrMode(type);
		if(mode != attr_int)
			throw new CKR_Exception(CKR.CKR_ATTRIBUTE_VALUE_INVALID);
		this.type = type;
		this.longValue = value;
	}
	/**
	 * Creates an attribute specified by a type and a value.<br>
	 * If the passed type does not match an attribute of type long 
	 * then an {@link CKR_Exception} will be thrown with {@value CKR#CKR_ATTRIBUTE_VALUE_INVALID}.
	 * @param type type of attribute.
	 * @param value attribute value.
	 * @throws CKR_Exception with {@value CKR#CKR_ATTRIBUTE_VALUE_INVALID} if wrong type.
	 */
	public CK_ATTRIBUTE(int type, long value) throws CKR_Exception {
		int mode = getAttrMode(type);
		if(mode != attr_long)
			throw new CKR_Exception(CKR.CKR_ATTRIBUTE_VALUE_INVALID);
		this.type = type;
		this.longValue = value;
	}

	/**
	 * Gets its boolean value if of a boolean type such as {@value CKA#CKA_TOKEN}, {@value CKA#CKA_PRIVATE}, {@value CKA#CKA_MODIFIABLE}, {@value CKA#CKA_TRUSTED}, etc.
	 * @return if {@value CKA#CKA_TOKEN}: <code>true</code> if object is stored in token (i.e. object is persistent).
	 */
	public boolean getBooleanValue() {
		return longValue != 0;
	}
	/**
	 * Gets its integer value if of an integer type such as {@value CKA#CKA_VALUE_LEN}, {@value CKA#CKA_MODULUS_BITS}, {@value CKA#CKA_CLASS} etc.
	 * @return int value.
	 */
	public int getIntValue() {
		// Narrows to the low 32 bits, so a value stored through the long constructor may be
		// truncated.
		return (int)longValue;
	}
	/**
	 * Gets its long value if of a long type.
	 * @return long value.
	 */
	public long getLongValue() {
		return longValue;
	}
	/**
	 * Gets its byte array value if of type {@value CKA#CKA_ID}, {@value CKA#CKA_SUBJECT}, {@value CKA#CKA_VALUE}, etc.
	 * @return byte array value.
	 */
	public byte[] getBytesValue() {
		// Throws ClassCastException if pValue is of another type, as the other getters that cast
		// also do.
		return (byte[])pValue;
	}
	/**
	 * Gets its &quot;big integer&quot; value if of type {@value CKA#CKA_MODULUS}, {@value CKA#CKA_PUBLIC_EXPONENT}, etc.
	 * @return &quot;big integer&quot; value.
	 */
	public BigInteger getBigIntegerValue() {
		return (BigInteger)pValue;
	}
	/**
	 * Gets its String value if of type {@value CKA#CKA_LABEL}.
	 * @return String value.
	 */
	public String getStringValue() {
		return (String)pValue;
	}

	/**
	 * Maps an attribute type to the JNI value layout; any type not listed falls back to a raw byte
	 * array.
	 */
	private static int getAttrMode(int attr) {
		switch(attr) {
		case CK.DYCKA_UID:
		case -2147454459:
		case -2147454451:
		case -2147454444:
		case CK.DYCKA_NEXT_KEY_ROTATION_TIME:
			return attr_long;

		case CK.DYCKA_FIPS:
		case CK.DYCKA_ENABLED:
		case CK.DYCKA_IS_EXTERNAL:
		case CK.DYCKA_KEYSTORE_IS_BYOK:
		case CK.CKA_TOKEN:
		case CK.CKA_PRIVATE:
		case CK.CKA_TRUSTED:
		case CK.CKA_SENSITIVE:
		case CK.CKA_ENCRYPT:
		case CK.CKA_DECRYPT:
		case CK.CKA_WRAP:
		case CK.CKA_UNWRAP:
		case CK.CKA_SIGN:
		case CK.CKA_SIGN_RECOVER:
		case CK.CKA_VERIFY:
		case CK.CKA_VERIFY_RECOVER:
		case CK.CKA_DERIVE:
		case CK.CKA_EXTRACTABLE:
		case CK.CKA_LOCAL:
		case CK.CKA_NEVER_EXTRACTABLE:
		case CK.CKA_ALWAYS_SENSITIVE:
		case CK.CKA_MODIFIABLE:
		case CK.CKA_SECONDARY_AUTH:
		case CK.CKA_ALWAYS_AUTHENTICATE:
		case CK.CKA_WRAP_WITH_TRUSTED:
			return attr_bool;

		case -2147454449:
		case CK.DYCKA_KEYSTORE:
		case CK.DYCKA_KEYSTORE_OBJECTID:
		case CK.CKA_LABEL:
			return attr_str;

		case -2147454448:
		case -2147454447:
		case -2147454446:
		case CK.DYCKA_KEY_ROTATION_INTERVAL:
		case CK.CKA_CLASS:
		case CK.CKA_CERTIFICATE_TYPE:
		case CK.CKA_CERTIFICATE_CATEGORY:
		case CK.CKA_KEY_TYPE:
		case CK.CKA_MODULUS_BITS:
		case CK.CKA_VALUE_BITS:
		case CK.CKA_VALUE_LEN:
		case CK.CKA_KEY_GEN_MECHANISM:
			return attr_int;

		case CK.CKA_START_DATE:
		case CK.CKA_END_DATE:
			return attr_date;

		case CK.CKA_MODULUS:
		case CK.CKA_PUBLIC_EXPONENT:
		case CK.CKA_PRIVATE_EXPONENT:
		case CK.CKA_PRIME_1:
		case CK.CKA_PRIME_2:
		case CK.CKA_EXPONENT_1:
		case CK.CKA_EXPONENT_2:
		case CK.CKA_COEFFICIENT:
			return attr_bigint;

		default:
			return attr_bytes;
		}

	}

	/**
	 * Boolean, integer and long values fit in longValue, so they need no buffer sized from a
	 * previous length query.
	 */
	private boolean knownSize() {
		int mode = getAttrMode(type);
		return mode == attr_bool ||
				mode == attr_int ||
				mode == attr_long;
	}

	/**
	 * Clears the buffer so the library reports only the length into size, without copying a value.
	 */
	private void toNativeGetSize() {
		bufValue = null;
	}
	/**
	 * Must follow a size query: allocates a buffer of exactly the size reported for
	 * variable-length attributes.
	 */
	private void toNativeGetValue() {
		if(!knownSize()) {
			bufValue = new byte[size];
		}
	}

	/**
	 * Set up CK_ATTRIBUTE for passing it to the native library.<br>
	 * Private data members are set up here.
	 * @throws CKR_Exception if the attribute does not have a valid value 
	 * (for example, a value of a type that does not match the expected type).
	 */
	private void toNative() throws CKR_Exception {
		// Both fields are reset first so a failed or null conversion never leaves the previous
		// call's buffer and size behind.
		size = 0;
		bufValue = null;
		// A null value means no value, passed with size 0 and no buffer, as when asking the
		// library to fill the attribute.
		if(pValue == null)
			return;
		boolean ok = true;
		try {
			int mode = getAttrMode(type);
			switch(mode) {
			case attr_bool:
				if(pValue instanceof Boolean) {
					longValue = ((Boolean)pValue).booleanValue() ? 1 : 0;
				} else {ok = false;}
				break;
			case attr_int:
				if(pValue instanceof Byte) {
					// Byte and Short are zero-extended by the mask, so (byte)-1 becomes 255 and
					// (short)-1 becomes 65535, unlike Integer, which keeps its sign.
					longValue = ((Byte)pValue).byteValue() & 0xFF;
				} else if(pValue instanceof Short) {
					longValue = ((Short)pValue).shortValue() & 0xFFFF;
				} else if(pValue instanceof Integer) {
					longValue = ((Integer)pValue).intValue();
				} else if(pValue instanceof Long) {
					final Long x = (Long)pValue;
					// Accepts a Long only if its upper 32 bits are zero, so 0xFFFFFFFFL is stored
					// as int -1 (sign-extended), while a negative Long such as -1L is rejected.
					if((x & 0xFFFFFFFF00000000L) == 0) {
						longValue = (int)(x & 0xFFFFFFFFL);
					} else {
						ok = false;
					}
				} else {ok = false;}
				break;
			case attr_long:
				if(pValue instanceof Long) {
					longValue = ((Long)pValue).longValue();
				} else {ok = false;}
				break;
			case attr_bigint:
				if(pValue instanceof BigInteger) {
					bufValue = ((BigInteger)pValue).toByteArray();
					// BigInteger.toByteArray is two's complement, so a positive value whose top
					// bit is set gets an extra leading zero byte; e.g. 255 gives {0x00,0xFF} and
					// is sent as {0xFF}.
					if(bufValue != null && bufValue.length > 0 && bufValue[0] == 0) {
						// remove leading 00 (due to signed integer specification in Java)
						bufValue = Arrays.copyOfRange(bufValue, 1, bufValue.length);
					}
				} else if(pValue instanceof byte []) {
					bufValue = (byte [])pValue;
				} else {ok = false;}
				break;
			case attr_str:
				if(pValue instanceof String) {
					bufValue = ((String)pValue).getBytes("UTF-8");
				} else
				if(pValue instanceof char []) {
					bufValue = (new String((char[])pValue)).getBytes("UTF-8");
				} else
				if(pValue instanceof byte []) {
					bufValue = (byte [])pValue;
				} else {ok = false;}
				break;
			case attr_date:
				if(pValue instanceof CK_DATE) {
					CK_DATE d = (CK_DATE)pValue;
					bufValue = new byte[8];
					bufValue[0] = (byte)d.year[0];
					bufValue[1] = (byte)d.year[1];
					bufValue[2] = (byte)d.year[2];
					bufValue[3] = (byte)d.year[3];
					bufValue[4] = (byte)d.month[0];
					bufValue[5] = (byte)d.month[1];
					bufValue[6] = (byte)d.day[0];
					bufValue[7] = (byte)d.day[1];
				} else
				if(pValue instanceof byte []) {
					bufValue = (byte [])pValue;
					// A raw date must be exactly 8 bytes, four for year, two for month and two for
					// day, matching the layout that fromNative reads back.
					if (bufValue.length != 8) { ok = false; }
				} else {ok = false;}
				break;
			case attr_bytes:
			default:
				if(pValue instanceof byte []) {
					bufValue = (byte [])pValue;
				} else {ok = false;}
				break;
			}
		} catch(java.io.UnsupportedEncodingException ue) {
			ok = false;
		}

		if(!ok) {
			// wrong value or value cannot be converted to native format
			throw new CKR_Exception(CKR.CKR_ATTRIBUTE_VALUE_INVALID);
		}

		// Boolean, integer and long attributes leave bufValue null, so their size stays 0 and only
		// longValue carries the value.
		if(bufValue != null)
			size = bufValue.length;
	}

	private void fromNative() throws CKR_Exception {
		int mode = getAttrMode(type);
		switch(mode) {
		case attr_bool:
			// A null pValue marks an attribute that was not filled, so it stays null rather than
			// becoming false.
			if(pValue == null) return; // no value
			pValue = new Boolean(longValue != 0);
			break;
		case attr_bigint:
			// Always read back as unsigned, so the stripped leading zero from toNative does not
			// turn the value negative.
			pValue = new BigInteger(1, bufValue);
			break;
		case attr_int:
			if(pValue == null) return; // no value
			pValue = new Integer((int)longValue);
			break;
		case attr_long:
			if(pValue == null) return; // no value
			pValue = new Long(longValue);
			break;
		case attr_str:
			try {
				pValue = new String(bufValue,"UTF-8");
			} catch(java.io.UnsupportedEncodingException ue) {
				throw new CKR_Exception(CKR.CKR_ATTRIBUTE_VALUE_INVALID, ue);
			}
			break;
		case attr_date:
		{
			if(bufValue.length == 0) break; // empty date (allowed by PKCS#11): pValue stays null
			CK_DATE d = new CK_DATE();
			// Each byte is widened to a char one for one, the reverse of the narrowing in
			// toNative.
			d.year[0] = (char)bufValue[0];
			d.year[1] = (char)bufValue[1];
			d.year[2] = (char)bufValue[2];
			d.year[3] = (char)bufValue[3];
			d.month[0] = (char)bufValue[4];
			d.month[1] = (char)bufValue[5];
			d.day[0] = (char)bufValue[6];
			d.day[1] = (char)bufValue[7];
			pValue = d;
		}
		break;
		case attr_bytes:
		default:
			pValue = bufValue;
			break;
		}
	}

	/**
	 * Stops at the first attribute that fails, so earlier entries are already converted when the
	 * exception is thrown.
	 */
	static void toNative(final CK_ATTRIBUTE[] pTemplate) throws CKR_Exception {
		for(int i=0;i<pTemplate.length; i++) {
			pTemplate[i].toNative();
		}
	}

	static void toNativeGetSize(final CK_ATTRIBUTE[] pTemplate) throws CKR_Exception {
		for(int i=0;i<pTemplate.length; i++) {
			pTemplate[i].toNativeGetSize();
		}
	}

	static void toNativeGetValue(final CK_ATTRIBUTE[] pTemplate) throws CKR_Exception {
		for(int i=0;i<pTemplate.length; i++) {
			pTemplate[i].toNativeGetValue();
		}
	}

	/**
	 * Returns true when no attribute needs a length query before its value is read; an empty
	 * template returns true.
	 */
	static boolean allKnownSizes(final CK_ATTRIBUTE[] pTemplate) {
		for(int i=0;i<pTemplate.length; i++) {
			if(!pTemplate[i].knownSize()) {
				return false;
			}
		}
		return true;
	}
	static void fromNative(final CK_ATTRIBUTE[] pTemplate) throws CKR_Exception {
		for(int i=0;i<pTemplate.length; i++) {
			pTemplate[i].fromNative();
		}
	}
}
