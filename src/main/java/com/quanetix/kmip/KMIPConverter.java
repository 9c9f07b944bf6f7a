package com.quanetix.kmip;

import com.quanetix.common.Converter;
import com.quanetix.common.HEX;
import com.quanetix.kmip.attribute.BigNumAttribute;
import com.quanetix.kmip.request.RequestItem;
import com.quanetix.kmip.request.RequestMessage;
import com.quanetix.kmip.response.ResponseItem;
import com.quanetix.kmip.response.ResponseMessage;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class KMIPConverter
{
	/// KMIP converter constructor
	///
	public KMIPConverter()
	{}
	
	/// KMIP converter constructor
	///
	/// @param in
	///		KMIP message (read mode)		
	///
	public KMIPConverter(
		byte []		in
		)
	{
		pointer = in;
   		size = in.length;
	}
	
	/// KMIP converter constructor (internal)
	///
	/// @param write
	///		write/read mode
	///
	/// @param in
	///		KMIP message
	///
	/// @param offset
	///		offset to decode
	///
	/// @param size
	///		message total size
	///
	private KMIPConverter(
		boolean		write,
		byte []		in,
		int			offset,
		int			size
		)
	{
        this.write 		= write;
        this.pointer 	= in;
        this.offset 	= offset;
        this.size 		= size;
	}
	
	/// Compute length padded to boundary of 8
	///
	/// @param length
	///		input length
	///
	/// @return padded length
	///
	private static int padLength(
		int 	length
		)
	{
		// Rounds up to a multiple of 8, since every value is padded to 8 bytes. Example: 13 gives
		// 16, 16 stays 16, 0 stays 0.
		return (length + 7) & (~7);
	}
	
	/// Get the current value of the message offset the converter is at
	///
	/// @return offset
	///
	public int getOffset()
	{
		return offset;
	}
	
	/// Get the next KMIP tag
	///
	/// @return next tag when found, 0 otherwise
	///
	public int getNextTag()
	{
		// A tag needs a full 8-byte header; returning 0 at the end of data stops the list readers
		// and skip loops.
		if (offset + 8 > size) {
			return 0;
		}
		// Only peeks at the tag; offset is unchanged.
		return Converter.getBE4(pointer, offset);
	}
		
	/// Fail to convert
	///
	/// @param message
	///
	public static void setError(
		String			message
        ) throws KMIPConvertException
	{
		throw new KMIPConvertException(message);
	}

	/// Read and validate a tag header
	///
	/// @param tag
	///		KMIP tag
	///
	/// @return length
	///		tag length
	///
	private int readTag(
		int				tag
		) throws KMIPConvertException
	{
		if (offset + 8 > size)
		{
			setError("Invalid length");
		}
		
		// read tag
		int tagFound = Converter.getBE4(pointer, offset);
		if (tagFound != tag)
		{
			setError("Unexpected tag 0x" + HEX.toString(tagFound));
		}
				
		// read length
		int length = Converter.getBE4(pointer, offset + 4);
		// Rejects negative lengths and any value whose padded end passes the buffer, computed in
		// long so a length near Integer.MAX_VALUE cannot wrap and pass the check. Example: offset
		// 0, length 13 needs 8 + 16 = 24 bytes.
		if (length < 0 || (long) offset + 8 + (((long) length + 7) & ~7L) > size)
		{
			setError("Invalid length");
		}
		
		// verify mode
		byte tagMode = (byte) (tag >> 24);
		if (tagMode != 66 &&
			tagMode != 84)
		{
			setError("Unexpected tag 0x" + HEX.toString(tagFound));
		}
				
		// verify length
		byte tagType = (byte) tag;
		switch (tagType)
		{
		// The first four types accept any length already bounded above; the others have a fixed
		// length, since their readers take a whole 8-byte slot.
		case KMIP.TagType.Structure:
		case KMIP.TagType.BigInteger:
		case KMIP.TagType.TextString:
		case KMIP.TagType.ByteString:
			break;

		case KMIP.TagType.Integer:
		case KMIP.TagType.Enumeration:
			if (length != 4)
			{
				setError("Invalid integer length");
			}
			break;

		case KMIP.TagType.LongInteger:
		case KMIP.TagType.Boolean:
			if (length != 8)
			{
				setError("Invalid long length");
			}
			break;
			
		case KMIP.TagType.DateTime:
			if (length != 8)
			{
				setError("Invalid date length");
			}
			break;

		case KMIP.TagType.Interval:
			if (length != 4)
			{
				setError("Invalid interval length");
			}
			break;

		default:
			setError("Invalid tag type 0x" + HEX.toString(tagType));
			break;
		}

		// Offset moves past the header only after every check passes; the value itself is consumed
		// by the caller.
		offset += 8;
		return length;
	}

    /// Convert a tag value
	///
	/// @param tag
	///		KMIP tag
	///		
	/// @param length
	///		length on writes
	///
	/// @param present
	///		tag present on writes
	///
    /// @return length
	///		length on reads, -1 if not found
	///
	public int convertTag(
		int 		tag,
		int 		length,
		boolean 	present
		) throws KMIPConvertException
	{
		if (write)
		{
			// An absent optional value on writes emits nothing, not even a header.
			if (!present)
			{
				return -1;
			}
			else if (pointer != null)
			{
				Converter.setBE4(pointer, offset, tag);
				Converter.setBE4(pointer, offset + 4, length);
			}
			// Offset advances even when pointer is null so the sizing pass counts the header.
			offset += 8;
			return length;
		}
		else
		{
			int tagFound = getNextTag();
			// On reads presence is decided by the next tag in the buffer, not by the caller's
			// flag; a different tag leaves offset unchanged and returns -1.
			present = tagFound == tag;
			if (!present)
			{
				return -1;
			}
			return readTag(tag);
		}
	}

    /// Skip incoming messages
	///
	/// @param tag
	///		tag of sub message
	///
	public void skip(
		int 	tag
		) throws KMIPConvertException
	{
		assert (!write);
		while (tag == getNextTag())
		{
			int length = readTag(tag);
			// The length was already checked as non-negative in readTag, so this break is never
			// taken.
			if (length < 0)
			{
				break;
			}
			offset += padLength(length);
		}
	}
	
    /// Convert an optional boolean
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param value
	///		read/write
	///
	/// @return value
	///		read/write
	///
	public Boolean convertOptional(
		int 		tag,
		Boolean 	value
		) throws KMIPConvertException
	{
        assert ((byte) tag == KMIP.TagType.Boolean);
		
		if (0 > convertTag(tag, 8, value != null))
		{
            return null;
		}

        if (write)
        {
        	if (pointer != null)
        	{
	            pointer[offset + 0] = 0;
	            pointer[offset + 1] = 0;
	            pointer[offset + 2] = 0;
	            pointer[offset + 3] = 0;
	            pointer[offset + 4] = 0;
	            pointer[offset + 5] = 0;
	            pointer[offset + 6] = 0;
	            pointer[offset + 7] = (byte) ((value != null && value) ? 1 : 0);
        	}
        }
        else
        {
            // Any nonzero final byte reads as true; the seven leading bytes are ignored.
            value = pointer[offset + 7] != 0;
        }
		offset += 8;
        return value;
	}
	
    /// Convert a boolean
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param value
	///		read/write
	///
	/// @return value
	///		read/write
	///
	public Boolean convert(
		int 		tag,
		Boolean 	value
		) throws KMIPConvertException
	{
		// A required value must be given on writes and must be found on reads; otherwise
		// conversion fails with the tag in the message.
		if (write && value == null)
   		{
			setError("Expected write for tag 0x" + HEX.toString(tag));
   		}
		value = convertOptional(tag, value);
		if (!write && value == null)
		{
			setError("Expected read for tag 0x" + HEX.toString(tag));
		}
		return value;
	}	
		
    /// Convert an optional single up to 64-bit
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param value
	///		read/write
	///
	/// @return value
	///		read/write
	///
	public Integer convertOptional(
		int 		tag,
		Integer 	value
		) throws KMIPConvertException
	{
		return convertOptional(tag, value, 0);
	}
	
	/// Convert an optional single up to 64-bit
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param value
	///		read/write
	///		
	/// @param actualTag
	///		actual tag (on type byte ID)
	///
	/// @return value
	///		read/write
	///
    public Integer convertOptional(
        int 		tag,
        Integer  	value,
        int  		actualTag
        ) throws KMIPConvertException
	{
        assert ((byte) tag == KMIP.TagType.Integer || (byte) tag == KMIP.TagType.Enumeration || (byte) tag == KMIP.TagType.Interval);
        
        if (0 > convertTag(tag, 4, value != null))
        {
            return null;
        }
        
        if (write)
        {
        	if (pointer != null)
        	{
		        // A 4-byte value occupies the first half of an 8-byte slot followed by four zero
		        // bytes.
		        Converter.setBE4(pointer, offset, (value == null) ? 0 : value);
	            pointer[offset + 4] = 0;
	            pointer[offset + 5] = 0;
	            pointer[offset + 6] = 0;
	            pointer[offset + 7] = 0;
        	}
        }
        else
        {
            value = Converter.getBE4(pointer, offset);
        }
        offset += 8;
        return value;
	}

    /// Convert a single up to 64-bit
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param value
	///		read/write
	///
	/// @return value
	///		read/write
	///
    public Integer convert(
        int  		tag,
        Integer  	value
        ) throws KMIPConvertException
	{
		return convert(tag, value, 0);
	}
		
	/// Convert a single up to 64-bit
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param value
	///		read/write
	///		
	/// @param actualTag
	///		actual tag (on type byte ID)
	///
	/// @return value
	///		read/write
	///
	public Integer convert(
		int  		tag,
		Integer  	value,
		int  		actualTag
		) throws KMIPConvertException
	{
        if (write && value == null)
        {
            setError("Expected write for tag 0x" + HEX.toString(tag));
        }
        value = convertOptional(tag, value, actualTag);
        if (!write && value == null)
        {
            setError("Expected read for tag 0x" + HEX.toString(tag));
        }
        return value;
	}
	
    /// Convert an optional single up to 64-bit
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param value
	///		read/write
	///		
	/// @return value
	///		read/write
	///
	public Long convertOptional(
		int 	 tag,
		Long  	value
		) throws KMIPConvertException
	{
        assert ((byte) tag == KMIP.TagType.LongInteger || (byte) tag == KMIP.TagType.DateTime);

        if (0 > convertTag(tag, 8, value != null))
        {
            return null;
        }

        if (write)
        {
        	if (pointer != null)
        	{
	            Converter.setBE8(pointer, offset, (value == null) ? 0 : value);
        	}
        }
        else
        {
            value = Converter.getBE8(pointer, offset);
        }
        
		offset += 8;
        return value;
	}

    /// Convert a single up to 64-bit
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param value
	///		read/write
	///		
	/// @return value
	///		read/write
	///
    public Long convert(
        int 	 tag,
        Long  	value
        ) throws KMIPConvertException
	{
        if (write && value == null)
        {
            setError("Expected write for tag 0x" + HEX.toString(tag));
        }
        value = convertOptional(tag, value);
        if (!write && value == null)
        {
            setError("Expected read for tag 0x" + HEX.toString(tag));
        }
        return value;
	}

    /// Convert an optional string
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param value
	///		read/write
	///		
	/// @return value
	///		read/write
	///
	public String convertOptional(
		int 	tag,
		String 	value
		) throws KMIPConvertException
	{
		assert ((byte) tag == KMIP.TagType.TextString);

		byte [] utf8 = null;
 		if (value != null)
		{
			utf8 = value.getBytes(StandardCharsets.UTF_8);
		}
		int length = (utf8 == null) ? 0 : utf8.length;
		length = convertTag(tag, length, value != null);
		if (length < 0)
		{
            return null;
		}

		int paddedLength = padLength(length);
		
		if (write)
		{
 			if (pointer != null)
 			{
				System.arraycopy(utf8, 0, pointer, offset, length);
				// Zero-fills the gap up to the next 8-byte boundary so the output has no stale
				// bytes.
				Arrays.fill(pointer, offset + length, offset + paddedLength, (byte) 0);
 			}
		}
		else
		{
			// Decodes only the declared length; padding bytes are skipped by the offset step
			// below.
			value = new String(pointer, offset, length, StandardCharsets.UTF_8);
		}
		offset += paddedLength;
		return value;
	}

    /// Convert a single string
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param value
	///		read/write
	///		
	/// @return value
	///		read/write
	///
	public String convert(	
	    int 	tag,
	    String 	value
	    ) throws KMIPConvertException
	{
		if (write && value == null)
		{
			setError("Expected write for tag 0x" + HEX.toString(tag));
		}
		value = convertOptional(tag, value);
		if (!write && value == null)
		{
			setError("Expected read for tag 0x" + HEX.toString(tag));
		}
		return value;
	}

    /// Convert an optional buffer
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param value
	///		read/write
	///		
	/// @return value
	///		read/write
	///
	public byte [] convertOptional(
	    int 	  tag,
	    byte [] value
	    ) throws KMIPConvertException
	{
		assert ((byte) tag == KMIP.TagType.ByteString);

		int length = (value == null) ? 0 : value.length;
		length = convertTag(tag, length, value != null);
		if (length < 0)
		{
            return null;
		}

		int paddedLength = padLength(length);
		if (write)
		{
 			if (pointer != null)
 			{
				System.arraycopy(value, 0, pointer, offset, length);
				Arrays.fill(pointer, offset + length, offset + paddedLength, (byte) 0);
 			}
		}
		else
		{
			value = new byte [length];
			System.arraycopy(pointer, offset, value, 0, length);
		}
		offset += paddedLength;
		return value;
	}

    /// Convert a single buffer
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param value
	///		read/write
	///		
	/// @return value
	///		read/write
	///
	public byte [] convert(	
	    int 	  tag,
	    byte [] value
	    ) throws KMIPConvertException
	{
		if (write && value == null)
		{
			setError("Expected write for tag 0x" + HEX.toString(tag));
		}
		value = convertOptional(tag, value);
		if (!write && value == null)
		{
			setError("Expected read for tag 0x" + HEX.toString(tag));
		}
		return value;
	}

    /// Convert an optional big integer
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param value
	///		read/write
	///		
	/// @return value
	///		read/write
	///
	public BigInteger convertOptional(
		int 	 	  tag,
		BigInteger 	value
		) throws KMIPConvertException
	{
		assert ((byte) tag == KMIP.TagType.BigInteger);

		int length = 0;
		if (write && value != null)
		{
			int bitLength = value.bitLength();
			// Byte count holds the magnitude plus a sign byte when the top bit of the last byte is
			// set. Example: bitLength 8 gives 1 + 1 = 2 bytes, bitLength 9 gives 2 bytes; the
			// result is then padded to 8.
			length = (bitLength + 7) / 8 + (((bitLength & 7) == 0) ? 1 : 0);
			length = padLength(length);
		}
		length = convertTag(tag, length, value != null);
		if (length < 0)
		{
            return null;
		}

		// On writes the length is already padded, so padding again changes nothing; on reads it
		// covers lengths that are not multiples of 8.
		int paddedLength = padLength(length);
		if (write)
		{
			if (pointer != null)
			{
		   		BigNumAttribute.toBin(value, pointer, offset, paddedLength);
			}
		}
		else
		{
			value = BigNumAttribute.fromBin(pointer, offset, length);
		}
		offset += paddedLength;
		return value;
	}

    /// Convert a single big integer
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param value
	///		read/write
	///		
	/// @return value
	///		read/write
	///
	public BigInteger convert(	
	    int 		  tag,
	    BigInteger 	value
	    ) throws KMIPConvertException
	{
		if (write && value == null)
		{
			setError("Expected write for tag 0x" + HEX.toString(tag));
		}
		value = convertOptional(tag, value);
		if (!write && value == null)
		{
			setError("Expected read for tag 0x" + HEX.toString(tag));
		}
		return value;
	}
 	
    /// Convert an enum
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param en
	///		read/write
	///		
	/// @return value
	///		read/write
	///
	public <T extends Enum<T>> T convert(	
	    int 		  	tag,
	    Enum  			en,
		Class<T>  	enumType
	    ) throws KMIPConvertException
	{
		String eval = (en == null) ? null : en.toString();
		eval = convert(tag, eval);
		// An enum travels as its name in a text string; an empty string maps to null, and an
		// unknown name makes Enum.valueOf throw IllegalArgumentException rather than
		// KMIPConvertException.
		return (eval == null || eval.isEmpty()) ? null : Enum.valueOf(enumType, eval);
	}

	/// Convert an optional begin 
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param present
	///		tag present (write)
	///
	///	@return begin
	///		begin reading or writing
	///
	int convertBeginOptional(
	    int 		  tag,
	    boolean		present
	    ) throws KMIPConvertException
	{
		assert ((byte) tag == KMIP.TagType.Structure);
		if (0 > convertTag(tag, 0, present))
		{
            return -1;
		}
		// Returns the offset of the header just consumed, which convertEnd needs to patch or read
		// the length; -1 marks an absent structure and makes convertEnd a no-op.
		return offset - 8;
	}
	
	/// Convert an begin record tag
	///
	/// @param tag
	///		KMIP tag
	///		
	///	@return begin
	///		begin reading or writing
	///
	public int convertBegin(
	    int 		  tag
	    ) throws KMIPConvertException
	{
		int begin = convertBeginOptional(tag, true);
		if (begin < 0)
		{
			setError("Expected tag 0x" + HEX.toString(tag));
		}
		return begin;
	}

	/// Convert an end 
	///
	/// @param begin
	///
	public void convertEnd(
		int 		  begin
		) throws KMIPConvertException
    {
		if (begin < 0)
		{
			return;
		}
		if (write)
		{
			// The structure length is everything written since its 8-byte header, patched into the
			// header now that it is known; a write pass that only measures skips the patch but
			// still advances by the padding.
			int paddedLength, length = offset - (begin + 8);
			paddedLength = padLength(length);
			
			if (pointer != null)
			{
				Converter.setBE4(pointer, begin + 4, length);
				Arrays.fill(pointer, offset, offset + paddedLength - length, (byte) 0);
			}
			// move forward padded length
			offset += paddedLength - length;
		}
		else
		{
			// On reads the end is taken from the declared length, so any unread trailing fields of
			// the structure are skipped.
			int length = Converter.getBE4(pointer, begin + 4);
			int paddedLength = padLength(length);
			offset = begin + 8 + paddedLength;
		}
	}

	/// Convert tag/int list 
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param list
	///		reading or writing
	///
	
	public void convertIntList(
	    int 		      	tag,
	    List<Integer> 	list
	    ) throws KMIPConvertException
	{
	   	if (write)
	   	{
	   		for (Integer num : list)
	   		{
	   			convert(tag, num);
	   		}
	   	}
	   	else
	   	{
	   		// read as many tags as can be found
	 		while (getNextTag() == tag)
	 		{
	   	        Integer num = convert(tag, (Integer) null);
	   			list.add(num);
	 		}
	   	}
   	}

	/// Convert tag/string list 
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param list
	///		reading or writing
	///
	public void convertStrList(
	    int 		  		tag,
	    List<String>  	list
	    ) throws KMIPConvertException
	{
	   	if (write)
	   	{
	   		for (String s : list)
	   		{
	   			convert(tag, s);
	   		}
	   	}
	   	else
	   	{
	   		// read as many tags as can be found
	 		while (getNextTag() == tag)
	 		{
	   	        String s = convert(tag, (String) null);
	   			list.add(s);
	 		}
	   	}
   	}

	/// Convert tag/buf list 
	///
	/// @param tag
	///		KMIP tag
	///
	/// @param list
	///		reading or writing
	///
	public void convertBufList(
	    int 						tag,
	    List<byte []> 	list
	    ) throws KMIPConvertException
	{
	   	if (write)
	   	{
	   		for (byte [] buf : list)
	   		{
	   			convert(tag, buf);
	   		}
	   	}
	   	else
	   	{
	   		// read as many tags as can be found
	 		while (getNextTag() == tag)
	 		{
	   	        byte [] buf = convert(tag, (byte []) null);
	   			list.add(buf);
	 		}
	   	}
	}
	
	/// Determine if converter is in write mode
	///
	/// @return result
	///		status
	///
	public boolean isWrite()
	{
		return write;
	}

	/// Determine if converter is in read mode
	///
	/// @return result
	///		status
	///
	public boolean isRead()
	{
		return !isWrite();
	}
	
	/// Convert a request item
	///
	/// @param requestItem
	///
	/// @return new request item
	///
	public RequestItem convertRequestItem(
		RequestItem 	requestItem
		) throws KMIPConvertException
	{
		boolean present = requestItem != null;
		// A boolean presence flag always precedes the item so the reader knows whether an item
		// follows.
		present = convert(KMIP.Tag.DyPresent, present);
		if (present)
		{
			if (write)
			{
				RequestItem.convert(this, requestItem);
			}
			else
			{
				requestItem  = RequestItem.convert(this, null );
				if (requestItem == null)
				{
					// A read item that decodes to null is treated as a failure.
					throw new KMIPConvertException();
				}
			}
		}
		return requestItem;
	}

	/// Convert a response item
	///
	/// @param responseItem
	///
	/// @return new response item
	///
	public ResponseItem convertResponseItem(
		ResponseItem 	responseItem
		) throws KMIPConvertException
	{
		boolean present = responseItem != null;
		present = convert(KMIP.Tag.DyPresent, present);
		if (present)
		{
			if (write)
			{
				ResponseItem.convert(this, responseItem);
			}
			else
			{
				responseItem = ResponseItem.convert(this, null );
				if (responseItem == null)
				{
					throw new KMIPConvertException();
				}
			}
		}
		return responseItem;
	}
	
    /// Write producer
	/// 
	/// @param req
	///		request message
	/// 
	///	@return buffer
	///		output buffer
	/// 
	public static byte [] convert(
		RequestMessage 	req
		) throws KMIPConvertException
	{
		// Two passes over the same message: the first runs with a null pointer and only advances
		// offset to measure the encoding, the second writes into a buffer of exactly that size.
		// Every write path must therefore advance offset identically whether or not pointer is
		// null.
		KMIPConverter converter = new KMIPConverter();
		converter.write = true;
		converter.offset = 0;
		converter.size = 0;
		converter.pointer = null;
		req.convert(converter);
		converter.pointer = new byte [converter.offset];
		converter.offset = 0;
		req.convert(converter);
		return converter.pointer;
	}
	
    /// Write producer
	/// 
	/// @param resp
	///		response message
	/// 
	///	@return buffer
	///		output buffer
	/// 
	public static byte [] convert(
		ResponseMessage 	resp
		) throws KMIPConvertException
	{
		KMIPConverter converter = new KMIPConverter();
		converter.write = true;
		converter.offset = 0;
		converter.size = 0;
		converter.pointer = null;
		resp.convert(converter);
		converter.pointer = new byte [converter.offset];
		converter.offset = 0;
		resp.convert(converter);
		return converter.pointer;
	}
	
    /// Convert custom attribute
	///
	/// @param buffer
	///		custom attribute buffer (write)
	///
	/// @return custom attribute buffer
	///
	public byte [] convertCustomAttribute(
		byte [] 	buffer
		) throws KMIPConvertException
	{
		if (write)
		{
			if (pointer != null)
			{
				System.arraycopy(buffer, 0, pointer, offset, buffer.length);
			}
			// On writes the buffer is emitted verbatim and must already be a full encoded item
			// with padding.
			offset += buffer.length;
		}
		else
		{
			// Copies raw encoded bytes for every consecutive item sharing the first tag, header
			// and padding included, so the same bytes can be written back unchanged.
			int begin = offset;
			int tag = getNextTag();
			skip(tag);
			int length = offset - begin;
			buffer = new byte [length];
			System.arraycopy(pointer, begin, buffer, 0, length);
		}
		return buffer;
	}
	
    /// Read consumer
	/// 
	/// @param in
	///		input buffer
	/// 
	///	@return request message
	/// 
	public static RequestMessage convertRequestMessage(
		byte [] 	in
		) throws KMIPConvertException
	{
 		KMIPConverter converter = new KMIPConverter();
		converter.write = false;
 		converter.pointer = in;
 		converter.offset = 0;
 		// The bounds checks in readTag depend on size being the whole input length.
 		converter.size = in.length;
 		RequestMessage req = new RequestMessage();
 		req.convert(converter);
 		return req;
 	}
	
    /// Read consumer
	/// 
	/// @param in
	///		input buffer
	/// 
	///	@return response message
	/// 
 	public static ResponseMessage convertResponseMessage(
 		byte [] 	in
 		) throws KMIPConvertException
 	{
 		KMIPConverter converter = new KMIPConverter();
		converter.write = false;
 		converter.pointer = in;
 		converter.offset = 0;
 		converter.size = in.length;
 		ResponseMessage resp = new ResponseMessage();
 		resp.convert(converter);
 		return resp;
 	}

	
	/// Current converter offset
	private int							offset;
	/// Converter size (read mode)
	private int							size;
	/// Message pointer
	private byte []						pointer;
	/// Write/read mode
	private boolean						write;
}
