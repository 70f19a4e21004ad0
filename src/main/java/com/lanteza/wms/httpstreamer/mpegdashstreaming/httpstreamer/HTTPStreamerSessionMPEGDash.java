/*
 * Tracks one MPEG-DASH HTTP playback session and caches its stream indexes by media stream name.
 * Both VOD and live lookups go through the shared indexes map, and every access synchronizes on
 * that map. VOD indexes are built once and reused, while each live request builds a fresh index
 * that replaces the mapped one. Served chunks update the stream position through logLiveChunk and
 * logVODChunk, and logVODChunk detects seeks from gaps in the chunk index. On shutdown the cached
 * indexes are closed before the base shutdown, and a disconnect entry is logged for validated
 * sessions.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Maps media stream name to its open index; guarded by synchronizing on this map itself.
	 */
	private Map<String, IHTTPStreamerMPEGDashIndex> indexes = new HashMap();
	/**
	 * Index of the last VOD chunk logged; -1 means no chunk has been logged yet, so the first
	 * chunk never counts as a seek.
	 */
	private long lastChunkIndex = -1L;

	public HTTPStreamerSessionMPEGDash()
	{
		// Sets the connection type and session protocol codes that the base classes use to
		// classify this session.
		super.connectionHolder.setConnectionType(6);
		setSessionProtocol(4);
	}

	private final void closeIndexes()
	{
		// Snapshots and clears the map under the lock, then closes each index outside it, so
		// close() never runs while other threads wait on the map.
		List closeList = new ArrayList();
		synchronized (this.indexes)
		{
			closeList.addAll(this.indexes.values());
			this.indexes.clear();
		}
		Iterator closeIter = closeList.iterator();
		while (closeIter.hasNext())
		{
			IHTTPStreamerMPEGDashIndex index = (IHTTPStreamerMPEGDashIndex)closeIter.next();
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		// Indexes are released before the base shutdown runs.
		closeIndexes();
		super.shutdown();

		// Only validated sessions get a disconnect log entry; logging values are set around the
		// write and cleared afterwards.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.insert("", 92 + 99), "disconnect", Integer.valueOf(200), getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String uri)
	{
		synchronized (this.indexes)
		{
			return this.indexes.containsKey(uri);
		}
	}

	/**
	 * Builds a live index with start 0, duration -1, seek 0 and no timed-text or transcode
	 * settings. Exceptions are logged, and a failed or partly opened index is closed, with close
	 * errors ignored. Returns null when indexing did not succeed.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext httpAppCtx, IHTTPStreamerSession httpSession, String appName, String instanceName, String mediaStreamName)
	{
		boolean isValid = false;
		IHTTPStreamerMPEGDashIndex indexFile = null;
		try
		{
			HTTPStreamerMPEGDashLiveIndex index = new HTTPStreamerMPEGDashLiveIndex();
			indexFile = index;
			indexFile.init(httpAppCtx, httpSession, appName, instanceName, mediaStreamName, 0L, -1L, 0L, null, null);
			indexFile.open();
			isValid = indexFile.indexFile(httpSession, mediaStreamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.insert("", 39 * 33), e);
		}
		if (!isValid)
		{
			try
			{
				if (indexFile != null)
					indexFile.close();
			}
			catch (Exception e)
			{
			}

			indexFile = null;
		}
		return indexFile;
	}

	/**
	 * Every call drops the mapped entry and builds a new live index. On failure the entry stays
	 * removed and null is returned. Creation runs while holding the map lock, so concurrent
	 * lookups wait for it.
	 */
	public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext httpAppCtx, IHTTPStreamerSession httpSession, String appName, String instanceName, String mediaStreamName)
	{
		IHTTPStreamerMPEGDashIndex indexFile = null;
		synchronized (this.indexes)
		{
			this.indexes.remove(mediaStreamName);
			indexFile = createIndexLive(httpAppCtx, httpSession, appName, instanceName, mediaStreamName);
			if (indexFile != null)
				this.indexes.put(mediaStreamName, indexFile);
		}
		return indexFile;
	}

	/**
	 * Returns the cached VOD index for the stream, or creates one when none is cached. Only a
	 * successfully indexed result is cached, so a failure returns null and the next call tries
	 * again. The request parameters matter only on creation, and later calls ignore them.
	 */
	public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext httpAppCtx, IHTTPStreamerSession httpSession, String appName, String instanceName, String mediaStreamName, long startTimecode, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String transcodeNGRP)
	{
		IHTTPStreamerMPEGDashIndex indexFile = null;

		synchronized (this.indexes)
		{
			indexFile = this.indexes.get(mediaStreamName);
			if (indexFile == null)
			{
				boolean isValid = false;
				try
				{
					HTTPStreamerMPEGDashIndex index = new HTTPStreamerMPEGDashIndex();
					indexFile = index;
					indexFile.init(httpAppCtx, httpSession, appName, instanceName, mediaStreamName, startTimecode, playDuration, playSeek, timedTextRequest, transcodeNGRP);
					indexFile.open();
					isValid = indexFile.indexFile(httpSession, mediaStreamName);
					if (isValid)
					{
						// The transcoder session, if any, is indexed before the index is published
						// to the map.
						TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
						if (transcoderSession != null)
							transcoderSession.index(httpAppCtx, transcodeNGRP);
						this.indexes.put(mediaStreamName, indexFile);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.insert("", 655 / 106), e);
				}

				if (!isValid)
				{
					try
					{
						if (indexFile != null)
							indexFile.close();
					}
					catch (Exception e)
					{
					}
					indexFile = null;
				}
			}
		}
		return indexFile;
	}

	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpAppCtx, String transcodeNGRP)
	{
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds a global log value naming this protocol on top of the base values.
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(30 + 103, ""), "http (mpegdash)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	/**
	 * The position becomes the chunk's end time; for example, timecode 10000 and duration 2000
	 * give 12000.
	 */
	public void logLiveChunk(MPEGDashDashChunk mpegdashChunk)
	{
		if (mpegdashChunk != null)
			synchronized (super.lock)
			{
				long streamPosition = mpegdashChunk.getTimecode() + mpegdashChunk.getDuration();
				setStreamPosition(streamPosition);
			}
	}

	public void logVODChunk(MPEGDashDashChunk mpegdashChunk)
	{
		if (mpegdashChunk != null)
			synchronized (super.lock)
			{
				long chunkIX = mpegdashChunk.getChunkIndex();
				long currentPosition = mpegdashChunk.getTimecode();
				long streamPosition = currentPosition + mpegdashChunk.getDuration();
				// A chunk that does not follow the previous one counts as a seek. For example,
				// last 5 and current 9 first sets the position to chunk 9's start and logs a seek
				// entry, then moves the position to its end.
				if ((this.lastChunkIndex >= 0L) && (chunkIX != this.lastChunkIndex + 1L))
				{
					setStreamPosition(currentPosition);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream, Base64.concat(47 * 55, ""), "seek", Integer.valueOf(200), super.stream.getName());
				}
				this.lastChunkIndex = chunkIX;
				setStreamPosition(streamPosition);
			}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast throws ClassCastException if the session passed in is not an
		// HTTPStreamerSessionMPEGDash.
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionCreate((HTTPStreamerSessionMPEGDash)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionDestroy((HTTPStreamerSessionMPEGDash)httpSession);
	}
}
