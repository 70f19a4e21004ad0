package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import java.io.OutputStream;

/**
 * A live player that sends nothing; base of players that get their packets elsewhere (repeaters).
 */
public class NullLivePlayer implements ILivePlayer
{
	/**
	 * Kept from init for subclasses. Nothing in this class reads them.
	 */
	protected IMediaStream stream = null;
	protected MediaStreamMap streams = null;

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		this.stream = stream;
		this.streams = streamMap;
	}

	/**
	 * Every play variant reports 0 packets sent or false, so to a caller the stream never plays
	 * anything.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj sendAudioObj, AMFObj sendVideoObj, AMFObj sendDataObj, long[] packetsSentInfo)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj sendAudioObj, AMFObj sendVideoObj, AMFObj sendDataObj, long[] packetsSentInfo)
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public boolean play()
	{
		return false;
	}

	/**
	 * Every control call is accepted and ignored. This lets the player stand in wherever an
	 * ILivePlayer is required.
	 */
	public void pause(int pauseState, long tc)
	{
	}

	public void pauseRaw(int pauseState, long tc)
	{
	}

	public void seek(int tc)
	{
	}

	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean keepClientStream)
	{
	}

	public void switchName(String streamName, String publishedName, String streamExt, String queryStr, double playStart, double playLen, int playerTransition)
	{
	}

	public void setName(String streamName, String publishedName, String streamExt, String queryStr, double playStart, double playLen, int playerTransition)
	{
	}

	public void stopName(String streamName, String publishedName, String streamExt, String queryStr, double playStart, double playLen, int playerTransition)
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}

	/**
	 * Length and size are always 0.
	 */
	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
}
