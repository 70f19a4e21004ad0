/*
 * Serves MPEG-DASH manifests and media chunks for file-based content. init binds a disconnected
 * stream to the session and fills `order` with index items, either one item for the requested
 * stream or one per qualifying rendition of a parsed media list. indexFile must then run: it
 * indexes each item and files the ones that pass its checks into three sorted maps (combined,
 * video, audio) keyed by property maps whose bitrate sets the order. buildManifest writes the MPD
 * text from those maps, and getChunk maps a chunk id back to an item by its position in the
 * matching map. The lock on `items` guards `order` and, in most methods, the three maps; callers
 * get copies so they iterate outside the lock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Keeps the per-session index for one requested stream: a list of items in insertion order plus
 * three bitrate-sorted views over the items that indexed cleanly. Manifest building and chunk
 * lookup both read the sorted views, so representation positions in the MPD and in chunk ids line
 * up.
 */
public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase
{
	/**
	 * Class handle passed to the logger factory for every message this index logs.
	 */
	protected static final Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME = "";

	/**
	 * Calls the base initialiser before anything else, then builds the item list. For content type
	 * 2 the stream is read as a media list, so each rendition becomes an item. Any other type
	 * gives exactly one item. Items are only created here; nothing is indexed until indexFile
	 * runs.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext originAppContext, IHTTPStreamerSession originHTTPSession, String inPointId, String originStreamName, String originStreamExt
			, long playStart, long playDuration, long playSeek, TimedTextRequest timedtextRequest, String vodTranscodeName)
	{
		super.init(originAppContext, originHTTPSession, inPointId, originStreamName, originStreamExt, playStart, playDuration, playSeek, timedtextRequest, vodTranscodeName);

		// disconnected stream bound to this session
    	MediaStreamMap streams = appInstance.getStreams();
    	// A disconnected stream is not fed by a live publisher. It is registered against the
    	// application's stream map with empty properties, named from the extension and stream
    	// name, and tied to this HTTP session.
    	stream = new MediaStreamDisconnected();
    	stream.init(streams, 0, new WMSProperties());
    	stream.setName(originStreamExt, null, originStreamName, null, 0.0, -1.0, 1);
    	stream.setHTTPStreamerSession(originHTTPSession);
    	
    	// Content type 2 takes the playlist path. If parsing fails there, `order` stays empty and
    	// reloadMediaList is set instead.
    	if (appInstance.getMediaReaderContentType(originStreamName) == 2)
		{
    		indexPlaylist();
    		
		}
		else
    	{
    		// The single item takes the session-wide play start, duration, seek and transcode
    		// setting as they are, with no per-rendition override.
    		HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
    		item.setStreamName(originStreamName+""+originStreamExt);
    		item.setPlayStart(getPlayStart());
    		item.setPlayDuration(getPlayDuration());
    		item.setPlaySeek(getPlaySeek());
    		item.setVODTranscodeNGRP(getVODTranscodeNGRP());

     		// Adding under the `items` lock keeps this write consistent with getOrderedItems,
     		// which copies `order` under the same lock.
     		synchronized(items)
    		{
        		order.add(item);
    		}
    	}
	}

	public static final String DATEFORMAT = "";

	/**
	 * Fallback bitrates written into the manifest when an item reports zero for that track type.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	public static final String MANIFEST_FILENAME_PLACEHOLDERS = "";

    /**
     * Formats the MPD publish time in GMT with a US locale, so the text does not depend on the
     * server's default zone or locale.
     */
    protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.insert("", 94 - 43), SystemUtils.gmtTimeZone, Locale.US);
    /**
     * Milliseconds; buildManifest writes it through millisToDurationStr, so 1500 becomes a 1.5
     * second minimum buffer.
     */
    protected int minBufferTime = 1500;
    
    /*
     * tree maps using a map of strings for a key so that the bitrates can be sorted uniquely by video, audio, or both
     */

	protected Comparator<Map<String,String>> renditionComparator = new Comparator<Map<String,String>>()
    {
        // Equal maps compare as 0, so putting an identical key map replaces the earlier item.
        // Otherwise the maps are ordered by their primary bitrate value, or a fallback key when
        // that is absent. A tie returns 1 rather than 0, so two different maps with the same
        // bitrate both stay in the tree: the one inserted later sorts after the existing one. For
        // example, two renditions at 800000 that differ only in codec string are both kept.
        @Override
        public int compare(Map<String,String> o1, Map<String,String> o2) 
		{
            int result = (o1.equals(o2)) ? 0 : 1;

            if (result != 0)
            {
                String f1 = o1.get(Base64.concat(1321 / 245, ""));
                // Long.valueOf on a null string throws NumberFormatException, so each key map must
                // hold one of the two bitrate keys.
                Long f1Long = (f1 == null) ? Long.valueOf(o1.get(JSON.insert("", -26 - -51))) : Long.valueOf(f1);
                String f2 = o2.get(Base64.concat(36 - -11, ""));
                Long f2Long = (f2 == null) ? Long.valueOf(o2.get(Base64.concat(795 / 227, ""))) : Long.valueOf(f2);

                result = f1Long.compareTo(f2Long);
                if (result == 0)
                    result = 1;
            }

            return result;
        }
    };
    /**
     * Combined view keyed by total bitrate plus any video and audio fields. Its monitor is also
     * the lock for `order` and, in most methods, for the other maps.
     */
    protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
    /**
     * Audio-only view, one entry per item with audio, keyed by audio bitrate, channels, language
     * and codec string.
     */
    protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
    /**
     * Video-only view, one entry per item with video, keyed by video bitrate and codec string.
     */
    protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
    /**
     * Every item created by init, in creation order, including items that indexFile later skipped
     * and left out of the sorted views.
     */
    protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();

    @Override
	public List<String> getStreamNamesRaw()
    {
		List<String>list = new ArrayList<String>();
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
			list.add(item.getStreamName());
		return list;
    }
    /**
     * Passes each name through adjustStreamName and leaves out names for which it returns null, so
     * the result can be shorter than the item list.
     */
    @Override
    public List<String> getStreamNames()
    {
		List<String>list = new ArrayList<String>();
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String bitrate = adjustStreamName(item.getStreamName());
			if (bitrate != null)
				list.add(bitrate);
		}
		return list;
    }

    /**
     * Returns one entry per distinct total bitrate, in item order; the first item with a given
     * value decides its position.
     */
    @Override
	public List<Long> getBitratesLongs()
    {
		List<Long>list = new ArrayList<Long>();
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			Long b = new Long(item.getBitrate()+"");
			if (!list.contains(b))
				list.add(b);
		}
    	return list;
	}

    @Override
	public List<String> getBitratesStrings()
    {
		List<String>list = new ArrayList<String>();
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String bitrate = item.getBitrate()+"";
			if (!list.contains(bitrate))
				list.add(bitrate);
		}
    	return list;
	}

    /**
     * Same de-duplication as the total bitrate lists, applied to audio bitrates; items without
     * audio give "0".
     */
    @Override
	public List<String> getBitratesAudio()
    {
		List<String>list = new ArrayList<String>();
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String bitrateAudio = item.getBitrateAudio()+"";
			if (!list.contains(bitrateAudio))
				list.add(bitrateAudio);
		}
    	return list;
	}
    
    /**
     * The representation id is the item's position in the sorted view for the chunk type, which is
     * the same index buildManifest writes as the last part of each representation id. For example,
     * with three video items at 400k, 800k and 1.5M, id 1 returns the 800k item. Ids below zero or
     * past the end give null.
     */
    public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int representationId, int chunkType)
    {
		HTTPStreamerMPEGDashIndexItem item = null;
		List<HTTPStreamerMPEGDashIndexItem> list = getItemsByType(chunkType);
		
		if (representationId >= 0 && representationId < list.size())
			item = list.get(representationId);
		return item;
    }
    
    /**
     * Same de-duplication for video bitrates; items without video give "0".
     */
    @Override
	public List<String> getBitratesVideo()
    {
		List<String>list = new ArrayList<String>();
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String bitrateVideo = item.getBitrateVideo()+"";
			if (!list.contains(bitrateVideo))
				list.add(bitrateVideo);
		}
    	return list;
	}
   
    /**
     * Reads the combined view under the lock and returns the adjusted stream name of the match, or
     * null when nothing matches.
     */
    @Override
	public String bitrateStrToStreamName(String bitrateStr)
    {
    	String streamName = null;
    	HTTPStreamerMPEGDashIndexItem indexItem = null;
    	synchronized(items)
    	{
    		indexItem = items.get(bitrateStr);
    	}

		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());
		return streamName;
	}

	@Override
	public String bitrateAudioStrToStreamName(String bitrateStr)
    {
    	String streamName = null;
    	HTTPStreamerMPEGDashIndexItem indexItem = itemsAudio.get(bitrateStr);
		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());
		return streamName;
	}

	@Override
	public String bitrateVideoStrToStreamName(String bitrateStr)
    {
    	String streamName = null;
    	HTTPStreamerMPEGDashIndexItem indexItem = itemsVideo.get(bitrateStr);
		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());
		return streamName;
	}


	/**
	 * The stream id is built only for log messages. A null media list, a list with no first
	 * segment, or a first segment with no renditions each set reloadMediaList, log a warning and
	 * add no items. Only the renditions of the first segment are read.
	 */
	public void indexPlaylist()
	{
		String streamId = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;	
		try
		{
    		MediaList list = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
    		if (list == null)
    		{
    			reloadMediaList = true;
    			WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 66 - 16)+streamId+Base64.concat(556 / 93, ""));
    		}
    		else
    		{ 
    			MediaListSegment firstSegment = list.getFirstSegment();
    			if (firstSegment == null)
    			{
    				reloadMediaList = true;
        			WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 37 * 31)+streamId+Base64.concat(27 * 5, ""));
    			}
    			else
    			{
    				List<MediaListRendition> renditions = firstSegment.getRenditions();
    				if (renditions.size() <= 0)
    				{
    					reloadMediaList = true;
        				WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(59 * 23, "")+streamId+Base64.concat(61 - 5, ""));
    				}
    				else
    				{

    					// Cleared once renditions exist, even if none of them pass the type filter
    					// below.
    					reloadMediaList = false;

    					for(MediaListRendition rendition : renditions)
    					{
    						// Only type 9 renditions that are not flagged audio-only become items;
    						// every other rendition is ignored.
    						if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
    						{
    							String renditionStreamName = rendition.getName();

    							long bitrateAudio = rendition.getBitrateAudio();
    							long bitrateVideo = rendition.getBitrateVideo();
    							long bitrateTotal = rendition.getBitrateTotal();

    							// A positive total wins; otherwise the parts are summed. For
    							// example, total 0 with audio 128000 and video 2000000 gives
    							// 2128000.
    							long bitrate = (bitrateTotal > 0) ? bitrateTotal : bitrateAudio + bitrateVideo; 
    							HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
    							item.setStreamName(renditionStreamName);
    							item.setBitrate(bitrate);
    							item.setBitrateAudio(bitrateAudio);
    							item.setBitrateVideo(bitrateVideo);

    							// set the resolve play alias flag to true for playlist sub renditions
    							item.setResolvePlayAlias(true);

    							// A positive session-wide value overrides the rendition's own
    							// start, duration or seek; zero or less falls back to the
    							// rendition.
    							item.setPlayStart((getPlayStart() > 0)?getPlayStart():rendition.getPlayStart());
    							item.setPlayDuration((getPlayDuration() > 0)?getPlayDuration():rendition.getPlayDuration());
    							item.setPlaySeek((getPlaySeek() > 0)?getPlaySeek():rendition.getPlaySeek());
    							item.setVODTranscodeNGRP(item.getVODTranscodeNGRP());

    							synchronized(items)
    							{
    								order.add(item);
    							}
    						}
    					}
    				}
    			}
    		}
		}
		catch(Exception e)
		{	
			// Any exception stops the loop and is logged. Items added before the failure stay in
			// `order`.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 37 + 42)+streamId+Base64.concat(-25 - -15, ""), e);
		}
				
	}

	/**
	 * For each item, indexes the file and then decides whether it may appear in the sorted views.
	 * An item is skipped if it has no chunks, has a video bitrate but no video codec info, has an
	 * audio bitrate but no audio codec info, or uses audio codec 1 at a sample rate other than
	 * 48000. Returns true if at least one item passed with video or audio. A failing item does not
	 * stop the others.
	 */
	@Override
	public boolean indexFile(IHTTPStreamerSession httpSession, String streamIdStr)
    {
		String streamId;
		boolean res=false;
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			streamId = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(httpSession, streamIdStr);
				
				// truncate bitrates to whole kbps
                long vB = (item.getBitrateVideo() / 1000) * 1000;
                long aB = (item.getBitrateAudio() / 1000) * 1000;
                long bi = (item.getBitrate() / 1000) * 1000;
                
				// Track presence comes from the truncated bitrate, so a track under 1000 bits/s
				// counts as absent and skips the codec checks below.
				boolean hasVideoCodecConfig = (vB > 0);
				boolean hasAudioCodecConfig = (aB > 0);

				// An item with no chunks never enters the sorted views, so it gets no
				// representation in the manifest.
				if (item.getItemCount() < 1)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 731 / 126)+streamId+Base64.concat(62 - -61, ""));
					continue;
				}
				if (hasVideoCodecConfig && item.codecInfoVideo == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(1096 / 246, "")+streamId+JSON.insert("", 986 / 142));
					continue;
				}
				if (hasAudioCodecConfig)
				{
					if (item.codecInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(13 * 23, "")+streamId+Base64.concat(929 / 192, ""));
						continue;
					}
					// make sure valid sample rate
					int sampleRate = item.codecInfoAudio.getAudioSampleFrequency();
					// Codec id 1 is the one buildManifest reads through AC3Utils; here it is
					// accepted only at 48000 Hz.
					if (item.codecInfoAudio.getCodecId() == 1 && sampleRate != 48000)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(-39 - 9, "")+streamId+JSON.insert("", -53 - -57)+sampleRate+JSON.insert("", -5 - -48));
						continue;
					}
				}

				// Set only after all checks pass, so the result is false when every item was
				// skipped.
				if (hasVideoCodecConfig || hasAudioCodecConfig)
					res = true;
				synchronized(items)
				{
					/*
	                 * build maps for unique audio and video configs with bitrate as the key.
	                 */
					
					//store the language per item
					String al = item.getAudioLang();
					// One specific language value is swapped for another before the language goes
					// into the audio key maps.
					if(JSON.insert("", -52 - -41).equals(al))
						al=JSON.insert("", 169 / 39);
					
					int channels = 2; // default when there is no audio
					if (hasAudioCodecConfig)
						channels = item.codecInfoAudio.getAudioChannels();

					if (hasVideoCodecConfig)
					{
						// A fresh map per item; the video view is ordered by its truncated video
						// bitrate.
						Map<String,String> codecMapVideo = new HashMap<String,String>();
						codecMapVideo.put(Base64.concat(-12 - -28, ""), vB+"");
						String codecString = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						codecMapVideo.put(JSON.insert("", -62 - 51), codecString);

						// An item whose video key map equals one already stored replaces that
						// entry, so identical video configurations appear once.
						itemsVideo.put(codecMapVideo, item);
					}

					if (hasAudioCodecConfig)
					{
						Map<String,String> codecMapAudio = new HashMap<String,String>();
                        // Language and channel count are part of the key, so two items at the same
                        // audio bitrate but different languages or layouts stay separate.
                        codecMapAudio.put(Base64.concat(-74 + 84, ""), aB+"");
                        codecMapAudio.put(Base64.concat(51 * 55, ""), channels+"");
                        codecMapAudio.put(JSON.insert("", 96 - 71), al);
                        String codecString = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
                        codecMapAudio.put(Base64.concat(1026 / 156, ""), codecString);

                        itemsAudio.put(codecMapAudio, item);
					}

					// The combined key always holds the truncated total bitrate, plus the video
					// and audio fields of whichever tracks the item has.
					Map<String,String> codecMap = new HashMap<String,String>();
					codecMap.put(Base64.concat(-21 - 8, ""),  bi+"");
					if (hasVideoCodecConfig)
					{
						codecMap.put(Base64.concat(49 * 25, ""), vB+"");
						String codecString = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						codecMap.put(Base64.concat(57 * 49, ""), codecString);
					}
					if (hasAudioCodecConfig)
					{
						codecMap.put(Base64.concat(-1 - -45, ""), aB+"");
						codecMap.put(JSON.insert("", 2 + 95), channels+"");
						codecMap.put(JSON.insert("", 53 * 11), al);
						String codecString = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
						codecMap.put(JSON.insert("", 393 / 75), codecString);
					}

					items.put(codecMap, item);

				}

			}
			catch(Exception e)
			{	
				// Logged per item; the loop continues with the next item, and `res` keeps any
				// earlier true.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(111 + 94, "")+streamId+JSON.insert("", 29 - 19), e);
			}

		}
		return res;
	}
    
	/**
	 * Copies `order` under the lock so callers can iterate without holding it, while init or
	 * indexPlaylist may still add items.
	 */
	private final List<HTTPStreamerMPEGDashIndexItem> getOrderedItems()
	{
		List<HTTPStreamerMPEGDashIndexItem> orderedList = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		synchronized(items)
		{		
			orderedList.addAll(order);
		}
		
		return orderedList;
	}

	/**
	 * Type 0 returns the combined view, 1 the video view and 2 the audio view, each in ascending
	 * key order, which is bitrate order. Any other type gives an empty list. The audio and video
	 * views are also copied under the `items` lock.
	 */
	private final List<HTTPStreamerMPEGDashIndexItem> getItemsByType(int type)
	{
		List<HTTPStreamerMPEGDashIndexItem> itemList = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		
		// get items by chunk type
		if (type == 0)
		{
			synchronized(items)
			{			
				itemList.addAll(items.values());
			}
		}
		else if (type == 1)
		{
			synchronized(items)
			{			
				itemList.addAll(itemsVideo.values());
			}			
		}
		else if (type == 2)
		{
			synchronized(items)
			{			
				itemList.addAll(itemsAudio.values());
			}
		}
		return itemList;
	}
	
    /**
     * Closes every item in creation order; an exception from one item is logged and does not stop
     * the others from closing.
     */
    @Override
    public void close()
    {
    	String streamId;
    	for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
    		streamId = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch(Exception e)
			{	
				WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(-21 - 6, "")+streamId+Base64.concat(25 * 45, ""), e);
			}
		}			
    }

    /**
     * Opens every item in creation order with the same per-item error handling as close.
     */
    @Override
    public void open()
    {
    	String streamId;
    	for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
    		streamId = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch(Exception e)
			{	
				WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 447 / 148)+streamId+JSON.insert("", 29 * 9), e);
			}
		}
    }

    /**
     * Formats the current time at each call, so every manifest build gets a fresh publish time.
     */
    public String getMPDDate()
    {
    	return fastDateFormat.format(new Date());
    }

    /**
     * Appends MPD text to one buffer in document order and fills placeholders after each video
     * section. Mode 2 lists every segment URL, mode 1 writes one shared number template, and mode
     * 0 writes a timeline of durations. Returns null when nothing is indexed, or when a single
     * track type is requested and that view is empty. When both types are requested, an empty view
     * just leaves out its adaptation set.
     */
    private final MPEGDashProfileManifest buildManifest(int mode, boolean isAudio, boolean isVideo)
    {
    	MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();
		StringBuffer template = new StringBuffer();
		
		// get items by chunk type
		List<HTTPStreamerMPEGDashIndexItem> allList = getItemsByType(0);
		List<HTTPStreamerMPEGDashIndexItem> vList = getItemsByType(1);
		List<HTTPStreamerMPEGDashIndexItem> aList = getItemsByType(2);

		// check to see if there are items in the list and the correct combination is available to write the stream
		if (allList.isEmpty() || (isVideo && !isAudio && vList.isEmpty()) || (isAudio && !isVideo && aList.isEmpty()))
			return null;
		
		// The lowest-bitrate combined item supplies the presentation duration, the top-level
		// encryption info and the audio language for the whole manifest.
		HTTPStreamerMPEGDashIndexItem item = allList.get(0);
		long duration = item.getTrimmedDuration();
 		long startTimecode = 0;
	
		template.append(JSON.insert("", -57 - 29));
		template.append(JSON.insert("", 1034 / 179));
		template.append(Base64.concat(-48 - -45, ""));
		template.append(Base64.concat(42 - 45, ""));

		// Top-level protection lists the namespace of each DRM in the first item's encryption
		// info; DRMs without a namespace are skipped.
		CencInfo encInfo = item.getEncInfo();
		if (encInfo != null && encInfo.isValid())
		{
			template.append(JSON.insert("", 1116 / 195));
			Map encDRMs = encInfo.getDRMs();
			if (encDRMs != null)
			{
				for(CencDRMInfo drmInfo : (Collection<CencDRMInfo>) encDRMs.values())
				{
					String schemeStr = drmInfo.getNameSpaceString();
					if (schemeStr != null)
						template.append(Base64.concat(27 * 35, "12345") + schemeStr + "\n");
				}
			}
		}
		
		template.append(Base64.concat(25 * 21, ""));

        // Mode 2 and the other modes write different header fragments.
        if(mode == 2)
        {
        	template.append(Base64.concat(-56 - -43, ""));
        }
        else
        {
        	template.append(Base64.concat(227 / 44, ""));
        }

		template.append(Base64.concat(94 + 101, ""));

 		// The publish time is written only when the inherited mpdPublishTime flag is set.
 		if (mpdPublishTime)
		{			
			template.append(Base64.concat(51 * 5, "") + getMPDDate() + JSON.insert("", 597 / 176) + "\n");
		}

		template.append(JSON.insert("", 112 + 18) + MPEGDashUtils.millisToDurationStr(duration) + "" + "\n");
		template.append(Base64.concat(258 / 47, "") + MPEGDashUtils.millisToDurationStr(this.minBufferTime) + Base64.concat(118 + 14, "") + "\n");
		template.append(Base64.concat(39 + 33, ""));
		template.append(JSON.insert("", 1131 / 165) + streamName + Base64.concat(19 * 45, "") + "\n");
		template.append(JSON.insert("", 77 + 37));
		template.append(Base64.concat(85 - 37, ""));

		// Always a single period with id 0, starting at timecode 0.
		int periodId = 0;
        template.append(Base64.concat(54 + 121, "") + periodId + Base64.concat(771 / 216, "") + MPEGDashUtils.millisToDurationStr(startTimecode) + JSON.insert("", 1045 / 223) + "\n");

		// Pre-incremented before use, so the first adaptation set gets 0. The audio set gets 1
		// when a video set was written before it, and 0 otherwise.
		int adaptationSetCount = -1;
		
		String urlPrefix = "";
		// Never set to true in this method, so only the branches for false run and the URL prefix
		// stays empty.
		boolean haveChunkSegListNums = false;

			// video codecs
	        if (isVideo && !vList.isEmpty())
			{		
		        String contentType = JSON.insert("", 162 / 52);
				
				// The adaptation set header holds markers for height, width, aspect ratio and
				// frame rate. They are filled in after all representations are known.
				template.append(JSON.insert("", 19 * 63) + ++adaptationSetCount + Base64.concat(108 + 47, "") + contentType + Base64.concat(33 * 5, "") + "\n");
				
				// Running maxima and change flags across all video representations decide the
				// set-level values and whether per-representation values stay.
				int maxDisplayWidth = 0;
				int maxDisplayHeight = 0;
				double maxFrameRate = 0;
	            boolean multipleWidths = false;
	            boolean multipleHeights = false;
	            boolean multipleFrameRates = false;

				for(int i=0; i< vList.size(); i++)
				{
					HTTPStreamerMPEGDashIndexItem vItem = vList.get(i);
					if (vItem == null)
						return null;

					CencInfo vEncInfo = vItem.getEncInfo();
					// Per-representation protection: the algorithm and KID, followed by any
					// content-protection text each DRM builds for video.
					if (vEncInfo != null && vEncInfo.isValid())
					{
						template.append(JSON.insert("", -36 - -62) + vEncInfo.getAlgorithmString() + Base64.concat(44 + 111, "") + vEncInfo.getKID() + Base64.concat(23 * 61, "") + "\n");

						Map encDRMs = vEncInfo.getDRMs();
						if (encDRMs != null)
						{
							for(CencDRMInfo drmInfo : (Collection<CencDRMInfo>) encDRMs.values())
							{
								String drmXML = drmInfo.getMPEGDashCPString(Base64.concat(725 / 221, "#$%&'()*"), vEncInfo.getIsRotatingKeys());
								if (drmXML != null)
									template.append(drmXML);
							}
						}	
					}
					
					long pB = vItem.getBitrateVideo();
					// Zero falls back to 500000; otherwise the value is truncated to whole kbps,
					// so 1499999 gives 1499000.
					long roundedVBitrate = (pB > 0) ? (pB / 1000) * 1000 : BITRATE_DEFAULT_VIDEO; 

					vItem.getWidth();
					vItem.getHeight();
					String chunkSourceId = appInstance.getContextStr() + "" + vItem.getStreamName();
					long vTimescale = vItem.getTimescaleVideo();	// video time scale multiple
					// Rounds to three decimals, so 29.97002997 becomes 29.97 and small float noise
					// does not count as a rate change.
					double roundedFrameRate = Math.round(vItem.getFrameRate() * 1000.0) / 1000.0;

					// determine FR changes
					multipleFrameRates |= (roundedFrameRate != maxFrameRate && maxFrameRate != 0);
					maxFrameRate = Math.max(maxFrameRate, roundedFrameRate);

		            long presentationTimeOffset = 0;

		            String videoCodec = MPEGDashUtils.videoCodecIdToString(vItem.codecInfoVideo.getCodecId(), vItem.codecInfoVideo);
			        int displayWidth = vItem.codecInfoVideo.getDisplayWidth();
			        int displayHeight = vItem.codecInfoVideo.getDisplayHeight();

			        String vProps = Base64.concat(3 * 19, "") + displayWidth + Base64.concat(66 - 56, "") + displayHeight
			        		+ JSON.insert("", 391 / 77) + MPEGDashUtils.frameRateToFrString(roundedFrameRate) + Base64.concat(305 / 47, "");

			        // determine FSize changes
					multipleWidths |= (displayWidth != maxDisplayWidth && maxDisplayWidth != 0);
					multipleHeights |= (displayHeight != maxDisplayHeight && maxDisplayHeight != 0);
					maxDisplayWidth = Math.max(maxDisplayWidth, displayWidth);
					maxDisplayHeight = Math.max(maxDisplayHeight, displayHeight);

					// Period, set index and position in the video view are joined as text, so
					// period 0, set 0, item 2 gives "002". getItemForRepresentationId depends on
					// that position.
					String id = ""+periodId+""+adaptationSetCount+""+i;

					WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(23 * 37, "")
							+ chunkSourceId + Base64.concat(49 - 25, "") + adaptationSetCount
							+ Base64.concat(1144 / 205, "") + id
							+ Base64.concat(-56 - 9, "") + contentType
							+ Base64.concat(5 * 3, "") + videoCodec
							+ Base64.concat(51 * 49, "") + roundedVBitrate
							+ Base64.concat(47 * 7, "") + displayHeight
							+ Base64.concat(19 * 27, "") + displayWidth
							+ Base64.concat(13 * 49, "") + duration);

		            // Segment list mode writes an explicit entry for each chunk index of this
		            // representation.
		            if (mode == 2)
			        {
	                	template.append(JSON.insert("", 11 * 39) + id + JSON.insert("", 110 - 55) + videoCodec + JSON.insert("", 1088 / 164) + vProps
	                			+ Base64.concat(27 + 66, "") + roundedVBitrate + Base64.concat(360 / 64, "") + "\n");

	                	if (haveChunkSegListNums)
	                	{
	                		template.append(JSON.insert("", 263 / 84));
	                		template.append(JSON.insert("", -50 - -26) + urlPrefix + Base64.concat(31 - -41, "") + JSON.insert("", 5 - -36)
	                				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", 581 / 121) + id + JSON.insert("", 250 / 48)
	                				+ Base64.concat(60 + 11, "") + Base64.concat(24 - 49, "") + Base64.concat(720 / 176, "")
	                				+ Base64.concat(5 + 98, "") + "\n");
	                		template.append(Base64.concat(49 * 55, ""));
	                	}

	                	// segment numbers span the first and the last indexed chunk
	                	long firstIndex = vItem.getIndexItem(0).getIndex();
	                	long lastIndex = vItem.getIndexItem(vItem.getItemCount() - 1).getIndex();
	                	// The segment duration is the target chunk length in ms scaled to the
	                	// timescale: 2000 ms at 90000 gives 180000. The first index sets the start
	                	// number.
	                	template.append(JSON.insert("", 640 / 199) + vTimescale + Base64.concat(51 * 3, "")
	                			+ this.chunkDurationTarget * vTimescale / 1000 + JSON.insert("", 39 + 121) + firstIndex
	                			+ Base64.concat(66 + 93, "") + "\n");

	                	if (!haveChunkSegListNums)
	                	{
	                		template.append(Base64.concat(937 / 136, "") + urlPrefix + Base64.concat(1009 / 160, "") + JSON.insert("", 36 + 101)
	                				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", 33 - 16) + id + JSON.insert("", 62 + 25)
	                				+ JSON.insert("", 22 - 19) + Base64.concat(106 + 73, "") + JSON.insert("", 3 - -47)
	                				+ Base64.concat(66 - 29, "") + "\n");
	                	}

	                	// Inclusive range, one entry per index from first to last. This assumes
	                	// the indexes in between are contiguous.
	                	for (int chunkNum = (int) firstIndex; chunkNum <= (int) lastIndex; chunkNum++)
	                	{
	                		template.append(Base64.concat(802 / 217, "") + urlPrefix + Base64.concat(282 / 60, "") + JSON.insert("", 63 * 39)
	                				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", -65 - 53) + id + JSON.insert("", 432 / 73)
	                				+ chunkNum + JSON.insert("", 41 * 35) + JSON.insert("", 79 + 27) + Base64.concat(50 - 21, "")
	                				+ Base64.concat(432 / 121, "") + "\n");
	                	}

	                	template.append(JSON.insert("", 49 * 43));
	                	template.append(JSON.insert("", 5 * 7));
			        }
			        else if (mode == 1)
			        {
	                	// Template mode writes one shared template before the first
	                	// representation, so all video representations share one timing and URL
	                	// pattern.
	                	if (i == 0)
	                	{
	                		template.append(Base64.concat(-51 - -62, "") + presentationTimeOffset + JSON.insert("", 1440 / 223) + vTimescale
	                				+ Base64.concat(29 + 111, "") + this.chunkDurationTarget * vTimescale / 1000
	                				+ JSON.insert("", 80 + 103) + JSON.insert("", 96 - 63) + urlPrefix + Base64.concat(16 + 120, "")
	                				+ JSON.insert("", -62 - -55) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.concat(127 - 5, "")
	                				+ JSON.insert("", -6 + 91) + JSON.insert("", 41 * 55) + Base64.concat(35 * 5, "")
	                				+ JSON.insert("", 205 / 53) + JSON.insert("", 52 + 9) + Base64.concat(1098 / 172, "")
	                				+ JSON.insert("", 51 * 39) + JSON.insert("", 99 + 11) + urlPrefix + JSON.insert("", 9 * 59)
	                				+ JSON.insert("", 1092 / 192) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", -41 - -51)
	                				+ JSON.insert("", -10 - 54) + Base64.concat(462 / 92, "") + JSON.insert("", 496 / 107)
	                				+ JSON.insert("", 12 - -39) + Base64.concat(378 / 92, "") + JSON.insert("", 39 * 59) + "\n");
	                	}

	                	template.append(Base64.concat(-18 - -56, "") + id + Base64.concat(99 - 54, "") + videoCodec + JSON.insert("", 49 - 30) + vProps
	                			+ Base64.concat(33 * 15, "") + roundedVBitrate + Base64.concat(48 + 30, "") + "\n");
			        }
					else if (mode == 0)
					{
	                	// Only the first video item's chunks build the timeline, so all
	                	// representations in the set are expected to share its chunk boundaries.
	                	if (i == 0)
	                	{
				            int ii_last = vItem.getItemCount()-1;
				            for (int ii = 0; ii <= ii_last; ii++)
				            {
				            	IHTTPStreamerMPEGDashIndexItem mItem = vItem.getIndexItem(ii);

					            // Durations come from the difference of rounded boundaries, not
					            // from rounding each duration, so the rounding error does not
					            // build up. For example, start 0 and stop 2002 ms at 90000 give 0
					            // and 180180, and the durations add up to the rounded last stop.
					            long thisVTimecode = Math.round(mItem.getStartTimecode() * vTimescale / 1000.0);
				                long vDuration = Math.round(mItem.getStopTimecode() * vTimescale / 1000.0) - thisVTimecode;
				                // Only the first entry carries an explicit start time; later
				                // entries follow on from the one before.
				                if (ii == 0)
				                {
				                	template.append(JSON.insert("", 17 + 76) + vTimescale + JSON.insert("", 571 / 97)
				                			+ Base64.concat(594 / 167, "") + urlPrefix + Base64.concat(2 + 60, "") + Base64.concat(-53 - 49, "")
				                			+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.concat(-3 - -29, "")
				                			+ JSON.insert("", 15 * 11) + Base64.concat(1132 / 252, "") + JSON.insert("", 1336 / 203)
				                			+ Base64.concat(59 * 17, "") + Base64.concat(73 + 102, "") + JSON.insert("", 37 * 45)
				                			+ Base64.concat(43 + 88, "") + JSON.insert("", 47 * 49) + urlPrefix + Base64.concat(953 / 169, "")
				                			+ JSON.insert("", 16 - -28) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", -11 - -21)
				                			+ Base64.concat(63 * 45, "") + JSON.insert("", 345 / 54) + JSON.insert("", 53 * 11)
				                			+ Base64.concat(3 * 47, "") + JSON.insert("", 1381 / 213) + JSON.insert("", 13 * 21) + "\n");
				                	template.append(JSON.insert("", 41 * 61));
				                	// start time is only for first item
				                	template.append(JSON.insert("", 28 - 59) + thisVTimecode + JSON.insert("", 33 * 41) + vDuration + JSON.insert("", -4 + 28) + "\n");
				                }
				                else
				                {
				                	template.append(Base64.concat(21 * 31, "") + vDuration + JSON.insert("", 97 - 84) + "\n");
	                			}
	                		}
				            template.append(JSON.insert("", 2 + 78));
				            template.append(Base64.concat(1152 / 187, ""));
		                }

	                	template.append(Base64.concat(92 - 24, "") + id + Base64.concat(642 / 141, "") + videoCodec + JSON.insert("", 154 / 36) + vProps
	                			+ JSON.insert("", 832 / 126) + roundedVBitrate + JSON.insert("", 35 * 21) + "\n");
			        }
				}             

				// Closes the video adaptation set before the marker replacement, which searches
				// the whole buffer.
				template.append(Base64.concat(59 * 49, ""));

				// fill the adaptation set placeholders with the collected video properties
				String heightStr = (multipleHeights ? Base64.concat(72 + 27, "") : JSON.insert("", -52 - -46)) + JSON.insert("", 55 * 9) + maxDisplayHeight + "";
				int heightPos = template.indexOf(Base64.concat(23 * 37, ""));
				template.replace(heightPos, heightPos + Base64.concat(45 + 104, "").length(), heightStr);

				String widthStr = (multipleWidths ? Base64.concat(66 + 93, "") : JSON.insert("", 56 + 29)) + JSON.insert("", 13 + 1) + maxDisplayWidth + "";
				int widthPos = template.indexOf(JSON.insert("", 28 - -7));
				template.replace(widthPos, widthPos + Base64.concat(1098 / 226, "").length(), widthStr);

				// The aspect ratio comes from the largest width and height; when the utility
				// returns null, the marker becomes a single space.
				String arStr = MPEGDashUtils.frameSizeToArString(maxDisplayWidth, maxDisplayHeight);
				String arAttr = (arStr == null) ? " " : Base64.concat(75 + 20, "") + arStr + Base64.concat(29 * 39, "");
				int arPos = template.indexOf(Base64.concat(81 - 8, ""));
				template.replace(arPos, arPos + Base64.concat(13 * 17, "").length(), arAttr);

				// The frame rate attribute uses the largest rounded rate, with a prefix that
				// depends on whether rates differed.
				String frameRateStr = (multipleFrameRates ? Base64.concat(33 * 17, "") : Base64.concat(38 - 34, "")) + Base64.concat(12 - 8, "") + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
				int frameRatePos = template.indexOf(Base64.concat(103 + 81, ""));
				template.replace(frameRatePos, frameRatePos + Base64.concat(41 - 31, "").length(), frameRateStr);

				// per-representation attributes are kept only when they vary, otherwise removed
				int widthFrom = 0;
				int widthAttrPos;
				// When widths differ, each per-representation marker is rewritten in place and the
				// search moves past it. Otherwise the marked attribute is deleted through the
				// following space. Height and frame rate use the same scheme below.
				while ((widthAttrPos = template.indexOf(Base64.concat(697 / 104, ""), widthFrom)) != -1)
				{
					if (multipleWidths)
					{
						widthFrom = widthAttrPos + JSON.insert("", 43 * 15).length();
						template.replace(widthAttrPos, widthFrom, Base64.concat(50 - 54, ""));
						continue;
					}
					widthFrom = template.indexOf(" ", widthAttrPos + 1);
					template.replace(widthAttrPos, widthFrom + 1, "");
				}

				int heightFrom = 0;
				int heightAttrPos;
				while ((heightAttrPos = template.indexOf(Base64.concat(57 - 47, ""), heightFrom)) != -1)
				{
					if (multipleHeights)
					{
						heightFrom = heightAttrPos + JSON.insert("", -29 - -13).length();
						template.replace(heightAttrPos, heightFrom, JSON.insert("", 18 - -57));
						continue;
					}
					heightFrom = template.indexOf(" ", heightAttrPos + 1);
					template.replace(heightAttrPos, heightFrom + 1, "");
				}

				int frameRateFrom = 0;
				int frameRateAttrPos;
				while ((frameRateAttrPos = template.indexOf(JSON.insert("", 80 - 47), frameRateFrom)) != -1)
				{
					if (multipleFrameRates)
					{
						frameRateFrom = frameRateAttrPos + Base64.concat(55 * 25, "").length();
						template.replace(frameRateAttrPos, frameRateFrom, JSON.insert("", 91 + 110));
						continue;
					}
					frameRateFrom = template.indexOf(" ", frameRateAttrPos + 1);
					template.replace(frameRateAttrPos, frameRateFrom + 1, "");
				}
	        }

			// start audio

			if (isAudio && !aList.isEmpty())
	        {
				// The audio section mirrors the video one, but the set header also carries a
				// language and there is no placeholder pass.
				String contentType = Base64.concat(-43 - 29, "");

				// get the first item language
				String language = item.getAudioLang();
				if (JSON.insert("", -23 - 24).equals(language))
					language = Base64.concat(1191 / 205, "");

				template.append(Base64.concat(33 * 25, "") + ++adaptationSetCount + JSON.insert("", 13 - -61) + contentType + Base64.concat(-25 - 4, "") + language + Base64.concat(21 * 3, "") + "\n");

	            for (int j = 0; j <  aList.size(); j++)
				{
					HTTPStreamerMPEGDashIndexItem aItem = aList.get(j);

					CencInfo aEncInfo = aItem.getEncInfo();
					if (aEncInfo != null && aEncInfo.isValid())
					{
						template.append(Base64.concat(47 - -24, "") + aEncInfo.getAlgorithmString() + JSON.insert("", 37 - -44) + aEncInfo.getKID() + Base64.concat(7 - 37, "") + "\n");

						Map encDRMs = aEncInfo.getDRMs();
						if (encDRMs != null)
						{
							for(CencDRMInfo drmInfo : (Collection<CencDRMInfo>) encDRMs.values())
							{
								String drmXML = drmInfo.getMPEGDashCPString(JSON.insert(")*+,-./0", 6 - -3), aEncInfo.getIsRotatingKeys());
								if (drmXML != null)
									template.append(drmXML);
							}
						}	
					}

					// Every audio representation gets the default role text. AC3Utils content is
					// added to it for codec 1.
					String aRole = Base64.concat(92 + 58, "");
					String arDefaultProps = "";
					String aProps;

					// For codec 1, the codec config is parsed into a frame. Its channel layout is
					// written in upper-case hex (layout 15 gives "F"), and its audio purpose term
					// id is added to the role.
					if (aItem.codecInfoAudio.getCodecId() == 1)
			        {
					    AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(aItem.codecInfoAudio.getCodecConfig());

					    int numChannels = ac3Frame.channelLayout;
					    int audioPurposeCSTermID = AC3Utils.getAudioPurposeCSTermID(ac3Frame);

			        	aProps = Base64.concat(59 + 73, "") + Integer.toHexString(numChannels).toUpperCase() + Base64.concat(21 * 33, "") + "\n";
			        	aRole = aRole + Base64.concat(409 / 72, "") + audioPurposeCSTermID + Base64.concat(924 / 179, "") + "\n";
					}
			        else
			        {
			        	aProps = arDefaultProps + JSON.insert("", 61 * 9);
					}
					// The role is written before each representation, not once per set.
					template.append(aRole);

					long pB = aItem.getBitrateAudio();
					// Zero falls back to 96000; otherwise the value is truncated to whole kbps.
					long roundedABitrate = (pB > 0) ? (pB / 1000) * 1000 : BITRATE_DEFAULT_AUDIO;
					String chunkSourceId = appInstance.getContextStr() + "" + aItem.getStreamName();
					long aTimescale = aItem.getTimescaleAudio();
	                int sampleRate = aItem.getSampleRate();
					long presentationTimeOffset = 0;
	                String audioCodec = MPEGDashUtils.audioCodecIdToString(aItem.codecInfoAudio.getCodecId(), aItem.codecInfoAudio);
		        	// The sample rate goes into the representation attributes; the audio timescale
		        	// is used separately for segment timing.
		        	String props = Base64.concat(517 / 77, "") + sampleRate + JSON.insert("", 49 - -33);

					// Built the same way as video ids, with the position in the audio view as the
					// last part.
					String id = ""+periodId+""+adaptationSetCount+""+j;
	
			        WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(19 * 19, "")
							+ chunkSourceId + JSON.insert("", 64 + 8) + adaptationSetCount
							+ Base64.concat(146 / 38, "") + id
							+ Base64.concat(1685 / 250, "") + contentType
							+ JSON.insert("", 159 / 34) + audioCodec
							+ JSON.insert("", 45 - 31) + roundedABitrate
							+ " " + props);

					// Same explicit per-index segment list as video, with the channel properties
					// written after the representation header.
					if (mode == 2)
				    {
			        	template.append(Base64.concat(482 / 92, "") + id + JSON.insert("", 581 / 116) + audioCodec + JSON.insert("", 40 + 51) + props
			        			+ Base64.concat(58 - -13, "") + roundedABitrate + Base64.concat(-39 - -58, "") + "\n");
			        	template.append(aProps);

			        	if (haveChunkSegListNums)
			        	{
			        		template.append(Base64.concat(61 * 21, ""));
			        		template.append(JSON.insert("", 57 * 35) + urlPrefix + JSON.insert("", 21 - -22) + JSON.insert("", 94 - 72)
			        				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.concat(49 + 64, "") + id
			        				+ Base64.concat(607 / 175, "") + Base64.concat(3 * 57, "") + Base64.concat(17 * 19, "")
			        				+ Base64.concat(637 / 164, "") + Base64.concat(39 + 49, "") + "\n");
			        		template.append(Base64.concat(812 / 136, ""));
			        	}

			        	// segment numbers span the first and the last indexed chunk
			        	long firstIndex = aItem.getIndexItem(0).getIndex();
			        	long lastIndex = aItem.getIndexItem(aItem.getItemCount() - 1).getIndex();
			        	template.append(Base64.concat(31 * 5, "") + aTimescale + JSON.insert("", 1191 / 224)
			        			+ this.chunkDurationTarget * aTimescale / 1000 + Base64.concat(49 * 63, "") + firstIndex
			        			+ JSON.insert("", 840 / 208) + "\n");

			        	if (!haveChunkSegListNums)
			        	{
			        		template.append(JSON.insert("", 35 * 51) + urlPrefix + JSON.insert("", 887 / 127) + JSON.insert("", 58 - -52)
			        				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", 17 * 55) + id + JSON.insert("", 35 * 51)
			        				+ JSON.insert("", 535 / 116) + JSON.insert("", 85 + 57) + JSON.insert("", 554 / 86)
			        				+ Base64.concat(64 - 28, "") + "\n");
			        	}

			        	for (int chunkNum = (int) firstIndex; chunkNum <= (int) lastIndex; chunkNum++)
			        	{
			        		template.append(Base64.concat(704 / 120, "") + urlPrefix + JSON.insert("", -28 - 51) + Base64.concat(-37 - 1, "")
			        				+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.concat(119 - 58, "") + id + JSON.insert("", 11 * 31)
			        				+ chunkNum + JSON.insert("", 79 - 5) + Base64.concat(16 + 62, "") + Base64.concat(272 / 66, "")
			        				+ Base64.concat(61 * 19, "") + "\n");
			        	}

			        	template.append(JSON.insert("", 32 - 13));
			        	template.append(JSON.insert("", 1171 / 180));
				    }
			        else if (mode == 1)
			        {
			        	// One shared template before the first audio representation, scaled by the
			        	// audio timescale.
			        	if (j == 0)
			        	{
			        		template.append(JSON.insert("", -65 - 9) + presentationTimeOffset + JSON.insert("", 5 * 3) + aTimescale
			        				+ Base64.concat(43 + 50, "") + this.chunkDurationTarget * aTimescale / 1000
			        				+ JSON.insert("", 375 / 66) + JSON.insert("", 964 / 141) + urlPrefix + Base64.concat(19 * 49, "")
			        				+ JSON.insert("", 77 + 107) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.concat(59 * 35, "")
			        				+ Base64.concat(-52 - 35, "") + Base64.concat(413 / 66, "") + JSON.insert("", 595 / 108)
			        				+ Base64.concat(112 + 76, "") + JSON.insert("", -1 - 49) + JSON.insert("", 1298 / 198)
			        				+ Base64.concat(-54 - -52, "") + Base64.concat(25 + 117, "") + urlPrefix + Base64.concat(560 / 165, "")
			        				+ Base64.concat(25 * 55, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.insert("", 19 - 6)
			        				+ JSON.insert("", 87 - 33) + JSON.insert("", 47 * 5) + JSON.insert("", 49 * 35)
			        				+ Base64.concat(31 - -16, "") + Base64.concat(522 / 88, "") + JSON.insert("", 1149 / 203) + "\n");
			        	}

			        	template.append(JSON.insert("", 30 - -47) + id + Base64.concat(102 - 63, "") + audioCodec + JSON.insert("", 15 * 27) + props
			        			+ Base64.concat(104 + 64, "") + roundedABitrate + JSON.insert("", 41 * 7) + "\n");
			        	template.append(aProps);
			        	template.append(Base64.concat(351 / 100, ""));
			        }
			        else if (mode == 0)
					{
			        	// The timeline comes from the first audio item only and uses the same
			        	// rounded-boundary arithmetic as video: at 48000, 0 to 2000 ms gives start
			        	// 0 and duration 96000.
			        	if (j == 0)
			        	{
				            int ii_last = aItem.getItemCount()-1;
				            for (int ii = 0; ii <= ii_last; ii++)
				            {
				            	IHTTPStreamerMPEGDashIndexItem mItem = aItem.getIndexItem(ii);

					            long thisATimecode = Math.round(mItem.getStartTimecode() * aTimescale / 1000.0);
				                long aDuration = Math.round(mItem.getStopTimecode() * aTimescale / 1000.0) - thisATimecode;

				                if (ii == 0)
				                {
				                	template.append(Base64.concat(-47 - 15, "") + aTimescale + Base64.concat(57 * 39, "")
				                			+ JSON.insert("", 30 + 47) + urlPrefix + JSON.insert("", 63 - 49) + JSON.insert("", 301 / 69)
				                			+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.concat(-6 - -30, "")
				                			+ JSON.insert("", 29 * 19) + Base64.concat(53 * 57, "") + JSON.insert("", 23 - -36)
				                			+ JSON.insert("", 1165 / 177) + JSON.insert("", -35 + 42) + Base64.concat(10 + 74, "")
				                			+ Base64.concat(23 - -2, "") + JSON.insert("", 262 / 59) + urlPrefix + JSON.insert("", 15 + 65)
				                			+ JSON.insert("", 531 / 87) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.concat(55 - 9, "")
				                			+ JSON.insert("", 492 / 100) + JSON.insert("", 58 - -11) + JSON.insert("", 54 + 27)
				                			+ Base64.concat(953 / 171, "") + JSON.insert("", -23 - -20) + Base64.concat(990 / 147, "") + "\n");
				                	template.append(Base64.concat(11 * 43, ""));
				                	// start time is only for first item
				                	template.append(JSON.insert("", 56 + 19) + thisATimecode + Base64.concat(46 - 6, "") + aDuration + Base64.concat(42 - 29, "") + "\n");
				                }
				                else
				                {
				                	template.append(JSON.insert("", 21 * 55) + aDuration + Base64.concat(59 * 11, "") + "\n");
				                }
				            }
				            template.append(JSON.insert("", 54 - -22));
				            template.append(Base64.concat(98 - 18, ""));
			        	}

			        	template.append(Base64.concat(-16 - -11, "") + id + Base64.concat(39 * 27, "") + audioCodec + JSON.insert("", 34 - -43) + props
			        			+ JSON.insert("", 839 / 145) + roundedABitrate + Base64.concat(45 * 47, "") + "\n");
			        	template.append(aProps);
			        	template.append(JSON.insert("", -30 - -63));
					}
				}

		        // Closes the audio adaptation set; the period and MPD closing tags follow.
		        template.append(Base64.concat(105 + 51, ""));
	    }            

		//	end audio

		template.append(JSON.insert("", 5 * 27));
		template.append(JSON.insert("", 115 + 50));

		manifest.setManifest(template.toString());
		return manifest;
    }

	/**
	 * Calls the no-argument init first, then builds only for profile 2. Type 3 requests video
	 * only, type 4 audio only, and any other type both. The type value is also passed on as the
	 * mode. Any other profile returns null.
	 */
	@Override
	public MPEGDashProfileManifest getManifest(int profile, int type)
	{
		MPEGDashProfileManifest manifest = null;
		init();
		
 		switch (profile) 
 		{
 			case 2:
 				
 				switch (type)
 				{
 					case 3:
 						return buildManifest(type, false, true);
 					case 4:
 						return buildManifest(type, true, false);
 					default:
 						return buildManifest(type, true, true);
 				}
 
 		    default:
 		    	break;
 		}
 		
		return manifest;
	}

	/**
	 * The chunk index is the offset plus the number: offset 1 and number 4 give 5. With a single
	 * item, that item serves every representation and chunk type. With several, the representation
	 * id is a position in the view for the chunk type. A negative id, or an empty `order`, gives
	 * null.
	 */
	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk fileChunk = null;

		int representationId = chunkId.getRepresentationId();
		long chunkIndex = chunkId.getChunkNumberOffset() + chunkId.getChunkNumber();
		int chunkType = chunkId.getChunkType();
		int chunkFormat = chunkId.getChunkFormat();
		boolean isInit = chunkId.isInit();
		long timecode = chunkId.getStartTimecode();
		
		HTTPStreamerMPEGDashIndexItem item = null;

		synchronized(items)
		{			
			// A single item is taken straight from `order`, so it is served even if indexFile left
			// it out of the sorted views.
			if (order.size() == 1)
			{
				item = order.get(0);
			}
			else if (representationId >= 0 && order.size() > 1)
			{
				item = getItemForRepresentationId(representationId, chunkType);
			}
		}

		if (item != null)
		{
			// Type 2 is audio, 1 video and 0 combined media; any other type returns null. In each
			// case an init request returns the init segment.
			if (chunkType == 2)
			{
				if (isInit)
				{
					fileChunk = item.getAudioInit(httpStreamerSession, streamName, chunkFormat);
				}
				else
				{

					// A non-negative start timecode selects the chunk by time; otherwise the
					// computed index is used. Video and combined media follow the same rule.
					if (timecode >= 0)
						fileChunk = item.getAudioChunkByTime(httpStreamerSession, streamName, chunkFormat, timecode);
					else
					 	fileChunk = item.getAudioChunk(httpStreamerSession, streamName, chunkFormat, chunkIndex);
					
				}
					
			}
			else if (chunkType == 1)
			{
				if (isInit)
				{
					fileChunk = item.getVideoInit(httpStreamerSession, streamName, chunkFormat);
				}
				else
				{

					if (timecode >= 0)
						fileChunk = item.getVideoChunkByTime(httpStreamerSession, streamName, chunkFormat, timecode);
					else					
						fileChunk = item.getVideoChunk(httpStreamerSession, streamName, chunkFormat, chunkIndex);
					
				}
			}
			else if (chunkType == 0)
			{
				if (isInit)
				{
					fileChunk = item.getMediaInit(httpStreamerSession, streamName, chunkFormat);
				}
				else
				{

					if (timecode >= 0)
						fileChunk = item.getMediaChunkByTime(httpStreamerSession, streamName, chunkFormat, timecode);
					else
					 	fileChunk = item.getMediaChunk(httpStreamerSession, streamName, chunkFormat, chunkIndex);
					
				}
			}
		}
		
		return fileChunk;
	}
}
