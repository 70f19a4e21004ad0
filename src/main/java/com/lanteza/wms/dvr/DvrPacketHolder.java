/*
 * Wraps one media packet, or a group of child holders, along with its timecodes, codec details,
 * key and codec-config flags, and encryption entries. A single holder records its own adjusted
 * size and timecode when constructed. A group is built by calling addHolder repeatedly: this sums
 * counts and sizes of non-config children, takes the first child's packet and timecodes as its
 * own, and widens the duration with each later child. getFirstPacket and getLastPacket descend
 * through nested groups to the innermost packet at either end.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder()
	{
		
	}

	/**
	 * For a config packet, size and duration stay 0; otherwise dataLen gets the adjusted size and
	 * duration is taken from the packet's timecode. packetCount stays 0 here and is only raised by
	 * addHolder.
	 */
	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		
		if (packet != null)
		{
			if (!codecConfig)
			{
				dataLen += getAdjustedSize(packet);
				duration = (int) packet.getTimecode();
			}
		}
	}

	/**
	 * returns the adjusted packet size (adds length if audio AAC)
	 */
	private final int getAdjustedSize(AMFPacket amfPacket)
	{
		// Type 8 with audio codec 10 gets 5 extra bytes, so a 200-byte packet of that kind counts
		// as 205; any other packet keeps its own size.
		int packetSize = amfPacket.getSize();
		if (amfPacket.getType() == 8)
		{
			if (FLVUtils.getAudioCodec(amfPacket) == 10)
				packetSize += 5;
		}
		
		return packetSize;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	
	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}
	
	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	
	/**
	 * A non-config child must have a packet, since its size is read. Config children are stored
	 * but add neither count nor size. The first child supplies the group's packet, timecodes and
	 * metadata packet.
	 */
	public void addHolder(DvrPacketHolder holder)
	{
		if (this.holders == null)
			this.holders = new ArrayList<DvrPacketHolder>();

		this.holders.add(holder);
		if (!holder.isCodecConfig())
		{
			this.packetCount++;
			this.dataLen += getAdjustedSize(holder.getPacket());
		}

		if (this.holders.size() == 1)
		{
			this.packet = holder.packet;
			this.packetTimecode = holder.packetTimecode;
			this.packetTimecode90 = holder.packetTimecode90;
			this.metaDataPacket = holder.metaDataPacket;
		}
		else if (this.holders.size() > 1)
		{
			// Each later child resets duration to the span from the group's first timecode to this
			// child's timecode, plus the child's own duration. For example, a first child at 1000
			// and a later one at 1040 with duration 20 give 60.
			this.duration = (int) ((holder.packetTimecode - this.packetTimecode) + holder.duration);
		}
	}
	
	/**
	 * True once addHolder has run at least once; both constructors leave holders null.
	 */
	public boolean isGroup()
	{
		return this.holders != null;
	}

	public List<DvrPacketHolder> getHolders()
	{
		return this.holders;
	}
	
	public int getPacketCount()
	{
		return this.packetCount;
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

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDuration()
	{
		return duration;
	}

	public int getDataLen()
	{
		return dataLen;
	}
	
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}
	
	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	/**
	 * Recurses into the last child at each level until it reaches a non-group holder. holders is
	 * only created in addHolder just before an add, so the list has at least one element unless a
	 * caller empties it through getHolders.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder phl)
	{
		if (phl.isGroup())
		{
			List<DvrPacketHolder> lph = phl.getHolders();
			return getLastPacket(lph.get(lph.size() - 1));
		}
		return phl.getPacket();
	}

	/**
	 * Same descent as getLastPacket but always through the first child, which is the one whose
	 * packet addHolder copied onto the group.
	 */
	public static AMFPacket getFirstPacket(DvrPacketHolder phl)
	{
		if (phl.isGroup())
		{
			return getFirstPacket(phl.getHolders().get(0));
		}
		return phl.getPacket();
	}
	
	/**
	 * Add encryption information to the holder
	 */
	public void addEncryption(IDvrEncryptionInfo encrypt)
	{
		if (this.encryptions == null)
			this.encryptions = new DvrEncryptionInfoHolder();
		
		this.encryptions.addEncryption(encrypt);
	}
	
	/**
	 * Add a list of encryption information to the existing one
	 */	
	public void addEncryptions(List<IDvrEncryptionInfo> encryptionList)
	{
		if (this.encryptions == null)
			this.encryptions = new DvrEncryptionInfoHolder();
		
		this.encryptions.addEncryptions(encryptionList);
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return this.encryptions;
	}
		
	@Override
	public String toString()
	{
		String str = String.format(Base64.concat(898 / 173, ""),key?Base64.concat(25 - 43, ""):"", codecConfig?Base64.concat(223 / 56, ""):"");
		String pktType = "";
		if (type == 8)
			pktType = "";
		else if (type == 9)
			pktType = "";
		return String.format(JSON.insert("", 131 / 39), pktType, packetTimecode, utcTimecode, duration, str, codec, packetCount, dataLen, this.encryptions.size(), packet);
	}

	
}
