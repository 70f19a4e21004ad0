/*
 * Builds the playlist and chunk lookup for one stream from two ordered lists of index items, one
 * for normal chunks and one for key-frame-only chunks, which subclasses fill through addIndexItem
 * and addIndexKeyFrameItem. The init method with arguments stores the session and reads playlist
 * and caption settings; the no-argument init reads duration settings once, and getPlaylistStr and
 * getSubtitlelistStr call it before using them. getPlaylistStr walks one list to write each item's
 * duration, any change of encryption tags, and an item line carrying the running sequence number.
 * getChunk maps a chunk filename back to a list position and hands the item to the subclass's
 * fillChunk. Caption playlists group consecutive items, and getSubtitleChunk turns one group's
 * time range into WebVTT text.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	public static final int KEYFRAMEONLY_REQUESTLEN = 1000000;
	
	/**
	 * Normal chunk items in play order; a position in this list is the index returned by
	 * addIndexItem and the one getChunk resolves for renditions that are not key-frame-only.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Key-frame-only chunk items, kept apart from items so the two playlists number their chunks
	 * independently.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> itemKeyFrames = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	protected CupertinoEncInfo encKeyFrameInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk length in milliseconds; the no-argument init can override it, and
	 * getPlaylistStr divides it by 1000 to seed the target duration.
	 */
	protected int chunkDurationTarget = 500;
	/**
	 * Target key-frame-only chunk length in milliseconds, used the same way as chunkDurationTarget
	 * when the rendition is key-frame-only.
	 */
	protected int keyFrameOnlyDurationTarget = 2000;
	/**
	 * True until the no-argument init has read its settings once; it then turns false so later
	 * calls skip the property lookups.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Default stream mode for playlist item extensions; getPlaylistStr copies it into a local, so
	 * audio-only overrides never change this field.
	 */
	protected int streamMode = 1;
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected int keyFrameOnlyBitrate = -1;
	protected double duration = 0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0L;
	protected long playDuration = -1L;
	protected long playSeek = 0L;
	protected String vodTranscodeNGRP = null;
	protected boolean reloadMediaList = false;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected ITimedTextProviderWebVTT captionProviderWebVTT = null;
	protected ITimedTextProviderCEA608 captionProviderCEA608 = null;
	/**
	 * Number of consecutive chunk items covered by one caption playlist entry and one caption
	 * chunk.
	 */
	protected int numberGroupedCaptionChunks = 25;
	protected boolean useWebVTTForVODCaptions = false;
	protected boolean useWebVTTForLiveCaptions = false;
	protected boolean createKeyFrameOnlyPlaylist = false;

	
	/**
	 * Must run before the other methods, because appContext and appInstance are only set here and
	 * later methods cast appContext to the streamer context.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String clientId, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest captionReq, String mediaTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = captionReq;
		this.vodTranscodeNGRP = mediaTranscodeNGRP;
		
		// Codec ids for the default codec info objects; they are set before any subclass fills in
		// real codec data.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		WMSProperties adaptiveProperties = appContext.getProperties();
		WMSProperties appInstanceProperties = appInstance.getProperties();
		WMSProperties timedTextProperties = appContext.getAppInstance().getTimedTextProperties();
		
		// Each lookup passes the value so far as its default, so a later source or key that is set
		// overrides earlier ones; if none is set, the field initializer stays.
		relativePlaylistItems = adaptiveProperties.getPropertyBoolean(JSON.insert("", 648 / 209), relativePlaylistItems);
		relativePlaylistItems = appInstanceProperties.getPropertyBoolean(JSON.insert("", 109 + 47), relativePlaylistItems);
		
		relativePlaylistItems = adaptiveProperties.getPropertyBoolean(Base64.concat(221 / 39, ""), relativePlaylistItems);
		relativePlaylistItems = appInstanceProperties.getPropertyBoolean(JSON.insert("", 878 / 250), relativePlaylistItems);
		
		relativePlaylistPlaylists = adaptiveProperties.getPropertyBoolean(Base64.concat(43 + 23, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProperties.getPropertyBoolean(Base64.concat(55 * 29, ""), relativePlaylistPlaylists);
		
		relativePlaylistPlaylists = adaptiveProperties.getPropertyBoolean(JSON.insert("", 9 * 23), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProperties.getPropertyBoolean(JSON.insert("", 112 + 114), relativePlaylistPlaylists);
		
		useWebVTTForVODCaptions = adaptiveProperties.getPropertyBoolean(JSON.insert("", 3 * 11), useWebVTTForVODCaptions);
		useWebVTTForVODCaptions = timedTextProperties.getPropertyBoolean(JSON.insert("", 11 * 63), useWebVTTForVODCaptions);
		
		useWebVTTForLiveCaptions = adaptiveProperties.getPropertyBoolean(JSON.insert("", 608 / 116), useWebVTTForLiveCaptions);
		useWebVTTForLiveCaptions = timedTextProperties.getPropertyBoolean(Base64.concat(87 - 66, ""), useWebVTTForLiveCaptions);
		
		// Throws ClassCastException when appContext is not the streamer context, as do the other
		// casts in this class.
		createKeyFrameOnlyPlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isCreateKeyFrameOnlyPlaylist();
	}
	
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		return getStreamNameByBitrate(bitrate, null, null);
	}
	
	/**
	 * The bitrate, app name and user agent are ignored; every request gets the single stream name.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate, String connectAppName, String userAgent)
	{
		return streamName;
	}
	
	// resolves the play alias and strips the stream extension and any trailing part of the name
	protected String adjustStreamName(String streamName)
	{
		String streamNameNoExt = "";
		String acceptStreamExtensions = Base64.concat(14 + 75, "");
		streamNameNoExt = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);

		// A null resolved alias is returned unchanged as null, and getStreamNames then gives an
		// empty list.
		if (streamNameNoExt != null)
		{
			String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamNameNoExt, acceptStreamExtensions);
			streamNameNoExt = streamNameSplit[0];
			String ext = streamNameSplit[1];
			
			// Only when the name lacks the marker searched for here is it cut at position p,
			// keeping just the text before it.
			boolean skipTranscode = streamNameNoExt.indexOf(Base64.concat(15 * 15, "")) >= 0;
			int p = streamNameNoExt.indexOf("");
			if (!skipTranscode)
			{
				if (p >= 0)
				{
					String sourceStreamName = streamNameNoExt.substring(p + 1);
					streamNameNoExt = streamNameNoExt.substring(0, p);
				}
			}
		}
		return streamNameNoExt;
	}
	
	@Override
	public void close()
	{
	}
	
	@Override
	public void open()
	{
	}
	
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> rawStreamNames = new ArrayList<String>();
		rawStreamNames.add(streamName);
		return rawStreamNames;
	}
	
	/**
	 * Unlike getStreamNamesRaw, the name passes through adjustStreamName, so it may differ from
	 * streamName or be left out when alias resolution returns null.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		String filteredStreamName = adjustStreamName(streamName);
		if (filteredStreamName != null)
			streamNames.add(filteredStreamName);
		return streamNames;
	}
	
	/**
	 * Sums the two bitrate fields unchanged; if neither setter ran, both defaults of -1 give -2.
	 */
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();
		streamBitrates.add((long)(videoBitrate+audioBitrate));
		return streamBitrates;
	}	
	
	/**
	 * Returns null when the filename gives no index, the index is past the end of the chosen list,
	 * or no item is found there.
	 */
	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, CupertinoStreamingRendition rendition, long trackLocalStartTime, boolean useAudioGroup)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		IHTTPStreamerCupertinoIndexItem indexItem = null;
		
		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		if (index >= 0)
		{
			indexItem = null;
			// Key-frame-only renditions index into itemKeyFrames, so the same chunk number can
			// refer to different media in the two lists.
			if (rendition.isKeyFrameOnly())
			{
				if (index < itemKeyFrames.size())
					indexItem = itemKeyFrames.get(index);
			}
			else
			{
				if (index < items.size())
					indexItem = items.get(index);
			}
			if (indexItem != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(index);
				// The subclass's fillChunk writes the media into the new chunk; this class only
				// finds the item.
				fillChunk(indexItem, chunk, rendition, trackLocalStartTime, useAudioGroup);
			}
		}
		
		return chunk;
	}

	/**
	 * Reads duration and grouping settings lazily, since getPlaylistStr and getSubtitlelistStr may
	 * run many times per index.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties adaptiveProperties = appContext.getProperties();
			// Unlike the init with arguments, which reads appInstance.getProperties(), these
			// lookups use the instance's HTTP streamer properties.
			WMSProperties appInstanceProperties = appContext.getAppInstance().getHTTPStreamerProperties();
			WMSProperties timedTextProperties = appContext.getAppInstance().getTimedTextProperties();
			
			// As in the other init, the last source that defines a key wins; for
			// numberGroupedCaptionChunks the timed-text properties are checked last.
			chunkDurationTarget = adaptiveProperties.getPropertyInt(Base64.concat(-24 - 54, ""), chunkDurationTarget);
			chunkDurationTarget = appInstanceProperties.getPropertyInt(JSON.insert("", 228 / 66), chunkDurationTarget);
			
			chunkDurationTarget = adaptiveProperties.getPropertyInt(JSON.insert("", 24 - -20), chunkDurationTarget);
			chunkDurationTarget = appInstanceProperties.getPropertyInt(JSON.insert("", 27 - -11), chunkDurationTarget);
			
			keyFrameOnlyDurationTarget = adaptiveProperties.getPropertyInt(Base64.concat(117 + 106, ""), keyFrameOnlyDurationTarget);
			keyFrameOnlyDurationTarget = appInstanceProperties.getPropertyInt(JSON.insert("", 3 * 39), keyFrameOnlyDurationTarget);
			
			numberGroupedCaptionChunks = adaptiveProperties.getPropertyInt(JSON.insert("", 61 + 1), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = appInstanceProperties.getPropertyInt(Base64.concat(110 + 2, ""), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = timedTextProperties.getPropertyInt(JSON.insert("", 12 - -27), numberGroupedCaptionChunks);
			
			// Cleared only after every lookup, so an exception thrown by a lookup leaves init true
			// and the next call reads the settings again.
			init = false;
		}
	}
	
	/**
	 * Returns the encryption lines for one item, or null when the item has no encryption info, its
	 * method is not reported in the playlist, or a key-header method has no URL.
	 */
	private final String getEncryptionTags(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		CupertinoEncInfo encryptionInfo = null;
		String encryptionTags = null;
		
		encryptionInfo = indexItem.getEncInfo();
		if (encryptionInfo != null)
		{
			int encMethod = encryptionInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encBaseURL = encryptionInfo.getEncUrl();
					if (encBaseURL == null)
						return null;
			
					String encParams = "";
					// Each optional field (IV as hex, key format, key format version) is appended
					// only when present, so the key line holds just what the encryption info
					// supplies.
					byte[] iv = encryptionInfo.getEncIVBytes();
					if (iv != null)
					{
						encParams += JSON.insert("", 23 * 13);
						encParams += BufferUtils.encodeHexString(iv);
					}
					
					if (encryptionInfo.getEncKeyFormat() != null)
					{
						encParams += Base64.concat(97 - 57, "");
						encParams += encryptionInfo.getEncKeyFormat()+"";
					}
					
					if (encryptionInfo.getEncKeyFormatVersion() != null)
					{
						encParams += JSON.insert("", 704 / 142);
						encParams += encryptionInfo.getEncKeyFormatVersion()+"";
					}
					
					String keyline = JSON.insert("", 22 - 14);
					keyline = keyline.replace("", CupertinoEncInfo.encMethodToString(encryptionInfo.getEncMethod()));
					keyline += encParams;
					keyline += "\n";
					
					String qs = "";
					if (encBaseURL.indexOf("") >= 0)
						qs = "";
					keyline = keyline.replace(Base64.concat(277 / 78, ""), encBaseURL + qs + Base64.concat(-29 - -11, "") + "" + Base64.concat(5 * 27, ""));
					
					encryptionTags = keyline;
				}
									
				// Checked on its own, not as an else, so a method reported both ways with a
				// non-null header ends with these lines, and the key line built above is dropped.
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String playReadyHeader = encryptionInfo.getEncPlayReadyHeader();
					if (playReadyHeader != null)
					{
						encryptionTags = "";
						byte[] iv = encryptionInfo.getEncIVBytes();
						if (iv != null)
						{
							encryptionTags += Base64.concat(1059 / 191, "");
							encryptionTags += BufferUtils.encodeHexString(iv);
							encryptionTags += "\n";
						}
						
						String keyline = JSON.insert("", -50 - 39);
						keyline = keyline.replace("", playReadyHeader);
						encryptionTags += keyline;
						encryptionTags += "\n";
					}
				}
			}
		}
		return encryptionTags;
	}
	
	/**
	 * Makes two passes over the same list: the first finds the largest rounded item duration for
	 * the target-duration line, and the second writes one entry per item.
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition rendition)
	{
		boolean useKeyFrames = rendition.isKeyFrameOnly();
		// Loads chunkDurationTarget and keyFrameOnlyDurationTarget before they are used for the
		// target duration below.
		init();
		StringBuffer playlist = new StringBuffer();
		int maxVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		int packetizerMode = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		boolean packetizeAudioAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();
		int allowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getVODPlaylistAllowCaching();
		String playlistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getVODPlaylistType();
		
		playlist.append(Base64.concat(661 / 145, ""));
		
		// The version line is written only for a positive version; zero or a negative value leaves
		// it out.
		if (maxVersion > 0)
			playlist.append(Base64.concat(716 / 138, "").replace("", maxVersion+"") + "\n");
	
		// sequence number
		long ix = 0;
	
		// get max length of chunks
		long maxDuration = 10;
		String maxDurationStr = "";
		List<IHTTPStreamerCupertinoIndexItem> indexList = null;
		long timeSum = 0;
		if (useKeyFrames)
		{
			indexList = itemKeyFrames;
			// Integer division happens before Math.round, so the default 2000 ms gives "2" and a
			// 500 ms target gives "0", not 1.
			maxDurationStr = Math.round((keyFrameOnlyDurationTarget)/1000) + "";
		}
		else
		{
			indexList = items;
			maxDurationStr = Math.round((chunkDurationTarget)/1000) + "";
		}
		
		try
		{
			// The parsed value replaces the starting 10 even when it is smaller; with the default
			// 500 ms chunk target maxDuration becomes 0 and only the loop below raises it.
			maxDuration = Long.parseLong(maxDurationStr);
		}
		catch(Exception e) {}
	
		Iterator<IHTTPStreamerCupertinoIndexItem> indexItems = indexList.iterator();
		// Durations are measured from the first item's start timecode, not from zero, so a list
		// starting at 60000 ms gives its first item a duration of stop minus 60000.
		if (indexList.size() > 0)
			timeSum = indexList.get(0).getStartTimecode();
		
		while (indexItems.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = indexItems.next();
			int duration = (int)(indexItem.getStopTimecode()-timeSum);
			// Floating-point playlists round up so the target is never below any listed decimal
			// duration; whole-second playlists round to nearest, and any result of zero or less
			// counts as 1.
			int targetDurSec = floatingPointDurations?(int)Math.ceil(duration / 1000.0):(int)Math.round(duration / 1000.0);
			if (targetDurSec <= 0)
				targetDurSec = 1;
				
			if (targetDurSec > maxDuration)
				maxDuration = targetDurSec;
			
			// In whole-second mode timeSum advances by the rounded seconds, so errors do not pile
			// up: stops at 1400 and 2800 give round(1.4)=1 with timeSum 1000, then round(1.8)=2
			// with timeSum 3000.
			if (floatingPointDurations)
				timeSum += duration;
			else
				timeSum += targetDurSec*1000;
		}
	
		// Zero leaves the caching line out; a positive or negative value picks one of two values
		// for it.
		if (allowCache != 0)
			playlist.append(JSON.insert("", -3 - 9)+(allowCache>0?Base64.concat(31 * 41, ""):JSON.insert("", 356 / 83))+"\n");
						
		if (playlistType != null)
			playlist.append(JSON.insert("", 35 * 51) + playlistType + "\n");
		
		playlist.append(JSON.insert("", 31 * 31) + maxDuration + "" + "\n");
		playlist.append(JSON.insert("", 6 - -59) + ix + "\n");
		
		// Key-frame-only playlists get one extra header line here and an extra per-item line
		// below.
		if (useKeyFrames)
			playlist.append(Base64.concat(37 * 35, ""));
		
		// Starts as an empty string rather than null so the first non-null tag set is always
		// written.
		String lastEncryptionTags = "";
		String itemNamePart = JSON.insert("", 55 * 17);
		Iterator<IHTTPStreamerCupertinoIndexItem> liveItems = indexList.iterator();
		
		// The second pass must restart from the first start timecode so the listed durations match
		// the ones used for the target.
		timeSum = 0;
		if (indexList.size() > 0)
			timeSum = indexList.get(0).getStartTimecode();
		
		while (liveItems.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = liveItems.next();
			String encryptionTags = getEncryptionTags(indexItem);
			// Tags are written only when they differ from the last ones written, so a run of items
			// with the same encryption shares one block; null tags never reset lastEncryptionTags.
			if (encryptionTags != null && !encryptionTags.equals(lastEncryptionTags))
			{
				playlist.append(encryptionTags);
				lastEncryptionTags = encryptionTags;
			}
			
			String durationStr = "";
			if (floatingPointDurations)
			{
				long chunkInterval = indexItem.getStopTimecode()-timeSum;
				durationStr = (chunkInterval/1000.0) + "";
				timeSum += chunkInterval;
			}
			else
			{
				// Same rounding and carry as the first pass, so stops at 1400 and 2800 list
				// durations 1 and 2 and the sums track the real stop times.
				int chunkIntervalSec = (int)Math.round((indexItem.getStopTimecode()-timeSum)/1000.0);
				if (chunkIntervalSec <= 0)
					chunkIntervalSec = 1;
				
				timeSum += (chunkIntervalSec*1000);
	
				durationStr = chunkIntervalSec + "";
			}
			
			String playlistItemTemplate = relativePlaylistItems ? JSON.insert("", 31 * 53) : Base64.concat(23 + 90, "");
			
			// Local copy of the field so audio-only overrides apply to this one item line and
			// never change the stored stream mode.
			int streamMode = this.streamMode;
			
			if(rendition.isAudioOnly())
			{
				// For audio-only renditions, audioCodec 1 maps to mode 4, 2 to 2 and 10 to 3; any
				// other value keeps the field's mode.
				switch (audioCodec)
				{
					case 1:
						streamMode = 4;
						break;
					case 2:
						streamMode = 2;
						break;
					case 10:
						streamMode = 3;
						break;
				}
				
				// Overrides the codec mapping above, so audio-only items then get the same mode-1
				// extension as other items.
				if(packetizeAudioAsTS)
				{
					streamMode = 1;
				}
			}
			
			playlist.append(JSON.insert("", 9 + 10) + durationStr + "" + titleStr + "\n");
			if (useKeyFrames)
				playlist.append(JSON.insert("", 47 - 30) + titleStr + "\n");
			// The item line is built from the relative or absolute template with the sequence
			// number ix and the file extension for the chosen stream mode.
			playlist.append(playlistItemTemplate.replace(JSON.insert("", 40 - 20), "".replace(Base64.concat(-21 - 7, ""), itemNamePart).replace(Base64.concat(520 / 173, ""), ix+"")).replace(JSON.insert("", 41 - 29), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode))+"\n");
	
			// Sequence numbers start at 0 and rise by one per item, so the n-th line matches
			// position n in the list that getChunk uses.
			ix += 1;
		}
			
		playlist.append(JSON.insert("", 15 - 29));
		
		return playlist.toString();
	}
	
	/* addIndexItem
	 * 
	 */
	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		// The returned position is the chunk index for this item, and it stays valid only while
		// items are appended and never removed.
		items.add(indexItem);
		return items.size()-1;
	}
	
	/* addIndexKeyFrameItem
	 * 
	 */
	@Override
	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		itemKeyFrames.add(indexItem);
		return itemKeyFrames.size()-1;
	}
	
	/* getIndexCount
	 * 
	 */
	@Override
	public int getIndexCount()
	{
		return items.size();
	}
	
	/* getIndexKeyFrameCount
	 * 
	 */
	@Override
	public int getIndexKeyFrameCount()
	{
		return itemKeyFrames.size();
	}
	
	/* getIndexItem
	 * 
	 */
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		// A negative index throws from List.get, since only the upper bound is checked.
		if (index < items.size())
			return items.get(index);

		return null;
	}
	
	/* getIndexKeyFrameItem
	 * 
	 */
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int index)
	{
		if (index < itemKeyFrames.size())
			return itemKeyFrames.get(index);

		return null;
	}
	
	/* getTitleStr
	 * 
	 */
	@Override
	public String getTitleStr()
	{
		return titleStr;
	}

	/* setTitleStr
	 * 
	 */
	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/* isDoEncryption
	 * 
	 */
	@Override
	public boolean isDoEncryption()
	{
		// Encryption counts as on whenever encInfo is set; this class never sets it, so it stays
		// null unless a subclass assigns it.
		return encInfo != null;
	}
	
	/* isDoKeyFrameEncryption
	 * 
	 */
	@Override
	public boolean isDoKeyFrameEncryption()
	{
		return encKeyFrameInfo != null;
	}
	
	/* getEncInfo
	 * 
	 */
	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	/* getEncKeyFrameInfo
	 * 
	 */
	@Override
	public CupertinoEncInfo getEncKeyFrameInfo()
	{
		return encKeyFrameInfo;
	}
	
	/* getEncURL
	 * 
	 */
	@Override
	public String getEncURL()
	{
		return (encInfo == null)?null:encInfo.getEncUrl();
	}
	
	/* getEncKeyFrameURL
	 * 
	 */
	@Override
	public String getEncKeyFrameURL()
	{
		return (encKeyFrameInfo == null)?null:encKeyFrameInfo.getEncUrl();
	}
	
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	@Override
	public String getStreamName()
	{
		return streamName;
	}
	

	@Override
	public int getStreamMode()
	{
		return streamMode;
	}

	@Override
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	@Override
	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	
	/**
	 * No ID3 bitrate at this level; this and the ID3 frame getters below return 0 or null.
	 */
	@Override
	public int getID3Bitrate(CupertinoStreamingRendition rendition)
	{
		return 0;
	}

	@Override
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
	
	@Override
	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	@Override
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	@Override
	public int getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
    @Override
    public ID3Frames getID3FramesHeader()
    {
    	return null;
    }
    
    @Override
    public ID3Frames getID3FramesFooter()
    {
    	return null;
    }
    
    @Override
    public ID3Frames getID3FramesHeaderAudio()
    {
    	return null;
    }
    
    @Override
    public ID3Frames getID3FramesFooterAudio()
    {
    	return null;
    }
    
    @Override
    public MediaCodecInfoVideo getCodecInfoVideo()
    {
    	return codecInfoVideo;
    }
    
    @Override
    public MediaCodecInfoAudio getCodecInfoAudio()
    {
    	return codecInfoAudio;
    }
    
    /**
     * Joins the video and audio codec strings with a separator when both exist, returns whichever
     * one exists otherwise, and null when neither can be formatted for the packetizer mode.
     */
    @Override
    public String getCodecsStr(int packetizerMode)
    {
    	String codecStr = null;
    	String audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, packetizerMode);
    	String videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, packetizerMode);
    	if (videoCodecStr != null && audioCodecStr != null)
    		codecStr = videoCodecStr + JSON.insert("", 3 * 29) + audioCodecStr;
    	else if (videoCodecStr != null)
    		codecStr = videoCodecStr;
    	else if (audioCodecStr != null)
    		codecStr = audioCodecStr;
    	
    	return codecStr;
    }
    
    @Override
    public String getCodecsAudioStr(int packetizerMode)
    {
    	String audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, packetizerMode);
    	return audioCodecStr;
    }
    
    @Override
    public String getCodecsVideoStr(int packetizerMode)
    {
    	String videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, packetizerMode);
    	return videoCodecStr;
    }
    
    @Override
    public String getResolutionStr()
    {
    	String resolutionStr = formatResolution(codecInfoVideo);
    	return resolutionStr;
    }
    
    /**
     * Returns null unless the codec info exists and both display width and height are positive.
     */
    private final String formatResolution(MediaCodecInfoVideo codecInfo)
    {
    	String resolutionStr = null;
    	
    	if (codecInfo != null)
    	{
    		int width = codecInfo.getDisplayWidth();
    		int height = codecInfo.getDisplayHeight();
    		if (width > 0 && height > 0)
    			resolutionStr = width + "" + height;
    	}
    	
    	return resolutionStr;
    }
    
	@Override
	public double getDuration()
	{
		return duration;
	}
	
	@Override
	public void setDuration(double duration)
	{
		this.duration = duration;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public long getPlayStart()
	{
		return playStart;
	}
	
	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	
	@Override
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProviderWebVTT)
	{
		this.captionProviderWebVTT = captionProviderWebVTT;
	}
	
	@Override
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider()
	{
		return captionProviderWebVTT;
	}
	
	@Override
	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProviderCEA608)
	{
		this.captionProviderCEA608 = captionProviderCEA608;
	}
	
	@Override
	public ITimedTextProviderCEA608 getCEA608CaptionProvider()
	{
		return captionProviderCEA608;
	}
	
	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	/**
	 * Writes a caption playlist with one entry per group of numberGroupedCaptionChunks normal
	 * items, each entry pointing at the caption chunk that starts at the group's first item.
	 */
	@Override
	public String getSubtitlelistStr(String clientId)
	{
		init();
		
		// With defaults this is 25 * 500 = 12500 ms, integer-divided to 12, which replaces the
		// starting 250 below.
		String maxDurationStr = Math.round((numberGroupedCaptionChunks*chunkDurationTarget)/1000) + "";
		int maxVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		long maxDuration = 250;
		
		try
		{
			maxDuration = Long.parseLong(maxDurationStr);
		}
		catch(Exception e) {}
	
		String chunkListFileName = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getSubtitleChunkListName() + "" + "";
		String chunkListName = chunkListFileName + clientId;
		
		long timeSum = 0;
		// An empty index gives zero groups, so the caption playlist has headers only.
		int indexCount = items.size();
		if (indexCount > 0)
			timeSum = items.get(0).getStartTimecode();
		
		StringBuffer subtitles = new StringBuffer();
		// each entry groups numberGroupedCaptionChunks chunks
		int numChunkLists = (indexCount+numberGroupedCaptionChunks-1)/numberGroupedCaptionChunks;
		int firstChunkIndex = 0;
		int lastChunkIndex = 0;
		IHTTPStreamerCupertinoIndexItem indexItem = null;
		// Groups are ceil(count / size) in number; 60 items in groups of 25 give 3 groups covering
		// items 0-24, 25-49 and 50-59.
		for(int ci=0; ci<numChunkLists; ci++)
		{
			lastChunkIndex = Math.min(indexCount-1, firstChunkIndex + numberGroupedCaptionChunks-1);
			indexItem = items.get(lastChunkIndex);
			
			// Each group's duration runs from where the previous group ended to its last item's
			// stop timecode, so gaps are charged to the following group.
			long sumDuration = indexItem.getStopTimecode()-timeSum;
			int targetDurSec = (int)Math.round(sumDuration / 1000.0);
			// The target takes the raw rounded value before it is clamped to at least 1 below, so
			// it can stay at the configured value even when a group rounds to zero.
			maxDuration = Math.max(maxDuration, targetDurSec);
				
			String durationStr = "";
			if (floatingPointDurations)
			{
				durationStr = (sumDuration/1000.0) + "";
				timeSum += sumDuration;
			}
			else
			{
				if (targetDurSec <= 0)
					targetDurSec = 1;
				
				timeSum += (targetDurSec*1000);
	
				durationStr = targetDurSec + "";
			}
			
			String playlistItemTemplate = relativePlaylistItems ? JSON.insert("", -30 - 21) : JSON.insert("", 1056 / 188);
	
			subtitles.append(Base64.concat(9 + 47, "") + durationStr + "" + titleStr + "\n");

			subtitles.append(playlistItemTemplate
					.replace(Base64.concat(392 / 122, ""), "".replace(JSON.insert("", 8 - 61), chunkListName).replace(Base64.concat(1012 / 247, ""), firstChunkIndex+""))
					.replace(Base64.concat(956 / 161, ""), "")
					.replace(Base64.concat(308 / 53, ""), "")
					.replace(Base64.concat(77 + 109, ""), "")
				);
			
			subtitles.append("\n");
			
			// The clamp to the last index never triggers an extra entry because the loop count
			// already limits the groups.
			firstChunkIndex = Math.min(indexCount-1, firstChunkIndex+numberGroupedCaptionChunks);
		}
			
		StringBuffer playlist = new StringBuffer();
		
		playlist.append(Base64.concat(47 * 25, ""));
		
		if (maxVersion > 0)
			playlist.append(JSON.insert("", 194 / 37).replace("", maxVersion+"") + "\n");
	
		playlist.append(JSON.insert("", 18 - -20) + maxDuration + "" + "\n");
		playlist.append(Base64.concat(41 * 51, ""));

		
		playlist.append(subtitles);
		
		playlist.append(JSON.insert("", 1199 / 251));
		
		return playlist.toString();
	}
	
	/**
	 * Returns the WebVTT text for the caption group starting at the index in the filename, or an
	 * empty string when the filename has no index or the index is past the end.
	 */
	@Override
	public String getSubtitleChunk(String chunkFilename, String clientId, boolean debugLog)
	{
		String result ="";
		IHTTPStreamerCupertinoIndexItem indexItemStart = null;
		IHTTPStreamerCupertinoIndexItem indexItemStop = null;
		int indexCount = items.size();
		
		int chunkStartIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		if (chunkStartIndex >= 0)
		{
			// The stop index is clamped to the last item, so the final group covers whatever items
			// remain, such as 50-59 for 60 items in groups of 25.
			int chunkStopIndex = Math.min(chunkStartIndex + numberGroupedCaptionChunks-1, indexCount-1);
			
			indexItemStart = null;
			if (chunkStartIndex < items.size())
				indexItemStart = items.get(chunkStartIndex);
			
			if (indexItemStart != null)
			{
				indexItemStop = null;
				if (chunkStopIndex < items.size())
					indexItemStop = items.get(chunkStopIndex);
							
				if (indexItemStop != null)
				{
					// The header is written whenever both boundary items exist, so a group with no
					// captions still returns a header line.
					result = String.format(JSON.insert("", 63 * 61));
					result += "\n";
					
					ITimedTextProviderWebVTT captionProvider = getWebVTTCaptionProvider();
					if (captionProvider != null)
					{
						// Captions are fetched only when both a WebVTT provider and a caption
						// request are set; otherwise only the header is returned.
						if (timedTextRequest != null)
						{
							// The query spans from the first item's start timecode to the last
							// item's stop timecode, so it covers the same time as the group's
							// caption playlist entry.
							TimedTextWebVTTDataSet dataSet = captionProvider.getTimedTextWebVTT(clientId, indexItemStart.getStartTimecode(), indexItemStop.getStopTimecode());
							if (dataSet != null && !dataSet.isEmpty())
							{
								for(TimedTextWebVTT ttw : (Collection<TimedTextWebVTT>)(Collection)dataSet.getTimedTextMap().values())
								{
									String s = TimedTextConversionUtils.formatWebVTTCaption(ttw);
									if (s != null)
										result += s;
								}
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	public String formatCaptionTime(long ms)
	{
		return TimeUtils.formatMilliseconds(ms);
	}
	
	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}

	@Override
	public boolean isUseWebVTTForVODCaptions() 
	{
		return useWebVTTForVODCaptions;
	}

	@Override
	public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions) 
	{
		this.useWebVTTForVODCaptions = useWebVTTForVODCaptions;
	}
	
	public boolean isUseWebVTTForLiveCaptions() 
	{
		return useWebVTTForLiveCaptions;
	}

	public void setUseWebVTTForLiveCaptions(boolean useWebVTTForLiveCaptions) 
	{
		this.useWebVTTForLiveCaptions = useWebVTTForLiveCaptions;
	}
	
	@Override
	public boolean isCreateKeyFrameOnlyPlaylist() 
	{
		return createKeyFrameOnlyPlaylist;
	}
	
	@Override
	public int getKeyFrameOnlyBitrate() 
	{
		return keyFrameOnlyBitrate;
	}

	@Override
	public void setKeyFrameOnlyBitrate(int keyFrameOnlyBitrate) 
	{
		this.keyFrameOnlyBitrate = keyFrameOnlyBitrate;
	}

	@Override
	public long getPlaySeek() 
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek) 
	{
		this.playSeek = playSeek;
	}
	
	/**
	 * Subclasses must write the media for one index item into the chunk; getChunk calls this only
	 * after finding an item at the requested position.
	 */
	@Override
	abstract public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long trackLocalStartTime, boolean useAudioGroup);
}
