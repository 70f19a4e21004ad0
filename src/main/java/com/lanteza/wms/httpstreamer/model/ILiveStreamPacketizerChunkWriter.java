package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Takes live packets and writes them into chunks bounded by startChunk and endChunk. The
 * isPacketize flags and the codec checks decide which packets it takes.
 */
public interface ILiveStreamPacketizerChunkWriter
{
	public boolean isPacketizeVideo();
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeData();
	public void startChunk(int videoFrameDuration, int videoCodecId, int audioCodecId, long startTimecode, String chunkContext, CencInfo cencInfo);
	public void endChunk(long stopTimecode);
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);
	public boolean isValidAudioCodec(int audioCodecId);
	public boolean isValidVideoCodec(int videoCodecId);
}
