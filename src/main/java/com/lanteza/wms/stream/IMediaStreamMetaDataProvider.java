package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import java.util.List;

/**
 * Adds metadata packets to the packets sent when a player starts a stream.
 */
public interface IMediaStreamMetaDataProvider
{
	/**
	 * Implementations append their metadata packets to packetList; timecode is the stream start.
	 */
	public void onStreamStart(List<AMFPacket> packetList, long timecode);
}
