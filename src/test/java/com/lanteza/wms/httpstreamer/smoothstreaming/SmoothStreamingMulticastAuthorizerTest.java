package com.lanteza.wms.httpstreamer.smoothstreaming;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizer;
import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizers;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.Test;

// Smooth Streaming: the multicast authorizer answers a client's authorization datagram on its port.
// (The live packetizer can't be built here: a number it parses in a field initializer is a hidden string.)
public class SmoothStreamingMulticastAuthorizerTest
{
	@Test
	public void authorizerAnswersRequest() throws Exception
	{
		// The authorizers come from a process-wide singleton, so its state outlives this test.
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		// twice: a released authorizer frees its port for the next one
		for (int round = 0; round < 2; round++)
		{
			long id = authorizers.acquireAuthorizer("127.0.0.1");
			SmoothStreamingMulticastAuthorizer authorizer = authorizers.getAuthorizer(id);
			DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			try
			{
				// With a timeout set, a missing answer throws SocketTimeoutException instead of
				// hanging the test.
				client.setSoTimeout(3000);
				byte[] name = "myStream".getBytes("UTF-8");
				// For "myStream" the request is 5 + 4 + 2 + 2 + 1 + 8 + 4 = 26 bytes. It starts
				// with 'S','L', then the name length sits at byte 12, then 4 (the number of
				// address bytes after the name) at byte 13, then the name from byte 14, then the
				// loopback address. Every other byte stays 0.
				byte[] request = new byte[5 + 4 + 2 + 2 + 1 + name.length + 4];
				request[0] = 'S';
				request[1] = 'L';
				request[12] = (byte)name.length;
				request[13] = 4;
				System.arraycopy(name, 0, request, 14, name.length);
				System.arraycopy(new byte[] {127, 0, 0, 1}, 0, request, 14 + name.length, 4);
				// LISTENER_PORT is fixed, so only one authorizer can receive on it at a time.
				client.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), SmoothStreamingMulticastAuthorizer.LISTENER_PORT));

				byte[] buf = new byte[1500];
				DatagramPacket answer = new DatagramPacket(buf, buf.length);
				client.receive(answer);
				// The answer has the request's length, starts with 'S', and carries 1 at byte 4.
				assertEquals(request.length, answer.getLength());
				assertEquals('S', buf[0]);
				assertEquals(1, buf[4]);
			}
			finally
			{
				client.close();
				// The authorizer is released and then joined for up to 2 s so its thread ends and
				// the port is free for the next round.
				authorizers.releaseAuthorizer(id);
				authorizer.join(2000);
			}
		}
	}
}
