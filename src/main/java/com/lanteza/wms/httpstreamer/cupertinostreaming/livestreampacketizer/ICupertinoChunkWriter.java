package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives chunk boundaries and packet groups. LiveStreamPacketizerCupertino implements it and
 * hands itself, or a writer set through setChunkWriter, to its packet handler.
 */
public interface ICupertinoChunkWriter
{
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo);
	public void startChunk(int streamMode, int videoCodec, MediaCodecInfoVideo videoInfo, int audioCodec, MediaCodecInfoAudio audioInfo, long clockValue, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(CupertinoPacketHolder packetHolder);
	public void resetStream();
	public boolean isPacketizeVideo();
	public boolean isPacketizeAudio();
	public boolean isPacketizeData();
}
