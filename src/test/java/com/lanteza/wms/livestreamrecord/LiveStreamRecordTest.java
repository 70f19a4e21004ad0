package com.lanteza.wms.livestreamrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.publish.Publisher;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The VHost's live stream record manager records a published live stream: a recording started before the
 * stream is published begins on publish, and the packets pushed into the live stream are written to an FLV file.
 */
public class LiveStreamRecordTest
{
	@Test
	public void packetsPushedIntoLiveStreamAreWrittenToFile() throws Exception
	{
		File dir = Files.createTempDirectory("rec").toFile();
		StreamTestHost host = new StreamTestHost(dir.getAbsolutePath());

		StreamRecorderParameters params = new StreamRecorderParameters(host.appInstance);
		params.fileFormat = "flv";
		params.segmentationType = "none";
		params.versioningOption = "none";
		params.outputPath = dir.getAbsolutePath();
		params.outputFile = "cam1.flv";
		host.vhost.getLiveStreamRecordManager().startRecording(host.appInstance, "cam1", params);

		Publisher publisher = Publisher.createInstance(host.appInstance);
		publisher.publish("cam1");
		IStreamRecorder recorder = host.vhost.getLiveStreamRecordManager().getRecorder(host.appInstance, "cam1");
		assertNotNull(recorder);

		for (int i = 0; i < 40; i++)
		{
			byte frame = (byte) (i % 10 == 0 ? 0x12 : 0x22);	// H.263 video: key frame every 10th
			publisher.addVideoData(new byte[] {frame, 1, 2, 3, 4, 5, 6, 7}, i * 40L);
			publisher.addAudioData(new byte[] {(byte) 0x2f, 9, 9, 9}, i * 40L);
			publisher.flush();
		}

		File file = new File(dir, "cam1.flv");
		long end = System.currentTimeMillis() + 5000;
		while (file.length() < 500 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		host.vhost.getLiveStreamRecordManager().stopRecording(host.appInstance, "cam1");

		byte[] data = Files.readAllBytes(file.toPath());
		assertEquals("FLV", new String(data, 0, 3, "ISO-8859-1"));
		assertTrue("recorded " + data.length + " bytes", data.length > 500);
		assertTrue(countTags(data, 9) >= 10);
		assertTrue(countTags(data, 8) >= 10);
		host.shutdown();
	}

	// walks the FLV tags after the header and counts those of a type
	private static int countTags(byte[] flv, int type)
	{
		int count = 0;
		int pos = ((flv[5] & 0xff) << 24 | (flv[6] & 0xff) << 16 | (flv[7] & 0xff) << 8 | (flv[8] & 0xff)) + 4;
		while (pos + 11 <= flv.length)
		{
			int size = (flv[pos + 1] & 0xff) << 16 | (flv[pos + 2] & 0xff) << 8 | (flv[pos + 3] & 0xff);
			if ((flv[pos] & 0x1f) == type)
				count++;
			pos += 11 + size + 4;
		}
		return count;
	}
}
