package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestKit;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.vhost.IVHost;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

// HLS live: packets handed to the packetizer come out as MPEG-TS chunks
public class LiveStreamPacketizerCupertinoTest
{
	/**
	 * Returns the first index where the whole pattern matches, or -1 if it never does or the data
	 * is shorter than the pattern. An empty pattern matches at 0.
	 */
	static int indexOf(byte[] data, byte[] pattern)
	{
		for (int i = 0; i + pattern.length <= data.length; i++)
		{
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}

	@Test
	public void packetsBecomeTransportStreamChunks() throws Exception
	{
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		HTTPStreamerTestKit.startAndFeed(packetizer, "cupertinostreamingpacketizer", 30);

		assertTrue(packetizer.getChunkCount() > 0);
		LiveStreamPacketizerCupertinoChunk chunk = null;
		// Chunk ids are probed from 0 to 9 and the first chunk found is kept. If none of them
		// exists, chunk stays null and the loop below throws NullPointerException.
		for (int id = 0; chunk == null && id < 10; id++)
			chunk = packetizer.getChunkById(id);
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		// Chunk bytes are the blocks joined in list order, taking only each block's offset/len
		// slice of its buffer.
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			ts.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] data = ts.toByteArray();

		// 188 bytes is the MPEG-TS packet size. The stream must hold more than ten whole packets,
		// and each one must start with the 0x47 sync byte.
		assertTrue(data.length > 188 * 10);
		assertEquals(0, data.length % 188);
		for (int pos = 0; pos < data.length; pos += 188)
			assertEquals(0x47, data[pos] & 0xff);
		// PAT first (PID 0, section with a valid CRC), then the PMT naming H.264 and AAC
		assertEquals(0, ((data[1] & 0x1f) << 8) | (data[2] & 0xff));
		// The PID is the low 5 bits of byte 1 plus byte 2. The section starts at byte 5, so the
		// pointer field at byte 4 must be 0. Its 12-bit length counts the bytes after byte 7. For
		// example, a length of 13 means 16 bytes from offset 5, CRC included, and a CRC over data
		// that includes its own correct CRC comes out 0.
		int patLen = ((data[6] & 0x0f) << 8) | (data[7] & 0xff);
		assertEquals(0, CupertinoTSPacketizer.crc32(data, 5, 3 + patLen));
		// In the PMT, stream type 0x1b (H.264) has PID 0x100 and 0x0f (AAC in ADTS) has PID 0x101.
		// The top three bits of 0xe1 are reserved bits set to 1.
		assertTrue(indexOf(data, new byte[] {0x1b, (byte)0xe1, 0x00}) > 0);
		assertTrue(indexOf(data, new byte[] {0x0f, (byte)0xe1, 0x01}) > 0);
		// video PES with the parameter sets in Annex B form ahead of the key frame, ADTS audio
		assertTrue(indexOf(data, new byte[] {0, 0, 1, (byte)0xe0}) > 0);
		// These are 4-byte Annex B start codes. 0x67 is an SPS whose profile byte is 0x42 (66,
		// Baseline), and 0x65 is an IDR slice.
		assertTrue(indexOf(data, new byte[] {0, 0, 0, 1, 0x67, 0x42}) > 0);
		assertTrue(indexOf(data, new byte[] {0, 0, 0, 1, 0x65}) > 0);
		// This is the ADTS sync word followed by 0x50, which gives LC profile and sampling index 4
		// (44100 Hz).
		assertTrue(indexOf(data, new byte[] {(byte)0xff, (byte)0xf1, 0x50}) > 0);
		assertTrue(chunk.getVideoKeyCount() > 0);
	}

	/**
	 * There is no assertion here. The test passes as long as getAppInstance does not throw for the
	 * instance name the URL parser gives.
	 */
	@Test
	public void requestWithoutInstanceNameFindsDefaultInstance()
	{
		CupertinoStreamingURL url = new CupertinoStreamingURL("/live/myStream/playlist.m3u8", true);
		assertEquals("live", url.getAppName());
		Map<String, Object> vhost = new HashMap<String, Object>();
		// The fake VHost answers getApplicationLock with a real lock, because the Application
		// constructor is handed this VHost.
		vhost.put("getApplicationLock", new WMSReentrantReadWriteLock());
		// the instance name goes to the application as the adapter hands it on; the default one is named by a hidden string
		new Application("live", HTTPStreamerTestKit.fake(IVHost.class, vhost)).getAppInstance(url.getAppInstanceName());
	}
}
