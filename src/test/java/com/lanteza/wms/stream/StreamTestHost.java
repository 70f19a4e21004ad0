package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.manager.LiveStreamRecordManager;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.ThreadPool;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * A VHost and application instance (interface stand-ins) holding the real lists the stream code reads:
 * stream types (the live stream type), media readers and writers, a thread pool and a live stream record manager.
 */
public class StreamTestHost
{
	public final StreamList streamTypes = new StreamList();
	public final MediaReaderList mediaReaders = new MediaReaderList();
	public final LiveStreamRecordManager recordManager = new LiveStreamRecordManager();
	public final IVHost vhost;
	public final IApplicationInstance appInstance;
	public final MediaStreamMap streams;
	private final ThreadPool threadPool;

	public StreamTestHost(String storagePath)
	{
		final Map<String, Object> vhostValues = new HashMap<String, Object>();
		vhostValues.put("getStreamTypes", streamTypes);
		vhostValues.put("getMediaReaders", mediaReaders);
		vhostValues.put("getMediaWriters", new MediaWriterList());
		vhostValues.put("getApplicationLock", new WMSReentrantReadWriteLock());
		vhostValues.put("getLiveStreamPacketizerList", new LiveStreamPacketizerList());
		vhostValues.put("getLiveStreamTranscoderList", new LiveStreamTranscoderList());
		vhostValues.put("getDvrRecorderList", new DvrRecorderList());
		vhostValues.put("getLiveStreamRecordManager", recordManager);
		vhostValues.put("getName", "testhost");
		vhost = proxy(IVHost.class, vhostValues);
		threadPool = new ThreadPool(vhost, "test");
		threadPool.init(2);
		vhostValues.put("getThreadPool", threadPool);
		recordManager.init(vhost);

		final Map<String, Object> appValues = new HashMap<String, Object>();
		appValues.put("getVHost", vhost);
		appValues.put("getModFunctions", new ModuleFunctions());
		appValues.put("getStreamStoragePath", storagePath);
		appValues.put("getStreamStorageDir", storagePath);
		appValues.put("getStreamFileMapper", new MediaStreamFileMapperBase());
		appValues.put("getContextStr", "testhost/app/_definst_");
		appValues.put("getName", "_definst_");
		appInstance = proxy(IApplicationInstance.class, appValues);
		streams = new MediaStreamMap(appInstance);
		appValues.put("getStreams", streams);

		// the live stream type under the name a publisher asks for
		StreamItem live = new StreamItem("", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName());
		streamTypes.getStreamDefs().put("", live);
	}

	public void shutdown()
	{
		threadPool.terminate();
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, final Map<String, Object> values)
	{
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				if (method.getName().equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				if (values.containsKey(method.getName()))
					return values.get(method.getName());
				Class<?> rt = method.getReturnType();
				if (rt == WMSProperties.class)
					return new WMSProperties();
				if (rt == boolean.class)
					return Boolean.FALSE;
				if (rt == int.class)
					return Integer.valueOf(0);
				if (rt == long.class)
					return Long.valueOf(0);
				if (rt == double.class)
					return Double.valueOf(0);
				return null;
			}
		});
	}
}
