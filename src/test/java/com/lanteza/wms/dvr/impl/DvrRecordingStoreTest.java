package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

import org.junit.Test;

/**
 * The chunk sets the DVR recorder hands to its stream manager (storeChunks) land in the recording store's
 * manifest under consecutive indexes and DVR times, and their packets can be read back.
 */
public class DvrRecordingStoreTest
{
	private static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.setDataBuffer(data);
		packet.setTimecodes(40, timecode);
		return packet;
	}

	private static DvrPacketHolder chunk(int type, long start, byte[]... payloads)
	{
		DvrPacketHolder group = new DvrPacketHolder();
		long t = start;
		for (byte[] p : payloads)
		{
			// Video (type 9) gets codec 7 and audio gets 10. The last value is the time × 90, so
			// 10000 gives 900000.
			group.addHolder(new DvrPacketHolder(packet(type, t, p), type, type == 9 ? 7 : 10, false, t, t * 90));
			t += 40;
		}
		return group;
	}

	@Test
	public void storedChunksAreIndexedAndReadBack()
	{
		DvrLiveStreamManager manager = new DvrLiveStreamManager()
		{
			{
				isRecorder = true;
				hasStorage = true;
			}
		};

		byte[] key = {0x17, 1, 0, 0, 0, 9, 9};
		// Both the video and the audio chunk cover 2000 ms, starting at packet time 10000.
		DvrChunkStorageInfo first = manager.storeChunks(2000, chunk(9, 10000, key, new byte[] {0x27, 1, 0, 0, 0, 8}), 2000, chunk(8, 10000, new byte[] {(byte)0xAF, 1, 5}), 0, null);
		DvrChunkStorageInfo second = manager.storeChunks(2000, chunk(9, 12000, key), 2000, null, 0, null);

		assertEquals(0, first.index);
		assertEquals(1, second.index);
		// The second chunk's DVR start is the first chunk's 2000 ms duration.
		assertEquals(2000, second.vDvrStartTime);
		assertEquals(12000, second.vPacketTime);

		IDvrStreamStore store = manager.getRecordingStreamStore();
		assertTrue(store instanceof DvrRecordableStreamStore);
		assertTrue(manager.isRecording());
		DvrManifestEntry entry = store.getRecordedEntryByIndex(9, 1);
		assertEquals(2000, entry.getStartTimecode());
		// Entry 1 covers DVR time 2000 to 2000 + 2000 = 4000.
		assertEquals(4000, entry.getStopTimecode());
		// The second store had no audio, so audio has no entry 1.
		assertNull(store.getRecordedEntryByIndex(8, 1));

		List<AMFPacket> video = DvrStreamStoreBase.chunkBytesToPackets(store.getDvrChunkByIndex(9, 0).getBytes());
		assertEquals(2, video.size());
		assertArrayEquals(key, video.get(0).getData());
		// The second packet comes 40 ms after 10000.
		assertEquals(10040, video.get(1).getAbsTimecode());
		assertEquals(1, DvrStreamStoreBase.chunkBytesToPackets(store.getDvrChunkByIndex(8, 0).getBytes()).size());
	}

	@Test
	public void entriesOutsideTheDvrWindowArePurged()
	{
		DvrLiveStreamManager manager = new DvrLiveStreamManager()
		{
			{
				isRecorder = true;
				hasStorage = true;
				dvrWindowSeconds = 3;
			}
		};
		for (int i = 0; i < 4; i++)
			manager.storeChunks(2000, chunk(9, i * 2000, new byte[] {0x17, 1, 0, 0, 0, (byte)i}), 0, null, 0, null);

		IDvrStreamStore store = manager.getRecordingStreamStore();
		// Four 2 s chunks end at DVR time 8000, so a 3 s window starts at 5000. Entries 0 and 1
		// end before that, while entry 2 (4000 to 6000) spans it.
		assertNull(store.getRecordedEntryByIndex(9, 1));
		assertNull(store.getDvrChunkByIndex(9, 1));
		assertEquals(4000, store.getRecordedEntryByIndex(9, 2).getStartTimecode());
		assertEquals(2, store.getManifest().getRecordedEntries(9).size());
		// the time map entry in force at the window start is kept
		assertEquals(1, store.getManifest().getRecordedEntries(998).size());
	}
}
