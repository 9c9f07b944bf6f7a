/*
 * Checked exception that the converter throws whenever a message cannot be encoded or decoded.
 */
package com.quanetix.kmip;

public class KMIPConvertException extends Exception
{
	private static final long serialVersionUID = 1L;

	public KMIPConvertException()
	{}

	public KMIPConvertException(
		String				message
		)
	{
		// Exception stores the text, so getMessage returns it.
		super(message);
	}
	
	private String			message;
}
