package com.lanteza.wms.sip;

import static org.junit.Assert.*;

import org.junit.Test;

public class SIPCoreTest
{
	@Test
	public void requestsAreAnsweredForbidden()
	{
		byte[] req = ("OPTIONS sip:live/stream@127.0.0.1:5060 SIP/2.0\r\nCSeq: 3 OPTIONS\r\nCall-ID: abc@127.0.0.1\r\n\r\n").getBytes();
		// Parsed with no connection.
		SIPRequestMessage request = new SIPRequestMessage(null, req, 0, req.length);
		SIPResponseMessages responses = new SIPResponseMessages(null);
		SIPCore.options(null, request, responses);
		SIPCore.invite(null, request, responses);
		// Each call adds exactly one response, in call order.
		assertEquals(2, responses.getMessageCount());
		assertEquals(403, responses.getMessages().get(0).getResponseCode());
		assertEquals(403, responses.getMessages().get(1).getResponseCode());
	}
}
