package com.lanteza.wms.livestreamrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMediaWriter;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.stream.publish.StreamPlaylistTest;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A live stream recorder records a published live stream: the packets the live stream holds for its players
 * are written to an FLV file by the recorder's worker, until the recording is stopped.
 * (The record manager's path cannot run in this build: the recorder's init creates the file naming delegate
 * whose date pattern is a hidden string.)
 */
public class LiveStreamRecordTest
{
	static final List<AMFPacket> livePackets = new ArrayList<AMFPacket>();

	// a live stream whose packet list is filled by the test (its receiver's licence check refuses media here)
	public static class PacketStream extends MediaStreamLive
	{
		public List<AMFPacket> getPlayPackets()
		{
			synchronized (livePackets)
			{
				return new ArrayList<AMFPacket>(livePackets);
			}
		}
	}

	private static void addPacket(int type, byte[] data, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.setDataBuffer(data);
		packet.setAbsTimecode(timecode);
		synchronized (livePackets)
		{
			packet.setSeq(livePackets.size());
			livePackets.add(packet);
		}
	}

	@Test
	public void packetsOfPublishedLiveStreamAreWrittenToFile() throws Exception
	{
		File dir = Files.createTempDirectory("rec").toFile();
		StreamPlaylistTest.Host host = new StreamPlaylistTest.Host(dir.getAbsolutePath());
		host.streamTypes.getStreamDefs().put("packets", new StreamItem("packets", PacketStream.class.getName(), null));
		livePackets.clear();

		Publisher publisher = Publisher.createInstance(host.appInstance);
		publisher.setStreamType("packets");
		publisher.publish("cam1");
		IMediaStream stream = host.streams.getStream("cam1");
		assertTrue(stream instanceof PacketStream);

		File file = new File(dir, "cam1.flv");
		LiveStreamRecorderFLV recorder = new LiveStreamRecorderFLV();
		recorder.startRecording(stream, file.getPath(), false);

		// the recording starts at a video key frame: the first one, then the packets that follow it
		addPacket(9, new byte[] {0x12, 1, 2, 3, 4, 5, 6, 7}, 0);
		addPacket(8, new byte[] {(byte) 0x2f, 9, 9, 9}, 0);
		waitForTags(file, 8, 1);
		for (int i = 1; i < 30; i++)
		{
			// H.263 video with a key frame every 10th frame, MP3 audio
			addPacket(9, new byte[] {(byte) (i % 10 == 0 ? 0x12 : 0x22), 1, 2, 3, 4, 5, 6, 7}, i * 40L);
			addPacket(8, new byte[] {(byte) 0x2f, 9, 9, 9}, i * 40L);
		}
		waitForTags(file, 8, 30);
		recorder.stopRecording();

		byte[] data = Files.readAllBytes(file.toPath());
		assertEquals("FLV", new String(data, 0, 3, "ISO-8859-1"));
		assertEquals(30, countTags(data, 9));
		assertEquals(30, countTags(data, 8));
		assertEquals(file.getAbsolutePath(), recorder.getCurrentFile());
		host.shutdown();
		file.delete();
		dir.delete();
	}

	@Test
	public void mediaWriterRecorderWritesAnFLVFileThroughItsWriter() throws Exception
	{
		File dir = Files.createTempDirectory("rec").toFile();
		StreamPlaylistTest.Host host = new StreamPlaylistTest.Host(dir.getAbsolutePath());
		host.streamTypes.getStreamDefs().put("packets", new StreamItem("packets", PacketStream.class.getName(), null));
		host.vhost.getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		livePackets.clear();
		Publisher publisher = Publisher.createInstance(host.appInstance);
		publisher.setStreamType("packets");
		publisher.publish("cam2");
		IMediaStream stream = host.streams.getStream("cam2");
		for (int i = 0; i < 10; i++)
			addPacket(9, new byte[] {(byte) (i == 0 ? 0x12 : 0x22), 1, 2, 3, 4, 5, 6, 7}, i * 40L);

		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
		recorder.setMediaWriterType("flv");
		recorder.startRecording(stream, false);
		File file = stream.getStreamFileForWrite();
		waitForTags(file, 9, 10);
		recorder.stopRecording();

		byte[] data = Files.readAllBytes(file.toPath());
		assertEquals("FLV", new String(data, 0, 3, "ISO-8859-1"));
		assertEquals(10, countTags(data, 9));
		host.shutdown();
		file.delete();
		dir.delete();
	}

	@Test
	public void segmentDurationOfARunningRecorderIsItsSetting()
	{
		StreamPlaylistTest.Host host = new StreamPlaylistTest.Host(System.getProperty("java.io.tmpdir"));
		StreamRecorder recorder = new StreamRecorder(host.appInstance, "cam1");
		LiveStreamRecorderFLV internalRecorder = new LiveStreamRecorderFLV();
		internalRecorder.setSegmentDuration(60000);
		recorder.setInternalRecorder(internalRecorder);
		assertEquals(60000, recorder.getSegmentDuration());
		host.shutdown();
	}

	@Test
	public void baseDirectoryTakesAFileNameWithoutDirectory() throws Exception
	{
		// the base directory's property name is a hidden string, so the test sets the directory itself
		LiveStreamRecorderFLV recorder = new LiveStreamRecorderFLV();
		Field baseFileDir = LiveStreamRecorderBase.class.getDeclaredField("baseFileDir");
		Field baseFileDirSet = LiveStreamRecorderBase.class.getDeclaredField("baseFileDirSet");
		baseFileDir.setAccessible(true);
		baseFileDirSet.setAccessible(true);
		baseFileDir.set(recorder, "records");
		baseFileDirSet.set(recorder, Boolean.TRUE);
		recorder.setFilePath("cam1.flv");
		assertEquals("records" + File.separator + "cam1.flv", recorder.getFilePath());
	}

	private static void waitForTags(File file, int type, int count) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while ((!file.exists() || countTags(Files.readAllBytes(file.toPath()), type) < count) && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}

	// walks the FLV tags after the header and counts those of a type
	private static int countTags(byte[] flv, int type)
	{
		if (flv.length < 9)
			return 0;
		int count = 0;
		int pos = ((flv[5] & 0xff) << 24 | (flv[6] & 0xff) << 16 | (flv[7] & 0xff) << 8 | (flv[8] & 0xff)) + 4;
		while (pos + 11 <= flv.length)
		{
			int size = (flv[pos + 1] & 0xff) << 16 | (flv[pos + 2] & 0xff) << 8 | (flv[pos + 3] & 0xff);
			if ((flv[pos] & 0x1f) == type && pos + 11 + size <= flv.length)
				count++;
			pos += 11 + size + 4;
		}
		return count;
	}
}
