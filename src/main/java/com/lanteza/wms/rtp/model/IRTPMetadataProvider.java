package com.lanteza.wms.rtp.model;

/**
 * Supplies a metadata packet for the given RTP stream.
 */
public interface IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream rtpStream);
}
