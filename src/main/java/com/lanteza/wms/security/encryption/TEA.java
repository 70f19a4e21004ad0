/*
 * Encrypts a string to lowercase hex and decrypts it back with a 128-bit key, mixing the text's
 * bytes as 32-bit little-endian words in place. encrypt encodes text and key to bytes, packs both
 * into int arrays, runs a number of mixing rounds that depends on the word count, then unpacks the
 * words to hex. decrypt parses the hex, runs the same rounds backwards and strips the zero padding
 * that word packing adds. Both sides share key preparation, packing and round count, so a change
 * to one must be mirrored in the other.
 */
package com.lanteza.wms.security.encryption;

import java.util.Arrays;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TEA
{
	public static String encrypt(String strText, String strKey)
	{
		int n, z, y, sum, e, p, delta, q;

		int[] v = toIntArray(toBytes(strText));
		// The key is cut to its first 16 characters, not bytes; if encoding yields more than 16
		// bytes, only the first four words are copied below.
		int[] k = toIntArray(toBytes(strKey.length() > 16 ? strKey.substring(0, 16) : strKey));

		// The key is always four words; a short key is zero-filled, e.g. a 5-byte key fills k[0],
		// puts its fifth byte in the low byte of k[1], and leaves k[2] and k[3] zero.
		int[] k2 = new int[4];
		for (int i = 0; i < k2.length; i++)
		{
			if (i < k.length)
				k2[i] = k[i];
			else
				k2[i] = 0;
		}
		k = k2;

		n = v.length;

		// Empty text gives an empty string, and decrypt maps an empty cipher back to an empty
		// string.
		if (n == 0)
			return "";

		// the algorithm needs at least two words
		if (n == 1)
		{
			// The added word is zero, so decrypt returns four extra NUL bytes that toTrimmedString
			// removes.
			v = Arrays.copyOf(v, 2);
			n++;
		}

		z = v[n - 1];
		y = v[0];

		delta = 0x9E3779B9;
		// Integer division sets the rounds: n=2 gives 32, n=13 gives 10, and any n of 53 or more
		// gives 6; the floor changes nothing.
		q = (int) Math.floor(6 + 52 / n);

		sum = 0;
		while (q-- > 0)
		{
			sum += delta;
			// e and the low two bits of p together pick the key word each step uses.
			e = (sum >>> 2) & 3;
			for (p = 0; p < n - 1; p++)
			{
				y = v[p + 1];
				// Each word is updated from z, the previous word already updated this round, and
				// y, the next word not yet updated.
				z = v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
			}
			y = v[0];
			// The last word wraps around to v[0]; p equals n-1 here, so its key index follows the
			// same rule.
			z = v[n - 1] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
		}

		return toHexString(toByteArray(v));
	}

	public static String decrypt(String strCipher, String strKey)
	{
		int n, z, y, sum, e, p, delta, q;

		// A cipher produced by encrypt has a byte length that is a multiple of 4, so it packs into
		// whole words.
		int[] v = toIntArray(fromHexString(strCipher));
		int[] k = toIntArray(toBytes(strKey.length() > 16 ? strKey.substring(0, 16) : strKey));

		int[] k2 = new int[4];
		for (int i = 0; i < k2.length; i++)
		{
			if (i < k.length)
				k2[i] = k[i];
			else
				k2[i] = 0;
		}
		k = k2;

		n = v.length;

		if (n == 0)
			return "";

		z = v[n - 1];
		y = v[0];

		delta = 0x9E3779B9;
		q = (int) Math.floor(6 + 52 / n);

		// sum starts where encrypt's ended, at q*delta with int wraparound, and steps back by
		// delta, so the loop ends after exactly q rounds when it returns to 0.
		for (sum = q * delta; sum != 0; sum -= delta)
		{
			e = (sum >>> 2) & 3;
			// Words are walked downward so each encrypt update is undone in reverse order.
			for (p = n - 1; p > 0; p--)
			{
				z = v[p - 1];
				y = v[p] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
			}
			z = v[n - 1];
			// p is 0 here, mirroring the key index encrypt used first.
			y = v[0] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
		}

		return toTrimmedString(toByteArray(v));
	}

	/**
	 * Packs bytes little-endian, four per int, zero-filling missing high bytes; e.g.
	 * {0x01,0x02,0x03} gives one int 0x00030201.
	 */
	private static int[] toIntArray(byte[] buf)
	{
		int[] arr = new int[(int) Math.ceil(buf.length / 4.0)];
		for (int i = 0; i < arr.length; i++)
		{
			arr[i] = 0;
			if ((i << 2) + 3 < buf.length)
			{
				arr[i] |= buf[i << 2 | 3] & 0xFF;
			}
			arr[i] <<= 8;
			if ((i << 2) + 2 < buf.length)
			{
				arr[i] |= buf[i << 2 | 2] & 0xFF;
			}
			arr[i] <<= 8;
			if ((i << 2) + 1 < buf.length)
			{
				arr[i] |= buf[i << 2 | 1] & 0xFF;
			}
			arr[i] <<= 8;
			arr[i] |= buf[i << 2] & 0xFF;
		}
		return arr;
	}

	/**
	 * Always returns 4*n bytes, so padding bytes added during packing come back as zeros.
	 */
	private static byte[] toByteArray(int[] buf)
	{
		byte[] arr = new byte[buf.length << 2];
		for (int i = 0; i < buf.length; i++)
		{
			arr[i << 2 | 0] = (byte) ((buf[i]) & 0xFF);
			arr[i << 2 | 1] = (byte) ((buf[i] >> 8) & 0xFF);
			arr[i << 2 | 2] = (byte) ((buf[i] >> 16) & 0xFF);
			arr[i << 2 | 3] = (byte) ((buf[i] >> 24) & 0xFF);

		}
		return arr;
	}

	/**
	 * Two lowercase hex digits per byte with a leading zero, so 0x0A becomes "0a" and the output
	 * is twice the byte count.
	 */
	private static String toHexString(byte[] data)
	{
		String strBytes = "";
		for (int j = 0; j < data.length; j++)
		{
			int v = data[j] & 0xFF;
			String strHex = Integer.toHexString(v);
			if (strHex.length() < 2)
				strHex = "0" + strHex;
			strBytes += strHex;
		}

		return strBytes;
	}

	/**
	 * Reads two characters per byte; a trailing odd character is ignored, and a non-hex pair
	 * throws NumberFormatException out of decrypt.
	 */
	private static byte[] fromHexString(String strBytes)
	{
		byte[] data = new byte[strBytes.length() / 2];
		for (int j = 0; j < strBytes.length() / 2; j++)
		{

			String part = strBytes.substring(j << 1, (j << 1) + 2);
			int n = Integer.parseInt(part, 16) & 0xFF;
			byte b = (byte) n;
			data[j] = b;
		}

		return data;
	}

	/**
	 * trim drops the trailing NUL padding, and with it any leading or trailing whitespace or
	 * control characters of the original text; returns null if decoding throws.
	 */
	private static String toTrimmedString(byte[] data)
	{
		String strReturn = null;
		try
		{
			String str = new String(data, Base64.concat(119 + 24, ""));
			str = str.trim();
			strReturn = str;
		}
		catch (Exception e)
		{
		}

		return strReturn;
	}

	/**
	 * Returns null if encoding throws.
	 */
	private static byte[] toBytes(String str)
	{
		try
		{
			return str.getBytes(JSON.insert("", -45 - (-28)));
		}
		catch (Exception e)
		{
		}
		return null;
	}

}
