/*
 * Wraps one media packet, or a group of child holders, with its timing, codec flags and a running
 * byte count. addHolder adds children to a group. The first child supplies the group's packet and
 * timecodes, and each later child resets the duration to its time offset from that first child.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder 
{
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	/**
	 * -1 means no sample has been set.
	 */
	private long sample = -1;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	/**
	 * Counts only children that are not codec config.
	 */
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	public CupertinoPacketHolder()
	{		
	}

	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		// A null packet leaves dataLen at zero.
		if (packet != null)
			dataLen += getPacketSize(packet);
	}

	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec config packets never add to dataLen.
		if (packet != null && codecConfig == false)
			dataLen += getPacketSize(packet);
	}

	/**
	 * Returns the packet's size, plus the extra bytes for audio packets with codec 10.
	 */
	private final int getPacketSize(AMFPacket packet)
	{
		int packetSize = packet.getSize();
		// audio packets with codec id 10 carry 5 extra bytes
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			packetSize += 5;
		return packetSize;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode)
	{
		this.timecode90 = timecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	/**
	 * Updates packetCount and dataLen for non-config children only, so config entries are in the
	 * list but not in the counts.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();
		
		holders.add(holder);
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += getPacketSize(holder.getPacket());
		}
		// The first child's packet and timecodes become the group's own, so later durations are
		// measured from that first child.
		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
		}
		else
		if (holders.size() > 1)
		{
			// For example a first child at 1000 and a new child at 1040 give duration 40.
			long duration1 = holder.timecode - this.timecode;
			if (duration1 < 0)
				duration1 = this.duration + 47;
			if (duration1 > Integer.MAX_VALUE)
				duration1 = Integer.MAX_VALUE;
			this.duration = (int)duration1;		
		}
	}
	
	/**
	 * True once any child has been added; a holder built by a constructor is not a group.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean keyFrame)
	{
		key = keyFrame;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}

	/**
	 * Replaces the accumulated total, which later addHolder calls then grow from.
	 */
	public void setDataLen(int len)
	{
		this.dataLen = len;
	}
	
	public IMediaCodecInfo getCodecInfo()
	{
		return this.codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
	
	@Override
	public String toString()
	{
		// The format arguments follow the field order shown, from type to dataLen.
		return String.format(JSON.insert("", 97 + 16)
				, type
				, codec
				, codecConfig
				, key
				, timecode
				, timecode90
				, duration
				, packetCount
				, forceFlush
				, dataLen
				);
	}
	
	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
}
