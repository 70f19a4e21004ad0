package com.lanteza.wms.netconnection;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class NetConnectionTest
{
	private static RequestFunction message(AMFDataList list)
	{
		byte[] bytes = list.serialize();
		RequestFunction function = new RequestFunction();
		function.setType(20);
		function.setSize(bytes.length);
		function.addData(bytes, 0, bytes.length);
		return function;
	}

	@Test
	public void callGoesOutAsChunkedCommandAndResultComesBack()
	{
		NetConnection nc = new NetConnection(null, 101);
		final List<AMFDataList> results = new ArrayList<AMFDataList>();
		char[] longArg = new char[300];
		Arrays.fill(longArg, 'x');
		int id = nc.call("createStream", new INetConnectionCallResult()
		{
			public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
			{
				results.add(params);
			}
		}, new String(longArg));
		assertEquals(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER, id);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		nc.getRespFunctions().output(out, 128);
		byte[] b = out.toByteArray();
		assertFalse(nc.getRespFunctions().isPending());
		// type 0 header on chunk stream 3: timestamp, length, type 20 (AMF0 command), stream id
		assertEquals(0x03, b[0]);
		int len = ((b[4] & 0xFF) << 16) | ((b[5] & 0xFF) << 8) | (b[6] & 0xFF);
		assertEquals(20, b[7]);
		assertEquals(b.length - 12 - (len - 1) / 128, len);
		// continuation chunks start with a type 3 header on the same chunk stream
		assertEquals((byte)0xC3, b[12 + 128]);
		byte[] body = new byte[len];
		for (int pos = 12, n = 0; n < len; pos++)
		{
			if (n > 0 && n % 128 == 0)
				pos++;
			body[n++] = b[pos];
		}
		AMFDataList sent = new AMFDataList(body);
		assertEquals("createStream", sent.getString(0));
		assertEquals(id, sent.getInt(1));
		assertEquals(300, sent.getString(3).length());

		AMFDataList reply = new AMFDataList();
		reply.add("_result");
		reply.add((double)id);
		reply.add(new AMFDataItem());
		reply.add(5.0);
		nc.getCallResults().handleResult(nc, message(reply), reply);
		assertEquals(1, results.size());
		assertEquals(5, results.get(0).getInt(3));
	}

	@Test
	public void serverCallReachesRegisteredCallback()
	{
		NetConnection nc = new NetConnection(null, 102);
		final List<String> called = new ArrayList<String>();
		nc.registerCallback("onBWDone", new INetConnectionCallback()
		{
			public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params)
			{
				called.add(params.getString(0));
			}
		});
		AMFDataList call = new AMFDataList();
		call.add("onBWDone");
		call.add(0.0);
		call.add(new AMFDataItem());
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		functions.add(message(call));
		NetConnectionProcessFunctions.processFunctions(nc, functions);
		assertEquals(Arrays.asList("onBWDone"), called);
	}

	@Test
	public void flushWaitsForTheHandshake() throws Exception
	{
		NetConnection nc = new NetConnection(null, 103);
		final List<Object> written = new ArrayList<Object>();
		Field session = NetConnection.class.getDeclaredField("session");
		session.setAccessible(true);
		session.set(nc, Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[]{IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("write"))
					written.add(args[0]);
				return null;
			}
		}));
		nc.callConnect(null, null);
		// the connect command waits while the handshake (states 0 and 1) is under way
		assertEquals(0, nc.flush());
		nc.setHandshake(1);
		assertEquals(0, nc.flush());
		assertTrue(written.isEmpty());
		nc.setHandshake(2);
		assertTrue(nc.flush() > 0);
		assertEquals(1, written.size());
	}

	@Test
	public void sslConnectFailsWhenNoSSLContextCanBeBuilt() throws Exception
	{
		final ThreadPool pool = new ThreadPool(null, "nc");
		pool.init(2);
		VHost vhost = new VHost("nc")
		{
			public ThreadPool getThreadPool()
			{
				return pool;
			}
		};
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		try
		{
			// no SSL context here (no keystore, and the default context's protocol name is empty): no plain connection
			NetConnectionConnection connection = vhost.getNetConnectionConnection();
			assertNull(connection.connect(null, "127.0.0.1", server.getLocalPort(), true, null, 2000, new IoHandlerAdapter()));
			assertNull(connection.connect(null, "127.0.0.1", server.getLocalPort(), true, null, 2000, new IoHandlerAdapter()));
			assertNotNull(connection.connect(null, "127.0.0.1", server.getLocalPort(), false, null, 2000, new IoHandlerAdapter()));
		}
		finally
		{
			server.close();
			pool.terminate();
		}
	}
}
