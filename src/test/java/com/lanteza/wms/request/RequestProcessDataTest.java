package com.lanteza.wms.request;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.netconnection.NetConnectionProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RequestProcessDataTest
{
	// a VHost answering zero / null to everything
	private static IVHost vhost()
	{
		return (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class<?>[]{IVHost.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				Class<?> r = method.getReturnType();
				if (r == boolean.class)
					return false;
				if (r == int.class)
					return 0;
				if (r == long.class)
					return 0L;
				return null;
			}
		});
	}

	private static void read(IVHost vhost, Client client, byte[] bytes, int offset, int len)
	{
		byte[] buf = Arrays.copyOfRange(bytes, offset, offset + len);
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(buf), 0, buf.length, new ArrayList());
	}

	@Test
	public void chunkedMessagesFromTheClient() throws Exception
	{
		IVHost vhost = vhost();
		Client client = new Client(vhost, 1);
		final List<AMFDataList> results = new ArrayList<AMFDataList>();
		int id = client.getCallResults().add(new IModuleCallResult()
		{
			public void onResult(IClient c, RequestFunction function, AMFDataList params)
			{
				results.add(params);
			}
		});

		// set chunk size 256, then a _result answer of 600 bytes chunked at 256
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ResponseFunction.writeChunks(out, 2, 1, 0, 0, new byte[]{0, 0, 1, 0}, 128);
		AMFDataList answer = new AMFDataList();
		answer.add("_result");
		answer.add((double)id);
		answer.add(new AMFDataItem());
		char[] big = new char[560];
		Arrays.fill(big, 'z');
		answer.add(new String(big));
		ResponseFunction.writeChunks(out, 3, 20, 0, 1000, answer.serialize(), 256);
		byte[] bytes = out.toByteArray();

		// arrives in two reads split inside the second chunk
		read(vhost, client, bytes, 0, 300);
		assertEquals(256, client.getReceiveChunkSize());
		assertTrue(results.isEmpty());
		read(vhost, client, bytes, 300, bytes.length - 300);
		assertEquals(1, results.size());
		assertEquals(560, results.get(0).getString(3).length());
	}

	@Test
	public void pingRequestIsAnsweredWithPingResponseEchoingItsValue() throws Exception
	{
		IVHost vhost = vhost();
		Client client = new Client(vhost, 1);
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		ResponseFunction.writeChunks(in, 2, 4, 0, 0, new byte[]{0, 6, 0x12, 0x34, 0x56, 0x78}, 128);
		read(vhost, client, in.toByteArray(), 0, in.size());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 128);
		byte[] b = out.toByteArray();
		// user control message (type 4) on chunk stream 2: event 7 (ping response) with the ping's value
		assertEquals(18, b.length);
		assertEquals(0x02, b[0]);
		assertEquals(4, b[7]);
		assertArrayEquals(new byte[]{0, 7, 0x12, 0x34, 0x56, 0x78}, Arrays.copyOfRange(b, 12, 18));

		// the same from the server side of an outgoing connection
		NetConnection nc = new NetConnection(null, 101);
		NetConnectionProcessData.processNextRequest(nc, ByteBuffer.wrap(in.toByteArray()), 0, in.size(), new ArrayList());
		out.reset();
		nc.getRespFunctions().output(out, 128);
		assertArrayEquals(b, out.toByteArray());
	}
}
