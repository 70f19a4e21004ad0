package com.lanteza.wms.module;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ModuleFLVPlaybackTest
{
	// a client with its own properties that records the functions called on it
	private static IClient client(final List<String> calls)
	{
		// Each client gets fresh properties, so nothing set on the first client's properties
		// reaches the second.
		final WMSProperties properties = new WMSProperties();
		return (IClient)Proxy.newProxyInstance(IClient.class.getClassLoader(), new Class[] {IClient.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getProperties"))
					return properties;
				if (method.getName().equals("call"))
					calls.add((String)args[0]);
				Class<?> t = method.getReturnType();
				if (t == boolean.class)
					return false;
				// Among primitives only long, int and double get zero.
				if (t.isPrimitive() && t != void.class)
					return t == long.class ? (Object)0L : t == int.class ? (Object)0 : t == double.class ? (Object)0.0 : null;
				return null;
			}
		});
	}

	private static AMFDataList connectParams(boolean withBandwidthCheck)
	{
		AMFDataList params = new AMFDataList();
		params.add("connect");
		params.add(1.0);
		params.add(new com.lanteza.wms.amf.AMFDataObj());
		// A true fourth connect argument asks for the bandwidth check, while the string "no" does
		// not.
		if (withBandwidthCheck)
			params.add(true);
		else
			params.add("no");
		return params;
	}

	@Test
	public void bandwidthCheckIsCalledOnAcceptOnlyWhenTheConnectAsksForIt()
	{
		ModuleFLVPlayback module = new ModuleFLVPlayback();

		List<String> calls = new ArrayList<String>();
		IClient client = client(calls);
		module.onConnect(client, null, connectParams(true));
		module.onConnectAccept(client);
		// The single call on accept is the bandwidth check.
		assertEquals(1, calls.size());

		calls.clear();
		client = client(calls);
		module.onConnect(client, null, connectParams(false));
		module.onConnectAccept(client);
		assertTrue(calls.isEmpty());
	}
}
