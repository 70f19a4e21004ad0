package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

// One packet read from a file for an HTTP chunk, with its 90kHz time and sample position
public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = 0;
	private long sample = -1;
	private int dataOffset = 0;
	private long sampleDesc = 0;
	private boolean keyFrame = false;

	/**
	 * timecodeAlt is in the units the reader was asked for: 90 kHz or 100ns. dataOffset is the
	 * number of header bytes ahead of the raw sample.
	 */
	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, long sample, int dataOffset, boolean keyFrame)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.sample = sample;
		this.dataOffset = dataOffset;
		this.keyFrame = keyFrame;
	}

	public AMFPacket getPacket()
	{
		return this.packet;
	}

	/**
	 * Returns 0 when no packet is held.
	 */
	public int getPacketType()
	{
		return this.packet == null ? 0 : this.packet.getType();
	}

	/**
	 * Returns 0 when no packet is held. Otherwise it is the packet's absolute time in
	 * milliseconds.
	 */
	public long getTimecode()
	{
		return this.packet == null ? 0 : this.packet.getAbsTimecode();
	}

	public long getTimecodeAlt()
	{
		return this.timecodeAlt;
	}

	public long getSample()
	{
		return this.sample;
	}

	public int getDataOffset()
	{
		return this.dataOffset;
	}

	public long getSampleDesc()
	{
		return this.sampleDesc;
	}

	public void setSampleDesc(long sampleDesc)
	{
		this.sampleDesc = sampleDesc;
	}

	public boolean isKeyFrame()
	{
		return this.keyFrame;
	}
}
