package com.lanteza.wms.sip;

import static org.junit.Assert.*;

import com.lanteza.wms.rtsp.RTSPRequestFramingTest;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class SIPCoreTest
{
	@Test
	public void requestsAreAnsweredForbidden()
	{
		byte[] req = ("OPTIONS sip:live/stream@127.0.0.1:5060 SIP/2.0\r\nCSeq: 3 OPTIONS\r\nCall-ID: abc@127.0.0.1\r\n\r\n").getBytes();
		SIPRequestMessage request = new SIPRequestMessage(null, req, 0, req.length);
		SIPResponseMessages responses = new SIPResponseMessages(null);
		SIPCore.options(null, request, responses);
		SIPCore.invite(null, request, responses);
		assertEquals(2, responses.getMessageCount());
		assertEquals(403, responses.getMessages().get(0).getResponseCode());
		assertEquals(403, responses.getMessages().get(1).getResponseCode());
	}

	// bytes that came while a request waited are decoded once when that request is then answered
	@Test
	public void dataAfterPendingRequestIsDecodedOnce()
	{
		int[] packets = new int[1];
		RtmpSessionInfo info = RTSPRequestFramingTest.sessionCountingInterleavedPackets(packets);
		RtmpRequestMessage pending = new RtmpRequestMessage(info, "test", 34, false);
		pending.setBody(ByteBuffer.wrap(("OPTIONS sip:live/stream@127.0.0.1:5060 SIP/2.0\r\nCSeq: 3 OPTIONS\r\n\r\n").getBytes()));
		info.setPendingRequest(pending);

		// the pending request (no vhost here) is not deferred again; an interleaved packet comes with the new data
		RtmpRequestMessage request = new RtmpRequestMessage(info, "test", 34, false);
		request.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 2, 1, 2}));
		SIPRequestAdapter.service(null, request, null);
		assertEquals(1, packets[0]);
		assertFalse(info.isLeftover());
	}
}
