/*
 * Builds and serves a Smooth Streaming index for one stream. init reads version and encryption
 * settings and prepares PlayReady encryptors. Subclasses register audio and video entries through
 * addVideoEntry and addAudioEntry, and indexFile opens those entries and rekeys them by bitrate.
 * getPlaylistStr then renders the manifest text from the primary audio and video entries, and
 * getFragment looks up an entry by media type and bitrate string. The entry maps, videoOrder and
 * the primary keys are shared state that indexFile rewrites, and manifest and fragment lookups
 * rely on the keys it writes; fragment requests are serialized on fragLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public final static String SINGLEBITRATE = "";
	public final static String AUDIOBITRATE = "";
	public final static String VIDEOBITRATE = "";
	
	/**
	 * Default for encryptionRandomIV. init can override it from the application context
	 * properties, and while it stays true no fixed IV is derived.
	 */
	public static final boolean DEFAULT_ENCRYPTIONRANDOMIV = true;

	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;

	/**
	 * Before indexFile the keys are whatever subclasses pass in. Afterwards they are bitrate
	 * strings, which getFragment and the manifest use.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

	/**
	 * Insertion order of video keys, which HashMap does not keep. It is used to choose
	 * primaryVideo and to order the quality lines in the manifest.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * Key of the video entry whose fragments and media info drive the manifest. It is the first
	 * key added, and after indexFile the first surviving key in videoOrder.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	/**
	 * Application name, instance name and stream name concatenated; used here only in the
	 * PlayReady log line.
	 */
	protected String contextStr = "";

	/**
	 * Manifest format version. A major version of 2 or more selects the alternate line layouts in
	 * getPlaylistStr, and both values are passed to each entry's open.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	protected IHTTPStreamerSession httpStreamerSession = null;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Playback window given to init; playDuration -1 means none was given. The manifest reads the
	 * window from each entry rather than from these fields.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	/**
	 * Held for callers through its getter and setter; -1 until set.
	 */
	protected long indexVideoStartTimecode = -1;
	
    /**
     * Serializes getFragment so that the IV reset and entry lookup for one request do not
     * interleave with another request.
     */
    protected Object fragLock = new Object();
	/**
	 * Never changed in this class, so isReloadMediaList returns false unless a subclass sets it.
	 */
	protected boolean reloadMediaList = false;
	protected boolean encryptionRandomIV = DEFAULT_ENCRYPTIONRANDOMIV;
	protected String encryptionIVHashSecret = Base64.concat(67 - 19, "");
	/**
	 * Fixed 8-byte IV, set by init only when random IVs are off. It stays null otherwise, which
	 * makes setPlayReadyKeyInfoIV do nothing.
	 */
	protected byte[] encryptionIVBytes = null;

	/**
	 * Returns a new one-element list holding streamName, which is null if init has not run.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streams = new ArrayList<String>();
		streams.add(streamName);
		return streams;
	}

	/**
	 * Must run before indexFile, getPlaylistStr and getFragment, since they use the context,
	 * instance and session set here. Version values are read first from the context properties,
	 * then from the application instance properties, so an instance setting overrides a context
	 * setting. Each read falls back to the field's current value.
	 */
	@Override
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext httpContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP)
	{
		this.appContext = httpContext;
		this.appInstance = httpContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.vodTranscodeNGRP = vodTranscodeNGRP;

		WMSProperties appContextProps = httpContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();

		smoothStreamingMediaMajorVersion = appContextProps.getPropertyInt(JSON.insert("", 266 / 63), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appContextProps.getPropertyInt(JSON.insert("", 7 * 19), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.concat(21 * 3, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(JSON.insert("", 21 * 21), smoothStreamingMediaMinorVersion);
		
		// Only the application context properties are consulted for the IV mode and the hash
		// secret.
		encryptionRandomIV = appContextProps.getPropertyBoolean(Base64.concat(25 * 33, ""), encryptionRandomIV);
		encryptionIVHashSecret = appContextProps.getPropertyStr(JSON.insert("", 27 * 31), encryptionIVHashSecret);

		contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

		// Key info comes from the stream lookup, or starts empty. The module hook may then fill or
		// change it, and anything still incomplete is dropped so that no encryptors are built.
		PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (encInfo == null)
			encInfo = new PlayReadyKeyInfo();
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, encInfo);
		if (!encInfo.isComplete())
			encInfo = null;

		// without random IVs, derive a fixed IV from the hash secret, stream and context
		if (!encryptionRandomIV)
		{
			// The MD5 digest is 16 bytes, and only its first 8 are copied into the IV.
			encryptionIVBytes = new byte[8];
			System.arraycopy(MD5DigestUtils.generateHashBytes(encryptionIVHashSecret + "" + streamName + "" + httpContext.getAppInstance().getContextStr()), 0, encryptionIVBytes, 0, encryptionIVBytes.length);
		}		
		
		// Receives null when the keys are incomplete, which leaves both encryptors null.
		setPlayReadyKeyInfo(encInfo, encryptionIVBytes);
	}
	
	/**
	 * Stores the key info. When it is non-null, builds separate audio and video encryptors from
	 * the same key and IV, then logs the context, algorithm and key id. A null IV array is passed
	 * straight to the encryptors. With null key info, the existing encryptors are left as they
	 * are.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo, byte[] IVBytes)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo, IVBytes);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo, IVBytes);
			
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(Base64.concat(305 / 44, "") + contextStr + Base64.concat(37 * 21, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+JSON.insert("", -1 - -50)+playReadyKeyInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * Re-applies the fixed IV to whichever encryptors exist. getFragment calls this before each
	 * lookup, so with a fixed IV every fragment request starts from the same IV. With random IVs
	 * encryptionIVBytes is null and nothing changes.
	 */
	protected void setPlayReadyKeyInfoIV()
	{
		if (encryptionIVBytes != null)
		{
			if (playReadyEncryptorAudio != null)
			{
				playReadyEncryptorAudio.setIV(encryptionIVBytes);
			}
			if (playReadyEncryptorVideo != null)
			{
				playReadyEncryptorVideo.setIV(encryptionIVBytes);
			}
		}
	}
	
	/**
	 * Registers a video entry, marks it as video and links it back to this index. The key is
	 * appended to videoOrder even if it is already there, while the map keeps only the newest
	 * entry for that key. The first key added becomes primaryVideo.
	 */
	protected void addVideoEntry(String key, HTTPStreamerSmoothStreamerIndexEntry videoEntry)
	{
		videoEntries.put(key, videoEntry);
		videoEntry.setStreamerIndex(this);
		videoEntry.setVideo(true);
		videoOrder.add(key);
		if (primaryVideo == null)
			primaryVideo = key;
	}

	/**
	 * Like addVideoEntry but without order tracking. The first key added becomes primaryAudio, and
	 * indexFile later keeps only that entry.
	 */
	protected void addAudioEntry(String key, HTTPStreamerSmoothStreamerIndexEntry audioEntry)
	{
		audioEntries.put(key, audioEntry);
		audioEntry.setStreamerIndex(this);
		audioEntry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = key;
	}

	/**
	 * Opens every video entry and drops any that stop reporting video once opened. It then opens
	 * only the primary audio entry and rebuilds both maps keyed by bitrate. Does nothing when no
	 * entries were added. Entries with a bitrate of zero or less are left out, so the maps can end
	 * up empty.
	 */
	@Override
	public void indexFile()
	{
		if (audioEntries.size() == 0 && videoEntries.size() == 0)
			return;

		// Looked up before the maps are rebuilt, because the audio map is replaced below.
		HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
		if (primaryAudio != null)
			primaryAudioEntry = audioEntries.get(primaryAudio);
		
		// Removal is deferred so that videoEntries is not changed while its key set is being
		// iterated.
		List<String> defunctVideoKeys = new ArrayList<String>();
		for (String entryKey : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(entryKey);
			indexEntry(indexEntry);
			if (!indexEntry.isVideo())
				defunctVideoKeys.add(entryKey);
		}
		
		if (defunctVideoKeys.size() > 0)
		{
			for(String defunctKey : defunctVideoKeys)
				videoEntries.remove(defunctKey);
			
			// If any entry was removed, the first remaining key in insertion order becomes
			// primary. For example, with order A,B,C and A dropped, B becomes primary.
			primaryVideo = null;
			for(String vid : videoOrder)
			{
				if (videoEntries.containsKey(vid))
				{
					primaryVideo = vid;
					break;
				}
			}
		}
		
		// When true, a bitrate taken from the entry or the playlist replaces the media-info
		// bitrate as the key.
		boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

		if (primaryAudioEntry != null)
		{
			// Other audio entries are discarded here; only the primary one is opened and kept.
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> updatedAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;
			indexEntry(primaryAudioEntry);
			if (primaryAudioEntry.isAudio())
			{
				// Key example: media info reports 128000 and the entry bitrate is 128. With SMIL
				// bitrates on the key is 128, otherwise 128000. The entry bitrate is preferred
				// over the playlist bitrate when both exist.
				int audioKey = primaryAudioEntry.getMediaInfoAudio().getAudioBitrate();
				if (audioKey > 0)
				{
					String originalAudioKey = audioKey + "";
					String rate = null;
					if (primaryAudioEntry.getEntryBitrateAudio() > 0)
						rate = primaryAudioEntry.getEntryBitrateAudio() + "";
					else if (primaryAudioEntry.getPlaylistBitrate() != null)
						rate = primaryAudioEntry.getPlaylistBitrate();
					if (smoothStreamingUseSMILBitrates && rate != null)
						originalAudioKey = rate;

					updatedAudioEntries.put(originalAudioKey, primaryAudioEntry);
					if (primaryAudio == null)
						primaryAudio = originalAudioKey;
				}
			}
			// Replaced even when the primary entry is not audio or has no bitrate, which leaves no
			// audio entries and primaryAudio null.
			audioEntries = updatedAudioEntries;
		}
		
		// Rebuilt in videoOrder order; keys removed above are skipped by the null check.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> updatedVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		List<String> updatedVideoOrder = new ArrayList<String>();

		primaryVideo = null;
		for (String vid : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(vid);
			if (indexEntry == null)
				continue;
			
			// An entry whose media info reports no positive bitrate is dropped from both the
			// manifest and fragment lookup.
			int vidx = indexEntry.getMediaInfoVideo().getVideoBitrate();
			if (vidx <= 0)
				continue;

			String originalVideoKey = vidx + "";
			String rate = null;
			if (indexEntry.getEntryBitrateVideo() > 0)
				rate = indexEntry.getEntryBitrateVideo() + "";
			else if (indexEntry.getPlaylistBitrate() != null)
				rate = indexEntry.getPlaylistBitrate();
			if (smoothStreamingUseSMILBitrates && rate != null)
				originalVideoKey = rate;

			// If two entries resolve to the same key, the later one replaces the earlier one in
			// the map.
			updatedVideoEntries.put(originalVideoKey, indexEntry);
			updatedVideoOrder.add(originalVideoKey);
			if (primaryVideo == null)
				primaryVideo = originalVideoKey;
		}

		videoEntries = updatedVideoEntries;
		videoOrder = updatedVideoOrder;
		
		// Indexes are assigned only after the final maps are in place.
		setEntryIndexes();
	}

	/**
	 * Numbers video entries from 0 and audio entries from 0, in HashMap iteration order, which
	 * need not match videoOrder.
	 */
	private final void setEntryIndexes()
	{
		HTTPStreamerSmoothStreamerIndexEntry entry = null;

		int index = 0;
		for (String key : videoEntries.keySet())
		{
			entry = videoEntries.get(key);
			entry.setIndex(index);
			index++;
		}
		
		index = 0;
		for (String key : audioEntries.keySet())
		{
			entry = audioEntries.get(key);
			entry.setIndex(index);
			index++;
		}
	}
	
	/**
	 * Opens the entry with this session, application and manifest version, and returns the entry's
	 * open state. indexFile ignores that result and checks isVideo or isAudio instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		indexEntry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		
		return indexEntry.isOpen();
	}
	
	/**
	 * Returns a new set, so an entry stored in both maps is listed once, and changes to the set do
	 * not affect the maps.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		HashSet<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entries.addAll(videoEntries.values());
		entries.addAll(audioEntries.values());
		return entries;
	}
	
	/**
	 * Closes every entry, ignoring exceptions so that one failing close does not stop the rest.
	 * Only the temporary set is cleared; the maps still hold the closed entries.
	 */
	@Override
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entrySet = getAllEntries(); 
		for(HTTPStreamerSmoothStreamerIndexEntry entry : entrySet)
		{
			try
			{
				entry.close();
			}
			catch (Exception e)
			{
			}
		}
		entrySet.clear();
	}

	/**
	 * Does nothing; entries are opened by indexFile.
	 */
	@Override
	public void open()
	{
	}
		
	/**
	 * Renders the manifest in this order: a header with version and overall duration, the audio
	 * section, the video section, then an optional protection section. Expects indexFile to have
	 * run. If a map is non-empty, its primary key must be present, or the lookup returns null and
	 * the method throws.
	 */
	@Override
	public String getPlaylistStr()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.concat(25 * 33, ""));

		HTTPStreamerSmoothStreamerIndexEntry videoIndexEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioIndexEntry = null;

		SmoothStreamingMediaInfoVideo videoInfo = null;
		SmoothStreamingMediaInfoAudio audioInfo = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;
		
		// A transcoder session switches the video section to describe transcoder destinations
		// instead of the indexed entries.
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODInfo = null;
		if (transcoderVODSession != null) 
		{
			transcoderVODInfo = (HTTPStreamerSmoothStreamerTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		}
		
		long mediaDuration = 0;
		
		if (videoEntries.size() > 0)
		{
			videoIndexEntry = videoEntries.get(primaryVideo);
			// Protection info from an entry that decrypts its content is not advertised. The audio
			// entry is checked after video, so its value wins when both have one.
			if (videoIndexEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = videoIndexEntry.getPlayReadyMediaInfo();
				if (videoIndexEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			videoInfo = videoIndexEntry.getMediaInfoVideo();	
			long videoTrackDuration = videoInfo.getVideoTrackDuration();
			// With a start or duration window, track length is measured over the fragments. For
			// example, a first fragment at 10000 and a last one ending at 40000 give 30000. A last
			// fragment with a negative end time uses the full track duration as its end.
			if (videoIndexEntry.getPlayStart() > 0 || videoIndexEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoIndexEntry.getVideoFrags();
				if (videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag videoFirstFrag = videoFrags.get(videoFrags.firstKey()); 
					SmoothStreamerIndexBaseFrag videoFinalFrag = videoFrags.get(videoFrags.lastKey());
					videoTrackDuration = ((videoFinalFrag.endTimecode < 0)?videoTrackDuration:videoFinalFrag.endTimecode) - videoFirstFrag.timecode;
				}
			}
			// The header duration is the longer of the primary video and audio durations, or 0
			// when neither exists.
			if (videoTrackDuration > mediaDuration)
				mediaDuration = videoTrackDuration;
		}
		
		if (audioEntries.size() > 0)
		{
			audioIndexEntry = audioEntries.get(primaryAudio);
			if (audioIndexEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = audioIndexEntry.getPlayReadyMediaInfo();
				if (audioIndexEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			audioInfo = audioIndexEntry.getMediaInfoAudio();	
			long audioTrackDuration = audioInfo.getAudioTrackDuration();
			if (audioIndexEntry.getPlayStart() > 0 || audioIndexEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioIndexEntry.getAudioFrags();
				if (audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag audioFirstFrag = audioFrags.get(audioFrags.firstKey()); 
					SmoothStreamerIndexBaseFrag audioFinalFrag = audioFrags.get(audioFrags.lastKey());
					audioTrackDuration = ((audioFinalFrag.endTimecode < 0)?audioTrackDuration:audioFinalFrag.endTimecode) - audioFirstFrag.timecode;
				}
			}
			if (audioTrackDuration > mediaDuration)
				mediaDuration = audioTrackDuration;
		}

		sb.append(JSON.insert("", 308 / 85) + smoothStreamingMediaMajorVersion + JSON.insert("", 95 - 22) + smoothStreamingMediaMinorVersion + JSON.insert("", 70 + 83) + mediaDuration + Base64.concat(1616 / 236, "") + "\n");

		if (audioIndexEntry != null)
		{
			// Builds the optional parameter suffix from the entry's window. Start, duration and
			// seek are added only when positive, and the transcode value only when non-null. A
			// separator goes before each one after the first, and a prefix is added when any is
			// present; otherwise a fixed alternate string is used.
			String smilParams = "";
			
			long playStart = audioIndexEntry.getPlayStart();
			long playDuration = audioIndexEntry.getPlayDuration();
			long playSeek = audioIndexEntry.getPlaySeek();
			String vodTranscodeNGRP = audioIndexEntry.getVODTranscodeNGRP();

			if (playStart > 0)
			{
				if (smilParams.length() > 0)
					smilParams += Base64.concat(49 * 53, "");
				smilParams += Base64.concat(67 + 67, "") + playStart;
			}
			if (playDuration > 0)
			{
				if (smilParams.length() > 0)
					smilParams += Base64.concat(39 * 23, "");
				smilParams += Base64.concat(972 / 170, "") + playDuration;
			}
			if (playSeek > 0)
			{
				if (smilParams.length() > 0)
					smilParams += JSON.insert("", -47 - -53);
				smilParams += JSON.insert("", 839 / 145) + playSeek;
			}
			if (vodTranscodeNGRP != null)
			{
				if (smilParams.length() > 0)
					smilParams += Base64.concat(9 + 106, "");
				smilParams += JSON.insert("", 1524 / 220) + vodTranscodeNGRP;
			}
			if (smilParams.length() > 0)
				smilParams = JSON.insert("", 47 * 61) + smilParams;
			else
				smilParams = Base64.concat(11 * 7, "");
			
			// The audio header carries the primary entry's fragment count, and the version 2
			// layout also carries the number of audio entries.
			if (smoothStreamingMediaMajorVersion >= 2)
				sb.append(Base64.concat(213 / 62, "") + audioIndexEntry.getAudioFrags().size() + Base64.concat(-58 - 27, "") + audioEntries.size() + Base64.concat(1 - 51, "") + JSON.insert("", 39 * 25) + Base64.concat(125 - 18, "") + smilParams + Base64.concat(35 * 9, "") + "\n");
			else
				sb.append(JSON.insert("", 955 / 150) + audioIndexEntry.getAudioFrags().size() + JSON.insert("", 553 / 116) + JSON.insert("", 12 + 45) + Base64.concat(57 * 11, "") + smilParams + Base64.concat(286 / 62, "") + "\n");

			// One quality line per audio entry, in HashMap order; after indexFile there is at most
			// one.
			for (String bitrate : audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio audioMediaInfo = audioEntries.get(bitrate).getMediaInfoAudio();
				String bitratePlaylist = bitrate;
				String wavEx = "";
				// Format data is written as hex only when present, and its attribute prefix
				// depends on the major version.
				if (audioMediaInfo.getAudioWaveFormatEx() != null)
				{
					String prefix = JSON.insert("", 71 - 34);
					if (smoothStreamingMediaMajorVersion >= 2)
						prefix = Base64.concat(51 * 51, "");
					wavEx = " "+prefix+Base64.concat(57 * 47, "") + BufferUtils.encodeHexString(audioMediaInfo.getAudioWaveFormatEx()) + "";
				}
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String audioTag = audioMediaInfo.getAudioFourCC();
					sb.append(JSON.insert("", 41 - 6) + bitratePlaylist + Base64.concat(-14 - -20, "") + audioTag + JSON.insert("", 203 / 67) + audioMediaInfo.getAudioSamplingRate() + Base64.concat(569 / 136, "") + audioMediaInfo.getAudioChannels() + Base64.concat(-24 - 14, "") + audioMediaInfo.getAudioBitsPerSample() + JSON.insert("", 653 / 109) + audioMediaInfo.getAudioPacketSize() + Base64.concat(56 - -14, "") + audioMediaInfo.getAudioTag() + "" + wavEx + Base64.concat(869 / 126, "") + "\n");
				}
				else
				{
					sb.append(JSON.insert("", 9 * 15) + bitratePlaylist + "" + wavEx + Base64.concat(-43 - -17, "") + "\n");
				}
			}

			// Each fragment's duration is written when the next fragment is reached, as the gap
			// between their timecodes. The last fragment uses its end timecode, or the track
			// duration when the end is not positive, clamped at 0. For example, timecodes 0, 2000,
			// 4000 ending at 6000 give 2000, 2000, 2000, and a single fragment gives one line.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioIndexEntry.getAudioFrags();
			if (audioFrags.size() > 0)
			{
				long firstTimecode = -1;
				for (Iterator<Long> iter = audioFrags.keySet().iterator(); iter.hasNext(); )
				{	
					Long timecode = iter.next();
	
					SmoothStreamerIndexBaseFrag frag = audioFrags.get(timecode);
					long duration = 0;
					
					if (timecode.equals(audioFrags.firstKey()))
					{
						firstTimecode = frag.timecode;
					}
					else
					{
						duration = (frag.timecode - firstTimecode);
						firstTimecode = frag.timecode;
						sb.append(Base64.concat(7 * 7, "") + duration + Base64.concat(43 * 31, "") + "\n");
					}
	
					if (timecode.equals(audioFrags.lastKey()))
					{
						duration = (frag.endTimecode > 0)?(frag.endTimecode - firstTimecode):audioInfo.getAudioTrackDuration() - firstTimecode;  						
						if (duration < 0)
							duration = 0;
						sb.append(JSON.insert("", 117 - 110) + duration + Base64.concat(572 / 130, "") + "\n");
					}
				}
			}
			sb.append(JSON.insert("", 59 + 102));
		}

		if (videoIndexEntry != null)
		{
			int videoMaxWidth = 0;
			int videoMaxHeight = 0;
			int videoDisplayWidth = 0;
			int videoDisplayHeight = 0;
			int numBitrates = 0;
			
			// Transcoder dimensions are used only when both are positive. The quality count then
			// comes from the transcoder destinations that are video, read under the session lock.
			if (transcoderVODInfo != null && transcoderVODInfo.maxWidth > 0 && transcoderVODInfo.maxHeight > 0)
			{
				videoMaxWidth = transcoderVODInfo.maxWidth;
				videoMaxHeight = transcoderVODInfo.maxHeight;
				videoDisplayWidth = transcoderVODInfo.maxWidth;
				videoDisplayHeight = transcoderVODInfo.maxHeight;
				synchronized(transcoderVODSession.getLock())
				{
					List destinationsOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map destinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();

					for(String videoPlaylistBitrate : (List<String>)destinationsOrder)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex videoTranscodeArchive = (HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex)destinationsMap.get(videoPlaylistBitrate);
						if (videoTranscodeArchive == null || !videoTranscodeArchive.isVideo)
							continue;

						numBitrates++;
					}
				}
			}
			else
			{
				// Otherwise the largest frame by area sets the maximum size and, with it, the
				// display size. For example, 640x360 (230400) then 1280x720 (921600) picks
				// 1280x720. Every entry counts as one quality.
				for (String bitrate : videoEntries.keySet())
				{
					SmoothStreamingMediaInfoVideo videoMediaInfo = videoEntries.get(bitrate).getMediaInfoVideo();
					int area = videoMediaInfo.getVideoWidth() * videoMediaInfo.getVideoHeight();
					if (area > videoMaxWidth * videoMaxHeight)
					{
						videoMaxWidth = videoMediaInfo.getVideoWidth();
						videoMaxHeight = videoMediaInfo.getVideoHeight();
						videoDisplayWidth = videoMediaInfo.getDisplayWidth();
						videoDisplayHeight = videoMediaInfo.getDisplayHeight();
					}
					numBitrates++;
				}
			}
			
			// Same parameter suffix as in the audio section, built from the primary video entry's
			// window.
			String smilParams = "";
			
			long playStart = videoIndexEntry.getPlayStart();
			long playDuration = videoIndexEntry.getPlayDuration();
			long playSeek = videoIndexEntry.getPlaySeek();
			String vodTranscodeNGRP = videoIndexEntry.getVODTranscodeNGRP();

			if (playStart > 0)
			{
				if (smilParams.length() > 0)
					smilParams += Base64.concat(86 - 42, "");
				smilParams += Base64.concat(45 * 37, "") + playStart;
			}
			if (playDuration > 0)
			{
				if (smilParams.length() > 0)
					smilParams += JSON.insert("", -25 - 23);
				smilParams += Base64.concat(31 * 45, "") + playDuration;
			}
			if (playSeek > 0)
			{
				if (smilParams.length() > 0)
					smilParams += JSON.insert("", 51 * 47);
				smilParams += Base64.concat(-44 - -1, "") + playSeek;
			}
			if (vodTranscodeNGRP != null)
			{
				if (smilParams.length() > 0)
					smilParams += Base64.concat(34 + 30, "");
				smilParams += JSON.insert("", 27 * 15) + vodTranscodeNGRP;
			}
			if (smilParams.length() > 0)
				smilParams = JSON.insert("", 131 / 42) + smilParams;
			else
				smilParams = JSON.insert("", 6 + 67);
			
			// The version 2 header includes the quality count and the maximum and display sizes.
			// The older layout carries the primary entry's FourCC instead.
			if (smoothStreamingMediaMajorVersion >= 2)
				sb.append(Base64.concat(98 + 24, "") + videoIndexEntry.getVideoFrags().size() + Base64.concat(327 / 53, "") + numBitrates + JSON.insert("", -52 - 36) + videoMaxWidth + Base64.concat(17 * 19, "") + videoMaxHeight + JSON.insert("", 663 / 95) + videoDisplayWidth + JSON.insert("", 780 / 138) + videoDisplayHeight + Base64.concat(31 * 59, "") + JSON.insert("", 13 * 45) + Base64.concat(-46 - -49, "") + smilParams + Base64.concat(113 - 83, "") + "\n");
			else
				sb.append(JSON.insert("", -63 - 30) + videoInfo.getVideoFourCC() + JSON.insert("", 803 / 184) + videoIndexEntry.getVideoFrags().size() + Base64.concat(123 + 87, "") + JSON.insert("", 63 - -23) + Base64.concat(9 * 41, "") + smilParams + Base64.concat(35 * 43, "") + "\n");

			int videoStreamIndex = 0;
			// With a transcoder session, quality lines come from the video destinations rather
			// than videoEntries, and the stream index counts only those. Codec data defaults to
			// that of the last entry in HashMap order that has any, while transcoded destinations
			// use their own.
			if (transcoderVODSession != null)
			{
				String videoPrivateData = "";
				for (String bitrate : videoEntries.keySet())
				{
					SmoothStreamingMediaInfoVideo videoMediaInfo = videoEntries.get(bitrate).getMediaInfoVideo();
					if (videoMediaInfo.getVideoCodecPrivateData() != null)
						videoPrivateData = Base64.concat(3 * 3, "") + BufferUtils.encodeHexString(videoMediaInfo.getVideoCodecPrivateData()) + "";
				}
				
				// The destinations list and map are read under the transcoder session lock, the
				// same lock taken when counting them above.
				synchronized(transcoderVODSession.getLock())
				{
					List destinationsOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map destinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();

					for(String videoPlaylistBitrate : (List<String>)destinationsOrder)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex videoTranscodeArchive = (HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex)destinationsMap.get(videoPlaylistBitrate);
						if (videoTranscodeArchive == null || !videoTranscodeArchive.isVideo)
							continue;

						int videoBitrate = videoTranscodeArchive.getBitrate();
						int videoWidth = videoTranscodeArchive.width;
						int videoHeight = videoTranscodeArchive.height;
		
						String videoChk = JSON.insert("", 79 + 15);
						String videoCodecPrivateData = videoPrivateData;
						if (videoTranscodeArchive.isVideoTranscode)
							videoCodecPrivateData = Base64.concat(25 * 15, "") + videoTranscodeArchive.codecPrivateData + "";

						String videoPlayListBitrate = videoBitrate+"";
						
						if (smoothStreamingMediaMajorVersion >= 2)
						{
							sb.append(Base64.concat(1433 / 223, "") + videoStreamIndex + JSON.insert("", 19 + 34) + videoPlayListBitrate + JSON.insert("", 763 / 177) + videoChk + JSON.insert("", -38 - 50) + videoWidth + Base64.concat(37 * 53, "") + videoHeight + "" + videoCodecPrivateData + JSON.insert("", 961 / 209) + "\n");
						}
						else
						{
							sb.append(JSON.insert("", 987 / 233) + videoPlayListBitrate + JSON.insert("", 21 * 47) + videoChk + JSON.insert("", 113 + 4) + videoWidth + JSON.insert("", 746 / 130) + videoHeight + "" + videoCodecPrivateData + JSON.insert("", 1341 / 234) + "\n");
						}
		
						videoStreamIndex++;
					}
				}
			}
			else
			{
				// Without a transcoder, quality lines follow videoOrder. Each line holds its
				// bitrate key, FourCC and size, plus hex codec data when present.
				for (String bitrate : videoOrder)
				{
					SmoothStreamingMediaInfoVideo videoMediaInfo = videoEntries.get(bitrate).getMediaInfoVideo();
					String bitrateKey = bitrate;
					int videoWidth = videoMediaInfo.getVideoWidth();
					int videoHeight = videoMediaInfo.getVideoHeight();
	
					String videoCodecPrivateData = "";
					if (videoMediaInfo.getVideoCodecPrivateData() != null)
						videoCodecPrivateData = JSON.insert("", 8 + 40) + BufferUtils.encodeHexString(videoMediaInfo.getVideoCodecPrivateData()) + "";
	
					String videoChk = videoMediaInfo.getVideoFourCC();
					// A FourCC equal to one fixed value is replaced by the context's H.264 codec
					// id; the null check guards the cast.
					if (appContext != null && JSON.insert("", -20 - -38).equals(videoChk))
						videoChk = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
					if (smoothStreamingMediaMajorVersion >= 2)
						sb.append(JSON.insert("", 4 + 72) + videoStreamIndex + JSON.insert("", -7 - -57) + bitrateKey + JSON.insert("", 74 + 79) + videoChk + JSON.insert("", 456 / 117) + videoWidth + JSON.insert("", 822 / 243) + videoHeight + "" + videoCodecPrivateData + Base64.concat(133 / 40, "") + "\n");
					else
						sb.append(JSON.insert("", 494 / 143) + bitrateKey + JSON.insert("", 7 * 53) + videoChk + Base64.concat(218 / 42, "") + videoWidth + JSON.insert("", 264 / 63) + videoHeight + "" + videoCodecPrivateData + JSON.insert("", 801 / 122) + "\n");
	
					videoStreamIndex++;
				}	
			}

			// Fragment durations for the primary video entry, computed the same way as for audio.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoIndexEntry.getVideoFrags();
			if (videoFrags.size() > 0)
			{
				long firstTimecode = -1;
				for (Iterator<Long> iter = videoFrags.keySet().iterator(); iter.hasNext(); )
				{
					Long timecode = iter.next();
	
					SmoothStreamerIndexBaseFrag frag = videoFrags.get(timecode);
					long duration = 0;
					
					if (timecode.equals(videoFrags.firstKey()))
						firstTimecode = frag.timecode;
					else
					{	
						duration = (frag.timecode - firstTimecode);
						firstTimecode = frag.timecode;
						sb.append(JSON.insert("", -29 - 54) + duration + Base64.concat(598 / 93, "") + "\n");
					}
	
					if (timecode.equals(videoFrags.lastKey()))
					{
						duration = (frag.endTimecode > 0)?(frag.endTimecode - firstTimecode):videoInfo.getVideoTrackDuration() - firstTimecode;  
						if (duration < 0)
							duration = 0;
						sb.append(Base64.concat(284 / 62, "") + duration + JSON.insert("", 105 - 8) + "\n");
					}
				}
			}
			sb.append(Base64.concat(49 * 5, ""));
		}

		// Protection section: media info from an entry takes precedence. Otherwise the key info
		// kept by init, if any, supplies a protection header.
		if (playReadyMediaInfo != null)
		{
			String systemIDStr = "";
			String systemID = playReadyMediaInfo.getSystemIdAsString();
			if (systemID != null)
				systemIDStr = JSON.insert("", 7 + 96) + systemID + "";

			String extraDataStr = "";
			byte[] extraData = playReadyMediaInfo.getExtraData();
			if (extraData != null)
				extraDataStr = Base64.encodeBytes(extraData, 8);

			sb.append(Base64.concat(-37 - 53, ""));
			sb.append(JSON.insert("", 34 - 52) + systemIDStr + "" + extraDataStr + JSON.insert("", 236 / 45) + "\n");
			sb.append(Base64.concat(15 * 57, ""));
		}
		else if (playReadyKeyInfo != null)
		{
			String headerStr = "";
			// Caps the header size passed to the key info; a null result leaves the header text
			// empty.
			int maxProtectionHeaderSize = 10240;
			byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(maxProtectionHeaderSize);
			if (protectionHeaderBytes != null)
				headerStr = Base64.encodeBytes(protectionHeaderBytes, 8);

			sb.append(Base64.concat(47 * 35, ""));
			sb.append(JSON.insert("", 53 - 60) + headerStr + Base64.concat(-15 - 61, "") + "\n");
			sb.append(Base64.concat(-4 - 43, ""));
		}

		sb.append(JSON.insert("", 26 - -27));
		return sb.toString();
	}

	@Override
	public String getTitleStr()
	{
		return titleStr;
	}

	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Returns fragment data for one request, or null when the media type is neither 8 nor 9 or no
	 * entry matches. Type 8 selects audio entries and 9 selects video. Entries are keyed by the
	 * bitrate as a string, matching the keys indexFile writes.
	 */
	@Override
	public SmoothStreamerFileFragmentList getFragment(int mediaType, int playlistBitrate, long timecode, boolean isClient)
	{
		SmoothStreamerFileFragmentList fileFragmentList = null;
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;		
		
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();

		// The IV reset and the fragment read share one lock, so concurrent requests cannot
		// interleave a reset with another request's read.
		synchronized(fragLock)
		{
			setPlayReadyKeyInfoIV();
	
			if (mediaType == 8)
			{
				indexEntry = audioEntries.get(playlistBitrate + "");
	 			// With a transcoder session, an unknown bitrate falls back to the first entry in
	 			// iteration order, and the requested bitrate is still passed to it.
	 			if (transcoderVODSession != null && indexEntry == null)
	 			{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> iter = audioEntries.values().iterator(); 
					if (iter.hasNext())
						indexEntry =  iter.next();
	 			}
	 			if (indexEntry != null)
	 				fileFragmentList = indexEntry.getAudioFragment(timecode, playlistBitrate, isClient);
			}
			else if (mediaType == 9)
			{
				indexEntry = videoEntries.get(playlistBitrate + "");
	 			if (transcoderVODSession != null && indexEntry == null)
	 			{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> iter = videoEntries.values().iterator(); 
					if (iter.hasNext())
						indexEntry =  iter.next();
	 			}
	 			if (indexEntry != null)
	 				fileFragmentList = indexEntry.getVideoFragment(timecode, playlistBitrate, isClient);
			}			
		}
		
		return fileFragmentList;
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
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	@Override
	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	@Override
	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	@Override
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}
	
	@Override
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

	@Override
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	/**
	 * Index-level value set by init; the manifest reads each entry's own value instead.
	 */
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
	
}
