package com.lanteza.wms.request;

/*
 * RC4 stream cipher.
 */
public class RC4 implements IRTMPEncrypt
{
	private int[] s = new int[256];
	private int i = 0;
	private int j = 0;

	/**
	 * The key must hold at least one byte because of n % len. Setting a key also restarts the
	 * keystream at position zero.
	 */
	public void setKey(byte[] key, int offset, int len)
	{
		for (int n = 0; n < 256; n++)
			s[n] = n;
		int k = 0;
		for (int n = 0; n < 256; n++)
		{
			k = (k + s[n] + (key[offset + (n % len)] & 0xFF)) & 0xFF;
			int t = s[n];
			s[n] = s[k];
			s[k] = t;
		}
		i = 0;
		j = 0;
	}

	/**
	 * The same call decrypts. i and j persist between calls, so chunks must arrive in stream
	 * order.
	 */
	public void encrypt(byte[] buf, int offset, int len)
	{
		for (int n = offset; n < offset + len; n++)
		{
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			buf[n] ^= (byte)s[(s[i] + s[j]) & 0xFF];
		}
	}
}
