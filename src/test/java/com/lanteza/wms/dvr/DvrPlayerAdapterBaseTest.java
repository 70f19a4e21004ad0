package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;

import org.junit.Test;

public class DvrPlayerAdapterBaseTest
{
	@Test
	public void startTimeIsHeldInsideTheDvrWindow()
	{
		DvrStreamStoreBase store = (DvrStreamStoreBase)recordedStore(5);
		store.setDvrStorageWindowSeconds(4);
		store.purgeController = new IDvrPurgeController()
		{
			public long getCurrentTime() { return 10000; }
			public long getLastPurgeTime() { return -1; }
			public void purge(long currentTime) { }
		};

		assertEquals(6000, new DvrPlayerAdapterBase() {}.determineDvrStartTime(9, 0, store));
	}

	/** A recording store holding the given number of 2-second video chunks, as the DVR recorder stores them. */
	public static IDvrStreamStore recordedStore(int chunkCount)
	{
		DvrLiveStreamManager manager = new DvrLiveStreamManager()
		{
			{
				isRecorder = true;
				hasStorage = true;
			}
		};
		for (int i = 0; i < chunkCount; i++)
		{
			DvrPacketHolder chunk = new DvrPacketHolder();
			AMFPacket packet = new AMFPacket(9, 1, 2);
			packet.setDataBuffer(new byte[] {0x17, (byte)i});
			chunk.addHolder(new DvrPacketHolder(packet, 9, 7, false, i * 2000, i * 180000));
			manager.storeChunks(2000, chunk, 0, null, 0, null);
		}
		return manager.getRecordingStreamStore();
	}
}
