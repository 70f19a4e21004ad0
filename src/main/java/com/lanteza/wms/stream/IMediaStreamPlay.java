package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import java.io.OutputStream;

/**
 * The player of a stream: plays a file, a live stream or a repeated stream to the stream's client.
 */
public interface IMediaStreamPlay
{
	/**
	 * Called once, after the parent stream is set up.
	 */
	public void init(IMediaStream parent, MediaStreamMap parentMap);

	public IMediaStream getParent();

	public void setName(String streamName, String publishedName, String streamExt, String queryStr, double playStart, double playLen, int playReset);

	public void switchName(String streamName, String publishedName, String streamExt, String queryStr, double playStart, double playLen, int playReset);

	public void stopName(String streamName, String publishedName, String streamExt, String queryStr, double playStart, double playLen, int playReset);

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);

	/**
	 * Writes to out; packetsSentInfo receives sent-packet counts.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetsSentInfo);

	public boolean play();

	public void seek(int location);

	public void pause(int pauseState, long timecode);

	/**
	 * Pauses without the usual client handling.
	 */
	public void pauseRaw(int pauseState, long timecode);

	public void setBufferTime(int bufferTime);

	/**
	 * MediaStreamMap calls this on players when their live source unpublishes.
	 */
	public void resetNoLookup();

	/**
	 * MediaStreamMap passes true when a live source publishes again.
	 */
	public void reset(boolean keepClientStream);

	public void interruptPlay();

	public void startPlay();

	public void switchPlay();

	public void updateLoggingValues();

	public void shutdown();

	public void close();

	public double length();

	public long size();
}
