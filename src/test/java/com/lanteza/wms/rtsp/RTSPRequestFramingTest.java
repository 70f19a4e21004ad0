package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * RTSP requests as the connection's decoder cuts them from the received bytes: a request is complete at
 * its blank line; without one the bytes wait as a leftover.
 */
public class RTSPRequestFramingTest
{
	private static final String OPTIONS = "OPTIONS rtsp://127.0.0.1:8554/live/test RTSP/1.0\r\nCSeq: 2\r\nUser-Agent: test\r\n\r\n";

	@Test
	public void requestEndsAtBlankLine() throws Exception
	{
		byte[] data = (OPTIONS + "SETUP rtsp://127.0.0.1:8554/live/test/trackID=1 RTSP/1.0\r\n").getBytes("US-ASCII");
		int[] sizeInfo = RTSPRequestMessage.quickParseHeader(data, 0, data.length);
		assertNotNull(sizeInfo);
		assertEquals(OPTIONS.length(), sizeInfo[0]);

		// the next request has no blank line yet
		int pos = sizeInfo[0] + sizeInfo[1];
		assertNull(RTSPRequestMessage.quickParseHeader(data, pos, data.length - pos));
	}

	// a session refused (as a session hook marks it) is still answered, with 403
	@Test
	public void refusedSessionIsAnsweredForbidden() throws Exception
	{
		byte[] data = OPTIONS.getBytes("US-ASCII");
		RTSPRequestMessage request = new RTSPRequestMessage(null, data, 0, data.length);
		RTSPResponseMessages responses = new RTSPResponseMessages(null);
		RTPSession rtpSession = new RTPSession("1");
		rtpSession.setSessionValid(false);
		RTSPCore.options(rtpSession, request, responses);
		RTSPCore.getParameter(rtpSession, request, responses);
		RTSPCore.setParameter(rtpSession, request, responses);
		RTSPCore.redirect(rtpSession, request, responses);
		assertEquals(4, responses.getMessageCount());
		for (RTSPResponseMessage response : responses.getMessages())
			assertEquals(403, response.getResponseCode());
	}

	// bytes that came while a request waited are decoded once when that request is then answered
	@Test
	public void dataAfterPendingRequestIsDecodedOnce() throws Exception
	{
		int[] packets = new int[1];
		RtmpSessionInfo info = sessionCountingInterleavedPackets(packets);
		RtmpRequestMessage pending = new RtmpRequestMessage(info, "test", 34, false);
		pending.setBody(ByteBuffer.wrap(OPTIONS.getBytes("US-ASCII")));
		info.setPendingRequest(pending);

		// the pending request (no vhost here) is not deferred again; an interleaved packet comes with the new data
		RtmpRequestMessage request = new RtmpRequestMessage(info, "test", 34, false);
		request.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 2, 1, 2}));
		RTSPRequestAdapter.service(null, request, null);
		assertEquals(1, packets[0]);
		assertFalse(info.isLeftover());
	}

	// a tunneled POST chunk of fewer than 4 base64 characters waits for the next chunk
	@Test
	public void shortTunneledChunkIsKeptForTheNext() throws Exception
	{
		final int[] requests = new int[1];
		VHost vhost = new VHost("test");
		vhost.setRTSPRequestValidator(new IVHostRTSPRequestValidator()
		{
			public boolean validateRTSPRequest(RTSPRequestMessage request)
			{
				requests[0]++;
				return false;
			}
		});
		// one session stands for both the GET and the POST connection
		final RtmpSessionInfo getInfo = new RtmpSessionInfo(false, "get");
		IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] {IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getAttribute") ? getInfo : method.getReturnType() == int.class ? (Object)0 : null;
			}
		});
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(vhost.getRTPContext(), "t");
		tunnel.setResponseSession(session);

		String base64 = Base64.encodeBytes(OPTIONS.getBytes("US-ASCII"), Base64.DONT_BREAK_LINES);
		for (String chunk : new String[] {base64.substring(0, 2), base64.substring(2)})
		{
			RtmpRequestMessage post = new RtmpRequestMessage(new RtmpSessionInfo(false, "post"), "test", 39, false);
			post.setBody(ByteBuffer.wrap(chunk.getBytes("US-ASCII")));
			post.setContentLength(chunk.length());
			tunnel.handleMessage(session, post, null, false);
		}
		assertEquals(1, requests[0]);
	}

	// a session whose interleaved channel 0 counts the RTP packets it is handed
	public static RtmpSessionInfo sessionCountingInterleavedPackets(final int[] packets)
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "test");
		info.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress remoteAddress, byte[] buffer, int offset, int length)
			{
				packets[0]++;
			}
		});
		return info;
	}
}
