package com.lanteza.wms.media.mp3.model.idtags;

// ID3v2 synchsafe integers: 7 bits a byte, high bit always 0
public class ID3V2Utils
{
	/**
	 * Example: bytes 00 00 02 01 give 2*128 + 1 = 257.
	 */
	public static int byteArrayToIntSafeSync(byte[] buf, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buf[offset + i] & 0x7f);
		return value;
	}

	/**
	 * Bits above 7*len are dropped without notice.
	 */
	public static void intToByteArraySafeSync(int value, byte[] buf, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
