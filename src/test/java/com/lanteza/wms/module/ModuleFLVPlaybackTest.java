package com.lanteza.wms.module;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestKit;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamList;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ModuleFLVPlaybackTest
{
	// a client with its own properties that records the functions called on it
	private static IClient client(final List<String> calls)
	{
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
		assertEquals(1, calls.size());

		calls.clear();
		client = client(calls);
		module.onConnect(client, null, connectParams(false));
		module.onConnectAccept(client);
		assertTrue(calls.isEmpty());
	}

	// a reader that notes the name it is asked to read and the stream it reads it through
	public static class NotingReader extends MediaReaderMP3
	{
		static final List<String> names = new ArrayList<String>();
		static final List<String> streams = new ArrayList<String>();

		public void init(IApplicationInstance appInstance, IMediaStream stream, String type, String basePath, String mediaName)
		{
			names.add(mediaName);
			streams.add(stream == null ? null : stream.getName());
		}
	}

	// asks getStreamLength for the lengths of the named streams, passed as a mixed array
	private static void askLengths(String... names)
	{
		MediaReaderList readers = new MediaReaderList();
		// the reader type comes from the name's extension, a hidden string here, so the empty type
		readers.getMediaReaderDefs().put("", new MediaReaderItem("", NotingReader.class.getName()));
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		vhostAnswers.put("getApplicationLock", new WMSReentrantReadWriteLock());
		vhostAnswers.put("getStreamTypes", new StreamList());
		vhostAnswers.put("getMediaReaders", readers);
		IVHost vhost = HTTPStreamerTestKit.fake(IVHost.class, vhostAnswers);
		Map<String, Object> clientAnswers = new HashMap<String, Object>();
		clientAnswers.put("getAppInstance", new Application("vod", vhost).getAppInstance("_definst_"));
		clientAnswers.put("getVHost", vhost);
		AMFDataMixedArray list = new AMFDataMixedArray();
		for (int i = 0; i < names.length; i++)
			list.put(String.valueOf(i), names[i]);
		AMFDataList params = new AMFDataList();
		params.add("getStreamLength");
		params.add(0.0);
		params.add(new com.lanteza.wms.amf.AMFDataItem());
		params.add(list);
		NotingReader.names.clear();
		NotingReader.streams.clear();
		ModuleCore.getStreamLength(HTTPStreamerTestKit.fake(IClient.class, clientAnswers), null, params);
	}

	@Test
	public void streamLengthListReadsEachListedName()
	{
		askLengths("a", "bb");
		assertEquals(Arrays.asList("a", "bb"), NotingReader.names);
	}

	@Test
	public void streamLengthListReadsEachNameThroughItsStream()
	{
		askLengths("a", "bb");
		assertEquals(Arrays.asList("a", "bb"), NotingReader.streams);
	}
}
