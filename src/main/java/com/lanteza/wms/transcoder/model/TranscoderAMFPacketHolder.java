package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

// A source packet waiting for a decoder, with the time it arrived.
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	/**
	 * Wall-clock milliseconds taken when the holder is constructed.
	 */
	public long systime = System.currentTimeMillis();

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
	}
}
