package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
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
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/**
 * A server-side Stream publishes its playlist items one after another: when the media reader of an item
 * reaches its end, the next item is opened and published into the same stream.
 */
public class StreamPlaylistTest
{
	/**
	 * Readers are created from their class name, so what they open is gathered in a static list;
	 * the stream's pool threads add to it, hence synchronized.
	 */
	static final List<String> opened = Collections.synchronizedList(new ArrayList<String>());

	// a media reader type that reads one short "file": two packets, then the end
	public static class ShortReader implements IMediaReader
	{
		private String name = null;
		private int calls = 0;

		public void open(String basePath, String mediaName)
		{
			name = mediaName;
			opened.add(mediaName);
		}

		public int writePackets(List<AMFPacket> packetList, PlaylistCursor curPos, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalData, FastPlaySettings fps)
		{
			if (calls < 2)
			{
				AMFPacket packet = new AMFPacket(8, 1, 2);
				packet.setDataBuffer(new byte[] {(byte) 0x2f, (byte) calls});
				packet.setAbsTimecode(calls * 20);
				packetList.add(packet);
			}
			calls++;
			results.setHitEnd(calls > 2);
			return 0;
		}

		public boolean isOpen()
		{
			return name != null;
		}

		public void close()
		{
		}

		public void setProperties(WMSProperties props)
		{
		}

		public void setMediaReaderItem(MediaReaderItem readerItem)
		{
		}

		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
		{
		}

		public long getDuration()
		{
			return 40;
		}

		public long getLength()
		{
			return 4;
		}

		public String getPath()
		{
			return name;
		}

		public String getMediaExtension()
		{
			return "";
		}

		@SuppressWarnings("rawtypes")
		public List getMetadata()
		{
			return new ArrayList();
		}

		public IMediaReaderStreamPosition getStreamPosition()
		{
			return null;
		}

		public void setStreamPosition(IMediaReaderStreamPosition position)
		{
		}

		public void rewind()
		{
		}

		public PlaylistSeekResult seek(long timecode, int frameTypes)
		{
			return new PlaylistSeekResult(timecode);
		}

		public void startPlayback()
		{
		}

		public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor curPos, PlaylistWriteControl writeControl,
				PlaylistReaderWriteResults results, long[] totalData, FastPlaySettings fps, boolean doZeroTS)
		{
			return 0;
		}

		public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor curPos, PlaylistWriteControl writeControl,
				PlaylistReaderWriteResults results, long[] totalData, FastPlaySettings fps, boolean doZeroTS)
		{
			return 0;
		}

		public int sendZeroLengthPacket(int type, int controlTC, boolean isAbTimecode, IMediaStream stream, OutputStream out, AMFObj videoObj, PlaylistCursor curPos, PlaylistWriteControl writeControl,
				PlaylistReaderWriteResults results, long[] totalData, boolean doZeroTS)
		{
			return 0;
		}
	}

	/**
	 * A VHost and application instance (interface stand-ins) holding the real lists the stream code reads:
	 * stream types (the live stream type), media readers and writers, a thread pool.
	 */
	public static class Host
	{
		/**
		 * Lists the stream code reads through the VHost and application instance; the proxies
		 * answer from value maps.
		 */
		public final StreamList streamTypes = new StreamList();
		public final MediaReaderList mediaReaders = new MediaReaderList();
		public final IVHost vhost;
		public final IApplicationInstance appInstance;
		public final MediaStreamMap streams;
		private final ThreadPool threadPool;

		public Host(String storagePath)
		{
			final Map<String, Object> vhostValues = new HashMap<String, Object>();
			vhostValues.put("getStreamTypes", streamTypes);
			vhostValues.put("getMediaReaders", mediaReaders);
			vhostValues.put("getMediaWriters", new MediaWriterList());
			vhostValues.put("getApplicationLock", new WMSReentrantReadWriteLock());
			vhostValues.put("getLiveStreamPacketizerList", new LiveStreamPacketizerList());
			vhostValues.put("getLiveStreamTranscoderList", new LiveStreamTranscoderList());
			vhostValues.put("getDvrRecorderList", new DvrRecorderList());
			vhostValues.put("getName", "testhost");
			// The map is read at call time, so the entries put after the proxy exists (thread
			// pool, streams) are still answered.
			vhost = proxy(IVHost.class, vhostValues);
			// The pool needs the VHost proxy, so it is added to the map after.
			threadPool = new ThreadPool(vhost, "test");
			threadPool.init(2);
			vhostValues.put("getThreadPool", threadPool);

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
					// Answered by identity so a proxy equals itself and can be a map key;
					// otherwise equals would return false and hashCode 0.
					if (method.getName().equals("equals"))
						return Boolean.valueOf(proxy == args[0]);
					if (method.getName().equals("hashCode"))
						return Integer.valueOf(System.identityHashCode(proxy));
					if (values.containsKey(method.getName()))
						return values.get(method.getName());
					Class<?> rt = method.getReturnType();
					// Each call returns a new empty WMSProperties, so values set on it are not
					// kept.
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

	@Test
	public void playlistAdvancesToNextItem() throws Exception
	{
		Host host = new Host(System.getProperty("java.io.tmpdir"));
		// the default media reader type (a stream name without extension prefix)
		host.mediaReaders.getMediaReaderDefs().put("", new MediaReaderItem("", ShortReader.class.getName()));
		// The static list outlives earlier tests, so it is emptied before the stream starts.
		opened.clear();

		Stream stream = Stream.createInstance(host.appInstance, "channel1");
		assertNotNull(stream);
		// Without repeat the stream stops after its last item, which the wait loop below relies
		// on.
		stream.setRepeat(false);
		// The first call starts the list; the second appends, as the [first, second] order shows.
		stream.play("first", 0, -1, true);
		stream.play("second", 0, -1, false);

		// Polls for up to 5 seconds; a timeout is caught by the assertions that follow.
		long end = System.currentTimeMillis() + 5000;
		while (stream.isRunning() && System.currentTimeMillis() < end)
			Thread.sleep(20);

		assertEquals("[first, second]", opened.toString());
		assertEquals("second", stream.getCurrentItem().getName());
		IMediaStream published = host.streams.getStream("channel1");
		assertNotNull(published);
		// the second item continues the first one's timeline
		assertEquals(40, stream.getPublisher().getMaxTimecode());

		// an item added after the playlist ended plays
		Thread.sleep(200);
		stream.play("third", 0, -1, false);
		end = System.currentTimeMillis() + 5000;
		while (opened.size() < 3 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("[first, second, third]", opened.toString());
		// The stream is closed and waited for before the pool it runs on is terminated.
		stream.closeAndWait();
		host.shutdown();
	}
}
