package com.lanteza.wms.rtp.depacketizer;

/**
 * A depacketizer that is handed a second depacketizer through setDePacketizer.
 */
public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	public void setDePacketizer(IRTPDePacketizer dePacketizer);
}
