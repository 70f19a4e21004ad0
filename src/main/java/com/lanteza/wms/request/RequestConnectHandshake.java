package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/*
 * RTMP handshake: the plain (echo) form and the HMAC-SHA256 digest form.
 * Handshake packets are 1536 bytes: time(4) version(4) then random data holding a 32 byte digest.
 */
public class RequestConnectHandshake
{
	/**
	 * Every offset in this class assumes a handshake packet (C1, S1, C2 or S2) of exactly this
	 * many bytes.
	 */
	public static final int HANDSHAKE_SIZE = 1536;

	private static final byte[] KEY_TAIL = {
		(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4,
		(byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79,
		(byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3,
		(byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D};

	// server key: 36 text bytes, then the shared tail
	private static final byte[] SERVER_KEY = concat("Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII), KEY_TAIL);
	// client key: 30 text bytes, then the shared tail
	private static final byte[] CLIENT_KEY = concat("Genuine Adobe Flash Player 001".getBytes(StandardCharsets.US_ASCII), KEY_TAIL);

	// secure (encrypted) handshakes need a provider; none is installed
	public static Object rtmpTransportSecureHandshakeProvider = null;

	/**
	 * This must stay above the static handshake arrays. Static fields initialize in textual order,
	 * so createHandshake would otherwise see a null generator.
	 */
	private static final SecureRandom random = new SecureRandom();

	// server handshake (S1) with a digest
	public static final byte[] clientHandshakeRTMPFMS3 = createHandshake(new byte[]{4, 5, 0, 1}, SERVER_KEY, 36);
	/**
	 * These variants differ only in the last version byte. Each is built once at class load, so
	 * every caller gets the same random bytes and digest.
	 */
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = createHandshake(new byte[]{4, 5, 0, 2}, SERVER_KEY, 36);
	// client handshake (C1) with a digest
	public static final byte[] clientHandshakeRTMPFLASH10 = createHandshake(new byte[]{10, 0, 32, 2}, CLIENT_KEY, 30);
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = createHandshake(new byte[]{10, 0, 32, 3}, CLIENT_KEY, 30);

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * keyLen lets callers use only the text prefix of a key (30 or 36 bytes) without the shared
	 * tail. Checked crypto exceptions are rethrown unchecked.
	 */
	private static byte[] hmac(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	// digest position for the scheme whose 4 offset bytes start at base (8 or 772)
	private static int digestOffset(byte[] buf, int offset, int base)
	{
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += buf[offset + base + i] & 0xFF;
		// The result is absolute (it includes offset). Example: offset bytes 1,2,3,4 sum to 10, so
		// with base 8 the position is 10+8+4=22. The sum mod 728 keeps the digest in range: base 8
		// ends by byte 771, and base 772 ends by byte 1535.
		return offset + (sum % 728) + base + 4;
	}

	// HMAC over the packet without the digest bytes
	private static byte[] calcDigest(byte[] buf, int offset, int digestPos, byte[] key, int keyLen)
	{
		// The HMAC input is the packet with its 32 digest bytes removed, so it is always 1504
		// bytes. digestPos must lie within the packet.
		byte[] msg = new byte[HANDSHAKE_SIZE - 32];
		int before = digestPos - offset;
		System.arraycopy(buf, offset, msg, 0, before);
		System.arraycopy(buf, digestPos + 32, msg, before, HANDSHAKE_SIZE - 32 - before);
		return hmac(key, keyLen, msg, 0, msg.length);
	}

	private static byte[] createHandshake(byte[] version, byte[] key, int keyLen)
	{
		byte[] hs = new byte[HANDSHAKE_SIZE];
		random.nextBytes(hs);
		// The time field is zeroed and the version is written before the digest position is read
		// from bytes 8-11. Those bytes and all the random data are covered by the HMAC, so the
		// digest must be written last.
		Arrays.fill(hs, 0, 4, (byte)0);
		System.arraycopy(version, 0, hs, 4, 4);
		int pos = digestOffset(hs, 0, 8);
		System.arraycopy(calcDigest(hs, 0, pos, key, keyLen), 0, hs, pos, 32);
		return hs;
	}

	private static boolean hasDigest(byte[] buf, int offset, int pos, byte[] key, int keyLen)
	{
		byte[] d = calcDigest(buf, offset, pos, key, keyLen);
		for (int i = 0; i < 32; i++)
			if (d[i] != buf[pos + i])
				return false;
		return true;
	}

	// position of the client's digest in its handshake at offset (either scheme), or offset if none found
	public static int getClientHandshakeLocation(byte[] buf, int offset)
	{
		// The base 8 scheme is tried first, then base 772. Returning offset means no digest, and
		// generateReply treats that as a plain echo.
		int pos = digestOffset(buf, offset, 8);
		if (hasDigest(buf, offset, pos, CLIENT_KEY, 30))
			return pos;
		pos = digestOffset(buf, offset, 772);
		if (hasDigest(buf, offset, pos, CLIENT_KEY, 30))
			return pos;
		return offset;
	}

	// the type byte sent back: plain (3) or encrypted (6)
	public static byte getServerHandshakeType(byte clientType)
	{
		// Any type other than 6 is answered as 3.
		return clientType == 0x06 ? (byte)0x06 : (byte)0x03;
	}

	// S2: random data signed with a key derived from the client's digest; an echo of C1 if it has none
	public static byte[] generateServerHandshake(byte[] buf, int offset, int digestPos, boolean encrypt)
	{
		// The encrypt flag is ignored here. The reply is always keyed with the full server key.
		return generateReply(buf, offset, digestPos, SERVER_KEY);
	}

	// S1 for an encrypted handshake
	public static byte[] generateServerHandshake(Client client, byte[] buf, int offset, int digestPos, boolean encrypt)
	{
		// This returns the shared static array itself, so a caller that writes into it changes it
		// for every later handshake.
		return clientHandshakeRTMPFMS3;
	}

	// C2 for the server handshake S0 S1 S2 at offset (S1 starts at offset)
	public static byte[] generateClientHandshake(byte[] buf, int offset)
	{
		// S1 is checked with only the text part of the server key (36 bytes). If neither scheme
		// matches, pos becomes offset and C2 is an echo.
		int pos = digestOffset(buf, offset, 8);
		if (!hasDigest(buf, offset, pos, SERVER_KEY, 36))
		{
			pos = digestOffset(buf, offset, 772);
			if (!hasDigest(buf, offset, pos, SERVER_KEY, 36))
				pos = offset;
		}
		return generateReply(buf, offset, pos, CLIENT_KEY);
	}

	public static byte[] generateWOWZClientHandshake(byte[] buf, int offset)
	{
		return generateClientHandshake(buf, offset);
	}

	/**
	 * digestPos == offset means the peer sent no digest, so the packet is echoed. Otherwise a
	 * temporary key is HMAC(full key, peer's 32 digest bytes), and the last 32 bytes sign the
	 * first 1504 random bytes.
	 */
	private static byte[] generateReply(byte[] buf, int offset, int digestPos, byte[] key)
	{
		byte[] reply = new byte[HANDSHAKE_SIZE];
		if (digestPos == offset)
		{
			System.arraycopy(buf, offset, reply, 0, HANDSHAKE_SIZE);
			return reply;
		}
		random.nextBytes(reply);
		byte[] tempKey = hmac(key, key.length, buf, digestPos, 32);
		byte[] sig = hmac(tempKey, 32, reply, 0, HANDSHAKE_SIZE - 32);
		System.arraycopy(sig, 0, reply, HANDSHAKE_SIZE - 32, 32);
		return reply;
	}
}
