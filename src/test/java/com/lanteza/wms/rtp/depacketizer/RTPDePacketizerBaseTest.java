package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.RTPPort;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A STUN binding request that reaches an RTP port (ICE connectivity check).
 */
public class RTPDePacketizerBaseTest
{
	@Test
	public void bindingRequestWithoutCredentialsGetsNoSuccessResponse()
	{
		final List<byte[]> sent = new ArrayList<byte[]>();
		RTPPort port = new RTPPort("127.0.0.1", 10000, "127.0.0.1", 10002, false)
		{
			public void sendResponse(byte[] message, int off, int len)
			{
				sent.add(message);
			}
		};
		byte[] request = new STUNMessage(STUNMessage.STUN_BINDING_REQUEST).serialize();
		assertTrue(new RTPDePacketizerRFC3984H264().handleSTUN(new InetSocketAddress("127.0.0.1", 5000), null, port, request, 0, request.length));
		assertEquals(0, sent.size());
	}
}
