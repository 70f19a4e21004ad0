package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A datagram sent to a multicast group that a transport has bound.
 */
public class RTPMulticastListener2Test
{
	@Test
	public void datagramToTheBoundGroupReachesItsHandler() throws Exception
	{
		final CountDownLatch received = new CountDownLatch(1);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress socketAddress, Object message)
			{
				received.countDown();
			}

			public void sessionOpened(IUDPTransportSession session)
			{
			}

			public void sessionClosed(IUDPTransportSession session)
			{
			}
		};
		DatagramSocket sender = new DatagramSocket();
		DatagramSocket probe = new DatagramSocket();
		int port = probe.getLocalPort();
		probe.close();
		RTPMulticastTransport2 transport = new RTPMulticastTransport2();
		try
		{
			transport.bind(new RTPUDPDatagramConfig(), handler, "239.255.10.21", port, null, 0, 1);
			byte[] data = new byte[] {(byte)0x80, 96, 0, 1};
			for (int i = 0; i < 10 && received.getCount() > 0; i++)
			{
				sender.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.255.10.21"), port));
				received.await(200, TimeUnit.MILLISECONDS);
			}
			assertTrue(received.await(0, TimeUnit.MILLISECONDS));
		}
		finally
		{
			transport.unbindAll();
			sender.close();
		}
	}
}
