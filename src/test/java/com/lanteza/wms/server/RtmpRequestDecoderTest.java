package com.lanteza.wms.server;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

public class RtmpRequestDecoderTest
{
	// a session whose every attribute is the session info, as ServerHandler.sessionCreated sets it
	private static IoSession session(final RtmpSessionInfo info)
	{
		return session(info, new ArrayList<Object>());
	}

	// ... that also keeps what is written to it
	private static IoSession session(final RtmpSessionInfo info, final List<Object> written)
	{
		// Every getAttribute call returns the session info, whatever the key.
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] {IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getAttribute"))
					return info;
				if (method.getName().equals("write"))
					written.add(args[0]);
				Class<?> t = method.getReturnType();
				if (t == boolean.class)
					return false;
				if (t.isPrimitive() && t != void.class)
					return t == long.class ? (Object)0L : t == int.class ? (Object)0 : null;
				return null;
			}
		});
	}

	// an HTTP streaming session's idle pass writes a response only if its adapter set one
	@Test
	public void httpStreamerIdlePassWritesOnlyASetResponse() throws Exception
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "test");
		info.setProtocol(37);
		info.setOpen(true);
		final boolean[] answer = new boolean[1];
		info.setHTTPStreamerAdapter((com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// The adapter's service sets a response code only when answer[0] is true; args[2]
				// is the response it fills.
				if (method.getName().equals("service") && answer[0])
					((RtmpResponseMessage)args[2]).setResponseCode(200);
				return method.getReturnType() == int.class ? (Object)0 : method.getReturnType() == boolean.class ? (Object)false : null;
			}
		}));
		List<Object> written = new ArrayList<Object>();
		ServerHandler handler = new ServerHandler("test", false, null, null);

		// No response code set, so the idle pass writes nothing.
		handler.sessionIdle(session(info, written), org.apache.mina.common.IdleStatus.BOTH_IDLE);
		assertEquals(0, written.size());

		answer[0] = true;
		handler.sessionIdle(session(info, written), org.apache.mina.common.IdleStatus.BOTH_IDLE);
		assertEquals(1, written.size());
	}

	@Test
	public void rtmpHandshakeIsPassedOnWhole() throws Exception
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "test");
		IoSession session = session(info);
		RtmpRequestDecoder decoder = new RtmpRequestDecoder();

		// Two bytes are too few to decide; the protocol stays 0 until a whole handshake has
		// arrived.
		ByteBuffer small = ByteBuffer.wrap(new byte[] {3, 0});
		assertEquals(MessageDecoderResult.NEED_DATA, decoder.decodable(session, small));
		assertEquals(0, info.getProtocol());

		// C0 (version 3) plus the 1536-byte C1 is 1537 bytes; C1's time and zero fields (bytes 1
		// to 8) are left 0, and the rest gets a pattern.
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		for (int i = 9; i < c0c1.length; i++)
			c0c1[i] = (byte)(i * 31);
		ByteBuffer in = ByteBuffer.wrap(c0c1);
		assertEquals(MessageDecoderResult.OK, decoder.decodable(session, in));
		assertEquals(1, info.getProtocol());
		// The whole C0 and C1 counts as content.
		assertEquals(1537, info.getContentLength());

		final List<Object> out = new ArrayList<Object>();
		ProtocolDecoderOutput output = new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				out.add(message);
			}

			public void flush()
			{
			}
		};
		// Decode passes all 1537 bytes on as one message and empties the buffer.
		assertEquals(MessageDecoderResult.OK, decoder.decode(session, in, output));
		assertEquals(1, out.size());
		RtmpRequestMessage message = (RtmpRequestMessage)out.get(0);
		assertEquals(1, message.getProtocol());
		assertEquals(1537, message.getContentLength());
		assertSame(info, message.getSessionInfo());
		assertEquals(3, message.getBody().get(0));
		assertFalse(in.hasRemaining());
		// The header flag is cleared, so the next bytes are read as a new header.
		assertFalse(info.gotHeader());
	}
}
