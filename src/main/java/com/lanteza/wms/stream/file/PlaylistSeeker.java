/*
 * Runs a reader seek as a Runnable and then publishes the result to the playlist cursor. seek
 * records the requested location and type and marks the cursor as seeking; run then reads that
 * request and seeks the reader. If restart has been set during the seek, run seeks again to the
 * latest reqLocation before publishing. Publishing happens while holding this object's lock and
 * then the stream's lock.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean pending = false;
	private long reqLocation;
	private boolean restart = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;

	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}

	@Override
	public void run()
	{
		PlaylistSeekResult seekResult = null;
		long reqLoc = 0;
		long resLoc = 0;

		synchronized (this)
		{
			running = true;
			reqLoc = reqLocation;
			restart = false;
		}

		while (true)
		{
			// An unpause seek passes key 1 to the reader and every other seek type passes 3.
			int key = (seekType == PlaylistPlayer.SEEKTYPE_UNPAUSE) ? 1 : 3;
			seekResult = reader.seek(reqLoc, key);
			// A null result counts as a failed seek: the reader is rewound and location 0 is
			// reported.
			if (seekResult == null)
			{
				resLoc = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(JSON.insert("",124+105));
			}
			else
			{
				resLoc = seekResult.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.concat(-33+104, "")+seekResult.getResultTimecode());
			}
		
			synchronized (this)
			{
				// a newer location was requested meanwhile: seek again
				if (restart)
				{
					restart = false;
					reqLoc = reqLocation;
					continue;
				}

				running = false;
				pending = false;
				// All cursor fields change under the stream lock, so code that locks the same
				// stream sees the whole seek result at once, with seeking cleared and playback set
				// to restart.
				synchronized(stream)
				{
					cursor.setSeeking(false);

					cursor.setInterruptPlay();
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(reqLoc);
					cursor.setSeekResLocation(resLoc);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}
			}
			return;
		}
	}

	/**
	 * Only records the request and marks the cursor; nothing is sought until run executes.
	 */
	public synchronized void seek(long reqLocation, int seekType)
	{
		cursor.setSeeking(true);
		this.reqLocation = reqLocation;
		this.seekType = seekType;
	}
}
