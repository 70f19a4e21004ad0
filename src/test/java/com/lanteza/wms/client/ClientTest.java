package com.lanteza.wms.client;

import static org.junit.Assert.*;

import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class ClientTest
{
	@Test
	public void requestDataIsQueuedInOrder()
	{
		// a VHost whose thread pool is not started, so the queued data stays for us to take
		IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[]{IVHost.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getThreadPool"))
					return new ThreadPool((IVHost)proxy, "");
				return method.getReturnType() == int.class ? 0 : null;
			}
		});
		Client client = new Client(vhost, 1);
		ByteBuffer first = ByteBuffer.wrap(new byte[]{1});
		ByteBuffer second = ByteBuffer.wrap(new byte[]{2});
		client.addRequestData(first, 0, 0, null);
		client.addRequestData(second, 0, 0, null);
		assertEquals(2, client.getRequestDataSize());
		assertSame(first, client.getNextRequestData().getByteBuffer());
		assertSame(second, client.getNextRequestData().getByteBuffer());
		assertNull(client.getNextRequestData());
	}
}
