package com.lanteza.util;

/*
 * Base64 encoding and decoding (RFC 4648), with the URL safe alphabet as an option.
 */
public final class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int ENCODE = 1;
	public static final int DECODE = 0;
	public static final int GZIP = 2;
	public static final int DONT_BREAK_LINES = 8;
	public static final int URL_SAFE = 16;

	private static final int MAX_LINE_LENGTH = 76;

	/*
	 * Returns the text argument as given.
	 * @param key key
	 * @param text text
	 */
	public static String concat(int key, String text)
	{
		// Ignores key and returns text unchanged.
		return text;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len)
	{
		return encodeBytes(source, off, len, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		// The slice is copied first because the java.util.Base64 encoders take whole arrays.
		byte[] data = new byte[len];
		System.arraycopy(source, off, data, 0, len);
		// URL_SAFE takes precedence over DONT_BREAK_LINES. The default output wraps at 76
		// characters with "\n".
		if ((options & URL_SAFE) != 0)
			return java.util.Base64.getUrlEncoder().encodeToString(data);
		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(data);
		return java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[]{'\n'}).encodeToString(data);
	}


	public static byte[] decode(String text)
	{
		return decode(text, NO_OPTIONS);
	}

	public static byte[] decode(String text, int options)
	{
		// Whitespace, including the line breaks encodeBytes adds, is removed because the basic and
		// URL decoders reject it. Other invalid characters throw IllegalArgumentException.
		StringBuilder clean = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (!Character.isWhitespace(c))
				clean.append(c);
		}
		if ((options & URL_SAFE) != 0)
			return java.util.Base64.getUrlDecoder().decode(clean.toString());
		return java.util.Base64.getDecoder().decode(clean.toString());
	}
}
