package com.quanetix.common;

/**
 * An object that Converter serializes and deserializes through one method serving both directions.
 */
public interface Convertable {
	/**
	 * Must make the same calls in the same order whether writing or reading.
	 */
	void convert(Converter converter);
}
