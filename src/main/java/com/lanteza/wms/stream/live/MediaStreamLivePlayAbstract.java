package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;
import java.io.OutputStream;

/**
 * Base of live stream players: hands every call on to its live player.
 */
public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * Null until a subclass sets one. While it is null, every method does nothing and returns 0 or
	 * false.
	 */
	protected ILivePlayer player = null;

	public void init(IMediaStream parent, MediaStreamMap parentMap)
	{
		// The base class is set up first. The player is set up only if one exists at this point.
		super.init(parent, parentMap);
		if (player != null)
			player.init(parent, parentMap);
	}

	public ILivePlayer getLivePlayer()
	{
		return player;
	}

	public int play(OutputStream out, AMFObj sendAudioObj, AMFObj sendVideoObj, AMFObj sendDataObj, long[] packetsSentInfo)
	{
		return player != null ? player.play(out, sendAudioObj, sendVideoObj, sendDataObj, packetsSentInfo) : 0;
	}

	public boolean play()
	{
		return player != null ? player.play() : false;
	}

	public void pause(int pauseState, long tc)
	{
		if (player != null)
			player.pause(pauseState, tc);
	}

	public void pauseRaw(int pauseState, long tc)
	{
		if (player != null)
			player.pauseRaw(pauseState, tc);
	}

	public void seek(int tc)
	{
		if (player != null)
			player.seek(tc);
	}

	/**
	 * Only the player is closed. The base class is not called here, and the same holds for
	 * shutdown and updateLoggingValues.
	 */
	public void close()
	{
		if (player != null)
			player.close();
	}

	public void resetNoLookup()
	{
		if (player != null)
			player.resetNoLookup();
	}

	public void reset(boolean keepClientStream)
	{
		if (player != null)
			player.reset(keepClientStream);
	}

	public void switchName(String streamName, String publishedName, String streamExt, String queryStr, double playStart, double playLen, int playerTransition)
	{
		if (player != null)
			player.switchName(streamName, publishedName, streamExt, queryStr, playStart, playLen, playerTransition);
	}

	public void setName(String streamName, String publishedName, String streamExt, String queryStr, double playStart, double playLen, int playerTransition)
	{
		if (player != null)
			player.setName(streamName, publishedName, streamExt, queryStr, playStart, playLen, playerTransition);
	}

	public void stopName(String streamName, String publishedName, String streamExt, String queryStr, double playStart, double playLen, int playerTransition)
	{
		if (player != null)
			player.stopName(streamName, publishedName, streamExt, queryStr, playStart, playLen, playerTransition);
	}

	public void interruptPlay()
	{
		if (player != null)
			player.interruptPlay();
	}

	public void startPlay()
	{
		if (player != null)
			player.startPlay();
	}

	public void switchPlay()
	{
		if (player != null)
			player.switchPlay();
	}

	public void updateLoggingValues()
	{
		if (player != null)
			player.updateLoggingValues();
	}

	/**
	 * Both the base class and the player keep the buffer time, so a change reaches both.
	 */
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public void shutdown()
	{
		if (player != null)
			player.shutdown();
	}

	/**
	 * Length and size are 0 when no player is set.
	 */
	public double length()
	{
		return player != null ? player.length() : 0;
	}

	public long size()
	{
		return player != null ? player.size() : 0;
	}
}
