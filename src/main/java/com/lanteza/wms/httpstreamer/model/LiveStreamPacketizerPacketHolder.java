package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import java.util.ArrayList;
import java.util.List;

// A live packet (or a group of audio packets) on its way to a packetizer's chunk writer
public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private int type = 0;
	private int codec = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private long timecode = 0;
	private long timecode90 = 0;
	private int duration = 0;
	private int packetCount = 0;
	private IMediaCodecInfo codecInfo = null;

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	/**
	 * The first holder added gives the group its packet and start timecodes. Each later one sets
	 * duration to its timecode minus the start; holders at 1000 and 1064 give 64. Codec config
	 * holders are kept but not counted in packetCount.
	 */
	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (this.holders == null)
			this.holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		this.holders.add(holder);
		if (!holder.isCodecConfig())
			this.packetCount++;
		if (this.holders.size() == 1)
		{
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
		}
		else
		{
			long groupDuration = holder.timecode - this.timecode;
			// Clamped to 0..Integer.MAX_VALUE, so an earlier timecode gives 0 instead of a
			// negative duration.
			this.duration = (int)Math.max(0, Math.min(groupDuration, Integer.MAX_VALUE));
		}
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return this.holders;
	}

	public int getPacketCount()
	{
		return this.packetCount;
	}

	public int getDuration()
	{
		return this.duration;
	}

	public AMFPacket getPacket()
	{
		return this.packet;
	}

	public int getType()
	{
		return this.type;
	}

	public int getCodec()
	{
		return this.codec;
	}

	public boolean isCodecConfig()
	{
		return this.codecConfig;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public long getTimecode90()
	{
		return this.timecode90;
	}

	public boolean isKey()
	{
		return this.key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return this.codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
