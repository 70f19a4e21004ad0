/*
 * Holds one media sample's location in the file (type, sample number, file offset, size and sample
 * description) and, once the read-ahead run has read it, where its bytes sit in a shared buffer.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.Base64;

public class H264ReadAheadPacket
{
	public int type = -1;
	public long sample = -1;
	public long foffset = -1L;
	public long size = 0L;
	public long desc = 0L;
	/**
	 * Position of this packet's bytes inside buffer; it stays -1 until the read-ahead run places
	 * the packet.
	 */
	public int boffset = -1;
	public boolean isAfterTrigger = false;
	public byte[] buffer = null;

	public H264ReadAheadPacket()
	{
	}

	public H264ReadAheadPacket(int pType, long pSample, long pFileOffset, long pSize, long pSampleDesc)
	{
		this.type = pType;
		this.sample = pSample;
		this.foffset = pFileOffset;
		this.size = pSize;
		this.desc = pSampleDesc;
	}

	@Override
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket();
		packet.type = this.type;
		packet.sample = this.sample;
		packet.foffset = this.foffset;
		packet.size = this.size;
		packet.desc = this.desc;
		packet.boffset = this.boffset;
		packet.isAfterTrigger = this.isAfterTrigger;
		// The buffer reference is shared, not copied, so a clone that swaps in its own buffer
		// leaves the original packet and the shared buffer untouched.
		packet.buffer = this.buffer;
		return packet;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public boolean isAfterTrigger()
	{
		return isAfterTrigger;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return desc;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.concat(64 + 52, ""),
				sample,
				type,
				size,
				foffset,
				boffset,
				desc,
				isAfterTrigger
		);
	}
}
