package com.lanteza.wms.mediawriter.webm.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

// EBML (Matroska/WebM) element writers: ids are written as their bytes, sizes as variable length integers
public class WebMWriterUtils
{
	/**
	 * Shared by all writers; used only for the random bytes of generateUUID.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Writes only the id's significant bytes, big endian and at least one, with no length marker
	 * added, because EBML ids already carry their own. Example: 0x4286 gives 42 86.
	 */
	public static void writeId(WebMWriterOutputStream os, long id)
	{
		int n = 1;
		while (n < 8 && (id >>> (8 * n)) != 0)
			n++;
		for (int i = n - 1; i >= 0; i--)
			os.write((int)(id >>> (8 * i)) & 0xff);
	}

	// size as an 8 byte variable length integer
	public static void writeSize8(WebMWriterOutputStream os, long size)
	{
		// The 0x01 marker makes this an 8 byte vint holding 56 bits of size. The fixed width lets
		// popGroupStart patch the size in place without moving the data that follows.
		os.write(0x01);
		for (int i = 6; i >= 0; i--)
			os.write((int)(size >>> (8 * i)) & 0xff);
	}

	/**
	 * Chooses the shortest vint width. Because the comparison is >=, a size whose bits would all
	 * be ones in n bytes is moved up to n+1 bytes, since all ones is reserved in EBML. Example:
	 * 200 needs two bytes and is written as 40 C8.
	 */
	public static void writeSize(WebMWriterOutputStream os, long size)
	{
		int n = 1;
		while (n < 8 && size >= (1L << (7 * n)) - 1)
			n++;
		for (int i = n - 1; i >= 0; i--)
		{
			int b = (int)(size >>> (8 * i)) & 0xff;
			if (i == n - 1)
				b |= 0x100 >> n;
			os.write(b);
		}
	}

	/**
	 * Used when the size is known up front; uses the same fixed 8 byte size form as the
	 * placeholder groups.
	 */
	public static void writeGroupStart(WebMWriterOutputStream os, long id, long size)
	{
		writeId(os, id);
		writeSize8(os, size);
	}

	/**
	 * Opens a group whose size is not yet known. Hand the returned item to popGroupStart after
	 * writing the data, or the zero placeholder size stays in the output.
	 */
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream os, long id)
	{
		writeId(os, id);
		int sizePosition = os.getPosition();
		// Placeholder size; it keeps its 8 byte width so the later patch changes no offsets.
		writeSize8(os, 0);
		return new WebMWriterGroupItem(id, sizePosition, os.getPosition());
	}

	/**
	 * Groups must be closed inner first. An inner patch does not change the byte count, so the
	 * outer data offsets stay valid.
	 */
	public static void popGroupStart(WebMWriterOutputStream os, WebMWriterGroupItem group)
	{
		int end = os.getPosition();
		os.setPosition(group.sizePosition);
		// The size counts data bytes only, not the id or the size field itself.
		writeSize8(os, end - group.dataPosition);
		os.setPosition(end);
	}

	/**
	 * Uses the minimal big endian byte count, at least one. Example: 300 is written with size 2
	 * and bytes 01 2C; 0 is a single zero byte.
	 */
	public static void writeUnsignedLong(WebMWriterOutputStream os, long id, long value)
	{
		int n = 1;
		while (n < 8 && (value >>> (8 * n)) != 0)
			n++;
		writeId(os, id);
		writeSize(os, n);
		for (int i = n - 1; i >= 0; i--)
			os.write((int)(value >>> (8 * i)) & 0xff);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream os, long id, int value)
	{
		// Masked so a negative int is written unsigned: -1 becomes FF FF FF FF in four bytes.
		writeUnsignedLong(os, id, value & 0xffffffffL);
	}

	public static void writeDouble(WebMWriterOutputStream os, long id, double value)
	{
		// Always 8 bytes: the IEEE 754 bits, big endian.
		long bits = Double.doubleToLongBits(value);
		writeId(os, id);
		writeSize(os, 8);
		for (int i = 7; i >= 0; i--)
			os.write((int)(bits >>> (8 * i)) & 0xff);
	}

	public static void writeString(WebMWriterOutputStream os, long id, String value)
	{
		// A null string is written as a zero length element.
		writeBytes(os, id, value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytes(WebMWriterOutputStream os, long id, byte[] value)
	{
		writeId(os, id);
		writeSize(os, value.length);
		os.write(value, 0, value.length);
	}

	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	/**
	 * len must be at least 1, because byte 0 is changed below.
	 */
	public static byte[] generateUUID(int len)
	{
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		// Bit 6 of the first byte is always set, so the first byte is never zero.
		uuid[0] |= 0x01 << 6;
		return uuid;
	}
}
