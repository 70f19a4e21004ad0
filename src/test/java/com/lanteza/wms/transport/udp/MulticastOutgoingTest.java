package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;

import org.junit.Test;

public class MulticastOutgoingTest
{
	@Test
	public void sentPacketReachesTheGroup() throws Exception
	{
		final ThreadPool pool = new ThreadPool(null, "udp");
		IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[]{IVHost.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getTransportThreadPool") ? pool : null;
			}
		});
		MulticastOutgoing outgoing = new MulticastOutgoing();
		outgoing.init(1, vhost);

		DatagramSocket free = new DatagramSocket(0);
		int port = free.getLocalPort();
		free.close();
		InetAddress group = InetAddress.getByName("239.255.12.34");
		MulticastSocket receiver = new MulticastSocket(port);
		MulticastOutgoingConnection connection = null;
		try
		{
			receiver.joinGroup(group);
			receiver.setSoTimeout(2000);
			connection = (MulticastOutgoingConnection)outgoing.connect(new RTPUDPDatagramConfig(), group.getHostAddress(), port);

			byte[] data = {1, 2, 3, 4};
			connection.handleSendMessage(data, 0, data.length);
			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			receiver.receive(packet);
			assertArrayEquals(data, Arrays.copyOf(packet.getData(), packet.getLength()));
		}
		finally
		{
			if (connection != null)
				outgoing.disconnect(connection);
			receiver.close();
		}
	}
}
