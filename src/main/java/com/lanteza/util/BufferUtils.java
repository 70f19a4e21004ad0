package com.lanteza.util;

import java.nio.ByteBuffer;

/*
 * Byte array helpers: big endian (network order) integers, or little endian where reverse is true; hex strings.
 */
public class BufferUtils
{
	public static final char[] alphas = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] ret = new byte[len];
		intToByteArray(value, ret, 0, len, false);
		return ret;
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		intToByteArray(value, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean reverse)
	{
		// The int widens to long with its sign. Example: -1 with len 8 gives eight ff bytes.
		longToByteArray(value, buf, offset, len, reverse);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] ret = new byte[len];
		longToByteArray(value, ret, 0, len, false);
		return ret;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len, boolean reverse)
	{
		for (int i = 0; i < len; i++)
		{
			// Takes the low len bytes of value, most significant first, and drops the higher
			// bytes. Example: 0x01020304 with len 2 gives 03 04.
			byte b = (byte)(value >>> (8 * (len - 1 - i)));
			// reverse stores the bytes last to first, which is little endian: 04 03.
			if (reverse)
				buf[offset + len - 1 - i] = b;
			else
				buf[offset + i] = b;
		}
	}

	public static int byteArrayToInt(byte[] buf)
	{
		// The whole array is read, but only the last 4 bytes survive the int cast.
		return byteArrayToInt(buf, 0, buf.length, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return byteArrayToInt(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return byteArrayToInt(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean reverse)
	{
		// The cast keeps the low 32 bits, so lengths over 4 lose the leading bytes.
		return (int)byteArrayToLong(buf, offset, len, reverse);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, buf.length, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset)
	{
		return byteArrayToLong(buf, offset, 8, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean reverse)
	{
		long ret = 0;
		for (int i = 0; i < len; i++)
		{
			// & 0xff keeps each byte unsigned, so ff ff gives 65535, not -1. With len 8 and a
			// leading bit set, the long is negative.
			int b = buf[reverse ? offset + len - 1 - i : offset + i] & 0xff;
			ret = (ret << 8) | b;
		}
		return ret;
	}

	public static int byteArrayToShort(byte[] buf, int offset)
	{
		// The result is 0..65535, because the bytes are read unsigned.
		return byteArrayToInt(buf, offset, 2, false);
	}

	public static int byteArrayToShort(byte[] buf, int offset, int len)
	{
		return byteArrayToInt(buf, offset, len, false);
	}

	public static int getUnsignedShort(ByteBuffer buf)
	{
		return buf.getShort() & 0xffff;
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		// ISO-8859-1 maps every byte to one char 0..255, so no byte is lost or replaced.
		return new String(buf, offset, len, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		// A null or shorter buffer gives false. An empty prefix matches any non-null buffer.
		if (buf == null || prefix == null || buf.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] buf)
	{
		// null in gives null out. The other overloads throw on null.
		return buf == null ? null : encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		StringBuilder ret = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++)
		{
			// Each byte gives two lowercase digits. Example: (byte)0xAB gives "ab".
			ret.append(alphas[(buf[i] >> 4) & 0x0f]);
			ret.append(alphas[buf[i] & 0x0f]);
		}
		return ret.toString();
	}

	public static byte[] decodeHexString(String str)
	{
		// An odd length drops the last char. A non-hex digit throws NumberFormatException.
		byte[] ret = new byte[str.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return ret;
	}
}
