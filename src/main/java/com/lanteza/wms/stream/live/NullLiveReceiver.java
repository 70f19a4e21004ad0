package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;

/**
 * A live receiver that keeps no packets; base of receivers that hand packets on elsewhere (repeaters).
 */
public class NullLiveReceiver implements ILiveReceiver
{
	/**
	 * init sets the stream. The level fields never change in this class.
	 */
	protected IMediaStream stream = null;
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public void addAudioCodecConfigPacket(long timecode, AMFPacket config)
	{
	}

	/**
	 * Incoming data is dropped and nothing is stored, so every getter below reports no packets and
	 * 0 timecodes.
	 */
	public void addAudioData(byte[] buf, int off, int packetLen, int len, long timecode)
	{
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> map)
	{
	}

	public void addDataData(byte[] buf, int off, int packetLen, int len, long timecode)
	{
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> map)
	{
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket config)
	{
	}

	public void addVideoData(byte[] buf, int off, int packetLen, int len, long timecode)
	{
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> map)
	{
	}

	public void close()
	{
	}

	public void flush()
	{
	}

	/**
	 * Codec config, last packet and last key frame are always null, so callers must handle a
	 * missing packet.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public int getAudioCodecId()
	{
		return 0;
	}

	/**
	 * Nothing is ever reported missing: the result is 0 whatever the header length.
	 */
	public int getAudioMissing(int hdrLen)
	{
		return 0;
	}

	public int getDataMissing(int hdrLen)
	{
		return 0;
	}

	/**
	 * Every timecode reads as 0.
	 */
	public long getFirstPacketTC()
	{
		return 0;
	}

	public long getLastFlushAudioTC()
	{
		return 0;
	}

	public long getLastFlushDataTC()
	{
		return 0;
	}

	public long getLastFlushRTTimecode()
	{
		return 0;
	}

	public long getLastFlushTime()
	{
		return 0;
	}

	public long getLastFlushTimecode()
	{
		return 0;
	}

	public long getLastFlushVideoTC()
	{
		return 0;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getLastPacketTC()
	{
		return 0;
	}

	public long getLastReceivedAudioTC()
	{
		return 0;
	}

	public long getLastReceivedDataTC()
	{
		return 0;
	}

	public long getLastReceivedVideoTC()
	{
		return 0;
	}

	public long getLastSentAudioTC()
	{
		return 0;
	}

	public long getLastSentDataTC()
	{
		return 0;
	}

	public long getLastSentVideoTC()
	{
		return 0;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return 0;
	}

	public int getPacketCount()
	{
		return 0;
	}

	/**
	 * Returns a new empty list on each call, never null. Callers can iterate it, and adding to it
	 * changes nothing here.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>();
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public int getVideoCodecId()
	{
		return 0;
	}

	public int getVideoMissing(int hdrLen)
	{
		return 0;
	}

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Never ready, whichever of audio and video is required.
	 */
	public boolean isPublishStreamReady(boolean requireAudio, boolean requireVideo)
	{
		return false;
	}

	public void resetTimecodes()
	{
	}

	public void setAudioCodecId(int audioCodecId)
	{
	}

	/**
	 * Limits and source id are ignored, so the values set in MediaStreamLiveAbstract.init have no
	 * effect here.
	 */
	public void setMaximumLiveLatency(int maxLiveLatency)
	{
	}

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
	{
	}

	public void setSrc(int src)
	{
	}

	public void setVideoCodecId(int videoCodecId)
	{
	}

	public void shutdown()
	{
	}

	public void startAudioPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void trim(List<AMFPacket> packets)
	{
	}

	public void trim()
	{
	}

	public void updateLoggingValues()
	{
	}
}
