package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A server-side Stream publishes its playlist items one after another: when the media reader of an item
 * reaches its end, the next item is opened and published into the same stream.
 */
public class StreamPlaylistTest
{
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

	@Test
	public void playlistAdvancesToNextItem() throws Exception
	{
		StreamTestHost host = new StreamTestHost(System.getProperty("java.io.tmpdir"));
		// the default media reader type (a stream name without extension prefix)
		host.mediaReaders.getMediaReaderDefs().put("", new MediaReaderItem("", ShortReader.class.getName()));
		opened.clear();

		Stream stream = Stream.createInstance(host.appInstance, "channel1");
		assertNotNull(stream);
		stream.setRepeat(false);
		stream.play("first", 0, -1, true);
		stream.play("second", 0, -1, false);

		long end = System.currentTimeMillis() + 5000;
		while (stream.isRunning() && System.currentTimeMillis() < end)
			Thread.sleep(20);

		assertEquals("[first, second]", opened.toString());
		assertEquals("second", stream.getCurrentItem().getName());
		IMediaStream published = host.streams.getStream("channel1");
		assertNotNull(published);
		// the second item continues the first one's timeline
		assertEquals(40, stream.getPublisher().getMaxTimecode());
		stream.closeAndWait();
		host.shutdown();
	}
}
