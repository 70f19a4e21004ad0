/*
 * Builds an index of the renditions of a live multi-bitrate stream from a parsed media list. init
 * sets up a disconnected stream bound to the session and indexes the playlist when the prefix's
 * content type is 2. Items are stored twice, in a map keyed by bitrate and in an ordered list,
 * both guarded by the map's lock. Readers copy the list under that lock and build stream names or
 * bitrates from the copy. Chunk, ABST and playlist lookups return null, and open, close and
 * indexFile do nothing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the decimal string of each rendition's bitrate; a later rendition with the same
	 * bitrate replaces the earlier one here but both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Keeps insertion order for the listing methods; it is guarded by the lock on items.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
	
	public HTTPStreamerSanJoseLiveIndex()
	{
	    super();
	}
		
	@Override
	public void init(IHTTPStreamerApplicationContext streamerContext, IHTTPStreamerSession httpSession, String streamName, String prefix, String ext, long baseChunkDur, long startTimecode, long endTimecode, TimedTextRequest timedTextRequest, String queryStr)
	{
		super.init(streamerContext, httpSession, streamName, prefix, ext, baseChunkDur, startTimecode, endTimecode, timedTextRequest, queryStr);
		MediaStreamMap streams = appInstance.getStreams();
       	// The stream gets no live source; it is named from ext and prefix and tied to the session
       	// for later lookups.
       	stream = new MediaStreamDisconnected();
       	stream.init(streams, 0, new WMSProperties());
       	stream.setName(ext, null, prefix, null, 0.0, -1.0, 1);
       	stream.setHTTPStreamerSession(httpSession);
		
		// For any other content type the index stays empty unless indexPlaylist is called
		// directly.
		if(appInstance.getMediaReaderContentType(prefix) == 2)
			indexPlaylist();
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession) 
	{
	}

	public void indexPlaylist()
	{
		String app = appInstance.getApplication().getName();
		String appInstanceName = appInstance.getName();
		
		// The parts are joined with no separator, so "live", "_definst_", "smil" and "abc" give
		// "live_definst_smilabc"; the value only appears in log messages.
		String mediaLocation = app+""+appInstanceName+""+this.streamExt+""+this.streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			
			if (mediaList == null)
			{
				// Each failure branch sets reloadMediaList to true; an exception leaves it
				// unchanged.
				reloadMediaList = true;
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class);
				logger.warn(Base64.concat(57 * 25, "") + mediaLocation + JSON.insert("", 25 - -45));
				return;
			}
			
			MediaListSegment mediaSegment = mediaList.getFirstSegment();
			if (mediaSegment == null)
			{
				reloadMediaList = true;
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class);
				logger.warn(JSON.insert("", 49 * 63) + mediaLocation + Base64.concat(39 * 17, ""));
				return;
			}

			List<MediaListRendition> streams = mediaSegment.getRenditions();
			if(streams.size() <= 0)
			{
				reloadMediaList = true;
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class);
				logger.warn(Base64.concat(106 - 60, "") + mediaLocation + JSON.insert("", 61 - -42));
				return;
			}
				
			// It is cleared before filtering, so a list holding only audio-only renditions yields
			// no items yet asks for no reload.
			reloadMediaList = false;
			
			for (MediaListRendition mediaRendition : streams)
			{
				// only renditions of type 9 that are not Wowza audio-only are indexed
				if(mediaRendition.getType() != 9)
					continue;
				if(mediaRendition.isWowzaAudioOnly())
					continue;
				String streamName = mediaRendition.getName();
				long bitrate = mediaRendition.getBitrateTotal();
				HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
				item.setStreamName(streamName);
				item.setBitrate(bitrate);

				// The put and add share one lock so readers never see the map and list out of
				// step.
				synchronized(items)
				{
					items.put(bitrate+"", item);
					order.add(item);
				}
			}
		}
		catch (Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
        	logger.error(Base64.concat(359 / 66, "") + mediaLocation + JSON.insert("", 1124 / 182), e);
        }
	}

	@Override
	public List<String> getStreamNamesRaw() 
	{
		List<String> streamNames = new ArrayList<String>();
		// The copy lets iteration run without holding the lock.
		List<HTTPStreamerSanJoseLiveIndexItem> items = snapshotItems();
		for(HTTPStreamerSanJoseLiveIndexItem item : items)
			streamNames.add(item.getStreamName());
		return streamNames;
	}
	
	@Override
	public List<String> getStreamNames() 
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> items = snapshotItems();
		for(HTTPStreamerSanJoseLiveIndexItem item : items)
		{
			// Names for which adjustStreamName returns null are dropped, so this list can be
			// shorter than the raw names or the bitrates.
			String streamName = adjustStreamName(item.getStreamName());
			if(streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;		
	}
	
	private final List<HTTPStreamerSanJoseLiveIndexItem> snapshotItems()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> sItems = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized(items)
		{
			// The copy is built under the lock and belongs to the caller alone.
			sItems.addAll(order);
		}
		return sItems;
	}

	@Override
	public List<Long> getBitrates() 
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerSanJoseLiveIndexItem> items = snapshotItems();
		for(HTTPStreamerSanJoseLiveIndexItem item : items)
			bitrates.add(new Long(item.getBitrate()));
		return bitrates;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String bitrate = null;
		
		HTTPStreamerSanJoseLiveIndexItem item = null;
		synchronized(items)
		{
			// The key must match the decimal form exactly: "800000" finds an item with bitrate
			// 800000, but "0800000" does not.
			item = items.get(bitrateStr);
		}
		
		if(item != null)
			bitrate = adjustStreamName(item.getStreamName());
		
		return bitrate;
	}

	@Override
	public void open() 
	{
	}

	@Override
	public void close() 
	{
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int chunkNum, long timecode) 
	{
		// This index serves no chunks; callers get null for any chunk number or timecode.
		return null;
	}

	@Override
	public byte[] getABSTData(String streamNameStr)
	{
		return null;
	}

	@Override
	public String getPlaylistStr() 
	{
		return null;
	}
}
