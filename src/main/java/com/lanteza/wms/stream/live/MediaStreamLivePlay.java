package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import java.io.OutputStream;

/**
 * Player of a live stream: its live player reads the packets of the published stream of the same name.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	/**
	 * The player is set at construction, so the base init finds it and passes on the parent and
	 * map.
	 */
	public MediaStreamLivePlay()
	{
		this.player = new LivePlayer(this);
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetsSentInfo)
	{
		// Without a player, both play variants report 0 or false.
		return player != null ? player.play(stream, out, audioObj, videoObj, dataObj, packetsSentInfo) : 0;
	}

	public boolean play(IMediaStream stream)
	{
		return player != null ? player.play(stream) : false;
	}
}
