/*
 * EventData subtype that carries a single string. writeJson stores the string under the key sz[1],
 * and getType reports sz[0].
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class StringProperty extends EventData
{
	private final String value;
	private static final String[] sz;

	static
	{
		// strings are stored XOR-masked with a repeating five-value key
		final String[] masked = { "", "" };
		final int[] key = { 30, 12, 42, 50, 81 };
		sz = new String[masked.length];
		for (int i = 0; i < masked.length; i++)
		{
			final char[] chars = masked[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				chars[j] = (char) (chars[j] ^ key[j % key.length]);
			}
			sz[i] = new String(chars).intern();
		}
	}

	public StringProperty(final long date, final double sampleRate, final String value)
	{
		// The date and sample rate go to the EventData base class, and this class keeps only the
		// string.
		super(date, sampleRate);
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
	
	@Override
	protected void writeJson(final JSONObject target) throws JSONException
	{
		// If value is null, JSONObject.put removes the key instead of writing it, so the output
		// then has no value field at all.
		target.put(sz[1], value);
	}

	@Override
	protected String getType()
	{
		return sz[0];
	}
}
