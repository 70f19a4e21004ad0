package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Turns a data packet into ID3 frames for the chunk being written.
 */
public interface IHTTPStreamerCupertinoLivePacketizerDataHandler
{
	/**
	 * Frames left empty add nothing to any rendition.
	 */
	public void onFillChunkDataPacket(CupertinoPacketHolder holder, AMFPacket packet, ID3Frames id3Frames);
}
