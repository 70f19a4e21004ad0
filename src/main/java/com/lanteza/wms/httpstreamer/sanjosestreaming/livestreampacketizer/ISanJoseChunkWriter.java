package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Sink for the packet handler. startChunk must come before addToChunk, and endChunk needs an open
 * chunk, which it then closes.
 */
public interface ISanJoseChunkWriter
{
	public void addToChunk(SanJosePacketHolder packetHolder);
	public void setMetaData(SanJosePacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo);
	public void startChunk(int audioCount, int videoCount, int videoKeyCount, long startTimecode);
	public void endChunk(long endTimecode);
	public boolean isPacketizeVideo();
	public boolean isPacketizeAudio();
	public boolean isPacketizeData();
}
