package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import java.io.OutputStream;

/**
 * Sends a live stream's packets to the client of a playing stream.
 */
public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streamMap);

	/**
	 * Writes due packets to out and returns the byte count. packetsSentInfo accumulates bytes and
	 * counts per type.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj sendAudioObj, AMFObj sendVideoObj, AMFObj sendDataObj, long[] packetsSentInfo);

	/**
	 * Looks the source stream up by name first.
	 */
	public int play(OutputStream out, AMFObj sendAudioObj, AMFObj sendVideoObj, AMFObj sendDataObj, long[] packetsSentInfo);

	public boolean play(IMediaStream stream);

	/**
	 * Returns whether the source stream exists.
	 */
	public boolean play();

	public void pause(int pauseState, long tc);

	public void pauseRaw(int pauseState, long tc);

	public void seek(int tc);

	public void close();

	public void resetNoLookup();

	public void reset(boolean keepClientStream);

	/**
	 * Queues a switch to another stream at a later key frame.
	 */
	public void switchName(String streamName, String publishedName, String streamExt, String queryStr, double playStart, double playLen, int playerTransition);

	public void setName(String streamName, String publishedName, String streamExt, String queryStr, double playStart, double playLen, int playerTransition);

	public void stopName(String streamName, String publishedName, String streamExt, String queryStr, double playStart, double playLen, int playerTransition);

	public void interruptPlay();

	public void startPlay();

	public void switchPlay();

	public void updateLoggingValues();

	public void setBufferTime(int bufferTime);

	public void shutdown();

	public double length();

	public long size();
}
