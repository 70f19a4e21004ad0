package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Decides whether a chunk set handed to the recorder is stored.
 */
public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore store);
	/**
	 * false keeps the chunk set from being stored; each timecode goes with the holder after it.
	 */
	public boolean shouldStoreChunk(int lastMediaTimecode, DvrPacketHolder lastPacket, int videoPTSTimecode, DvrPacketHolder videoPktHolder, int audioPTSTimecode, DvrPacketHolder audioPktHolder);
}
