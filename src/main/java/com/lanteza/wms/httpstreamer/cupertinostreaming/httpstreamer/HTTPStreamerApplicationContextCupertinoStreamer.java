/*
 * Holds the per-application settings for a segmented HTTP playlist and chunk streamer, and fans
 * out VOD lifecycle events to registered listeners. Each field starts at its declared default, and
 * init then overwrites it from the application's properties, using the current value as the
 * fallback. After that, init derives calculatePlaylistBitrates and the tri-state caching, duration
 * and codec-format settings. The listener set is its own lock: every notify method copies it under
 * that lock, then calls each listener outside it, logging and swallowing any exception so the
 * remaining listeners still run. getCodecStringFormatId and isFloatingPointDurations resolve unset
 * modes from extXVersion.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	public static final boolean DEFAULT_PACKETIZEALLSTREAMSASTS = false;

	public static final int DEFAULT_BITRATEADJUSTMENTFACTOR = 110;
	public static final int DEFAULT_MAXCALCULATEDAUDIOBITRATE = 0;
	public static final int DEFAULT_DEFAULTAUDIOBITRATE = 64000;
	public static final int DEFAULT_MAXCALCULATEDVIDEOBITRATE = 0;
	public static final int DEFAULT_DEFAULTVIDEOBITRATE = 250000;
	public static final boolean DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST = false;
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLENCKEY = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final boolean DEFAULT_ENABLEDATAEVENTS = true;
	public static final boolean DEFAULT_CREATEKEYFRAMEONLYPLAYLIST = false;
	
	public static final boolean DEFAULT_USECALCULATEDVIDEOBITRATE = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOBITRATE = true;
	public static final boolean DEFAULT_CALCULATEPLAYLISTBITRATES = true;
	public static final boolean DEFAULT_CALCULATECODECS = true;
	public static final boolean DEFAULT_CALCULATERESOLUTION = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTPLAYLISTS = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTITEMS = true;
	public static final boolean DEFAULT_FLOATINGPOINTDURATIONS = false;
	public static final int DEFAULT_CUPERTINOCODECSTRINGFORMATID = 1;
	
	public static final int EXTXVERSION3 = 3;
	public static final int EXTXVERSION4 = 4;
	public static final int EXTXVERSION5 = 5;
	/**
	 * Starting value of extXVersion; it is also the version that makes isFloatingPointDurations
	 * true by default.
	 */
	public static final int EXTXVERSIONDEFAULT = EXTXVERSION3;

	private boolean autoCreateMultibitratePlaylist = DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST;
	private boolean createKeyFrameOnlyPlaylist = DEFAULT_CREATEKEYFRAMEONLYPLAYLIST;
	private boolean useCalculatedVideoBitrate = DEFAULT_USECALCULATEDVIDEOBITRATE;
	private boolean useCalculatedAudioBitrate = DEFAULT_USECALCULATEDAUDIOBITRATE;
	private boolean calculatePlaylistBitrates = DEFAULT_CALCULATEPLAYLISTBITRATES;
	private boolean calculateCodecs = DEFAULT_CALCULATECODECS;
	private boolean calculateResolution = DEFAULT_CALCULATERESOLUTION;

	private boolean relativePlaylistPlaylists = DEFAULT_RELATIVEPLAYLISTPLAYLISTS;
	private boolean relativePlaylistItems = DEFAULT_RELATIVEPLAYLISTITEMS;
	
	/**
	 * When their own settings are unset, this playlist version decides the codec string format and
	 * the floating-point duration mode.
	 */
	private int extXVersion = EXTXVERSIONDEFAULT;

	private boolean enableDataEvents = DEFAULT_ENABLEDATAEVENTS;
	/**
	 * Defaults to true and has no DEFAULT_ constant, unlike its neighbours.
	 */
	private boolean onChunkStartResetCounter = true;
	
	private int defaultVideoBitrate = DEFAULT_DEFAULTVIDEOBITRATE;
	private int defaultAudioBitrate = DEFAULT_DEFAULTAUDIOBITRATE;
	private int maxCalculatedAudioBitrate = DEFAULT_MAXCALCULATEDAUDIOBITRATE;
	private int maxCalculatedVideoBitrate = DEFAULT_MAXCALCULATEDVIDEOBITRATE;
	private int bitrateAdjustmentFactor = DEFAULT_BITRATEADJUSTMENTFACTOR;
	
	private String playlistHostDomain = null;
	/**
	 * The string fields below get initial values from helper calls; init keeps these when the
	 * matching property is absent.
	 */
	private String playlistHostProtocol = JSON.insert("", 80 + 5);
	
	private String cacheControlPlaylist = JSON.insert("", 110 + 75);
	private String cacheControlEncKey = JSON.insert("", 505 / 144);
	private String cacheControlMediaChunk = Base64.concat(-24 - -47, "");

	private String chunklistName = Base64.concat(-42 - -2, "");
	private String subtitleListName = Base64.concat(57 - 14, "");
	private String subtitleChunkListName = Base64.concat(31 * 15, "");
	private String subtitleGroupName = Base64.concat(14 - 23, "");
	
	private String dvrPlaylistType = null;
	private String livePlaylistType = null;
	private String vodPlaylistType = null;
	
	private boolean enableOnEncKey = false;
	
	private boolean preciseStartValue = true;
	
	/**
	 * Tri-state: 0 means unset, so isFloatingPointDurations derives the answer from extXVersion; 1
	 * forces true and -1 forces false. Only init sets it, and only when its property key is
	 * present.
	 */
	private int floatingPointDurationsMode = 0;
	/**
	 * 0 means unset, so getCodecStringFormatId derives the format from extXVersion; any other
	 * value is returned as is.
	 */
	private int codecStringFormatId = 0;
	
	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKETIZEALLSTREAMSASTS;
	/**
	 * Tri-state: 0 when no property was configured, 1 for a true property value, -1 for false; the
	 * setter accepts any int unchanged.
	 */
	private int vodPlaylistAllowCaching = 0;
	
	/**
	 * A HashSet, so registering the same listener twice (by equals) leaves one entry, and dispatch
	 * order is unspecified. Every access synchronizes on this set.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	private boolean setPlaylistNameToStreamName = true;
	
	public HTTPStreamerApplicationContextCupertinoStreamer()
	{
		super();
	}

	/**
	 * Reads settings from the base class's properties, so super.init must run first; values
	 * applied through setters before init serve as fallbacks and may be overwritten here.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamingItem)
	{
		super.init(appInstance, streamingItem);

		WMSProperties props = getProperties();

		// Each getProperty call passes the field's current value as the default, so a missing key
		// leaves the initializer value in place.
		defaultVideoBitrate = props.getPropertyInt(Base64.concat(24 - 8, ""), defaultVideoBitrate);
		maxCalculatedVideoBitrate = props.getPropertyInt(JSON.insert("", 33 - -55), maxCalculatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(Base64.concat(9 - 28, ""), defaultAudioBitrate);
		maxCalculatedAudioBitrate = props.getPropertyInt(JSON.insert("", 23 - -19), maxCalculatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(Base64.concat(15 * 41, ""), bitrateAdjustmentFactor);

		autoCreateMultibitratePlaylist = props.getPropertyBoolean(JSON.insert("", 9 * 49), autoCreateMultibitratePlaylist);
		createKeyFrameOnlyPlaylist = props.getPropertyBoolean(JSON.insert("", 45 - -62), createKeyFrameOnlyPlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(JSON.insert("", 460 / 76), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(JSON.insert("", 9 * 39), useCalculatedAudioBitrate);
		
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.concat(1466 / 246, ""), relativePlaylistPlaylists);
		relativePlaylistItems = props.getPropertyBoolean(Base64.concat(-8 - 42, ""), relativePlaylistItems);
		
		setPlaylistNameToStreamName = props.getPropertyBoolean(JSON.insert("", 57 * 3), setPlaylistNameToStreamName);
		
		enableOnEncKey = props.getPropertyBoolean(Base64.concat(4 + 20, ""), enableOnEncKey);
		enableDataEvents = props.getPropertyBoolean(Base64.concat(741 / 240, ""), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(JSON.insert("", 56 - 55), onChunkStartResetCounter);
	
		calculateCodecs = props.getPropertyBoolean(Base64.concat(53 * 9, ""), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(JSON.insert("", 33 * 19), calculateResolution);
		
		preciseStartValue = props.getPropertyBoolean(JSON.insert("", 103 + 21), preciseStartValue);
		
		playlistHostDomain = props.getPropertyStr(JSON.insert("", 7 * 55), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.concat(79 + 54, ""), playlistHostProtocol);
		
		dvrPlaylistType = props.getPropertyStr(Base64.concat(43 * 31, ""), dvrPlaylistType);
		livePlaylistType = props.getPropertyStr(Base64.concat(55 * 41, ""), livePlaylistType);
		vodPlaylistType = props.getPropertyStr(Base64.concat(11 * 31, ""), vodPlaylistType);
		
		cacheControlPlaylist = props.getPropertyStr(JSON.insert("", 126 - 59), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(JSON.insert("", 49 * 25), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(Base64.concat(1400 / 243, ""), cacheControlMediaChunk);
		// cacheControlStatus4xx and responseOnIncompleteChunk are inherited fields, configured
		// here alongside the local ones.
		cacheControlStatus4xx = props.getPropertyStr(JSON.insert("", 100 - 39), cacheControlStatus4xx);
		
		// Reads through super.properties directly rather than the local props reference.
		responseOnIncompleteChunk = super.properties.getPropertyInt(Base64.concat(783 / 232, ""), responseOnIncompleteChunk);
		
		chunklistName = props.getPropertyStr(Base64.concat(655 / 159, ""), chunklistName);
		subtitleListName = props.getPropertyStr(JSON.insert("", 53 * 9), subtitleListName);
		subtitleChunkListName = props.getPropertyStr(JSON.insert("", 34 + 84), subtitleChunkListName);
		subtitleGroupName = props.getPropertyStr(Base64.concat(-47 - 22, ""), subtitleGroupName);
		
		extXVersion = props.getPropertyInt(JSON.insert("", 22 - 3), extXVersion);
		
		packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.insert("", 650 / 118), packetizeAllStreamsAsTS);
		
		// Derived rather than read, so any earlier setCalculatePlaylistBitrates call is
		// overwritten here. For example, video false and audio true gives true; only both false
		// gives false.
		calculatePlaylistBitrates = useCalculatedVideoBitrate | useCalculatedAudioBitrate;

		// Left at 0 unless the key exists; a value read as true gives 1, and anything read as
		// false gives -1.
		if (props.containsKey(JSON.insert("", 229 / 60)))
			vodPlaylistAllowCaching = props.getPropertyBoolean(Base64.concat(-46 - -48, ""), false) ? 1 : -1;
		
		// Same tri-state pattern as above: untouched at 0 unless the key exists, then 1 or -1.
		if (props.containsKey(JSON.insert("", 7 * 25)))
			floatingPointDurationsMode = props.getPropertyBoolean(JSON.insert("", 19 * 39), false) ? 1 : -1;
		
		// Only assigned when the key exists, falling back to DEFAULT_CUPERTINOCODECSTRINGFORMATID,
		// so an unconfigured application keeps 0 and the derived format.
		if (props.containsKey(JSON.insert("", -53 - -9)))
			codecStringFormatId = props.getPropertyInt(JSON.insert("", 95 + 110), DEFAULT_CUPERTINOCODECSTRINGFORMATID);
		
		// An optional header string is expanded into name/value pairs and merged into
		// userHTTPHeaders; putAll replaces any header already stored under the same name.
		String httpHeaderStr = props.getPropertyStr(JSON.insert("", -65 - -21), null);
		if (httpHeaderStr != null)
		{
			Map<String, String> headerMap = expandHTTPHeadersStr(httpHeaderStr);
			userHTTPHeaders.putAll(headerMap);
		}
		
		// When configured, the string is handed to the inherited addQueryStrRemoveStr.
		String queryStrRemoveStr = props.getPropertyStr(Base64.concat(31 * 9, ""), null);
		if (queryStrRemoveStr != null)
			addQueryStrRemoveStr(queryStrRemoveStr);

	}

	/**
	 * Adding a listener that is already registered has no effect, because the set holds one copy.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify httpListener)
	{
		synchronized (vodActionListeners)
		{
			vodActionListeners.add(httpListener);
		}
	}

	/**
	 * Returns true only when the listener was registered and has now been removed.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify httpListener)
	{
		synchronized (vodActionListeners)
		{
			return vodActionListeners.remove(httpListener);
		}
	}
	
	/**
	 * Returns null instead of an empty list when nothing is registered, which lets the notify
	 * methods skip dispatch. Copying under the lock lets listeners register or unregister during a
	 * callback without a ConcurrentModificationException, and no callback runs while the lock is
	 * held.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = null;
		
		synchronized(vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
				listeners = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		
		return listeners;
	}
	
	/**
	 * Dispatches onCreate to a snapshot of the listeners; a failing listener is logged and the
	 * loop moves on.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex chunkIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String httpHost, String httpPort, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onCreate(chunkIndex, appContext, session, httpHost, httpPort, queryStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.concat(1048 / 156, ""),e);
				}
			}
		}
	}

	/**
	 * Same dispatch pattern as notifyVODListenerOnCreate, for onInit.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex chunkIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String httpHost, String httpPort, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onInit(chunkIndex, appContext, session, httpHost, httpPort, queryStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.concat(51 * 49, ""),e);
				}
			}
		}
	}

	/**
	 * Same dispatch pattern, for onOpen.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex chunkIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String httpHost, String httpPort, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onOpen(chunkIndex, appContext, session, httpHost, httpPort, queryStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.concat(65 + 105, ""),e);
				}
			}
		}
	}

	/**
	 * Same dispatch pattern, for onIndex.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex chunkIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String httpHost, String httpPort, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onIndex(chunkIndex, appContext, session, httpHost, httpPort, queryStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.concat(11 * 19, ""),e);
				}
			}
		}
	}

	/**
	 * A listener can receive two calls per chunk: the base callback with an audio-only flag, and
	 * the richer callback with the full rendition if it implements
	 * IHTTPStreamerCupertinoVODActionNotify3. rendition is dereferenced whenever at least one
	 * listener is registered, so it must be non-null then.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex chunkIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				// The base callback only fires for audio-only or audio+video renditions. A
				// rendition that is neither, such as video-only, reaches only listeners that
				// implement IHTTPStreamerCupertinoVODActionNotify3.
				if (rendition.isAudioOnly() || rendition.isAudioVideo())
				{
					try
					{
						listener.onFillChunkStart(chunkIndex, indexItem, chunk, rendition.isAudioOnly());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.concat(57 * 3, ""),e);
					}
				}
				
				// This is checked independently of the rendition type, so an
				// IHTTPStreamerCupertinoVODActionNotify3 listener on an audio+video rendition gets
				// both calls. Each call has its own try block, so the first failing does not block
				// the second.
				if (listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)listener).onFillChunkStart(chunkIndex, indexItem, chunk, rendition);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.insert("", 15 * 45),e);
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors notifyVODListenerOnFillChunkStart for the end of chunk filling, with the same
	 * rendition filtering and possible double call.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex chunkIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				if (rendition.isAudioOnly() || rendition.isAudioVideo())
				{
					try
					{
						listener.onFillChunkEnd(chunkIndex, indexItem, chunk, rendition.isAudioOnly());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.concat(-6 - 28, ""),e);
					}
				}
				
				if (listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)listener).onFillChunkEnd(chunkIndex, indexItem, chunk, rendition);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.insert("", 37 * 51),e);
					}
				}
			}
		}
	}

	/**
	 * Unlike start and end, the base interface has no packet callback. The audio-only or
	 * audio+video branch therefore reaches only IHTTPStreamerCupertinoVODActionNotify2 listeners,
	 * while IHTTPStreamerCupertinoVODActionNotify3 listeners get every rendition.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex chunkIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, AMFPacket amfData, ID3Frames data)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				if (rendition.isAudioOnly() || rendition.isAudioVideo())
				{
					try
					{
						if (listener instanceof IHTTPStreamerCupertinoVODActionNotify2)
							((IHTTPStreamerCupertinoVODActionNotify2)listener).onFillChunkDataPacket(chunkIndex, indexItem, chunk, rendition.isAudioOnly(), amfData, data);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.concat(59 * 51, ""),e);
					}
				}
				
				if (listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)listener).onFillChunkDataPacket(chunkIndex, indexItem, chunk, rendition, amfData, data);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.insert("", 29 * 55),e);
					}
				}
			}
		}
	}

	/**
	 * Dispatches onDestroy with only the index, with the same snapshot and per-listener error
	 * logging.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex chunkIndex)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		
		if (listeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onDestroy(chunkIndex);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.insert("", 386 / 78),e);
				}
			}
		}
	}
	
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}
	
	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}
	
	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}
	
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}
	
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}
	
	/**
	 * init recomputes this value from the two calculated-bitrate flags, so a value set before init
	 * does not survive it.
	 */
	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}
	
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}
	
	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}
	
	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}
	
	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}
	
	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}
	
	/**
	 * Both this misspelled pair and the correctly spelled pair below read and write the same
	 * maxCalculatedAudioBitrate field.
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}
	
	public int getMaxCalculatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}

	public void setMaxCalculatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}
	
	/**
	 * Same as the audio pair: both spellings share maxCalculatedVideoBitrate.
	 */
	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}
	
	public void setMaxCalulatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}

	public int getMaxCalculatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}

	public void setMaxCalculatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}
	
	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}
	
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public boolean isRelativePlaylistItems()
	{
		return relativePlaylistItems;
	}

	public void setRelativePlaylistItems(boolean relativePlaylistItems)
	{
		this.relativePlaylistItems = relativePlaylistItems;
	}
	
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}
	
	public int getExtXVersion()
	{
		return extXVersion;
	}
	
	/**
	 * Changing the version also changes the derived results of getCodecStringFormatId and
	 * isFloatingPointDurations whenever their own settings are unset.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}	
	
	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}	
	
	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
	
	public String getChunklistName()
	{
		return chunklistName;
	}
	
	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}
	
	public String getSubtitleListName()
	{
		return subtitleListName;
	}
	
	public void setSubtitleListName(String subtitleListName)
	{
		this.subtitleListName = subtitleListName;
	}
	
	public String getSubtitleChunkListName()
	{
		return subtitleChunkListName;
	}
	
	public void setSubtitleChunkListName(String subtitleChunkListName)
	{
		this.subtitleChunkListName = subtitleChunkListName;
	}
	
	public String getSubtitleGroupName()
	{
		return subtitleGroupName;
	}
	
	public void setSubtitleGroupName(String subtitleGroupName)
	{
		this.subtitleGroupName = subtitleGroupName;
	}
	
	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}
	
	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}
	
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	/**
	 * An explicit nonzero id wins. Otherwise the format follows the version: for example,
	 * extXVersion 3 gives 1, while 4 or 5 gives 2.
	 */
	public int getCodecStringFormatId()
	{
		if (codecStringFormatId == 0)
		{
			if (extXVersion >= EXTXVERSION4)
				return 2;
			else
				return 1;
		}
		else
			return codecStringFormatId;
	}
	
	/**
	 * An unset mode (0) follows the version, so the default version 3 yields true and a lower
	 * version yields false. Mode 1 always yields true and -1 always yields false, whatever the
	 * version.
	 */
	public boolean isFloatingPointDurations()
	{
		
		if (floatingPointDurationsMode == 0)
			return extXVersion >= EXTXVERSION3;
		else
			return floatingPointDurationsMode > 0;
	}
	
	/**
	 * No setter exists, so only init can change this from its default.
	 */
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}
	
	/**
	 * Returns the raw tri-state (0, 1 or -1) rather than a boolean, so callers can tell "not
	 * configured" apart from an explicit false.
	 */
	public int getVODPlaylistAllowCaching()
	{
		return vodPlaylistAllowCaching;
	}
	
	public void setVODPlaylistAllowCaching(int playlistAllowCaching)
	{
		this.vodPlaylistAllowCaching = playlistAllowCaching;
	}
	
	/**
	 * Null unless a property or setter supplied a value; the live and VOD types below behave the
	 * same way.
	 */
	public String getDVRPlaylistType()
	{
		return dvrPlaylistType;
	}
	
	public void setDVRPlaylistType(String playlistType)
	{
		this.dvrPlaylistType = playlistType;
	}
	
	public String getLivePlaylistType()
	{
		return livePlaylistType;
	}
	
	public void setLivePlaylistType(String livePlaylistType)
	{
		this.livePlaylistType = livePlaylistType;
	}
	
	public String getVODPlaylistType()
	{
		return vodPlaylistType;
	}

	public void setVODPlaylistType(String vodPlaylistType)
	{
		this.vodPlaylistType = vodPlaylistType;
	}

	public boolean isSetPlaylistNameToStreamName()
	{
		return this.setPlaylistNameToStreamName;
	}

	public void setSetPlaylistNameToStreamName(boolean setPlaylistNameToStreamName)
	{
		this.setPlaylistNameToStreamName = setPlaylistNameToStreamName;
	}

	public boolean isPreciseStartValue()
	{
		return preciseStartValue;
	}
	
	public void setPreciseStartValue(boolean preciseStartValue)
	{
		this.preciseStartValue = preciseStartValue;
	}
	
	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		return this.createKeyFrameOnlyPlaylist;
	}
	
	public void setCreateKeyFrameOnlyPlaylist(boolean createKeyFrameOnlyPlaylist)
	{
		this.createKeyFrameOnlyPlaylist = createKeyFrameOnlyPlaylist;
	}
}
