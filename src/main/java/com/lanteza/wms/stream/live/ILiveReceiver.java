package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import java.util.List;
import java.util.Map;

/**
 * Receives the packets published into a live stream and keeps them for its players.
 */
public interface ILiveReceiver
{
	public void addAudioCodecConfigPacket(long timecode, AMFPacket config);
	public void addAudioData(byte[] buf, int off, int packetLen, int len, long timecode);
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> map);
	public void addDataData(byte[] buf, int off, int packetLen, int len, long timecode);
	public void addDataExtraData(Map<String, IAMFPacketExtraData> map);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket config);
	public void addVideoData(byte[] buf, int off, int packetLen, int len, long timecode);
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> map);
	public void close();
	public void flush();
	/**
	 * Same timecode rule as the video config.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public int getAudioCodecId();
	public int getAudioMissing(int hdrLen);
	public int getDataMissing(int hdrLen);
	public long getFirstPacketTC();
	public long getLastFlushAudioTC();
	public long getLastFlushDataTC();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	public long getLastFlushTimecode();
	public long getLastFlushVideoTC();
	/**
	 * May return null; a player then waits and sends nothing for that call.
	 */
	public AMFPacket getLastKeyFrame();
	public AMFPacket getLastPacket();
	public long getLastPacketTC();
	public long getLastReceivedAudioTC();
	public long getLastReceivedDataTC();
	public long getLastReceivedVideoTC();
	public long getLastSentAudioTC();
	public long getLastSentDataTC();
	public long getLastSentVideoTC();
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);
	public long getMaxTimecode();
	public int getPacketCount();
	/**
	 * LivePlayer indexes this list by seq difference from its first entry, so seqs have to run
	 * without gaps.
	 */
	public List<AMFPacket> getPlayPackets();
	public long getTimecodeOffset();
	/**
	 * Returns the config that applies at the given timecode, or null. LivePlayer passes the
	 * timecode of the frame it is about to send.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public int getVideoCodecId();
	public int getVideoMissing(int hdrLen);
	public void init(IMediaStream stream);
	public boolean isPublishStreamReady(boolean requireAudio, boolean requireVideo);
	public void resetTimecodes();
	public void setAudioCodecId(int audioCodecId);
	public void setMaximumLiveLatency(int maxLiveLatency);
	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond);
	public void setSrc(int src);
	public void setVideoCodecId(int videoCodecId);
	public void shutdown();
	public void startAudioPacket();
	public void startDataPacket();
	public void startVideoPacket();
	public void trim(List<AMFPacket> packets);
	public void trim();
	public void updateLoggingValues();
}
