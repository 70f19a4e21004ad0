package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.Map;

// An encoded packet held by the packet sorter until its turn, then sent to its destination's sort adder.
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	/**
	 * The constructor does not set these two fields, so they stay zero until assigned.
	 */
	public long submitTimecode = 0;
	public long addIndex = 0;
	public Map<String, IAMFPacketExtraData> extraData = null;
	/**
	 * Starts empty, and each addFragment call appends one copied fragment.
	 */
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode, Map<String, IAMFPacketExtraData> extraData)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		this.extraData = extraData;
	}

	// the bytes are copied: encoders reuse their buffers
	public void addFragment(byte[] buffer, int offset, int len)
	{
		byte[] copy = new byte[len];
		// Throws if offset or len fall outside buffer, before anything is added to the list.
		System.arraycopy(buffer, offset, copy, 0, len);
		fragmentList.addPacketFragment(new PacketFragment(copy));
	}

	public void send()
	{
		// With no sender the packet is dropped without notice.
		if (sender != null)
			sender.addSorterPacket(this);
	}
}
