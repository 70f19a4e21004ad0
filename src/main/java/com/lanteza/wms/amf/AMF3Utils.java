package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/*
 * AMF3 variable length integers (U29) and strings.
 */
public class AMF3Utils
{
	/**
	 * Writes 1 to 4 bytes, each with the continuation bit 0x80 except the last. For example, 300
	 * gives 0x82 0x2C.
	 */
	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Only 29 bits are kept. For example, -1 becomes 0x1FFFFFFF and is written as FF FF FF FF.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7F) | 0x80);
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else
		{
			// In the 4-byte form the last byte carries a full 8 bits, so the shifts are 22, 15 and
			// 8, not multiples of 7.
			out.write(((value >> 22) & 0x7F) | 0x80);
			out.write(((value >> 15) & 0x7F) | 0x80);
			out.write(((value >> 8) & 0x7F) | 0x80);
			out.write(value & 0xFF);
		}
	}

	/**
	 * Reads up to three 7-bit groups, then one final full byte.
	 */
	public static int deserializeInt(ByteBuffer in)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = in.get() & 0xFF;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return value;
		}
		return (value << 8) | (in.get() & 0xFF);
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(0x01);
	}

	public static void serializeString(DataOutputStream out, String str) throws IOException
	{
		byte[] b = str.getBytes(StandardCharsets.UTF_8);
		// The low bit 1 marks an inline string. The length is in UTF-8 bytes; for example, "abc"
		// gives header 7.
		serializeInt(out, (b.length << 1) | 1);
		out.write(b);
	}

	public static String deserializeString(ByteBuffer in, AMFDataContextDeserialize context)
	{
		int ref = deserializeInt(in);
		// An even header is an index into the strings already read.
		if ((ref & 1) == 0)
			return context.getString(ref >> 1);
		int len = ref >> 1;
		// Empty strings are never added to the string table, so they do not shift reference
		// indexes.
		if (len == 0)
			return "";
		String str = AMFData.readUTF(in, len);
		context.addString(str);
		return str;
	}
}
