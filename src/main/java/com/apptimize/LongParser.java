/*
 * Parses decimal text into a Long.
 */
package com.apptimize;

final class LongParser implements ValueParser<Long> {
	@Override
	public Long parse(String value)
	{
		// Null, non-numeric text, or a value outside the long range, such as
		// "9223372036854775808", throws NumberFormatException.
		return Long.valueOf(value);
	}
}
