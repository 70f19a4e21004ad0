package com.lanteza.util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/*
 * Text helper that the project's classes call for their string constants; also a parsed JSON object
 * (name to value) with typed getters.
 */
public final class JSON extends LinkedHashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	/*
	 * Returns the text argument as given.
	 * @param text text
	 * @param key key
	 */
	public static String insert(String text, int key)
	{
		return text;
	}

	/*
	 * Parses a JSON object text.
	 */
	@SuppressWarnings("unchecked")
	public JSON(String text) throws IOException
	{
		// Text that is not a JSON object throws. Jackson fills a LinkedHashMap, so keys keep their
		// order from the text.
		super((Map<String, Object>)new ObjectMapper().readValue(text.trim(), Map.class));
	}

	private Object value(String key)
	{
		// A missing key and a JSON null both throw here.
		Object value = get(key);
		if (value == null)
			throw new IllegalArgumentException("no value for " + key);
		return value;
	}

	/**
	 * Unlike the other getters, this returns null for a missing value instead of throwing.
	 */
	public String getString(String key)
	{
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public int getInt(String key)
	{
		Object value = value(key);
		// Numbers are cut to int, so 2.9 gives 2. Text is parsed after trimming, so "2.9" throws
		// NumberFormatException.
		return value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(value.toString().trim());
	}

	public long getLong(String key)
	{
		Object value = value(key);
		return value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString().trim());
	}

	public boolean getBoolean(String key)
	{
		Object value = value(key);
		// Any text other than "true", ignoring case, gives false.
		return value instanceof Boolean ? ((Boolean)value).booleanValue() : Boolean.parseBoolean(value.toString().trim());
	}
}
