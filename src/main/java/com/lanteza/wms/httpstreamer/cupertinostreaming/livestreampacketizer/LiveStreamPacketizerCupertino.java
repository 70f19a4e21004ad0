/*
 * Turns one live media stream into rolling HTTP live-streaming chunks and playlists, in up to
 * three renditions: combined audio/video, audio-only and video-only, each switched on by its own
 * flag. Packets enter through internalHandlePacket and go to a CupertinoPacketHandler, which is
 * given this object as its chunk writer unless setChunkWriter replaced it. The chunk-writer
 * methods startChunk, addToChunk and endChunk turn packet groups into TS or audio-format bytes
 * through one CupertinoTSPacketizer per rendition, interleave and optionally encrypt them, and
 * append them to the open chunk. When a chunk ends it is stored in a sorted map, the map is
 * trimmed and the playlist text is rebuilt, and every step is also appended as a sequenced
 * CupertinoRepeaterHolder that getRepeaterItems can replay. encryptionLock guards key state and
 * encryptors, repeaterLock guards chunk maps, repeater list and bitrate figures, and playlistLock
 * guards the published playlist and codec strings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Chunk state for the three renditions lives in parallel groups of fields and methods (ts, audio,
 * video); a change to how one rendition is handled usually needs the matching change in the other
 * two groups.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	public static final boolean 	DEFAULT_ENABLEWEBVTTCAPTIONS		= false;
	/**
	 * Starting value for audioOnlyRendition; init can switch it on from the stream or HTTP
	 * streamer properties.
	 */
	public static final boolean	DEFAULT_CREATEAUDIOONLYRENDITION	= false;
	
	/**
	 * Stream modes chosen per chunk in startChunk; addToChunk uses them to pick which packetizer
	 * method converts audio and data packets, and the chunk log lines name them through
	 * getStreamModeName.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;

	public static final String STREAMMODE_TS_FILEEXTENSION  = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION	= "";
	public static final String STREAMMODE_AAC_FILEEXTENSION	= "";
	public static final String STREAMMODE_AC3_FILEEXTENSION  = "";

	/**
	 * Defaults copied into the instance fields below, each of which init may override. Durations
	 * here are milliseconds, since they are compared with chunk durations computed as differences
	 * of millisecond timecodes.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int KEYFRAMEONLYDURATIONTARGET = 2000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;

	/**
	 * Upper bound on finished chunks kept in each chunk map; the trim methods drop the lowest keys
	 * until the map is no larger than this.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	/**
	 * Chunk log limit: a negative value disables the per-chunk log line, zero logs every chunk,
	 * and a positive value logs while the rendition's ended-chunk counter is at most this value,
	 * so 10 logs the first eleven chunks (counter 0 through 10).
	 */
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	/**
	 * Number of newest chunks listed in each playlist; with 10 stored chunks and a value of 3 the
	 * playlist starts at the eighth.
	 */
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * Values above 1 make the isEmpty playlist checks report an empty playlist until the combined
	 * chunk map holds at least this many chunks.
	 */
	private int emptyPlaylistThreshold = 1;
	/**
	 * How many chunk ids back trimChunks keeps repeater items: with newest chunk 40 and a value of
	 * 3, items whose chunk id is below 37 are dropped.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	/**
	 * Passed to the packet handler along with the fields below; also the divisor for time-based
	 * chunk indexes and the starting point for playlist target durations.
	 */
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	/**
	 * Passed to all three packetizers and also used when the combined playlist's video codecs
	 * string is built.
	 */
	private boolean forceH264BaselineProfile = false;
	/**
	 * The three rendition flags are independent; startChunk, addToChunk and endChunk test each one
	 * separately, so any combination, including none, is accepted.
	 */
	private boolean audioOnlyRendition = DEFAULT_CREATEAUDIOONLYRENDITION;
	private boolean videoOnlyRendition = false;
	private boolean audioVideoRendition = true;
	/**
	 * A negative value means no forced AAC profile; init logs the profile only when it is zero or
	 * more.
	 */
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	/**
	 * Packet handler settings copied across in configurePacketHandler; changing these fields later
	 * has no effect on the handler until internalResetStream builds a new one.
	 */
	private boolean chunkBreakOnPTS = true;	
	private int packetSortTime = 0;
	/**
	 * Base URL for key delivery; when set and live encryption is off, init asks the streamer
	 * context for a key and builds the key URL from this base.
	 */
	private String encKeyBaseUrl = null;
	/**
	 * When true, a module hook is asked for key info at init and again before each chunk starts.
	 */
	private boolean liveEncryptionEnabled = false;
	/**
	 * When set, keys are converted to and from repeater keys with this password; otherwise the
	 * extra string and the origin context are used instead.
	 */
	private String repeaterPassword = null;
	private String repeaterKeyExtra = null;
	/**
	 * Selects between two segment-line templates in every playlist builder.
	 */
	private boolean useSegmentTags = true;
	private boolean assumeStreamHasVideo = false;
	private boolean packetizeAllStreamsAsTS = false;
	
	// for logging
	private boolean logChunkDetails = false;
	/**
	 * Appended after the duration on every segment line of every playlist.
	 */
	private String titleStr = "";
	/**
	 * Stamped on each new chunk and selects which of two values the playlists print for the cache
	 * setting.
	 */
	private boolean chunksCacheable = false;
	/**
	 * Gates the header and footer ID3 frames and data-packet conversion in this class; it is also
	 * passed to the packet handler and packetizers at init, which keep that copy.
	 */
	private boolean enableDataEvents = true;
	/**
	 * When true, each TS header written at chunk start comes right after a reset of that
	 * packetizer's counters.
	 */
	private boolean onChunkStartResetCounter = true;
	/**
	 * When true, each chunk also gets an index derived from its start time (see
	 * chunkIndexForTime), and filename lookups map that index back to the sequential chunk id
	 * through the time index maps.
	 */
	private boolean chunkIndexByTime = false;
	
	/**
	 * Guards the three chunk maps, their time index maps, the repeater list and the bitrate
	 * calculators; the playlist builders run while it is held.
	 */
	private Object repeaterLock = new Object();
	/**
	 * Finished chunks keyed by chunk index; the sorted order makes firstKey the oldest chunk,
	 * which trimming and playlist building rely on.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> tsChunks					= new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks					= new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks					= new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Maps a time-based chunk index to the sequential chunk id; rebuilt from scratch on every trim
	 * while chunkIndexByTime is on.
	 */
	private Map<Long, Integer> tsChunkTimeIndex			= new HashMap<Long, Integer>();
	private Map<Long, Integer> audioChunkTimeIndex		= new HashMap<Long, Integer>();
	private Map<Long, Integer> videoChunkTimeIndex		= new HashMap<Long, Integer>();
	
	// chunks
	private int chunkCounter = 0;
	/**
	 * Per-rendition counts of ended chunks, used only for the log limit; cleared by resetStream.
	 */
	private int tsChunkCounter = 0;
	private int audioChunkCounter = 0;
	private int videoChunkCounter = 0;
	/**
	 * Counts combined chunks ended since creation; only endChunkTS raises it.
	 */
	private int endedChunkCount = 0;
	
	// playlists
	String playlistStr			= JSON.insert("", 5 * 17);
	/**
	 * Playlist texts published under playlistLock; the initial values stand until the first build
	 * of each.
	 */
	String audioPlaylistStr		= JSON.insert("", 719 / 194);
	String videoPlaylistStr		= Base64.concat(101 + 49, "");
	/**
	 * Derived from the first chunk in the playlist window at each build; null when no chunk
	 * supplies codec info.
	 */
	String codecsStr			= null;
	String resolutionStr		= null;
	String audioCodecsStr		= null;
	String videoCodecsStr		= null;
	
	// locks
	private Object playlistLock = new Object();
	private boolean pendingFlag = false;
	
	/**
	 * One packetizer per rendition, so each keeps its own continuity and codec-config state; init
	 * gives all three the same PIDs and options.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private CupertinoTSPacketizer audioTsPacketizer = new CupertinoTSPacketizer();
	private CupertinoTSPacketizer videoTsPacketizer = new CupertinoTSPacketizer();
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	
	/**
	 * Elementary stream PIDs, overridable from the stream properties and applied identically to
	 * all three packetizers.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	
	// repeater
	private long repeaterSequence = 0;
	/**
	 * Repeater items in sequence order. Each new holder takes the current repeaterSequence value
	 * and the counter then rises by one; new items go to the end and trimChunks removes from the
	 * front, which lets getRepeaterItems turn a sequence number into a list position.
	 */
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();
	
	/**
	 * Stream mode chosen at the last startChunk for each rendition; -1 until the first chunk.
	 */
	private int tsStreamMode = -1;
	private int audioStreamMode = -1;
	private int videoStreamMode = -1;

    /**
     * Codec ids of the current chunk; -1 means the track is absent, which makes sortTS pass
     * packets straight through without A/V interleaving.
     */
    private int videoCodecId = -1;
    private int audioCodecId = -1;

    /**
     * The chunk each rendition is currently filling; null before the first startChunk and after
     * its end method has stored it, and holders arriving while it is null are dropped.
     */
    private LiveStreamPacketizerCupertinoChunk tsChunk = null;
    private LiveStreamPacketizerCupertinoChunk audioChunk = null;
    private LiveStreamPacketizerCupertinoChunk videoChunk = null;

	/**
	 * Codec info of the previous finished chunk per rendition, compared with the next chunk's to
	 * set its new-codec-info flag.
	 */
	private MediaCodecInfoVideo tsVideoCodecInfo = null;
	private MediaCodecInfoAudio tsAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoVideo lastVideoCodecInfo = null;

	/**
	 * Guards encInfo and the three encryptors; the module hooks that fill key info run outside it.
	 */
	private Object encryptionLock = new Object();
	/**
	 * Current key info; null when no encryption is configured, and replaceable before any chunk by
	 * refreshEncryptionInfo.
	 */
	private CupertinoEncInfo encInfo = null;
    /**
     * Encryptors for the chunk being built; created in startChunk and closed and cleared at
     * endChunk and resetStream, so none outlives its chunk.
     */
    private ICupertinoEncryptor tsEncryptor = null;
    private ICupertinoEncryptor audioEncryptor = null;
    private ICupertinoEncryptor videoEncryptor = null;
    
    /**
     * One-holder look-ahead per rendition: the encrypt methods keep the newest holder here and
     * pass on only the previous one, so the final block of a chunk can be flagged to the chunk
     * encryptor.
     */
    private CupertinoTSHolder tsHolder = null;
    private CupertinoTSHolder audioHolder = null;
    private CupertinoTSHolder videoHolder = null;
    /**
     * Audio and video holders waiting in sortTS to be released in timecode order.
     */
    private List<CupertinoTSHolder> audioHolderQueue = new ArrayList<CupertinoTSHolder>();
    private List<CupertinoTSHolder> videoHolderQueue = new ArrayList<CupertinoTSHolder>();
    
	/**
	 * Rolling bitrate over the last three stored chunks of each rendition.
	 */
	private BitrateCalculator tsBitrateCalculator = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalculator = new BitrateCalculator();
	private BitrateCalculator videoBitrateCalculator = new BitrateCalculator();

	/**
	 * Extra ID3 frames written at the start and end of every chunk of each rendition when data
	 * events are on; callers fill them through the getters, and their sizes are added to the
	 * reported bitrates.
	 */
	private ID3Frames tsHeaderID3 = new ID3Frames();
	private ID3Frames tsFooterID3 = new ID3Frames();
	private ID3Frames audioHeaderID3 = new ID3Frames();
	private ID3Frames audioFooterID3 = new ID3Frames();
	private ID3Frames videoHeaderID3 = new ID3Frames();
	private ID3Frames videoFooterID3 = new ID3Frames();

	/**
	 * Handed to the packet handler in configurePacketHandler; defaults to this object.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	/**
	 * Optional hook that turns data packets into ID3 frames; addToChunk produces no data output
	 * while it is null.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	
	/**
	 * Playlist target duration per rendition in milliseconds; -1 until the first build, then kept
	 * between builds and only raised, unless it exceeds three times chunkDurationTarget and is
	 * reset.
	 */
	private long tsTargetDuration = -1;
	private long audioTargetDuration = -1;
	private long videoTargetDuration = -1;

	/**
	 * Fetched in init; the playlist builders cast it to
	 * HTTPStreamerApplicationContextCupertinoStreamer to read playlist options.
	 */
	private IHTTPStreamerApplicationContext appContext = null;
	
	/**
	 * Substituted into segment names; init replaces it with a tag built from randomSessionStr when
	 * session id tags are enabled.
	 */
	private String sessionIdTag = JSON.insert("", 112 / 33);
	
	/**
	 * Number of media chunks per subtitle chunk, used for the subtitle target duration.
	 */
	private int subtitleChunkStep = 1;
	
	private boolean captionsEnabled = false;	
	
	/**
	 * Random eight-character string made once in init.
	 */
	protected String randomSessionStr = null;
	/**
	 * Server GUID joined with this packetizer's context string; used as the context when repeater
	 * keys are derived or reversed without a password.
	 */
	protected String originRepeaterContext = null;

	/**
	 * Resolves a stream's chunk duration target without an instance. Each getPropertyInt returns
	 * the value passed in when its key is absent, so later lookups win: the default, then the
	 * stream packetizer's first key, the vhost's first key, the stream's second key, and finally
	 * the vhost's second key. With 10000 as default and only the stream's first key set to 6000,
	 * the result is 6000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties vhostProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamPacketizerProps = null;
		
		// The stream may have no packetizer definition of its own, in which case only vhost-level
		// properties are consulted.
		LiveStreamPacketizerItem packetizerItem =  appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if(packetizerItem != null)
			streamPacketizerProps = packetizerItem.getProperties();
		
		int chunkDurationTarget = CHUNKDURATIONTARGET;
		
		if (streamPacketizerProps != null)
		{
			chunkDurationTarget = streamPacketizerProps.getPropertyInt(Base64.concat(44 + 41, ""), chunkDurationTarget);
		}
		
		chunkDurationTarget = vhostProps.getPropertyInt(Base64.concat(47 + 19, ""), chunkDurationTarget);
		if (streamPacketizerProps != null)
		{
			chunkDurationTarget = streamPacketizerProps.getPropertyInt(Base64.concat(49 - 47, ""), chunkDurationTarget);
		}
		chunkDurationTarget = vhostProps.getPropertyInt(Base64.concat(209 / 69, ""), chunkDurationTarget);
		
		return chunkDurationTarget;
	}
	
	/**
	 * Reads configuration, sets up the packet handler and packetizers, chooses how keys are
	 * obtained and starts caption ingest when enabled. Most settings are read under two keys in
	 * turn, and where application or HTTP streamer properties are read after the stream's own, the
	 * later source wins. It must run before packets arrive, since the packet handler and
	 * packetizers take copies of the settings here.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, packetizerName, appInstance, packetizerItem);

		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		this.appContext = appInstance.getHTTPStreamerApplicationContext(JSON.insert("", 351 / 115), true);
		
		// Computed once and passed with every chunk start, so repeater items carry the origin's
		// context.
		this.originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
		
		WMSProperties props = this.getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties httpStreamerProps = appInstance.getHTTPStreamerProperties();
		WMSProperties timedTextProperties = appInstance.getTimedTextProperties();
		
		this.titleStr = props.getPropertyStr(Base64.concat(84 - 19, ""), this.titleStr);
		// Six lookups in a row: two keys each in the stream, application and HTTP streamer
		// properties; the last one present decides.
		this.useSegmentTags = props.getPropertyBoolean(JSON.insert("", 25 - 46), this.useSegmentTags);
		this.useSegmentTags = props.getPropertyBoolean(Base64.concat(61 * 19, ""), this.useSegmentTags);

		this.useSegmentTags = appProps.getPropertyBoolean(JSON.insert("", 13 + 57), this.useSegmentTags);
		this.useSegmentTags = appProps.getPropertyBoolean(Base64.concat(51 * 29, ""), this.useSegmentTags);

		this.useSegmentTags = httpStreamerProps.getPropertyBoolean(Base64.concat(6 + 62, ""), this.useSegmentTags);
		this.useSegmentTags = httpStreamerProps.getPropertyBoolean(Base64.concat(62 + 49, ""), this.useSegmentTags);

		// stream configuration
		
		this.maxChunkCount = props.getPropertyInt(JSON.insert("", -35 - 18), this.maxChunkCount);
		// This second key overrides the one read just above when both are present; the same
		// pairing holds for most settings below.
		this.maxChunkCount = props.getPropertyInt(JSON.insert("", -51 - 38), this.maxChunkCount);
		this.maxChunkLogCount = props.getPropertyInt(Base64.concat(4 - 7, ""), this.maxChunkLogCount);
		this.maxChunkLogCount = props.getPropertyInt(Base64.concat(37 + 5, ""), this.maxChunkLogCount);
		this.playlistChunkCount = props.getPropertyInt(Base64.concat(-2 - -14, ""), this.playlistChunkCount);
		this.playlistChunkCount = props.getPropertyInt(Base64.concat(23 - 19, ""), this.playlistChunkCount);
		// Read under a single key, unlike its neighbours.
		this.emptyPlaylistThreshold = props.getPropertyInt(Base64.concat(1310 / 188, ""), this.emptyPlaylistThreshold);
		this.repeaterChunkCount = props.getPropertyInt(Base64.concat(50 + 7, ""), this.repeaterChunkCount);
		this.repeaterChunkCount = props.getPropertyInt(Base64.concat(-35 - 46, ""), this.repeaterChunkCount);
		this.chunkDurationTarget = props.getPropertyInt(JSON.insert("", -46 - 22), this.chunkDurationTarget);
		this.chunkDurationTarget = props.getPropertyInt(JSON.insert("", 29 * 15), this.chunkDurationTarget);
		this.chunkDurationTolerance = props.getPropertyInt(Base64.concat(98 - 34, ""), this.chunkDurationTolerance);
		this.chunkDurationTolerance = props.getPropertyInt(JSON.insert("", 14 - -33), this.chunkDurationTolerance);
		this.waitForCodecTime = props.getPropertyInt(JSON.insert("", 53 * 15), this.waitForCodecTime);
		this.waitForCodecTime = props.getPropertyInt(Base64.concat(12 + 64, ""), this.waitForCodecTime);
		this.maxSaveHolderSize = props.getPropertyInt(Base64.concat(95 + 118, ""), this.maxSaveHolderSize);
		this.maxSaveHolderSize = props.getPropertyInt(Base64.concat(31 * 15, ""), this.maxSaveHolderSize);
		this.maxChunkKeyCount = props.getPropertyInt(Base64.concat(7 + 93, ""), this.maxChunkKeyCount);
		this.maxChunkKeyCount = props.getPropertyInt(Base64.concat(56 + 2, ""), this.maxChunkKeyCount);
		this.chunkBreakOnPTS = props.getPropertyBoolean(Base64.concat(35 - -37, ""), this.chunkBreakOnPTS);
		this.chunkBreakOnPTS = props.getPropertyBoolean(Base64.concat(-20 - -19, ""), this.chunkBreakOnPTS);
		
		this.assumeStreamHasVideo = props.getPropertyBoolean(Base64.concat(11 * 37, ""), this.assumeStreamHasVideo);
		this.packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.insert("", 56 - 34), this.packetizeAllStreamsAsTS);
		this.packetSortTime = props.getPropertyInt(Base64.concat(302 / 68, ""), this.packetSortTime);
		this.packetSortTime = props.getPropertyInt(JSON.insert("", 21 * 37), this.packetSortTime);
		this.forceH264BaselineProfile = props.getPropertyBoolean(JSON.insert("", 34 + 10), this.forceH264BaselineProfile);
		this.forceH264BaselineProfile = props.getPropertyBoolean(Base64.concat(35 - -58, ""), this.forceH264BaselineProfile);
		// The HTTP streamer properties get the last word over the stream properties for this flag
		// and for the three rendition flags below.
		this.forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(JSON.insert("", 754 / 226), this.forceH264BaselineProfile);
		this.forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(Base64.concat(-36 - -2, ""), this.forceH264BaselineProfile);
		this.audioOnlyRendition = props.getPropertyBoolean(JSON.insert("", 27 * 13), this.audioOnlyRendition);
		this.audioOnlyRendition = httpStreamerProps.getPropertyBoolean(JSON.insert("", 3 - -39), this.audioOnlyRendition);
		this.videoOnlyRendition = props.getPropertyBoolean(Base64.concat(513 / 131, ""), this.videoOnlyRendition);
		this.videoOnlyRendition = httpStreamerProps.getPropertyBoolean(JSON.insert("", 729 / 116), this.videoOnlyRendition);
		this.audioVideoRendition = props.getPropertyBoolean(JSON.insert("", 57 - -2), this.audioVideoRendition);
		this.audioVideoRendition = httpStreamerProps.getPropertyBoolean(JSON.insert("", 21 * 45), this.audioVideoRendition);
		// Any value below zero keeps the profile unforced.
		this.forceAACProfile = props.getPropertyInt(Base64.concat(-65 - -23, ""), this.forceAACProfile);
		this.forceAACProfile = props.getPropertyInt(Base64.concat(1137 / 232, ""), this.forceAACProfile);
		this.debugAACTimecodes = props.getPropertyBoolean(JSON.insert("", 27 * 27), this.debugAACTimecodes);
		this.debugAACTimecodes = props.getPropertyBoolean(JSON.insert("", 27 * 25), this.debugAACTimecodes);
		this.debugMP3Timecodes = props.getPropertyBoolean(Base64.concat(53 - -29, ""), this.debugMP3Timecodes);
		this.debugMP3Timecodes = props.getPropertyBoolean(JSON.insert("", 28 - -15), this.debugMP3Timecodes);
		
		// instance configuration
		this.logChunkDetails = props.getPropertyBoolean(Base64.concat(20 - 10, ""), this.logChunkDetails);
		this.chunksCacheable = props.getPropertyBoolean(JSON.insert("", 2 + 46), this.chunksCacheable);
		this.chunksCacheable = props.getPropertyBoolean(JSON.insert("", 51 * 55), this.chunksCacheable);
		this.audioGroupCount = props.getPropertyInt(JSON.insert("", -66 - -55), this.audioGroupCount);
		this.audioGroupCount = props.getPropertyInt(Base64.concat(103 + 43, ""), this.audioGroupCount);
		
		// Instance settings from here on are read from the stream properties and then from the
		// application properties, which win when both are present.
		this.encKeyBaseUrl 	= props.getPropertyStr(JSON.insert("", 110 + 116), this.encKeyBaseUrl);
		this.encKeyBaseUrl 	= appProps.getPropertyStr(JSON.insert("", 21 + 33), this.encKeyBaseUrl);

		this.liveEncryptionEnabled = props.getPropertyBoolean(JSON.insert("", 33 * 29), this.liveEncryptionEnabled);
		this.liveEncryptionEnabled = appProps.getPropertyBoolean(Base64.concat(29 * 55, ""), this.liveEncryptionEnabled);

		this.repeaterPassword = props.getPropertyStr(JSON.insert("", -37 - -15), this.repeaterPassword);
		this.repeaterPassword = appProps.getPropertyStr(JSON.insert("", 86 - 9), this.repeaterPassword);
	
		this.repeaterKeyExtra = props.getPropertyStr(Base64.concat(37 - 7, ""), this.repeaterKeyExtra);
		this.repeaterKeyExtra = appProps.getPropertyStr(JSON.insert("", 56 - 27), this.repeaterKeyExtra);
	
		this.enableDataEvents = props.getPropertyBoolean(JSON.insert("", 393 / 82), this.enableDataEvents);
		this.enableDataEvents = appProps.getPropertyBoolean(JSON.insert("", 720 / 192), this.enableDataEvents);

		this.onChunkStartResetCounter = props.getPropertyBoolean(Base64.concat(366 / 54, ""), this.onChunkStartResetCounter);
		this.onChunkStartResetCounter = appProps.getPropertyBoolean(Base64.concat(198 / 57, ""), this.onChunkStartResetCounter);

		this.chunkIndexByTime = props.getPropertyBoolean(JSON.insert("", 27 + 16), this.chunkIndexByTime);
		this.chunkIndexByTime = appProps.getPropertyBoolean(JSON.insert("", 377 / 82), this.chunkIndexByTime);

		
		// PIDs come from the stream properties only, and are passed unchanged to all three
		// packetizers below.
		this.videoPID = props.getPropertyInt(Base64.concat(47 * 49, ""), this.videoPID);
		this.audioPID = props.getPropertyInt(Base64.concat(23 * 29, ""), this.audioPID);
		this.dataPID = props.getPropertyInt(Base64.concat(15 - -20, ""), this.dataPID);
		
		// Session id tags are off by default; four lookups alternate between stream and
		// application properties under two keys, the last one present deciding.
		boolean sessionIdTags = props.getPropertyBoolean(JSON.insert("", 739 / 157), false);
		sessionIdTags = appProps.getPropertyBoolean(JSON.insert("", 31 * 53), sessionIdTags);
		sessionIdTags = props.getPropertyBoolean(JSON.insert("", -5 - 55), sessionIdTags);
		sessionIdTags = appProps.getPropertyBoolean(Base64.concat(56 + 48, ""), sessionIdTags);
		if (sessionIdTags)
			this.sessionIdTag = Base64.concat(59 - 19, "") + randomSessionStr;

		// Copies the settings gathered above into the packet handler; this and the packetizer
		// setup below must follow the property reads.
		configurePacketHandler();
		this.tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		this.tsPacketizer.setForceAACProfile(forceAACProfile);
		this.tsPacketizer.setEnableDataEvents(enableDataEvents);
		this.tsPacketizer.setVideoPID(videoPID);
		this.tsPacketizer.setAudioPID(audioPID);
		this.tsPacketizer.setDataPID(dataPID);
		
		this.audioTsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		this.audioTsPacketizer.setForceAACProfile(forceAACProfile);
		this.audioTsPacketizer.setEnableDataEvents(enableDataEvents);
		this.audioTsPacketizer.setVideoPID(videoPID);
		this.audioTsPacketizer.setAudioPID(audioPID);
		this.audioTsPacketizer.setDataPID(dataPID);
		
		this.videoTsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		this.videoTsPacketizer.setForceAACProfile(forceAACProfile);
		this.videoTsPacketizer.setEnableDataEvents(enableDataEvents);
		this.videoTsPacketizer.setVideoPID(videoPID);
		this.videoTsPacketizer.setAudioPID(audioPID);
		this.videoTsPacketizer.setDataPID(dataPID);
		
		String contextStr = getContextStr();
		
		// The three settings that shape the chunk window are logged at every init.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 2 + 23)+contextStr+Base64.concat(45 - -17, "")+this.chunkDurationTarget);
	
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.concat(63 * 29, "")+contextStr+JSON.insert("", 19 * 37)+this.audioGroupCount);

		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.concat(94 + 48, "")+contextStr+Base64.concat(47 * 63, "")+this.playlistChunkCount);

		
		if(this.forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 697 / 129)+contextStr+Base64.concat(110 - 67, ""));
		if (this.forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.concat(17 * 61, "")+contextStr+JSON.insert("", 1039 / 250) + AACUtils.profileObjectTypeToString(this.forceAACProfile));
		if (sessionIdTags)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", -23 - -50)+contextStr+JSON.insert("", -51 - -23) + sessionIdTag);

		// Key source is chosen in priority order: a live module hook, then an internal key from
		// the streamer context when a base URL is set, then the stream's stored key info.
		if (this.liveEncryptionEnabled)
		{
			// live encryption
			CupertinoEncInfo newEncInfo = new CupertinoEncInfo();
			// The hook fills the new info; chunk id -1 is passed since no chunk exists yet. It
			// runs outside encryptionLock, and its result is kept only if it reports itself valid.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, -1, 1);
			
			synchronized (encryptionLock)
			{
				if (newEncInfo.isValid())
				{
					newEncInfo.setEncMethodIfNotSet();
					this.encInfo = newEncInfo;
				}
			}
		}			
		else if (this.encKeyBaseUrl != null)
		{
			// internal encryption
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// A null key leaves encInfo unset, so streaming continues without encryption.
			if (encKey != null)
			{
				// Modules see the key before it is installed.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				String encUrl = this.encKeyBaseUrl;
				
				if (!encUrl.endsWith(""))
					encUrl += "";
				
				// The key URL continues with the application name, instance name and the
				// URL-encoded stream name, then fixed suffixes.
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" 
					+ HTTPStreamerUtils.urlEncode(streamName) + Base64.concat(55 - -40, "") + 
					JSON.insert("", 24 + 125) + JSON.insert("", 43 - 58);
				
				synchronized (encryptionLock)
				{
					// The key is stored both as raw bytes and as a hex string, and the info is
					// marked internal.
					this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					this.encInfo.setInternal(true);
				}
			}
	
		}
		else
		{
			// A null result leaves encInfo unset.
			CupertinoEncInfo newEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (newEncInfo != null)
			{
				synchronized (encryptionLock)
				{
					this.encInfo = newEncInfo;
				}
			}
		}
		
		// Read once under the lock so the check below sees one consistent value.
		CupertinoEncInfo curEncInfo = null;
		synchronized (encryptionLock)
		{
			curEncInfo = this.encInfo;
		}
		
		if (curEncInfo != null)
		{
			// Derives the repeater form of the key as soon as key info exists, so the first
			// chunk's repeater items can carry it.
			updateRepeaterKey();
			
			if (this.encInfo.getEncKey() != null && this.encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 73 + 40)+contextStr+JSON.insert("", 21 * 55) + this.encInfo.getEncKey().substring(28) + Base64.concat(82 - 21, "") + this.encInfo.getEncUrl());
			else if (this.encInfo.getEncMethod() == 100 || this.encInfo.getEncMethod() == 101)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.concat(-1 - 29, "")+contextStr+JSON.insert("", 124 - 89) + CupertinoEncInfo.encMethodToString(this.encInfo.getEncMethod()));			
		}
		
		// Caption settings: the timed text properties override the stream properties; the caption
		// fields other than captionsEnabled are not declared in this class and come from the base
		// class.
		captionsEnabled = props.getPropertyBoolean(JSON.insert("", 13 * 5), captionsEnabled);
		captionsEnabled = timedTextProperties.getPropertyBoolean(Base64.concat(565 / 140, ""), captionsEnabled);
		
		captionUseStreamNameGroups = props.getPropertyBoolean(JSON.insert("", 742 / 127), captionUseStreamNameGroups);
		captionUseStreamNameGroups = timedTextProperties.getPropertyBoolean(JSON.insert("", 666 / 124), captionUseStreamNameGroups);

		captionDefaultLanguages = props.getPropertyStr(Base64.concat(-30 - 40, ""), captionDefaultLanguages);
		captionDefaultLanguages = timedTextProperties.getPropertyStr(Base64.concat(41 - 45, ""), captionDefaultLanguages);
		
		captionIngestType = props.getPropertyStr(Base64.concat(21 - -33, ""), captionIngestType);
		captionIngestType = timedTextProperties.getPropertyStr(Base64.concat(73 + 77, ""), captionIngestType);

		// Caption ingest is started only when enabled.
		if (captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);
		
	}
	
	/**
	 * Converts encInfo's key bytes into a repeater key and stores it on encInfo. The password form
	 * is used when repeaterPassword is set, otherwise the form that takes repeaterKeyExtra and
	 * originRepeaterContext. Callers must make sure encInfo is non-null; a null conversion result
	 * leaves the previous repeater bytes in place.
	 */
	private final void updateRepeaterKey()
	{
		synchronized (encryptionLock)
		{
			byte[] repeaterKey = null;
			
			if (this.repeaterPassword != null)
				repeaterKey = LiveRepeaterKey.encryptionKeyToRepeaterKey(this.encInfo.getEncKeyBytes(), this.repeaterPassword);
			else
				repeaterKey = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(this.encInfo.getEncKeyBytes(), this.repeaterKeyExtra, this.originRepeaterContext);
			
			if (repeaterKey != null)
				this.encInfo.setEncRepeaterBytes(repeaterKey);
		}
	}

	/**
	 * Closes and clears all three encryptors under encryptionLock; endChunk calls it after the
	 * last block has been encrypted, and resetStream calls it to drop the discarded chunk's state.
	 */
	private final void closeEncryptors()
	{
		synchronized (encryptionLock)
		{
			if (this.tsEncryptor != null)
				this.tsEncryptor.close();
			this.tsEncryptor = null;
			
			if (this.audioEncryptor != null)
				this.audioEncryptor.close();
			this.audioEncryptor = null;
			
			if (this.videoEncryptor != null)
				this.videoEncryptor.close();
			this.videoEncryptor = null;
		}
	}
	
	/**
	 * Builds one encryptor per enabled rendition from the current key info, started at the given
	 * chunk index. A sample encryptor is handed to that rendition's packetizer so it encrypts
	 * during packetization; for any other kind the packetizer's encryptor is cleared and the
	 * encrypt methods encrypt whole blocks instead. Nothing is built when encInfo is null or
	 * invalid.
	 */
	private final void createEncryptors(long chunkId, long chunkIndex)
	{
		synchronized (encryptionLock)
		{
			if (this.encInfo != null && this.encInfo.isValid())
			{
				// Fills in a default method if none was set, before the factory reads it.
				this.encInfo.setEncMethodIfNotSet();
				
				if(audioVideoRendition){
					this.tsEncryptor = CupertinoEncryptorFactory.createEncryptor(this.encInfo);
					this.tsEncryptor.init(this.encInfo, chunkIndex);
					if (this.tsEncryptor.isSampleEncryptor())
						this.tsPacketizer.setEncryptor(this.tsEncryptor);
					else
						this.tsPacketizer.setEncryptor(null);
				}
				if(audioOnlyRendition){
					this.audioEncryptor = CupertinoEncryptorFactory.createEncryptor(this.encInfo);
					this.audioEncryptor.init(this.encInfo, chunkIndex);
					if (this.audioEncryptor.isSampleEncryptor())
						this.audioTsPacketizer.setEncryptor(this.audioEncryptor);
					else
						this.audioTsPacketizer.setEncryptor(null);
				}
				if(videoOnlyRendition){
					this.videoEncryptor = CupertinoEncryptorFactory.createEncryptor(this.encInfo);
					this.videoEncryptor.init(this.encInfo, chunkIndex);
					if (this.videoEncryptor.isSampleEncryptor())
						this.videoTsPacketizer.setEncryptor(this.videoEncryptor);
					else
						this.videoTsPacketizer.setEncryptor(null);
				}

			}			
		}
	}
		
	/**
	 * With live encryption on, gives the module hook a copy of the current key info before each
	 * chunk. The copy lets the hook edit freely while encInfo stays unchanged; it replaces encInfo
	 * only if it is valid and differs, and then the repeater key is derived again. With live
	 * encryption off nothing happens.
	 */
	private final void refreshEncryptionInfo(long chunkId)
	{
		if (this.liveEncryptionEnabled)
		{
			CupertinoEncInfo newEncInfo = null;
			
			synchronized (encryptionLock)
			{
				if (this.encInfo == null)
					newEncInfo = new CupertinoEncInfo();
				else
					newEncInfo = this.encInfo.clone();
			}
			
			// Runs outside encryptionLock, so the hook does not hold up the encrypt methods while
			// it works.
			this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, newEncInfo, chunkId, 3);
			
			synchronized (encryptionLock)
			{
				if (newEncInfo.isValid())
				{
					newEncInfo.setEncMethodIfNotSet();
					
					if (!newEncInfo.equals(this.encInfo))
					{
						this.encInfo = newEncInfo;
						updateRepeaterKey();
					}
				}
			}
		}		
	}
	
	/**
	 * Pushes the current settings and chunk writer into the packet handler. It runs at init and
	 * after internalResetStream creates a fresh handler; setters called between those points do
	 * not reach the handler.
	 */
	private final void configurePacketHandler()
	{
		this.packetHandler.setChunkWriter(this.chunkWriter);
		this.packetHandler.setAudioGroupCount(this.audioGroupCount);
		this.packetHandler.setWaitForCodecTime(this.waitForCodecTime);
		this.packetHandler.setChunkDurationTarget(this.chunkDurationTarget);
		this.packetHandler.setChunkDurationTolerance(this.chunkDurationTolerance);
		this.packetHandler.setDebugAACTimecodes(this.debugAACTimecodes);
		this.packetHandler.setDebugMP3Timecodes(this.debugMP3Timecodes);
		this.packetHandler.setMaxSaveHolderSize(this.maxSaveHolderSize);
		this.packetHandler.setMaxChunkKeyCount(this.maxChunkKeyCount);
		this.packetHandler.setPacketSortTime(this.packetSortTime);
		this.packetHandler.setChunkBreakOnPTS(this.chunkBreakOnPTS);
		this.packetHandler.setEnableDataEvents(this.enableDataEvents);
		this.packetHandler.setAssumeStreamHasVideo(this.assumeStreamHasVideo);
	}
	
	/**
	 * Returns the shared key info object itself, not a copy.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized (encryptionLock)
		{
			return this.encInfo;
		}
	}

	/**
	 * Forwards the stream start to the packet handler, which holds all buffering ahead of chunk
	 * creation.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		this.packetHandler.startStream(stream);
	}
	
	/**
	 * Throws away the packet handler together with whatever it had buffered, configures a new one
	 * with the current settings, then clears this object's chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 386 / 114)+stream.getContextStr()+"");
		
		this.packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		
		resetStream();
	}

	/**
	 * Drops every open chunk, pending holder, queued packet, remembered codec info and
	 * per-rendition counter, closes the encryptors, and empties the finished chunk maps so readers
	 * find none of the old chunks. A reset marker is added to the repeater list once, even if
	 * several resets arrive in a row. chunkCounter and the repeater sequence keep counting.
	 */
	@Override
	public void resetStream()
	{
		this.tsChunk = null;
		
		this.audioChunk = null;
		this.videoChunk = null;
		
		this.tsHolder = null;
		this.audioHolder = null;
		this.videoHolder = null;
		this.audioHolderQueue.clear();
		this.videoHolderQueue.clear();

		this.tsVideoCodecInfo = null;
		this.tsAudioCodecInfo = null;
		this.lastAudioCodecInfo = null;
		this.lastVideoCodecInfo = null;
		
		this.tsChunkCounter = 0;
		this.audioChunkCounter = 0;
		this.videoChunkCounter = 0;
		
		// Encryptors belong to the chunk being discarded, so they go too.
		closeEncryptors();
				
		// clear the chunk lists
		
		synchronized(this.repeaterLock)
		{
			this.tsChunks.clear();
			this.audioChunks.clear();
			this.videoChunks.clear();
			
			// With no combined chunks left, this publishes the initial playlist text and null
			// codec and resolution strings.
			buildPlaylist();
		}
		
		
		// start a new repeater holder unless the last one is already of type 4
		synchronized(this.repeaterLock)
		{
			boolean newRepeaterHolder = true;
			int repeaterHolderCount = this.repeaterHolders.size();
			if (repeaterHolderCount > 0)
			{
				CupertinoRepeaterHolder curRepeaterHolder = this.repeaterHolders.get(repeaterHolderCount-1);
				if (curRepeaterHolder.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_RESET)
					newRepeaterHolder = false;
			}
			
			if (newRepeaterHolder)
			{
				// The marker takes the next sequence number; here the counter is raised inside
				// repeaterLock.
				CupertinoRepeaterHolder resetRepeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence);
				this.repeaterSequence++;
				this.repeaterHolders.add(resetRepeaterHolder);
			}
		}
		
	}

	/**
	 * Marks activity time, then passes the packet to the handler, which decides chunk boundaries
	 * and calls back through the chunk writer it was given.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		this.packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Gives a readable mode name for the chunk log lines; a mode other than the four known ones
	 * keeps the default name.
	 */
	private final String getStreamModeName(int mode)
	{
		// used in the logging
		String streamModeName = Base64.concat(17 * 19, "");    	
		switch (mode)
		{
			case STREAMMODE_TS:
				streamModeName = Base64.concat(49 * 15, "");
				break;
			case STREAMMODE_MP3:
				streamModeName = Base64.concat(49 * 27, "");
				break;
			case STREAMMODE_AAC:
				streamModeName = JSON.insert("", 1117 / 180);
				break;
			case STREAMMODE_AC3:
				streamModeName = Base64.concat(45 * 21, "");
				break;
		}
		
		return streamModeName;
	}
	
	/**
	 * Returns the index a new chunk is numbered by. Normally that is the current chunkCounter;
	 * with chunkIndexByTime it is the start timecode divided by chunkDurationTarget, so with a
	 * 10000 ms target a chunk starting at 125000 ms gets 12, and two chunks starting in the same
	 * 10-second slot get the same time index.
	 */
	private final long chunkIndexForTime(long chunkId, long timecode)
	{
		long chunkIndex = this.chunkCounter;
		
		if (chunkIndexByTime)
			chunkIndex = timecode / this.chunkDurationTarget;
		
		return chunkIndex;
	}
	
	/**
	 * Opens a new chunk in every enabled rendition at the same clock value. It fixes each
	 * rendition's stream mode, refreshes and snapshots the key info, starts the chunk objects and
	 * repeater items, creates the encryptors, and finally writes each rendition's header blocks
	 * through its sorter. Encryptors must exist before the headers are written, since the header
	 * records whether sample encryption is used.
	 */
	@Override
	public void startChunk(int streamMode, int videoCodec, MediaCodecInfoVideo videoInfo, int audioCodec, MediaCodecInfoAudio audioInfo, long clockValue, long timecode)
	{
		// Shared chunk id: raised once per call, so the combined, audio and video chunks opened
		// together carry the same id; resetStream does not reset it, so ids keep rising across
		// resets.
		this.chunkCounter++;
		
		// video codec id written into the TS header
		int headerVideoCodec = 7;
		// The TS header's video codec id starts at 7. Forced TS turns a chunk that would have been
		// in an audio format into TS, and its header then takes the real video codec; a chunk
		// already in TS mode keeps 7.
		if(this.packetizeAllStreamsAsTS){
			if (streamMode != STREAMMODE_TS)
				headerVideoCodec = videoCodec;
			streamMode = STREAMMODE_TS;
		}
		
		this.tsStreamMode = streamMode;
    	this.videoStreamMode = streamMode;
    	this.videoCodecId = videoCodec;
    	this.audioCodecId = audioCodec;

    	// The audio-only rendition picks its own mode from the audio codec: 1 gives AC3, 2 gives
    	// MP3, 10 and any other value give AAC, and forced TS overrides all of them.
    	if(audioOnlyRendition){
    		audioStreamMode = STREAMMODE_AAC;
        	switch (audioCodec)
        	{
        		case 1:
        			audioStreamMode = STREAMMODE_AC3;
        			break;
        		case 2:
        			audioStreamMode = STREAMMODE_MP3;
        			break;
        		case 10:
        			audioStreamMode = STREAMMODE_AAC;
        			break;
        	}
    		if(this.packetizeAllStreamsAsTS)
    			audioStreamMode = STREAMMODE_TS;
    	}
    	
    	// Fresh key info is requested before this chunk's key fields are read below, so a key
    	// change takes effect at a chunk boundary.
    	refreshEncryptionInfo(this.chunkCounter);
   		
		String encUrl = "";
		byte[] encRepeaterKey = null;
		int encryptionMethod = 0;
		byte[] encIV = null;
		String encKeyFormat = null;
		String encKeyFormatVersion = null;
		String encPlayReadyHeader = null;
		
		// All renditions of this chunk start from this one snapshot, so they carry identical key
		// fields even if encInfo changes meanwhile.
		synchronized (encryptionLock)
		{
			if (this.encInfo != null)
			{
				encUrl 		= this.encInfo.getEncUrl();
				encRepeaterKey = this.encInfo.getEncRepeaterBytes();
				encryptionMethod = this.encInfo.getEncMethod();
				encIV 		= this.encInfo.getEncIVBytes();
				encKeyFormat 		= this.encInfo.getEncKeyFormat();
				encKeyFormatVersion = this.encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader = this.encInfo.getEncPlayReadyHeader();
			}
		}
		
		// handleHoldKey is false here, so these starts never rewrite the key from a repeater key.
		if(audioVideoRendition)
			startChunkTS(this.chunkCounter, false, streamMode, videoCodec, audioCodec, clockValue, encryptionMethod, encUrl, encRepeaterKey, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		
		if(audioOnlyRendition){
        	// Same audio-codec-to-mode rule as above, recomputed from audioCodecId.
        	int streamModeHack = STREAMMODE_AAC;
        	switch (this.audioCodecId)
        	{
        		case 1:
        			streamModeHack = STREAMMODE_AC3;
        			break;
        		case 2:
        			streamModeHack = STREAMMODE_MP3;
        			break;
        		case 10:
        			streamModeHack = STREAMMODE_AAC;
        			break;
        	}
    		if(this.packetizeAllStreamsAsTS)
    			streamModeHack = STREAMMODE_TS;

			startChunkAudioTS(this.chunkCounter, false, streamModeHack, videoCodec, audioCodec, clockValue, encryptionMethod, encUrl, encRepeaterKey, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
    	}
		
		if(this.videoOnlyRendition)
			startChunkVideoTS(this.chunkCounter, false, this.videoStreamMode, videoCodec, audioCodec, clockValue, encryptionMethod, encUrl, encRepeaterKey, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);

		// The encryptor's starting chunk index is the time-based index when chunkIndexByTime is
		// on, otherwise chunkCounter.
		createEncryptors(this.chunkCounter, chunkIndexForTime(this.chunkCounter, clockValue));
		
		// Only the combined rendition's encryptor decides this flag, and the audio-only and
		// video-only headers below are given the same value.
		boolean sampleEnc = this.tsEncryptor != null && this.tsEncryptor.isSampleEncryptor();
		if(audioVideoRendition){
			if (streamMode == STREAMMODE_TS)
			{
				// Resetting before getTSHeader makes the header the first output after the reset.
				if (this.onChunkStartResetCounter)
					this.tsPacketizer.resetCounters();
	    		byte[] headerBytes = this.tsPacketizer.getTSHeader(headerVideoCodec, videoInfo, this.audioCodecId, audioInfo, sampleEnc);
	    		// Header blocks use type 18, so sortTS passes them straight through ahead of any
	    		// queued media; the second timecode is the clock value times 90, so 2000 ms
	    		// becomes 180000 ticks of a 90 kHz clock.
	    		sortTS(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, clockValue, clockValue*90L), false);
			}
			else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3 || streamMode == STREAMMODE_AC3)
			{
	    		// Audio-format chunks start with an ID3 tag header instead of TS tables; it
	    		// receives the timecode argument rather than clockValue.
	    		byte[] headerBytes = CupertinoTSPacketizer.getAudioID3TagHeader(timecode, audioCodec, audioInfo, sampleEnc);
	    		sortTS(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, clockValue, clockValue*90L), false);
			}
			
			// Custom ID3 frames follow the format header so they sit at the start of the chunk.
			if (this.enableDataEvents && !this.tsHeaderID3.isEmpty())
			{
				byte[] headerBytes = this.tsHeaderID3.serialize(true, true, 0);
	    		sortTS(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, clockValue, clockValue*90L), false);   		
			}
		}
		
		
		if(audioOnlyRendition){
			// audio
			if (this.audioStreamMode == STREAMMODE_TS)
			{
				if (this.onChunkStartResetCounter)
					this.audioTsPacketizer.resetCounters();
	    		// The audio rendition's TS header lists no video track (-1 and null).
	    		byte[] headerBytes = this.audioTsPacketizer.getTSHeader(-1, null, audioCodec, audioInfo, sampleEnc);
	    		sortAudioTS(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, clockValue, clockValue*90L), false);
			}
			else 
			{
    			// Here the header is given clockValue converted to 90 kHz ticks.
    			byte[] headerBytes = CupertinoTSPacketizer.getAudioID3TagHeader(clockValue*90L, audioCodec, audioInfo, sampleEnc);
	    		sortAudioTS(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, clockValue, clockValue*90L), false);
			}
			
			if (this.enableDataEvents && !this.audioHeaderID3.isEmpty())
			{
				byte[] headerBytes = this.audioHeaderID3.serialize(true, true, 0);
	    		sortAudioTS(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, clockValue, clockValue*90L), false);    		
			}
		}	
		
		
		// Only TS mode writes a format header for the video rendition; other modes start with just
		// the custom ID3 frames, if any.
		if(this.videoOnlyRendition){
			// video
			if (this.videoStreamMode == STREAMMODE_TS)
			{
				if (this.onChunkStartResetCounter)
					this.videoTsPacketizer.resetCounters();
	    		// The video rendition's TS header lists no audio track.
	    		byte[] headerBytes = this.videoTsPacketizer.getTSHeader(headerVideoCodec, videoInfo, -1, null, sampleEnc);
	    		sortVideoTS(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, clockValue, clockValue*90L), false);
			}

			if (this.enableDataEvents && !this.videoHeaderID3.isEmpty())
			{
				byte[] headerBytes = this.videoHeaderID3.serialize(true, true, 0);
	    		sortVideoTS(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, clockValue, clockValue*90L), false);    		
			}		
		}
	}

	/**
	 * Closes the current chunk in every enabled rendition. Footer frames go through the sorters
	 * first so they land inside the chunk, then each sorter is flushed so queued and held-back
	 * holders, including the final encrypted block, are added before the end methods store the
	 * chunk. Encryptors are closed last because the flush may still use them.
	 */
	@Override
	public void endChunk(long timecode)
	{
		// terminate with footer ID3
		
		if (this.enableDataEvents && audioVideoRendition && !this.tsFooterID3.isEmpty())
		{
			byte[] headerBytes = this.tsFooterID3.serialize(true, true, 0);
			sortTS(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, timecode*90), false);   			
		}
		
		if (this.enableDataEvents && audioOnlyRendition && !this.audioFooterID3.isEmpty())
		{
			byte[] headerBytes = this.audioFooterID3.serialize(true, true, 0);
			sortAudioTS(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, timecode*90), false);   			
		}
		
		if (this.enableDataEvents && this.videoOnlyRendition && !this.videoFooterID3.isEmpty())
		{
			byte[] headerBytes = this.videoFooterID3.serialize(true, true, 0);
			sortVideoTS(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, timecode*90), false);   			
		}
		
		// The flush releases any media still queued for interleaving and then the held-back
		// holder, marked as last.
		if(audioVideoRendition)
			sortTS(null, true); // flush
		
		if(audioOnlyRendition)
			sortAudioTS(null, true); // flush
		
		if(this.videoOnlyRendition)
			sortVideoTS(null, true); // flush

		if(audioVideoRendition)
			endChunkTS(timecode);
		
		if(audioOnlyRendition)
			endChunkAudioTS(timecode);
		
		if(this.videoOnlyRendition)
			endChunkVideoTS(timecode);

		closeEncryptors();
	}
	
	/**
	 * The audio-only rendition has one media type, so there is nothing to interleave; holders go
	 * straight to the encrypt step, and a flush releases the held-back one.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		if (tsHolder != null)
			encryptAudioTS(tsHolder);
		
		if (flush)
			encryptAudioTS(null);
	}
	
	/**
	 * Video-only counterpart of sortAudioTS: no interleaving, and a flush releases the held-back
	 * holder.
	 */
	public void sortVideoTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		if (tsHolder != null)
			encryptVideoTS(tsHolder);
		
		if (flush)
			encryptVideoTS(null);
	}

	/**
	 * Writes combined-rendition holders in timecode order. When both codec ids are set, audio and
	 * video holders are queued separately and released only while both queues are non-empty, by
	 * taking the queue whose head has the lower timecode, with ties going to audio. Example: audio
	 * 100 and 123 queued and video 110 arriving releases 100, then 110, and 123 waits for the next
	 * video. A flush drains both queues regardless.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		// queue the packets for A/V interleaving
		
		if (this.videoCodecId == -1 || this.audioCodecId == -1)
		{
			// audio or video only (no A/V interleave)
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{			
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
					case 8:
						this.audioHolderQueue.add(tsHolder);
						break;
					case 9:
						this.videoHolderQueue.add(tsHolder);
						break;
					default:
						// other packets (headers, data) are passed straight through
						encryptTS(tsHolder);
						break;
				}
			}
			
			// Without a flush, releasing while one queue is empty could put a later packet of one
			// type ahead of an earlier one of the other type still to arrive.
			boolean sortTS = false;
			if (flush) // if we have audio or video, sort
			{
				if (this.audioHolderQueue.size() > 0 || this.videoHolderQueue.size() > 0)
					sortTS = true;
			}
			else	// only if both queues have audio and video
			if (this.audioHolderQueue.size() > 0 && this.videoHolderQueue.size() > 0)
				sortTS = true;

			// flush the packets in the queue in the correct interleaved order
			while (sortTS)
			{
				long firstAudioTimecode = Long.MAX_VALUE;
				if (this.audioHolderQueue.size() > 0)
					firstAudioTimecode = this.audioHolderQueue.get(0).getTimecode();
				
				long firstVideoTimecode = Long.MAX_VALUE;
				if (this.videoHolderQueue.size() > 0)
					firstVideoTimecode = this.videoHolderQueue.get(0).getTimecode(); 
				
				if (firstVideoTimecode < firstAudioTimecode)
					encryptTS(this.videoHolderQueue.remove(0));
				else
					encryptTS(this.audioHolderQueue.remove(0));
								
				if (flush)
					sortTS = (this.audioHolderQueue.size() > 0 || this.videoHolderQueue.size() > 0);
				else
					sortTS = (this.audioHolderQueue.size() > 0 && this.videoHolderQueue.size() > 0);
			} 
		}
		
		// Even without interleaving, a flush still has to release the held-back holder.
		if (flush)
			encryptTS(null);
	}
	
	/**
	 * Holds back one holder: the argument replaces the stored one, and the stored one is encrypted
	 * if a chunk encryptor is active and then added to the chunk. The final flag given to
	 * encryptChunk is true only when the argument is null, that is on a flush, so the encryptor
	 * learns which block is the chunk's last. A null argument with nothing held does nothing.
	 */
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		if (this.tsHolder != null)
		{
			// whole-chunk encryption; sample encryption is done during packetization
			synchronized (encryptionLock)
			{
				if (this.tsEncryptor != null && this.tsEncryptor.isChunkEncryptor())
				{
					byte[] buf 			= this.tsHolder.getBlock();
					int off		 		= this.tsHolder.getOffset();
					int len 			= this.tsHolder.getLen();
					
					// A null result leaves the holder's bytes, offset and length untouched.
					byte[] encBuf = this.tsEncryptor.encryptChunk(buf, off, len, (tsHolder == null));
					
					if (encBuf != null)
					{
						// The encrypted buffer replaces the block, starting at offset 0 and using
						// its own length.
						this.tsHolder.setBlock(encBuf);
						this.tsHolder.setOffset(0);
						this.tsHolder.setLen(encBuf.length);						
					}
				}
			}
			
			// Added outside encryptionLock; addToChunkTS takes repeaterLock only for the repeater
			// list.
			addToChunkTS(this.tsHolder);
			this.tsHolder = null;
		}

		this.tsHolder = tsHolder;
	}
	
	/**
	 * Same hold-back-one scheme as encryptTS for the audio-only rendition, using the audio
	 * encryptor.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (this.audioHolder != null)
		{
			// whole-chunk encryption; sample encryption is done during packetization
			synchronized (encryptionLock)
			{
				if (this.audioEncryptor != null && this.audioEncryptor.isChunkEncryptor())
				{
					byte[] buf 			= this.audioHolder.getBlock();
					int off		 		= this.audioHolder.getOffset();
					int len 			= this.audioHolder.getLen();
					
					byte[] encBuf = this.audioEncryptor.encryptChunk(buf, off, len, (tsHolder == null));
					
					if (encBuf != null)
					{
						this.audioHolder.setBlock(encBuf);
						this.audioHolder.setOffset(0);
						this.audioHolder.setLen(encBuf.length);						
					}
				}
			}
			
			addToChunkAudioTS(this.audioHolder);
			this.audioHolder = null;
		}

		this.audioHolder = tsHolder;
	}
	
	/**
	 * Same hold-back-one scheme for the video-only rendition, using the video encryptor.
	 */
	public void encryptVideoTS(CupertinoTSHolder tsHolder)
	{
		if (this.videoHolder != null)
		{
			// whole-chunk encryption; sample encryption is done during packetization
			synchronized (encryptionLock)
			{
				if (this.videoEncryptor != null && this.videoEncryptor.isChunkEncryptor())
				{
					byte[] buf 			= this.videoHolder.getBlock();
					int off		 		= this.videoHolder.getOffset();
					int len 			= this.videoHolder.getLen();
					
					byte[] encBuf = this.videoEncryptor.encryptChunk(buf, off, len, (tsHolder == null));
					
					if (encBuf != null)
					{
						this.videoHolder.setBlock(encBuf);
						this.videoHolder.setOffset(0);
						this.videoHolder.setLen(encBuf.length);						
					}
				}
			}
			
			addToChunkVideoTS(this.videoHolder);
			this.videoHolder = null;
		}

		this.videoHolder = tsHolder;
	}

	/**
	 * Converts one packet group from the handler into bytes for each enabled rendition and hands
	 * the results to the matching sorter. Type 8 is audio, 9 video, and 18 or 15 data; the stream
	 * mode fixed at startChunk picks the audio or data conversion. The audio-only rendition
	 * ignores video, the video-only rendition ignores audio, and a conversion that returns null
	 * produces no holder.
	 */
	@Override
	public void addToChunk(CupertinoPacketHolder packetHolder) 
	{
    	CupertinoTSHolder tsHolder = null;
    	CupertinoTSHolder audioTSHolder = null;
    	CupertinoTSHolder videoTSHolder = null;
		
		if (packetHolder.getType() == 8)
		{
			if(audioVideoRendition){
				byte[] tsBytes = null;
				if (this.tsStreamMode == STREAMMODE_MP3)
					tsBytes = this.tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (this.tsStreamMode == STREAMMODE_AAC)
					tsBytes = this.tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				else if (this.tsStreamMode == STREAMMODE_AC3)
					tsBytes = this.tsPacketizer.audioPacketsToAC3(packetHolder.getHolders());
				else
					tsBytes = this.tsPacketizer.audioPacketsToTS(packetHolder.getHolders());
				
				if (tsBytes != null)
				{
					// The holder keeps both timecodes for interleaving and the original data
					// length for the size log.
					tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec() , tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
				}
			}
			
			if(audioOnlyRendition){
				byte[] tsBytes = null;
				if (this.audioStreamMode == STREAMMODE_MP3)
					tsBytes = this.audioTsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (this.audioStreamMode == STREAMMODE_AAC)
					tsBytes = this.audioTsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				else if (this.audioStreamMode == STREAMMODE_AC3)
					tsBytes = this.audioTsPacketizer.audioPacketsToAC3(packetHolder.getHolders());
				else
					tsBytes = this.audioTsPacketizer.audioPacketsToTS(packetHolder.getHolders());
				
				if (tsBytes != null)
				{
					audioTSHolder = new CupertinoTSHolder(8, packetHolder.getCodec() , tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					audioTSHolder.setDataLen(packetHolder.getDataLen());
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if(audioVideoRendition){
				// Codec configuration packets only update the packetizer's state and produce no
				// bytes for the chunk.
				if (packetHolder.isCodecConfig())
				{
					this.tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
				}
				else
				{
					byte[] tsBytes = this.tsPacketizer.videoPacketToTS(packetHolder);
					
					if (tsBytes != null)
					{
						tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec() , tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						tsHolder.setDataLen(packetHolder.getDataLen());
						// The key-frame flag feeds the chunk's key-frame count.
						tsHolder.setKey(packetHolder.isKey());
					}
				}
			}
			if(this.videoOnlyRendition){
				if (packetHolder.isCodecConfig())
				{
					this.videoTsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
				}
				else
				{
					byte[] tsBytes = this.videoTsPacketizer.videoPacketToTS(packetHolder);
					
					if (tsBytes != null)
					{
						videoTSHolder = new CupertinoTSHolder(9, packetHolder.getCodec() , tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						videoTSHolder.setDataLen(packetHolder.getDataLen());
						videoTSHolder.setKey(packetHolder.isKey());
					}
				}
			}
				
		}
		else if (packetHolder.getType() == 18 || packetHolder.getType() == 15)
		{
			if (this.enableDataEvents)
			{
				ID3Frames id3Frames = null;
				
				// Copied to a local so the check and the call use the same handler even if
				// setDataHandler runs meanwhile.
				IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
				if (dataHandler != null)
				{
					id3Frames = new ID3Frames();
					dataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), id3Frames);
					
					// A handler that adds no frames produces no data output.
					if (id3Frames.getSize() <= 0)
						id3Frames = null;
				}
				
				if (id3Frames != null)
				{
					if(audioVideoRendition){
						byte[] tsBytes = null;
						if (this.tsStreamMode == STREAMMODE_MP3)
							tsBytes = this.tsPacketizer.dataPacketsToMP3(id3Frames);
						else if (this.tsStreamMode == STREAMMODE_AAC)
							tsBytes = this.tsPacketizer.dataPacketsToAAC(id3Frames);
						else if (this.tsStreamMode == STREAMMODE_AC3)
							tsBytes = this.tsPacketizer.dataPacketsToAC3(id3Frames);
						else
							tsBytes = this.tsPacketizer.dataPacketsToTS(id3Frames,packetHolder.getTimecode90());
						
						if (tsBytes != null)
						{
							tsHolder = new CupertinoTSHolder(18, packetHolder.getCodec() , tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							tsHolder.setDataLen(packetHolder.getDataLen());
						}
					}
					
					if(audioOnlyRendition){
						byte[] tsBytes = null;
						if (this.audioStreamMode == STREAMMODE_MP3)
							tsBytes = this.audioTsPacketizer.dataPacketsToMP3(id3Frames);
						else if (this.audioStreamMode == STREAMMODE_AAC)
							tsBytes = this.audioTsPacketizer.dataPacketsToAAC(id3Frames);
						else if (this.audioStreamMode == STREAMMODE_AC3)
							tsBytes = this.audioTsPacketizer.dataPacketsToAC3(id3Frames);
						else
							tsBytes = this.audioTsPacketizer.dataPacketsToTS(id3Frames,packetHolder.getTimecode90());
						
						if (tsBytes != null)
						{
							audioTSHolder = new CupertinoTSHolder(18, packetHolder.getCodec() , tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							audioTSHolder.setDataLen(packetHolder.getDataLen());
						}
					}
					
					// The video-only rendition writes data as TS whatever its stream mode.
					if(this.videoOnlyRendition){
						byte[] tsBytes = null;
						tsBytes = this.videoTsPacketizer.dataPacketsToTS(id3Frames,packetHolder.getTimecode90());

						if (tsBytes != null)
						{
							videoTSHolder = new CupertinoTSHolder(18, packetHolder.getCodec() , tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							videoTSHolder.setDataLen(packetHolder.getDataLen());
						}
					}
					
					
				}
			}
			
			// Caption ingest sees every data packet, even when data events are off.
			if (this.liveTimedTextProvider != null)
				this.liveTimedTextProvider.onIngestDataPacket(packetHolder.getPacket());
		}
		
		// Each rendition's holder goes to its own sorter.
		if (tsHolder != null)
			sortTS(tsHolder, false);
		
		if (audioTSHolder != null)
			sortAudioTS(audioTSHolder, false);
		
		if (videoTSHolder != null)
			sortVideoTS(videoTSHolder, false);
	}


	/**
	 * Applies new audio codec info to every open chunk and records it as a repeater item, so
	 * replaying readers get it in order with the chunk data. The sequence counter is raised
	 * outside repeaterLock here.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		touch(System.currentTimeMillis());
		if (this.audioChunk != null)
		{
			this.audioChunk.setCodecInfoAudio(audioCodecInfo);
		}
		if (this.videoChunk != null)
		{
			this.videoChunk.setCodecInfoAudio(audioCodecInfo);
		}
		if (this.tsChunk != null)
		{
			this.tsChunk.setCodecInfoAudio(audioCodecInfo);
		}

		CupertinoRepeaterHolder codecRepeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence);
		codecRepeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		codecRepeaterHolder.setCodecInfoAudio(audioCodecInfo);
		this.repeaterSequence++;
		synchronized(this.repeaterLock)
		{
			this.repeaterHolders.add(codecRepeaterHolder);
		}
	}
	
	/**
	 * Same as setCodecInfoAudio for video codec info.
	 */
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		touch(System.currentTimeMillis());
		if (this.audioChunk != null)
		{
			this.audioChunk.setCodecInfoVideo(videoCodecInfo);
		}
		if (this.videoChunk != null)
		{
			this.videoChunk.setCodecInfoVideo(videoCodecInfo);
		}
		if (this.tsChunk != null)
		{
			this.tsChunk.setCodecInfoVideo(videoCodecInfo);
		}
		
		CupertinoRepeaterHolder codecRepeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence);
		codecRepeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		codecRepeaterHolder.setCodecInfoVideo(videoCodecInfo);
		this.repeaterSequence++;
		synchronized(this.repeaterLock)
		{
			this.repeaterHolders.add(codecRepeaterHolder);
		}
	}

	/**
	 * Opens the audio-only rendition's chunk with the given id, start time, key fields and stream
	 * mode, and records a start item of type 11 in the repeater list (endChunkAudioTS uses 12 and
	 * addToChunkAudioTS 13). With handleHoldKey set and a repeater key present, the repeater key
	 * is first turned back into the encryption key and written into encInfo, using the password
	 * form when repeaterPassword is set and otherwise the extra string with rcContext.
	 */
	public void startChunkAudioTS(int chunkId, boolean handleHoldKey, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterKey, byte[] encIV, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String rcContext)
	{
		touch(System.currentTimeMillis());
		if (handleHoldKey)
		{
		    synchronized(encryptionLock)
		    {
                if (encRepeaterKey != null && this.encInfo != null)
                {
                    byte[] encKey = null;
                    if (this.repeaterPassword != null)
                    	encKey = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterKey, this.repeaterPassword);
                    else
                    	encKey = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterKey, this.repeaterKeyExtra, rcContext);
                    
                    // A failed conversion leaves encInfo unchanged.
                    if (encKey != null)
                    {
                        this.encInfo.setEncKeyBytes(encKey);
                        this.encInfo.setEncKey(BufferUtils.encodeHexString(encKey));
                        this.encInfo.setEncRepeaterBytes(encRepeaterKey);
                    }
                }
            }
		}
		
		this.audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		this.audioChunk.setStartTimecode(timecode);
		this.audioChunk.setCacheable(this.chunksCacheable);
		this.audioChunk.setEncMethod(encMethod);
		this.audioChunk.setEncIVBytes(encIV);
		this.audioChunk.setEncKeyFormat(encKeyFormat);
		this.audioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		this.audioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		this.audioChunk.setEncUrl(encUrl);
		this.audioChunk.setEncRepeaterBytes(encRepeaterKey);
		this.audioChunk.setStreamMode(streamMode);
		
		// The time-based index is set on the chunk only in that mode.
		if (chunkIndexByTime)
			this.audioChunk.setChunkIndexByTime(chunkIndexForTime(chunkId, timecode));			

		CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, chunkId, streamMode, videoCodec, audioCodec, timecode, encMethod, encUrl, encRepeaterKey, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, rcContext);
		newRepeaterHolder.setRepeaterType(11);
		this.repeaterSequence++;
		synchronized(this.repeaterLock)
		{
			this.repeaterHolders.add(newRepeaterHolder);
		}
	}
	
	/**
	 * Video-only counterpart of startChunkAudioTS; its repeater items use types 14, 15 and 16 for
	 * start, end and data.
	 */
	public void startChunkVideoTS(int chunkId, boolean handleHoldKey, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterKey, byte[] encIV, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String rcContext)
	{
		touch(System.currentTimeMillis());
		if (handleHoldKey)
		{
		    synchronized(encryptionLock)
		    {
                if (encRepeaterKey != null && this.encInfo != null)
                {
                    byte[] encKey = null;
                    if (this.repeaterPassword != null)
                    	encKey = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterKey, this.repeaterPassword);
                    else
                    	encKey = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterKey, this.repeaterKeyExtra, rcContext);
                    
                    if (encKey != null)
                    {
                        this.encInfo.setEncKeyBytes(encKey);
                        this.encInfo.setEncKey(BufferUtils.encodeHexString(encKey));
                        this.encInfo.setEncRepeaterBytes(encRepeaterKey);
                    }
                }
            }
		}
		
		this.videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		this.videoChunk.setStartTimecode(timecode);
		this.videoChunk.setCacheable(this.chunksCacheable);
		this.videoChunk.setEncMethod(encMethod);
		this.videoChunk.setEncIVBytes(encIV);
		this.videoChunk.setEncKeyFormat(encKeyFormat);
		this.videoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		this.videoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		this.videoChunk.setEncUrl(encUrl);
		this.videoChunk.setEncRepeaterBytes(encRepeaterKey);
		this.videoChunk.setStreamMode(streamMode);
		
		if (chunkIndexByTime)
			this.videoChunk.setChunkIndexByTime(chunkIndexForTime(chunkId, timecode));			

		CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, chunkId, streamMode, videoCodec, audioCodec, timecode, encMethod, encUrl, encRepeaterKey, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, rcContext);
		newRepeaterHolder.setRepeaterType(14);
		this.repeaterSequence++;
		
		synchronized(this.repeaterLock)
		{
			this.repeaterHolders.add(newRepeaterHolder);
		}
	}
	
	/**
	 * Combined-rendition counterpart of startChunkAudioTS; its repeater items keep whatever type
	 * the holder constructor sets.
	 */
	public void startChunkTS(int chunkId, boolean handleHoldKey, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterKey, byte[] encIV, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String rcContext)
	{
		touch(System.currentTimeMillis());
		if (handleHoldKey)
		{
		    synchronized(encryptionLock)
		    {
                if (encRepeaterKey != null && this.encInfo != null)
                {
                    byte[] encKey = null;
                    if (this.repeaterPassword != null)
                    	encKey = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterKey, this.repeaterPassword);
                    else
                    	encKey = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterKey, this.repeaterKeyExtra, rcContext);
                    
                    if (encKey != null)
                    {
                        this.encInfo.setEncKeyBytes(encKey);
                        this.encInfo.setEncKey(BufferUtils.encodeHexString(encKey));
                        this.encInfo.setEncRepeaterBytes(encRepeaterKey);
                    }
                }
            }
		}
		
		this.tsChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		this.tsChunk.setStartTimecode(timecode);
		this.tsChunk.setCacheable(this.chunksCacheable);
		this.tsChunk.setEncMethod(encMethod);
		this.tsChunk.setEncIVBytes(encIV);
		this.tsChunk.setEncKeyFormat(encKeyFormat);
		this.tsChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		this.tsChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		this.tsChunk.setEncUrl(encUrl);
		this.tsChunk.setEncRepeaterBytes(encRepeaterKey);
		this.tsChunk.setStreamMode(streamMode);
		
		if (chunkIndexByTime)
			this.tsChunk.setChunkIndexByTime(chunkIndexForTime(chunkId, timecode));			

		CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, chunkId, streamMode, videoCodec, audioCodec, timecode, encMethod, encUrl, encRepeaterKey, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, rcContext);
		this.repeaterSequence++;
		
		synchronized(this.repeaterLock)
		{
			this.repeaterHolders.add(newRepeaterHolder);
		}
	}
	
	/**
	 * Closes the audio-only chunk in three separately guarded steps, so a failure in one still
	 * lets the next run: record the end item for repeaters; compute duration and flags and log;
	 * then store the chunk, trim the map and rebuild the audio playlist under repeaterLock. The
	 * open chunk is cleared at the end whatever happened.
	 */
	public void endChunkAudioTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try
        {
            if (this.audioChunk != null)
            {
            	CupertinoRepeaterHolder endChunkRepeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, this.audioChunk.getChunkIndex(), timecode);
            	endChunkRepeaterHolder.setRepeaterType(12);
            	this.repeaterSequence++;
            	synchronized(this.repeaterLock)
    			{
            		this.repeaterHolders.add(endChunkRepeaterHolder);
            	}
            }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.concat(45 * 27, "")+getContextStr()+JSON.insert("", 402 / 115), e);
        }
		
		long chunkDuration = 0;
		
        try
        {
            if (this.audioChunk != null)
            {
            	// Duration is the end timecode minus the chunk's start, so 30010 minus 20000 gives
            	// 10010 ms.
            	chunkDuration = timecode - this.audioChunk.getStartTimecode();
            	
    			boolean newCodecInfo = false;
            	// The flag is raised only when both the previous and the current chunk have codec
            	// info and they differ, so the first chunk after start or reset is never flagged.
            	if (this.lastAudioCodecInfo != null)
            	{
            		if (this.audioChunk.getCodecInfoAudio() != null && !this.lastAudioCodecInfo.equals(this.audioChunk.getCodecInfoAudio()))
            			newCodecInfo = true;
            	}
            	this.lastAudioCodecInfo = this.audioChunk.getCodecInfoAudio();

            	this.audioChunk.setNewCodecInfo(newCodecInfo);
            	this.audioChunk.setDuration(chunkDuration);
        
            	// log the chunk to the log file
        		if (this.maxChunkLogCount >= 0)
        		{
        			if (this.maxChunkLogCount == 0 || this.audioChunkCounter <= this.maxChunkLogCount)
        			{
						String streamMode = getStreamModeName(this.audioStreamMode); 
							
						if (this.audioStreamMode == STREAMMODE_TS)
							streamMode += "" + (this.audioCodecId == -1 ? JSON.insert("", 2 + 70) : FLVUtils.audioCodecToString(this.audioCodecId)) + "";
			
	                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 43 * 35)+getContextStr()+Base64.concat(55 * 21, "")+Base64.concat(6 - -14, "")+audioChunk.getChunkIndex() + (chunkIndexByTime ? "" + audioChunk.getChunkIndexForPlaylist() + "":"") + Base64.concat(59 * 21, "") + streamMode + JSON.insert("", -57 - 60) + this.audioChunk.getAudioCount() + JSON.insert("", 677 / 211) + chunkDuration);
        			}
        		}
        		
        		this.audioChunkCounter++;
        		
        		// logChunkDetails adds this second log line comparing stored block bytes with the
        		// original media data size.
        		if (this.logChunkDetails)
        		{
            		long packetBytes = 0;
            		long baseDataSize = this.audioChunk.getDataSize();
            		for (LiveStreamingCupertinoBlock audioBlock : this.audioChunk.getBlockList())
            			packetBytes += (long)audioBlock.getLen();
            		
            		// Overhead percentage with two decimals: 1,100,000 stored bytes over 1,000,000
            		// data bytes gives 100000 × 10000 / 1000000 = 1000, divided by 100.0 gives
            		// 10.0. A zero data size makes the long division throw, which the catch below
            		// logs.
            		double percentOverBase = (double)((packetBytes-baseDataSize) * 10000l / baseDataSize) / 100.0;

	                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.concat(23 - -35, "")+getContextStr()+Base64.concat(29 * 47, "")+audioChunk.getChunkIndex() + (chunkIndexByTime ? "" + audioChunk.getChunkIndexForPlaylist() + "":"") + JSON.insert("", 15 * 15) + packetBytes + "" + baseDataSize + JSON.insert("", 41 * 55) + percentOverBase + "");        			
        		}
            }
		}
		catch (Exception e2) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", 47 * 13)+getContextStr()+Base64.concat(899 / 191, ""), e2);
		}

		try
		{
		    // Falls back to chunkCounter when no chunk was open; the value goes to the trim
		    // method.
		    int chunkDurationMax = this.chunkCounter;
	    	synchronized(this.repeaterLock)
	    	{
	    		
	    		// add the current chunk
	    		if (this.audioChunk != null)
	    		{
					// Bitrate, map insertion, trimming and playlist rebuild all happen under one
					// lock, so a chunk lookup cannot see the map half updated.
					this.audioBitrateCalculator.addChunk(this.audioChunk.getSize(), chunkDuration);	    			
		            this.audioChunks.put(audioChunk.getChunkIndex(), this.audioChunk);
		            chunkDurationMax = this.audioChunk.getChunkIndex();
	    		}
	    		
	    		trimAudioChunks(chunkDurationMax);
	    		buildAudioPlaylist();    	
	    	}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", 8 - -1)+getContextStr()+Base64.concat(1 - -42, ""), e);
		}

		this.audioChunk = null;
		
		return;		
	}
	
	/**
	 * Video-only counterpart of endChunkAudioTS, with repeater end type 15 and video and key-frame
	 * counts in the log.
	 */
	public void endChunkVideoTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try
        {
            if (this.videoChunk != null)
            {
            	CupertinoRepeaterHolder endChunkRepeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, this.videoChunk.getChunkIndex(), timecode);
            	endChunkRepeaterHolder.setRepeaterType(15);
            	this.repeaterSequence++;
            	synchronized(this.repeaterLock)
    			{
            		this.repeaterHolders.add(endChunkRepeaterHolder);
            	}
            }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.concat(50 + 117, "")+getContextStr()+JSON.insert("", -54 - 47), e);
        }
		
		long chunkDuration = 0;
		
        try
        {
            if (this.videoChunk != null)
            {
            	chunkDuration = timecode - this.videoChunk.getStartTimecode();
            	
    			boolean newCodecInfo = false;
            	if (this.lastVideoCodecInfo != null)
            	{
            		if (this.videoChunk.getCodecInfoVideo() != null && !this.lastVideoCodecInfo.equals(this.videoChunk.getCodecInfoVideo()))
            			newCodecInfo = true;
            	}
            	this.lastVideoCodecInfo = this.videoChunk.getCodecInfoVideo();

            	this.videoChunk.setNewCodecInfo(newCodecInfo);
            	this.videoChunk.setDuration(chunkDuration);
        
            	// log the chunk to the log file
        		if (this.maxChunkLogCount >= 0)
        		{
        			if (this.maxChunkLogCount == 0 || this.videoChunkCounter <= this.maxChunkLogCount)
        			{
						String streamMode = getStreamModeName(this.videoStreamMode); 
							
						if (this.tsStreamMode == STREAMMODE_TS)
							streamMode += "" + (this.videoCodecId == -1 ? JSON.insert("", 307 / 54) : FLVUtils.videoCodecToString(this.videoCodecId)) + "";
			
	                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.concat(20 - 35, "")+getContextStr()+JSON.insert("", 59 * 47)+Base64.concat(184 / 38, "")+videoChunk.getChunkIndex() + (chunkIndexByTime ? "" + videoChunk.getChunkIndexForPlaylist() + "":"") + Base64.concat(-28 - 23, "") + streamMode + JSON.insert("", 1370 / 245) + this.videoChunk.getVideoCount()+ "" + this.videoChunk.getVideoKeyCount() + Base64.concat(58 + 9, "") + chunkDuration);
        			}
        		}
        		
        		this.videoChunkCounter++;
        		
        		if (this.logChunkDetails)
        		{
            		long packetBytes = 0;
            		long baseDataSize = this.videoChunk.getDataSize();
            		for (LiveStreamingCupertinoBlock videoBlock : this.videoChunk.getBlockList())
            			packetBytes += (long)videoBlock.getLen();
            		
            		double percentOverBase = (double)((packetBytes-baseDataSize) * 10000l / baseDataSize) / 100.0;
            		
	                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.concat(-2 - -21, "")+getContextStr()+JSON.insert("", 35 + 14)+videoChunk.getChunkIndex() + (chunkIndexByTime ? "" + videoChunk.getChunkIndexForPlaylist() + "":"") + Base64.concat(180 / 37, "") + packetBytes + "" + baseDataSize + JSON.insert("", 575 / 93) + percentOverBase + "");        			
        		}
            }
		}
		catch (Exception e2) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.concat(11 - 3, "")+getContextStr()+JSON.insert("", 126 - 115), e2);
		}

		try
		{
		    int chunkDurationMax = this.chunkCounter;
	    	synchronized(this.repeaterLock)
	    	{
	    		
	    		// add the current chunk
	    		if (this.videoChunk != null)
	    		{
					this.videoBitrateCalculator.addChunk(this.videoChunk.getSize(), chunkDuration);	    			
		            this.videoChunks.put(videoChunk.getChunkIndex(), this.videoChunk);
		            chunkDurationMax = this.videoChunk.getChunkIndex();
	    		}
	    		
	    		trimVideoChunks(chunkDurationMax);
	    		buildVideoPlaylist();    	
	    	}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", 758 / 204)+getContextStr()+Base64.concat(19 * 25, ""), e);
		}
			
		this.videoChunk = null;
		
		return;
	}
	
	/**
	 * Combined-rendition counterpart of endChunkAudioTS; it compares both audio and video codec
	 * info for the new-codec-info flag, trims the repeater list and purges captions through
	 * trimChunks, and counts ended chunks.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try
        {
            if (this.tsChunk != null)
            {
            	CupertinoRepeaterHolder endChunkRepeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, this.tsChunk.getChunkIndex(), timecode);
            	this.repeaterSequence++;
            	synchronized(this.repeaterLock)
    			{
            		this.repeaterHolders.add(endChunkRepeaterHolder);
            	}
            }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.concat(-51 - -12, "")+getContextStr()+Base64.concat(-4 - 20, ""), e);
        }
		
		long chunkDuration = 0;
		
        try
        {
            if (this.tsChunk != null)
            {
            	chunkDuration = timecode - this.tsChunk.getStartTimecode();
            	
    			boolean newCodecInfo = false;
            	// Either track changing flags the chunk; a missing previous value for a track
            	// skips that track's comparison.
            	if (this.tsAudioCodecInfo != null)
            	{
            		if (this.tsChunk.getCodecInfoAudio() != null && !this.tsAudioCodecInfo.equals(this.tsChunk.getCodecInfoAudio()))
            			newCodecInfo = true;
            	}
            	if (this.tsVideoCodecInfo != null)
            	{
            		if (this.tsChunk.getCodecInfoVideo() != null && !this.tsVideoCodecInfo.equals(this.tsChunk.getCodecInfoVideo()))
            			newCodecInfo = true;
            	}
            	this.tsAudioCodecInfo = this.tsChunk.getCodecInfoAudio();
            	this.tsVideoCodecInfo = this.tsChunk.getCodecInfoVideo();

            	this.tsChunk.setNewCodecInfo(newCodecInfo);
            	this.tsChunk.setDuration(chunkDuration);
        
            	// log the chunk to the log file
        		if (this.maxChunkLogCount >= 0)
        		{
        			if (this.maxChunkLogCount == 0 || this.tsChunkCounter <= this.maxChunkLogCount)
        			{
						String streamMode = getStreamModeName(this.tsStreamMode); 
							
						if (this.tsStreamMode == STREAMMODE_TS)
							streamMode += "" + (this.videoCodecId == -1 ? Base64.concat(34 - 26, "") : FLVUtils.videoCodecToString(this.videoCodecId)) + "" + (this.audioCodecId == -1 ? Base64.concat(587 / 174, "") : FLVUtils.audioCodecToString(this.audioCodecId)) + "";
			
	                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.concat(-12 - 21, "")+getContextStr()+JSON.insert("", 478 / 152)+JSON.insert("", 35 + 24)+this.tsChunk.getChunkIndex() + (chunkIndexByTime ? "" + tsChunk.getChunkIndexForPlaylist() + "":"") + Base64.concat(880 / 229, "") + streamMode + JSON.insert("", 53 * 21) + this.tsChunk.getAudioCount()+ "" + this.tsChunk.getVideoCount()+ "" + this.tsChunk.getVideoKeyCount() + JSON.insert("", 308 / 64) + chunkDuration);
        			}
        		}
        		
        		this.tsChunkCounter++;
        		
        		if (this.logChunkDetails)
        		{
            		long packetBytes = 0;
            		long baseDataSize = this.tsChunk.getDataSize();
            		for (LiveStreamingCupertinoBlock tsBlock : this.tsChunk.getBlockList())
            			packetBytes += (long)tsBlock.getLen();
            		
            		double percentOverBase = (double)((packetBytes-baseDataSize) * 10000l / baseDataSize) / 100.0;
            		            		
	                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.concat(37 * 15, "")+getContextStr()+JSON.insert("", 61 * 29)+tsChunk.getChunkIndex()+ (chunkIndexByTime ? "" + tsChunk.getChunkIndexForPlaylist() + "":"") + JSON.insert("", 50 - 23) + packetBytes + "" + baseDataSize + JSON.insert("", 4 + 78) + percentOverBase + "");        			
        		}
            }
		}
		catch (Exception e2) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.concat(-15 - 18, "")+getContextStr()+JSON.insert("", 81 + 114), e2);
		}

		try
		{
		    int chunkDurationMax = this.chunkCounter;
	    	synchronized(this.repeaterLock)
	    	{
	    		
	    		// add the current chunk
	    		if (this.tsChunk != null)
	    		{
					this.tsBitrateCalculator.addChunk(this.tsChunk.getSize(), chunkDuration);	    			
		            this.tsChunks.put(tsChunk.getChunkIndex(), this.tsChunk);
		            chunkDurationMax = this.tsChunk.getChunkIndex();
	    		}
	    		
	    		// Besides the chunk map, this is the only place the repeater list and caption
	    		// store are trimmed.
	    		trimChunks(chunkDurationMax);
	    		buildPlaylist();    	
	    	}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", 13 * 13)+getContextStr()+JSON.insert("", -12 - -38), e);
		}
		
		this.endedChunkCount++;
		this.tsChunk = null;
		
		return;
	}

	/**
	 * Appends one converted holder to the open audio-only chunk: a repeater item of type 13
	 * carrying the holder, the audio or video count, the bytes, and the original data length. With
	 * no open chunk the holder is dropped and no repeater item is recorded.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		if (this.audioChunk != null)
		{
			
			CupertinoRepeaterHolder audioRepeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, this.audioChunk.getChunkIndex(), tsHolder);
			audioRepeaterHolder.setRepeaterType(13);
			this.repeaterSequence++;
			synchronized(this.repeaterLock)
			{
				this.repeaterHolders.add(audioRepeaterHolder);
			}
			
			byte[] buf = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case 8:
					this.audioChunk.incAudioCount();
					break;
				case 9:
					this.audioChunk.incVideoCount();
					if (tsHolder.isKey())
						this.audioChunk.incVideoKeyCount();
					break;
			}
			this.audioChunk.addBlock(buf, tsHolder.getOffset(), tsHolder.getLen());
			this.audioChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Video-only counterpart of addToChunkAudioTS, using repeater type 16.
	 */
	public void addToChunkVideoTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		if (this.videoChunk != null)
		{
			
			CupertinoRepeaterHolder audioRepeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, this.videoChunk.getChunkIndex(), tsHolder);
			audioRepeaterHolder.setRepeaterType(16);
			this.repeaterSequence++;
			synchronized(this.repeaterLock)
			{
				this.repeaterHolders.add(audioRepeaterHolder);
			}
			
			byte[] buf = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case 8:
					this.videoChunk.incAudioCount();
					break;
				case 9:
					this.videoChunk.incVideoCount();
					if (tsHolder.isKey())
						this.videoChunk.incVideoKeyCount();
					break;
			}
			this.videoChunk.addBlock(buf, tsHolder.getOffset(), tsHolder.getLen());
			this.videoChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Appends one holder to the open combined chunk as addToChunkAudioTS does, also recording
	 * audio and video timecodes on it. The holder's timecodes are then passed to the open
	 * audio-only and video-only chunks even when no combined chunk is open.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		if (this.tsChunk != null)
		{
			
			CupertinoRepeaterHolder audioRepeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, this.tsChunk.getChunkIndex(), tsHolder);
			this.repeaterSequence++;
			synchronized(this.repeaterLock)
			{
				this.repeaterHolders.add(audioRepeaterHolder);
			}
			
			byte[] buf = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case 8:
					this.tsChunk.incAudioCount();
					this.tsChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case 9:
					this.tsChunk.incVideoCount();
					if (tsHolder.isKey())
						this.tsChunk.incVideoKeyCount();
					this.tsChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
			}
			this.tsChunk.addBlock(buf, tsHolder.getOffset(), tsHolder.getLen());
			this.tsChunk.incDataSize(tsHolder.getDataLen());
		}
		
		// keep the timecodes of the audio and video only chunks in step
		if (this.audioChunk != null)
		{
			switch (tsHolder.getType())
			{
				case 8:
					this.audioChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case 9:
					this.audioChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
			}
		}
		
		if (this.videoChunk != null)
		{
			switch (tsHolder.getType())
			{
				case 8:
					this.videoChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case 9:
					this.videoChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
			}
		}

	}
	
	/**
	 * Returns the sequence number of the item at the end of the repeater list, or -1 when the list
	 * is empty.
	 */
	public long getRepeaterLastSeqence()
	{
    	long repeaterSequence = -1;
    	
    	synchronized(this.repeaterLock)
    	{
	    	int repeaterHolderCount = this.repeaterHolders.size();
			if (repeaterHolderCount > 0)
			{
				CupertinoRepeaterHolder firstRepeaterHolder = this.repeaterHolders.get(repeaterHolderCount-1);
				repeaterSequence = firstRepeaterHolder.getSequence();
			}
		}
    	
    	return repeaterSequence;		
	}
	
	/**
	 * Appends to the caller's list the repeater items from firstSequence onward; a negative value
	 * asks for all of them. The start position is firstSequence minus the oldest item's sequence,
	 * so oldest 500 and request 503 gives position 3, which assumes consecutive sequence numbers
	 * in the list. A request older than the oldest kept item gives a negative position and adds
	 * nothing, as does one past the newest; the caller's list is not cleared first.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long firstSequence)
	{
    	synchronized(this.repeaterLock)
    	{
	    	int repeaterHolderCount = this.repeaterHolders.size();
	    	if (firstSequence < 0)
	    	{
	    		items.addAll(this.repeaterHolders);
	    	}
	    	else if (repeaterHolderCount > 0)
			{
				CupertinoRepeaterHolder firstRepeaterHolder = this.repeaterHolders.get(0);
				int startIndex = (int)(firstSequence-firstRepeaterHolder.getSequence());
				
				if (startIndex >= 0)
				{
					for (int i=startIndex;i<repeaterHolderCount;i++)
					{
						CupertinoRepeaterHolder item = this.repeaterHolders.get(i);
						items.add(item);
					}
				}
			}
		}
	}
		
	/**
	 * Drops the oldest audio-only chunks until at most maxChunkCount remain, then, with time
	 * indexing on, rebuilds the time index from the survivors, skipping chunks with a negative
	 * time index. The argument is not used.
	 */
	private final void trimAudioChunks(int chunkId)
	{
	    while (this.audioChunks.size() > this.maxChunkCount)
	    {
	        this.audioChunks.remove(this.audioChunks.firstKey());            
	    }
	    
	    if (chunkIndexByTime)
	    {
	    	this.audioChunkTimeIndex.clear();
	    	Collection<LiveStreamPacketizerCupertinoChunk> audioChunkList = this.audioChunks.values();
	    	for (LiveStreamPacketizerCupertinoChunk audioChunk : audioChunkList)
	    	{
	    		long chunkTime = audioChunk.getChunkIndexByTime();
	    		if (chunkTime >= 0)
	    			this.audioChunkTimeIndex.put(new Long(chunkTime), new Integer(audioChunk.getChunkIndex()));
	    	}
	    }
	}
	
	private final void trimVideoChunks(int chunkId)
	{
	    while (this.videoChunks.size() > this.maxChunkCount)
	    {
	        this.videoChunks.remove(this.videoChunks.firstKey());            
	    }
	    
	    if (chunkIndexByTime)
	    {
	    	this.videoChunkTimeIndex.clear();
	    	Collection<LiveStreamPacketizerCupertinoChunk> videoChunkList = this.videoChunks.values();
	    	for (LiveStreamPacketizerCupertinoChunk videoChunk : videoChunkList)
	    	{
	    		long chunkTime = videoChunk.getChunkIndexByTime();
	    		if (chunkTime >= 0)
	    			this.videoChunkTimeIndex.put(new Long(chunkTime), new Integer(videoChunk.getChunkIndex()));
	    	}
	    }
	}
	
	/**
	 * Trims the combined chunk map the same way and also purges captions and repeater items that
	 * have fallen behind. Captions are purged up to the latest start timecode among the removed
	 * chunks, so nothing is purged when no chunk was removed.
	 */
	private final void trimChunks(int chunkId)
	{
		long tsLastTime = -1;
		
	    while (this.tsChunks.size() > this.maxChunkCount)
	    {
	    	LiveStreamPacketizerCupertinoChunk tsChunk = this.tsChunks.remove(this.tsChunks.firstKey());
	    	if (tsChunk != null)
	    		tsLastTime = Math.max(tsLastTime, tsChunk.getStartTimecode());
	    }
	    
	    if (chunkIndexByTime)
	    {
	    	this.tsChunkTimeIndex.clear();
	    	Collection<LiveStreamPacketizerCupertinoChunk> tsChunkList = this.tsChunks.values();
	    	for (LiveStreamPacketizerCupertinoChunk tsChunk : tsChunkList)
	    	{
	    		long chunkTime = tsChunk.getChunkIndexByTime();
	    		if (chunkTime >= 0)
	    			this.tsChunkTimeIndex.put(new Long(chunkTime), new Integer(tsChunk.getChunkIndex()));
	    	}
	    }
	    
	    if (this.liveTimedTextProvider != null)
	    {
		    if(tsLastTime >= 0)
		    	this.liveTimedTextProvider.purgeCaptions(tsLastTime);
	    }

    	// Repeater items are removed from the front while their chunk id is more than
    	// repeaterChunkCount below chunkId: with chunkId 40 and a count of 3, ids up to 36 go.
    	// Removal stops at the first newer item, which relies on items being appended in chunk
    	// order.
    	int repeaterHolderCount = this.repeaterHolders.size();
    	while (repeaterHolderCount > 0)
		{
			CupertinoRepeaterHolder firstRepeaterHolder = this.repeaterHolders.get(0);
			if (firstRepeaterHolder.getChunkId() < chunkId - this.repeaterChunkCount)
			{
				this.repeaterHolders.remove(0);
				repeaterHolderCount--;
			}
			else
				break;
		}	    
	}
	
    /**
     * Finds a finished combined chunk from a requested segment filename. The filename is parsed
     * into an index; with time indexing the index is mapped to the sequential id, and an unmapped
     * index is used as it is. A negative index, a missing chunk or a parse failure gives null, the
     * last being logged.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
    {
        LiveStreamPacketizerCupertinoChunk chunk = null;
        
        try
        {
	        long chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
	        if (chunkIndexByTime)
	        {
	        	// map the time based index to the sequential chunk id
	        	Integer chunkIdObj = this.tsChunkTimeIndex.get(new Long(chunkId));
	        	if (chunkIdObj != null)
	        		chunkId = chunkIdObj.intValue();
	        }
	        if (chunkId >= 0)
	        {
	        	synchronized(this.repeaterLock)
	        	{
	        		chunk = this.tsChunks.get(new Integer((int)chunkId));
	        	}
	        }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.concat(13 * 49, ""), e);
        }
        
        return chunk;
    }
    
    /**
     * Same filename lookup against the audio-only chunks and their time index.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
    {
    	LiveStreamPacketizerCupertinoChunk chunk = null;
        
        try
        {
	        long chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
	        if (chunkIndexByTime)
	        {
	        	// map the time based index to the sequential chunk id
	        	Integer chunkIdObj = this.audioChunkTimeIndex.get(new Long(chunkId));
	        	if (chunkIdObj != null)
	        		chunkId = chunkIdObj.intValue();
	        }
	        if (chunkId >= 0)
	        {
	        	synchronized(this.repeaterLock)
	        	{
	        		chunk = this.audioChunks.get(new Integer((int)chunkId));
	        	}
	        }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.concat(-26 - 9, ""), e);
        }
        
        return chunk;
    }
    
    /**
     * Same filename lookup against the video-only chunks and their time index.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkVideoByFilename(String filename)
    {
    	LiveStreamPacketizerCupertinoChunk chunk = null;
        
        try
        {
	        long chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
	        if (chunkIndexByTime)
	        {
	        	// map the time based index to the sequential chunk id
	        	Integer chunkIdObj = this.videoChunkTimeIndex.get(new Long(chunkId));
	        	if (chunkIdObj != null)
	        		chunkId = chunkIdObj.intValue();
	        }
	        if (chunkId >= 0)
	        {
	        	synchronized(this.repeaterLock)
	        	{
	        		chunk = this.videoChunks.get(new Integer((int)chunkId));
	        	}
	        }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.concat(45 + 48, ""), e);
        }
        
        return chunk;
    }
	
	/**
	 * playlistLock guards the published playlist, codecs and resolution strings; exposing it lets
	 * a caller read several of them from one build.
	 */
	public Object getPlaylistLock()
	{
		return this.playlistLock;
	}
	
	public String getPlaylistStr() 
	{
		synchronized(this.playlistLock)
		{
			return this.playlistStr;
		}
	}
	
	/**
	 * Combined codecs string published by the last buildPlaylist.
	 */
	public String getCodecsStr(int formatId) 
	{
		synchronized(this.playlistLock)
		{
			return this.codecsStr;
		}
	}
	
	public String getResolutionStr() 
	{
		synchronized(this.playlistLock)
		{
			return this.resolutionStr;
		}
	}
	
	public String getPlaylistAudioStr() 
	{
		synchronized(this.playlistLock)
		{
			return this.audioPlaylistStr;
		}
	}
	
	public String getCodecsAudioStr(int formatId) 
	{
		synchronized(this.playlistLock)
		{
			return this.audioCodecsStr;
		}
	}
	
	public String getPlaylistVideoStr() 
	{
		synchronized(this.playlistLock)
		{
			return this.videoPlaylistStr;
		}
	}
	
	public String getCodecsVideoStr(int formatId) 
	{
		synchronized(this.playlistLock)
		{
			return this.videoCodecsStr;
		}
	}
	
	/**
	 * Reports an empty combined playlist when the published text still equals the fixed empty
	 * form, or, with emptyPlaylistThreshold above 1, while fewer combined chunks than that are
	 * stored: with a threshold of 3 and two chunks the result is true.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean emptyPlaylist = false;
		synchronized(this.playlistLock)
		{
			emptyPlaylist = this.playlistStr.equals(JSON.insert("", -39 - 7));
			if (!emptyPlaylist && this.emptyPlaylistThreshold > 1)
			{
				if (this.tsChunks.size() < this.emptyPlaylistThreshold)
					emptyPlaylist = true;
			}
		}
		
		return emptyPlaylist;				
	}

	/**
	 * Audio-only form of isEmptyPlaylist; the threshold check counts combined chunks here too.
	 */
	public boolean isEmptyAudioPlaylist()
	{
		boolean emptyPlaylist = false;
		synchronized(this.playlistLock)
		{
			emptyPlaylist = this.audioPlaylistStr.equals(Base64.concat(-56 - -19, ""));
			if (!emptyPlaylist && this.emptyPlaylistThreshold > 1)
			{
				if (this.tsChunks.size() < this.emptyPlaylistThreshold)
					emptyPlaylist = true;
			}
		}
		
		return emptyPlaylist;				
	}

	public boolean isEmptyVideoPlaylist()
	{
		boolean emptyPlaylist = false;
		synchronized(this.playlistLock)
		{
			emptyPlaylist = this.videoPlaylistStr.equals(Base64.concat(140 / 31, ""));
			if (!emptyPlaylist && this.emptyPlaylistThreshold > 1)
			{
				if (this.tsChunks.size() < this.emptyPlaylistThreshold)
					emptyPlaylist = true;
			}	
		}
		
		return emptyPlaylist;				
	}
	
	/**
	 * Builds the key tag text for one chunk, or returns null when the chunk's method is not
	 * reported in playlists or a key header needs a URL the chunk lacks. The key-header form
	 * carries the method name, optional hex IV, key format and version, and the key URL; the
	 * PlayReady form carries an optional IV line and the header line. When a method qualifies for
	 * both, the PlayReady text replaces the key-header text.
	 */
	private final String buildChunkKeyTag(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String chunkKeyTag = null;
		
		int encryptMethod = chunk.getEncMethod();
		
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encryptMethod))
		{
			
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encryptMethod))
			{
				String encUrl = chunk.getEncUrl();
				if (encUrl == null)
					return chunkKeyTag;
				
				String tagSuffix = "";
				
				byte[] ivBytes = chunk.getEncIVBytes();
				// The IV is written in hex only when the chunk has one.
				if (ivBytes != null)
					tagSuffix += Base64.concat(416 / 91, "") + BufferUtils.encodeHexString(ivBytes);
				
				if (chunk.getEncKeyFormat() != null)
					tagSuffix += Base64.concat(47 * 33, "") + chunk.getEncKeyFormat() + "";
				
				if (chunk.getEncKeyFormatVersion() != null)
					tagSuffix += Base64.concat(-64 - -45, "") + chunk.getEncKeyFormatVersion() + "";
				
				String keyTagStr = Base64.concat(57 * 23, "");
				keyTagStr = keyTagStr.replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod()));
				keyTagStr += tagSuffix + "\n";
				
				String urlSuffix = "";
				if (encUrl.indexOf("") >= 0)
					urlSuffix = "";
				
				chunkKeyTag = keyTagStr.replace(JSON.insert("", 66 + 58), encUrl + urlSuffix + JSON.insert("", -9 - -55) + "" + Base64.concat(602 / 195, ""));
			}
			
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encryptMethod))
			{
				String playReadyHeader = chunk.getEncPlayReadyHeader();
				if (playReadyHeader != null)
				{
					String keyTag = "";
					
					byte[] ivBytes = chunk.getEncIVBytes();
					if (ivBytes != null)
					{
						keyTag += JSON.insert("", -30 - 41) + BufferUtils.encodeHexString(ivBytes) + "\n";
					}

					chunkKeyTag = keyTag + Base64.concat(785 / 190, "").replace("", playReadyHeader) + "\n";
				}
			}
		}
		
		return chunkKeyTag;		
	}
	
    /**
     * Rebuilds the audio-only playlist from the newest playlistChunkCount chunks; called under
     * repeaterLock from endChunkAudioTS. Chunks are found by the first key plus an offset, which
     * relies on consecutive chunk indexes in the map. Any exception is logged and whatever text
     * the buffer holds is still published, with the codecs string, under playlistLock.
     */
    private final void buildAudioPlaylist()
    {
    	StringBuffer audioPlaylistBuffer	= new StringBuffer(); 
    	
    	audioPlaylistBuffer.append(Base64.concat(1305 / 221, ""));
    	
    	String codecsStr = null;
		
    	try 
    	{
    		
	    	int chunkCount = this.audioChunks.size();
	    	if (chunkCount > 0)
	    	{
	    		// Window start: with 10 chunks and playlistChunkCount 3 it is 7, so offsets 7 to 9
	    		// are listed; with fewer chunks than the count it is 0.
	    		int useFirstChunk = chunkCount - this.playlistChunkCount;
	    		if (useFirstChunk < 0)
	    			useFirstChunk = 0;
	    		
	    		int cupertinoExtXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
	    		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
	    		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
	    		String livePlaylistTagType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getLivePlaylistType();
	    		
	    		// The initial text is discarded once there are chunks to list.
	    		audioPlaylistBuffer.setLength(0);
	    		
	    		int firstChunkIndex = this.audioChunks.get(this.audioChunks.firstKey()).getChunkIndex();
	    		// This chunk supplies the media sequence number.
	    		LiveStreamPacketizerCupertinoChunk pChunk = this.audioChunks.get(new Integer(firstChunkIndex + useFirstChunk));
	    		    		
	    		audioPlaylistBuffer.append(Base64.concat(-60 - 19, ""));
	    		
	    		if (cupertinoExtXVersion > 0)
	    			audioPlaylistBuffer.append(JSON.insert("", 25 + 104).replace("", cupertinoExtXVersion+"") + "\n");

				// The target duration carries over between builds; it returns to
				// chunkDurationTarget when unset or above three times the target, then grows to
				// the longest chunk in the window, so a 10000 ms target with chunks of 9800 and
				// 10400 ms gives 10400.
				if(this.audioTargetDuration < 0 || this.audioTargetDuration > this.chunkDurationTarget*3)
					this.audioTargetDuration = this.chunkDurationTarget; //set default
				
	    		for(int i=useFirstChunk;i<chunkCount;i++){
					LiveStreamPacketizerCupertinoChunk chunk = this.audioChunks.get(new Integer(firstChunkIndex + i));
					long tmp = chunk.getDuration();
					if(tmp > this.audioTargetDuration)
						this.audioTargetDuration = tmp;
	    		}

	    		audioPlaylistBuffer.append(Base64.concat(484 / 87, "") + (this.chunksCacheable ? Base64.concat(-54 - -40, "") : Base64.concat(57 + 13, "")) + "\n");

				if (livePlaylistTagType != null)
	    			audioPlaylistBuffer.append(Base64.concat(55 + 64, "") + livePlaylistTagType + "\n");

				audioPlaylistBuffer.append(Base64.concat(668 / 116, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(this.audioTargetDuration) + "\n");
	    		audioPlaylistBuffer.append(Base64.concat(71 + 19, "") + pChunk.getChunkIndexForPlaylist() + "\n");
	
			    String lastKeyTagStr = "";
	
			    for(int i=useFirstChunk;i<chunkCount;i++)
	    		{
	    			LiveStreamPacketizerCupertinoChunk chunk = this.audioChunks.get(new Integer(firstChunkIndex + i));
	    			
	    			// Codecs come from the first window chunk that yields a non-null string.
	    			if (codecsStr == null)
	    				codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
	    			
	    			String keyTagStr = buildChunkKeyTag(chunk);
	    			if (keyTagStr != null)
	    			{
	    				// A run of chunks with the same key produces one key tag, written before
	    				// the first of them.
	    				if (!keyTagStr.equals(lastKeyTagStr))
	    				{
	    					audioPlaylistBuffer.append(keyTagStr);
	    					lastKeyTagStr = keyTagStr;
	    				}
	    			}
    	
	    			String chunkTag = this.useSegmentTags ? JSON.insert("", 5 + 77) : JSON.insert("", 20 + 12);
	    			String chunkSessionStr = "";

					String durStr = "";
					
					// Floating durations print milliseconds over 1000.0, so 10010 ms prints 10.01;
					// otherwise the utility formats the value.
					if (floatingPointDurations)
						durStr = chunk.getDuration()/1000.0 + durStr;
					else
						durStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + durStr;
					
					audioPlaylistBuffer.append(JSON.insert("", 230 / 34) + durStr + "" + this.titleStr + "\n");
					
					// The segment line is the selected template with the session tag, the chunk's
					// playlist index and its stream mode's file extension substituted.
					audioPlaylistBuffer.append(chunkTag.replace(Base64.concat(17 - -38, ""), chunkSessionStr.replace(Base64.concat(5 * 39, ""), this.sessionIdTag).replace(JSON.insert("", 196 / 36), chunk.getChunkIndexForPlaylist() + "")).replace(Base64.concat(47 - 22, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				    
	    		}	    		    
	    	}    	
		}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", -57 - 47), e);
		}
    	
    	// Published in one locked step so a reader holding playlistLock sees the codecs string and
    	// playlist from the same build.
    	synchronized(this.playlistLock)
		{
    		this.audioCodecsStr	= codecsStr;
			this.audioPlaylistStr	= audioPlaylistBuffer.toString();
		}
    }

    /**
     * Video-only counterpart of buildAudioPlaylist that also publishes a resolution string; called
     * under repeaterLock from endChunkVideoTS. It writes the same resolutionStr field as
     * buildPlaylist, so whichever of the two built last decides it.
     */
    private final void buildVideoPlaylist()
    {
    	StringBuffer videoPlaylistBuffer	= new StringBuffer(); 
    	
    	videoPlaylistBuffer.append(JSON.insert("", 23 * 17));
    	
    	String codecsStr = null;
    	String resolutionStr = null;
		
    	try 
    	{
    		
	    	int chunkCount = this.videoChunks.size();
	    	if (chunkCount > 0)
	    	{
	    		int useFirstChunk = chunkCount - this.playlistChunkCount;
	    		if (useFirstChunk < 0)
	    			useFirstChunk = 0;
	    		
	    		int cupertinoExtXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
	    		int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
	    		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
	    		String livePlaylistTagType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getLivePlaylistType();
	    		
	    		videoPlaylistBuffer.setLength(0);
	    		
	    		int firstChunkIndex = this.videoChunks.get(this.videoChunks.firstKey()).getChunkIndex();
	    		LiveStreamPacketizerCupertinoChunk pChunk = this.videoChunks.get(new Integer(firstChunkIndex + useFirstChunk));
	    		    		
	    		videoPlaylistBuffer.append(JSON.insert("", 71 + 11));
	    		
	    		if (cupertinoExtXVersion > 0)
	    			videoPlaylistBuffer.append(JSON.insert("", -27 - 13).replace("", cupertinoExtXVersion+"") + "\n");

				if(this.videoTargetDuration < 0 || this.videoTargetDuration > this.chunkDurationTarget*3)
					this.videoTargetDuration = this.chunkDurationTarget; //set default
				
	    		for(int i=useFirstChunk;i<chunkCount;i++){
					LiveStreamPacketizerCupertinoChunk chunk = this.videoChunks.get(new Integer(firstChunkIndex + i));
					long tmp = chunk.getDuration();
					if(tmp > this.videoTargetDuration)
						this.videoTargetDuration = tmp;
	    		}

	    		videoPlaylistBuffer.append(Base64.concat(-53 - -10, "") + (this.chunksCacheable ? Base64.concat(1281 / 185, "") : JSON.insert("", 74 - 61)) + "\n");

				if (livePlaylistTagType != null)
	    			videoPlaylistBuffer.append(Base64.concat(811 / 230, "") + livePlaylistTagType + "\n");

	    		videoPlaylistBuffer.append(JSON.insert("", 31 * 19) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(this.videoTargetDuration) + "\n");
	    		videoPlaylistBuffer.append(Base64.concat(402 / 69, "") + pChunk.getChunkIndexForPlaylist() + "\n");
	
			    String lastKeyTagStr = "";
	
			    for(int i=useFirstChunk;i<chunkCount;i++)
	    		{
	    			LiveStreamPacketizerCupertinoChunk chunk = this.videoChunks.get(new Integer(firstChunkIndex + i));
	    			
	    			if (codecsStr == null)
	    				codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(),codecStringFormatId);
	    			if (resolutionStr == null)
	    				resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
	    			
	    			String keyTagStr = buildChunkKeyTag(chunk);
	    			if (keyTagStr != null)
	    			{
	    				if (!keyTagStr.equals(lastKeyTagStr))
	    				{
	    					videoPlaylistBuffer.append(keyTagStr);
	    					lastKeyTagStr = keyTagStr;
	    				}
	    			}
    	
	    			String chunkTag = this.useSegmentTags ? JSON.insert("", 718 / 180) : Base64.concat(1315 / 252, "");
	    			String chunkSessionStr = "";					

	    			String durStr = "";
					
					if (floatingPointDurations)
						durStr = chunk.getDuration()/1000.0 + durStr;
					else
						durStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + durStr;
					
					videoPlaylistBuffer.append(JSON.insert("", 1133 / 199) + durStr + "" + this.titleStr + "\n");
					
					videoPlaylistBuffer.append(chunkTag.replace(Base64.concat(55 - -10, ""), chunkSessionStr.replace(JSON.insert("", 52 + 67), this.sessionIdTag).replace(JSON.insert("", 57 * 41), chunk.getChunkIndexForPlaylist() + "")).replace(Base64.concat(9 * 41, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				    
	    		}	    		    
	    	}    	
		}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.concat(261 / 82, ""), e);
		}
    	
    	synchronized(this.playlistLock)
		{
    		this.videoCodecsStr	= codecsStr;
    		this.resolutionStr	= resolutionStr;
			this.videoPlaylistStr	= videoPlaylistBuffer.toString();
		}
	}
	
    /**
     * Combined-rendition playlist builder, called under repeaterLock from endChunkTS and
     * resetStream. It follows the window, target-duration and key-tag rules of buildAudioPlaylist,
     * adds a marker line before each chunk flagged with new codec info, and publishes a codecs
     * string joining video and audio codecs.
     */
    private final void buildPlaylist()
	{
		StringBuffer playlistBuffer	= new StringBuffer(); 
		
		playlistBuffer.append(JSON.insert("", 125 - 45));
		
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		String resolutionStr = null;

		try 
		{
			
	    	int chunkCount = this.tsChunks.size();
	    	if (chunkCount > 0)
	    	{
	    		int useFirstChunk = chunkCount - this.playlistChunkCount;
	    		if (useFirstChunk < 0)
	    			useFirstChunk = 0;
	    		
	    		int cupertinoExtXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
	    		int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
	    		String livePlaylistTagType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getLivePlaylistType();
	    		
	    		playlistBuffer.setLength(0);
	
	    		
	    		int firstChunkIndex = this.tsChunks.get(this.tsChunks.firstKey()).getChunkIndex();
	    		LiveStreamPacketizerCupertinoChunk pChunk = this.tsChunks.get(new Integer(firstChunkIndex + useFirstChunk));
	    		    		
	    		playlistBuffer.append(JSON.insert("", 988 / 188));
	    		
	    		if (cupertinoExtXVersion > 0)
	    			playlistBuffer.append(JSON.insert("", 19 * 35).replace("", cupertinoExtXVersion+"") + "\n");

				if(this.tsTargetDuration < 0 || this.tsTargetDuration > this.chunkDurationTarget*3)
					this.tsTargetDuration = this.chunkDurationTarget;

				for(int i=useFirstChunk;i<chunkCount;i++){
					LiveStreamPacketizerCupertinoChunk chunk = this.tsChunks.get(new Integer(firstChunkIndex + i));
					// Unlike the other builders, a missing chunk is skipped in the target-duration
					// pass.
					if(chunk != null){
						long tmp = chunk.getDuration();
						if(tmp > this.tsTargetDuration)
							this.tsTargetDuration = tmp;
	    			}
	    		}

				playlistBuffer.append(JSON.insert("", 59 * 29) + (this.chunksCacheable ? Base64.concat(17 * 37, "") : Base64.concat(27 * 41, "")) + "\n");

				if (livePlaylistTagType != null)
	    			playlistBuffer.append(JSON.insert("", 1030 / 151) + livePlaylistTagType + "\n");

				playlistBuffer.append(JSON.insert("", 1155 / 195) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(this.tsTargetDuration) + "\n");
	    		playlistBuffer.append(Base64.concat(15 - -8, "") + pChunk.getChunkIndexForPlaylist() + "\n");
	
			    String lastKeyTagStr = "";
	
			    for(int i=useFirstChunk;i<chunkCount;i++)
	    		{
	    			LiveStreamPacketizerCupertinoChunk chunk = this.tsChunks.get(new Integer(firstChunkIndex + i));
	    			
	    			if (audioCodecsStr == null)
	    				audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
	    			// Video codecs here also honour forceH264BaselineProfile.
	    			if (videoCodecsStr == null)
	    				videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(),codecStringFormatId,forceH264BaselineProfile);
	    			if (resolutionStr == null)
	    				resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
	    			
	    			String keyTagStr = buildChunkKeyTag(chunk);
	    			if (keyTagStr != null)
	    			{
	    				if (!keyTagStr.equals(lastKeyTagStr))
	    				{
	    					playlistBuffer.append(keyTagStr);
	    					lastKeyTagStr = keyTagStr;
	    				}
	    			}
    	
	    			String chunkTag = this.useSegmentTags ? Base64.concat(50 - 28, "") : Base64.concat(39 * 23, "");
	    			// Chunks whose codec info differs from the previous chunk's get this marker
	    			// line before their entry.
	    			if (chunk.isNewCodecInfo())
	    				playlistBuffer.append(Base64.concat(73 - 27, ""));

	    			String chunkSessionStr = "";
					
	    			String durStr = "";
					
					if (floatingPointDurations)
						durStr = chunk.getDuration()/1000.0 + durStr;
					else
						durStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + durStr;
					
					playlistBuffer.append(JSON.insert("", 234 / 57) + durStr + "" + this.titleStr + "\n");
					
					playlistBuffer.append(chunkTag.replace(JSON.insert("", 16 - -31), chunkSessionStr.replace(JSON.insert("", 332 / 67), this.sessionIdTag).replace(Base64.concat(444 / 73, ""), chunk.getChunkIndexForPlaylist() + "")).replace(JSON.insert("", 44 - 6), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				    
	    		}	    		    
	    	}    	
		}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.concat(29 + 32, ""), e);
		}
    	synchronized(this.playlistLock)
		{
    		// Codecs string: video and audio joined by a separator when both exist, otherwise
    		// whichever exists, otherwise null.
    		if (videoCodecsStr != null && audioCodecsStr != null)
    			this.codecsStr = videoCodecsStr + Base64.concat(98 - 84, "") + audioCodecsStr;
    		else if (videoCodecsStr != null)
    			this.codecsStr = videoCodecsStr;
    		else if (audioCodecsStr != null)
    			this.codecsStr = audioCodecsStr;
    		else
    			this.codecsStr = null;
    		
    		this.resolutionStr	= resolutionStr;
			this.playlistStr	= playlistBuffer.toString();
		}
	}

	public String getTitleStr()
	{
	    return this.titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
	    this.titleStr = titleStr;
	}
	
	public boolean isAudioOnlyRendition() {
		return this.audioOnlyRendition;
	}

	public boolean isVideoOnlyRendition() {
		return this.videoOnlyRendition;
	}
	
	public boolean isAudioVideoRendition() {
		return this.audioVideoRendition;
	}
	
	/**
	 * Combined-rendition bitrate: the rolling value from stored chunks plus the custom ID3 header
	 * and footer spread over one target chunk duration. A 200-byte header with a 10000 ms target
	 * adds 200 × 8 × 1000 / 10000 = 160 bits per second. The ID3 terms are skipped when the target
	 * is not positive, which keeps the division from dividing by zero.
	 */
	public long getCalculatedBitrate()
	{
	    synchronized(this.repeaterLock)
	    {
	    	long tsCalculatedBitrate = this.tsBitrateCalculator.getBitrate();
	    	
	    	if (this.chunkDurationTarget > 0)
	    	{
				// include our own ID3 header and footer size in the bitrate
				long tsHeaderID3ChunkBitrate = tsHeaderID3.getSize() * (long)8 * (long)1000 / (long)this.chunkDurationTarget; 
				tsCalculatedBitrate += tsHeaderID3ChunkBitrate;
	
				long tsFootderID3ChunkBitrate = tsFooterID3.getSize() * (long)8 * (long)1000 / (long)this.chunkDurationTarget; 
				tsCalculatedBitrate += tsFootderID3ChunkBitrate;
	    	}
	    	
	    	return tsCalculatedBitrate;
		}
	}

	/**
	 * Audio-only bitrate, built the same way from the audio calculator and the audio header and
	 * footer frames.
	 */
	public long getCalculatedAudioBitrate()
	{
	    synchronized(this.repeaterLock)
	    {
	    	long audioCalculatedBitrate = audioBitrateCalculator.getBitrate();
	    	
	    	if (this.chunkDurationTarget > 0)
	    	{
				// include our own ID3 header and footer size in the bitrate
				long tsHeaderID3ChunkBitrate = this.audioHeaderID3.getSize() * (long)8 * (long)1000 / (long)this.chunkDurationTarget; 
				audioCalculatedBitrate += tsHeaderID3ChunkBitrate;
	
				long tsFootderID3ChunkBitrate = this.audioFooterID3.getSize() * (long)8 * (long)1000 / (long)this.chunkDurationTarget; 
				audioCalculatedBitrate += tsFootderID3ChunkBitrate;
	    	}
	    	
	    	return audioCalculatedBitrate;
		}
	}

	
	/**
	 * Video-only bitrate, built the same way from the video calculator and the video header and
	 * footer frames.
	 */
	public long getCalculatedVideoBitrate()
	{
	    synchronized(this.repeaterLock)
	    {
	    	long videoCalculatedBitrate = this.videoBitrateCalculator.getBitrate();
	    	
	    	if (this.chunkDurationTarget > 0)
	    	{
				// include our own ID3 header and footer size in the bitrate
				long tsHeaderID3ChunkBitrate = this.videoHeaderID3.getSize() * (long)8 * (long)1000 / (long)this.chunkDurationTarget; 
				videoCalculatedBitrate += tsHeaderID3ChunkBitrate;
	
				long tsFootderID3ChunkBitrate = this.videoFooterID3.getSize() * (long)8 * (long)1000 / (long)this.chunkDurationTarget; 
				videoCalculatedBitrate += tsFootderID3ChunkBitrate;
	    	}
	    	
	    	return videoCalculatedBitrate;
		}
	}
	
	/**
	 * Returns the live frame set, not a copy; frames added here appear in the next chunk's header
	 * and in getCalculatedBitrate.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return this.tsHeaderID3;
	}

	/**
	 * Returns the live footer frame set; it is written at each endChunk and counted in
	 * getCalculatedBitrate.
	 */
	public ID3Frames getID3FramesFooter()
	{
		return this.tsFooterID3;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return this.audioHeaderID3;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return this.audioFooterID3;
	}
	
	public ID3Frames getID3FramesHeaderVideo()
	{
		return this.videoHeaderID3;
	}

	public ID3Frames getID3FramesFooterVideo()
	{
		return this.videoFooterID3;
	}

	public ICupertinoChunkWriter getChunkWriter()
	{
		return this.chunkWriter;
	}
	
	/**
	 * Takes effect on the packet handler only at the next configurePacketHandler, which runs on
	 * internalResetStream.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return this.dataHandler;
	}
	
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	public boolean isEnableDataEvents()
	{
		return this.enableDataEvents;
	}
	
	/**
	 * This class reads the new value at the next chunk, but the packet handler and packetizers
	 * keep the value given at init.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return this.onChunkStartResetCounter;
	}
	
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	public boolean isPacketizeAllStreamsAsTS()
	{
		return this.packetizeAllStreamsAsTS;
	}
	
	/**
	 * Read at each startChunk, so a change applies from the next chunk.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	/**
	 * Builds a WebVTT subtitle playlist mirroring the combined chunk window, one subtitle segment
	 * per media chunk, with segment names built from the context's subtitle list name and
	 * playlistId. The segment lines go into a separate buffer first because the loop can still
	 * raise the target duration that the header prints.
	 */
	public String getSubtitlelistStr(String playlistId)
	{
		StringBuffer subtitlePlaylistBuffer	= new StringBuffer(); 
		
		
		// Integer division runs before rounding: step 1 and a 10000 ms target give 10.
		String subtitleChunkTargetDurationStr = Math.round((this.subtitleChunkStep * this.chunkDurationTarget) / 1000) + "";
		
		int cupertinoExtXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		
		// Used only if the string fails to parse.
		long targetDuration = 250;
		try
		{
			targetDuration = Long.parseLong(subtitleChunkTargetDurationStr);
		}
		catch (Exception e) {}		
		
		String subtitleChunkPlaylisId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getSubtitleChunkListName() + "" + "" + playlistId;

		long totalDuration = 0;
		long epcochNTPDelta = 0;

		try 
    	{
    		
	    	int chunkCount = this.tsChunks.size();
	    	if (chunkCount > 0)
	    	{
	    		int useFirstChunk = chunkCount - this.playlistChunkCount;
	    		if (useFirstChunk < 0)
	    			useFirstChunk = 0;
	    	
	    		int firstChunkIndex = this.tsChunks.get(this.tsChunks.firstKey()).getChunkIndex();
	    		LiveStreamPacketizerCupertinoChunk pChunk = this.tsChunks.get(new Integer(firstChunkIndex + useFirstChunk));
	    		    		
				int webvttChunkCount = ((chunkCount - useFirstChunk)+1);
				
				// Resets the seconds target to chunkDurationTarget in seconds when negative or
				// above five times that: with a 10000 ms target, anything above 50 becomes 10.
				if(targetDuration < 0 || targetDuration > 5 * this.chunkDurationTarget / 1000.0)
					targetDuration = Math.round(this.chunkDurationTarget / 1000.0); //set default
				
				for(int i=useFirstChunk;i<chunkCount;i++){
					LiveStreamPacketizerCupertinoChunk chunk = this.tsChunks.get(new Integer(firstChunkIndex + i));
					// Raised to the longest chunk in the window, rounded to whole seconds.
					long tmp = Math.round(chunk.getDuration()/1000.0);
					if(tmp > targetDuration)
						targetDuration = tmp;
	    		}
				
				StringBuffer subtitlePlaylistBufferChunks = new StringBuffer();
				int totalChunks = (webvttChunkCount + this.subtitleChunkStep - 1) / this.subtitleChunkStep;

			    for(int i=useFirstChunk;i<chunkCount;i++)
	    		{
	    			LiveStreamPacketizerCupertinoChunk chunk = this.tsChunks.get(new Integer(firstChunkIndex + i));
					long chunkIndex = chunk.getChunkIndexForPlaylist();

	    			long chunkDuration = chunk.getDuration();
					int chunkDurationSec = (int)Math.round(chunkDuration/1000.0);
					targetDuration = Math.max(targetDuration, chunkDurationSec);
				
					String durStr = "";

					if (floatingPointDurations)
					{
						durStr = chunkDuration/1000.0 + durStr;
						totalDuration += chunkDuration;
					}
					else
					{
						// Whole-second durations are at least 1, so a 400 ms chunk, which rounds
						// to 0, is listed as 1.
						if (chunkDurationSec <= 0)
							chunkDurationSec = 1; 
						totalDuration += (long)(chunkDurationSec * 1000);
					
						durStr = chunkDurationSec + durStr;
					}
					
					String chunkTag = this.useSegmentTags ? JSON.insert("", -1 - 9) : JSON.insert("", 51 + 96);
					
					subtitlePlaylistBufferChunks.append(JSON.insert("", 392 / 103) + durStr + "" + this.titleStr + "\n");

					String chunkStr = chunkTag.replace(JSON.insert("", 1049 / 176), "".replace(JSON.insert("", 92 + 4), subtitleChunkPlaylisId).replace(JSON.insert("", 33 * 17), chunkIndex + ""));
					chunkStr = chunkStr.replace(JSON.insert("", 44 - 26), "").replace(Base64.concat(903 / 132, ""), "").replace(Base64.concat(29 * 59, ""), "");

					subtitlePlaylistBufferChunks.append(chunkStr + "\n");
	    		}


				LiveStreamPacketizerCupertinoChunk firstChunk = this.tsChunks.get(new Integer(firstChunkIndex));


	    		subtitlePlaylistBuffer.append(Base64.concat(-52 - 11, ""));

	    		if (cupertinoExtXVersion > 0)
	    			subtitlePlaylistBuffer.append(JSON.insert("", 23 * 29).replace("", cupertinoExtXVersion+"") + "\n");

	    		subtitlePlaylistBuffer.append(Base64.concat(591 / 121, "") + targetDuration + "" + "\n");
				subtitlePlaylistBuffer.append(Base64.concat(239 / 43, "") + pChunk.getChunkIndexForPlaylist() + "\n");
				subtitlePlaylistBuffer.append(subtitlePlaylistBufferChunks);

	    	}    	
		}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.insert("", 24 + 7), e);
		}
    	
    	return subtitlePlaylistBuffer.toString();
	}
	
	/**
	 * Builds the WebVTT text for the subtitle segment matching a media chunk filename. The chunk's
	 * start timecode and duration bound the captions asked from the caption provider, which must
	 * support the WebVTT interface, and each caption that formats to non-null text is appended.
	 * The parsed index is used directly as a combined chunk id, without time-index mapping.
	 */
	public String getSubtitleChunk(String chunkFilename, String streamName, boolean isAudioSegment)
	{
		String subtitleChunkStr = "";		
		
		long subtTimeEnd = -1;
		
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
			
			if (chunkIndex >= 0)
			{
				LiveStreamPacketizerCupertinoChunk streamChunkContainer = this.tsChunks.get(new Integer(chunkIndex));
				
				if (streamChunkContainer != null)
				{
					ILiveTimedTextProvider captionProvider = getCaptionProvider();
					if (captionProvider != null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
					{
						ITimedTextProviderWebVTT timedTextProvider = (ITimedTextProviderWebVTT)captionProvider;

						long timecode = streamChunkContainer.getStartTimecode();
						subtTimeEnd = timecode + streamChunkContainer.getDuration();

						TimedTextWebVTTDataSet timedTextDataSet = timedTextProvider.getTimedTextWebVTT(streamName, timecode, subtTimeEnd);
						
						if (timedTextDataSet != null && !timedTextDataSet.isEmpty())
						{
							Collection<TimedTextWebVTT> itemCollection = (Collection<TimedTextWebVTT>)(Collection)timedTextDataSet.getTimedTextMap().values();
							for (TimedTextWebVTT item : itemCollection)
							{
								String itemStr = TimedTextConversionUtils.formatWebVTTCaption(item);
								if (itemStr == null)
									continue;
								
								subtitleChunkStr += itemStr;
							}
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.concat(36 - 15, ""), e);
		}

		try 
		{
			// A placeholder is added only when the chunk was found but gave no captions: a chunk
			// starting at 30000 ms and lasting 10000 ms gets a cue from 39999 to 40200.
			if (StringUtils.isEmpty(subtitleChunkStr) && subtTimeEnd != -1)
			{
				// no captions for this chunk: emit a short placeholder cue at its end
				String itemStr = TimedTextConversionUtils.formatWebVTTCaption(new TimedTextWebVTT(subtTimeEnd-1,subtTimeEnd+200, ""));
				if (itemStr != null)
					subtitleChunkStr += itemStr;
			}
			
			// A fixed header goes in front of the captions, including when there are none.
			subtitleChunkStr = Base64.concat(328 / 79, "") + subtitleChunkStr;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.concat(1682 / 244, ""), e);
		}

		return subtitleChunkStr;
	}

	/**
	 * Newest combined chunk id, or -1 when none are stored.
	 */
	public int getLastChunkId() 
	{
		int rc = -1;
    	synchronized(this.playlistLock)
    	{
	    	if (!this.tsChunks.isEmpty())
	    		rc = this.tsChunks.lastKey().intValue();
    	}
		return rc;
	}
	
	/**
	 * Oldest combined chunk id, or -1 when none are stored.
	 */
	public int getFirstChunkId() 
	{
		int rc = -1;
    	synchronized(this.playlistLock)
    	{
	    	if (!this.tsChunks.isEmpty())
	    		rc = this.tsChunks.firstKey().intValue();
    	}
		return rc;
	}

	public int getChunkCount() 
	{
		int rc = 0;
    	synchronized(this.playlistLock)
    	{
	    	rc = this.tsChunks.size();
    	}
		return rc;
	}

	/**
	 * Combined chunk by sequential id, or null; no time-index mapping is applied.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkById(int id) 
	{
	    LiveStreamPacketizerCupertinoChunk chunk = null;
	    
	    synchronized(this.playlistLock)
	    {
	    	chunk = this.tsChunks.get(new Integer(id));
	    }
	    
	    return chunk;
	}
	public LiveStreamPacketizerCupertinoChunk getChunkAudioById(int id) 
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
	    
	    synchronized(this.playlistLock)
	    {
	    	chunk = this.audioChunks.get(new Integer(id));
	    }
	    
	    return chunk;
	}
	public LiveStreamPacketizerCupertinoChunk getChunkVideoById(int id) 
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
	    
	    synchronized(this.playlistLock)
	    {
	    	chunk = this.videoChunks.get(new Integer(id));
	    }
	    
	    return chunk;
	}
	
	public String getRandomSessionStr()
	{
		return this.randomSessionStr;
	}
	
	public int getChunkDurationTarget()
	{
		return this.chunkDurationTarget;
	}

	
	/**
	 * Bitrate over the last three chunks added, kept as a ring of sizes and durations with running
	 * totals.
	 */
	class BitrateCalculator
	{
		/**
		 * -1 until the first chunk is added.
		 */
		long bitrate = -1;
		int chunkCount = 0;
		long totalSize = 0;
		long totalDuration = 0;
		
		// sliding window over the last three chunks
		int sizeQueue[] = new int[3];
		long durationQueue[] = new long[3];
		
		public void addChunk(int size, long duration)
		{
			// Once the ring is full, the slot about to be overwritten is taken out of the totals
			// first.
			if (this.chunkCount >= this.sizeQueue.length)
			{
				this.totalSize -= sizeQueue[this.chunkCount % this.sizeQueue.length];
				this.totalDuration -= durationQueue[this.chunkCount % this.sizeQueue.length];
			}
			
			this.totalSize += size;
			this.totalDuration += duration;
			
			sizeQueue[this.chunkCount % this.sizeQueue.length] = size;
			durationQueue[this.chunkCount % this.sizeQueue.length] = duration;
			
			// Bits per second: three chunks of 1,250,000 bytes over 10000 ms each give 3,750,000 ×
			// 8 × 1000 / 30000 = 1,000,000. A total duration of zero or less reports 1.
			if (this.totalDuration > 0)
				this.bitrate = this.totalSize * 8l * 1000l / this.totalDuration;
			else
				this.bitrate = 1;
			
			this.chunkCount++;
		}
		public long getBitrate()
		{
			return this.bitrate;
		}	
	}
	
	class FlushResults
	{}
	
}
