package com.lanteza.wms.protocol.wowz;

/*
 * Version of the compact framing offered in a handshake packet (0: none, plain RTMP).
 */
public class WOWZUtils
{
	// handshake packets carrying the offer have this marker in their version bytes (4..7)
	public static final byte MARKER = (byte)0x57;

	private static int getVersion(byte[] hs, int offset)
	{
		// A null packet or one shorter than offset + 8 counts as no offer.
		if (hs == null || hs.length < offset + 8)
			return 0;
		// Bytes 4 and 5 must both be the marker; byte 7 is the version and byte 6 is not read.
		if (hs[offset + 4] != MARKER || hs[offset + 5] != MARKER)
			return 0;
		return hs[offset + 7] & 0xFF;
	}

	/**
	 * Client and server packets carry the offer in the same place.
	 */
	public static int getWOWZClientVersion(byte[] hs, int offset)
	{
		return getVersion(hs, offset);
	}

	public static int getWOWZServerVersion(byte[] hs, int offset)
	{
		return getVersion(hs, offset);
	}
}
