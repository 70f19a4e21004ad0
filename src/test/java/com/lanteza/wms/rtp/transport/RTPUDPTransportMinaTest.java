package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.Test;

/**
 * Binding an incoming RTP port that another socket already holds.
 */
public class RTPUDPTransportMinaTest
{
	@Test
	public void bindOfAPortInUseFailsAndReleasesTheAddress() throws Exception
	{
		final UDPTransportManager manager = new UDPTransportManager();
		IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[]{IVHost.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getUDPTransportManager"))
					return manager;
				Class<?> r = method.getReturnType();
				return r == boolean.class ? (Object)false : r == int.class ? (Object)0 : r == long.class ? (Object)0L : null;
			}
		});
		RTPContext context = new RTPContext(vhost);
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(context);

		DatagramSocket taken = new DatagramSocket(0);
		try
		{
			int port = taken.getLocalPort();
			assertNull(transport.bind(null, null, null, port, null, 0, 1));
			assertTrue(context.acquireSocketAddress(new InetSocketAddress(port)));
		}
		finally
		{
			taken.close();
		}
	}
}
