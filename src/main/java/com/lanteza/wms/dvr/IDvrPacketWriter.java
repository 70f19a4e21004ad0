package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives the chunked packets from the DVR packet handler.
 */
public interface IDvrPacketWriter
{
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void setCodecInfoAudio(MediaCodecInfoAudio info);
	public void setCodecInfoVideo(MediaCodecInfoVideo info);
	public void sendOnMetadata(long timecode, AMFPacket amfPacket);
	/**
	 * Timecodes come in two forms, the stream timecode and its 90 variant, which chunks also keep
	 * via setPacketStart90.
	 */
	public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long streamTimecode, long streamTimecode90);
	public void endChunk(long streamTimecode, long interpTimecode90);
	public void addToChunk(DvrPacketHolder packetHolder);
}
