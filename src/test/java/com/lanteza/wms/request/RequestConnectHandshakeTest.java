package com.lanteza.wms.request;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class RequestConnectHandshakeTest
{
	@Test
	public void digestHandshakeBothWays()
	{
		// C0 + C1 as the server receives them
		byte[] c = new byte[1537];
		c[0] = 3;
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, c, 1, 1536);
		// The stock client block carries a digest, so the location is past offset 1.
		int digestPos = RequestConnectHandshake.getClientHandshakeLocation(c, 1);
		assertTrue(digestPos > 1);
		byte[] s2 = RequestConnectHandshake.generateServerHandshake(c, 1, digestPos, false);
		assertEquals(1536, s2.length);
		// With a digest the server's block is generated, not an echo of C1.
		assertFalse(Arrays.equals(Arrays.copyOfRange(c, 1, 1537), s2));

		// S0 + S1 + S2 as a client (NetConnection) receives them: its C2 answers the server's digest
		byte[] s = new byte[1 + 1536 + 1536];
		s[0] = 3;
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFMS3, 0, s, 1, 1536);
		System.arraycopy(s2, 0, s, 1537, 1536);
		// C2 is computed from the server's S1 digest, not echoed.
		byte[] c2 = RequestConnectHandshake.generateClientHandshake(s, 1);
		assertFalse(Arrays.equals(Arrays.copyOfRange(s, 1, 1537), c2));
	}

	@Test
	public void plainHandshakeIsEchoed()
	{
		byte[] c = new byte[1537];
		c[0] = 3;
		// Bytes 1 to 8 stay zero, so no digest is found. Location 1 means a plain handshake, and
		// the server echoes C1.
		for (int i = 9; i < c.length; i++)
			c[i] = (byte)(i * 7);
		assertEquals(1, RequestConnectHandshake.getClientHandshakeLocation(c, 1));
		assertArrayEquals(Arrays.copyOfRange(c, 1, 1537), RequestConnectHandshake.generateServerHandshake(c, 1, 1, false));
		assertEquals(3, RequestConnectHandshake.getServerHandshakeType((byte)3));
	}

	@Test
	public void rc4KnownAnswer()
	{
		// RC4 test vector: key "Key", plaintext "Plaintext"
		RC4 rc4 = new RC4();
		rc4.setKey("Key".getBytes(), 0, 3);
		byte[] data = "Plaintext".getBytes();
		rc4.encrypt(data, 0, data.length);
		assertArrayEquals(new byte[]{(byte)0xBB, (byte)0xF3, 0x16, (byte)0xE8, (byte)0xD9, 0x40, (byte)0xAF, 0x0A, (byte)0xD3}, data);
	}
}
