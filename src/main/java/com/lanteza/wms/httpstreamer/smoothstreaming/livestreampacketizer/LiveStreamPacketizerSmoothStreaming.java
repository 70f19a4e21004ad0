/*
 * Keeps the live fragment store and manifest XML for one packetized stream. A
 * SmoothStreamingPacketHandler receives each incoming packet and calls back start, add-packet, end
 * and header methods per audio or video fragment. Pending fragments are kept by start timecode
 * until their header arrives, then become completed fragments in per-track collections that are
 * trimmed to a time window. Every change rebuilds the manifest XML, which is published under
 * ismcXMLLock. Each step is also recorded as a holder in audio or video repeater lists that share
 * one lock and one sequence counter; optional PlayReady key info adds per-track encryptors and a
 * protection section.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fragment timecodes and durations here are in ticks of 10,000 per millisecond, as the conversions
 * below show, while the configured durations are in milliseconds and are scaled by
 * MILLISTOSILVERLIGHT before being compared with fragment times.
 */
public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/** default target audio fragment duration in milliseconds */
	public static final int DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION = 2000;
	
	/** minimum number of repeater items to hold */
	public static final int DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT = 4;

	/** number of milliseconds to hold in the repeater */
	public static final int DEFAULT_SMOOTHREPEATERTARGETDURATION = 24000;
	
	/** minimum number of fragments to remain in the Manifest */
	public static final int DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT = 4;

	/** number of milliseconds to keep in the Manifest */
	public static final int DEFAULT_SMOOTHMANIFESTTARGETDURATION = 24000;

	/** minimum number of fragments to remain in the buffer */
	public static final int DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT = 4;

	/**
	 * Default for alignAudioWithVideo, which init may override from the server properties.
	 */
	public static final boolean DEFAULT_ALIGNAUDIOWITHVIDEO = false;

	/**
	 * Default for packetSortTime, which init may override from either of two server property keys.
	 */
	public static final int DEFAULT_PACKETSORTTIME = 0;

	/**
	 * Milliseconds to ticks: a 24000 ms manifest target becomes 24000 * 10000 = 240,000,000 ticks.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;
	/**
	 * Seconds to ticks: one second is 10,000,000 ticks, that is 1000 * MILLISTOSILVERLIGHT.
	 */
	public static final long SECONDSTOSILVERLIGHT = 10000000;
	/**
	 * Equals Long.MAX_VALUE / SECONDSTOSILVERLIGHT with the fraction dropped: 9223372036854775807
	 * / 10000000 = 922337203685.
	 */
	public static final long MAXTIMECODE_BIGINTEGER = 922337203685L;

	/**
	 * Completed video fragments, added by start timecode; the constructor argument 9 is the same
	 * type code that every video repeater holder carries.
	 */
	protected SmoothStreamingFragments  videoFragments = new SmoothStreamingFragments(9);
	/**
	 * Completed audio fragments; the type code 8 matches the audio repeater holders.
	 */
	protected SmoothStreamingFragments  audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Open video fragments keyed by start timecode; an entry lives from startFragmentVideo until
	 * setFragmentVideoHeader removes it, and a second start with the same timecode replaces the
	 * earlier entry.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * Initial manifest text, returned by getXMLISMC until updateISMCXML first builds a document.
	 */
	protected String xmlISMC = Base64.concat(307 / 56, "");

	/**
	 * Pieces of the last manifest build, all replaced together inside updateISMCXML under
	 * ismcXMLLock and read back by the getters under that same lock.
	 */
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	/**
	 * Guards the cached manifest strings; it is also given to dataTracks, so data track changes
	 * synchronise on the same monitor.
	 */
	protected Object ismcXMLLock = new Object();
	
	/**
	 * Receives every packet through internalHandlePacket and calls back into the fragment methods;
	 * internalResetStream swaps in a fresh instance.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	/**
	 * readAheadSize and the two media version numbers are written into the manifest root element
	 * by updateISMCXML; init may overwrite all three from properties.
	 */
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected int smoothBufferTargetDuration = 50000; 		// time in milliseconds to buffer fragments
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;			// minimum number of fragments to remain in the buffer
	protected int smoothManifestTargetDuration = 24000;		// number of milliseconds to keep in the Manifest
	protected int smoothManifestMinFragmentCount = 4;		// minimum number of fragments to remain in the Manifest
	protected int smoothRepeaterTargetDuration = 24000;		// number of milliseconds to hold in the repeater 
	protected int smoothRepeaterMinFragmentCount = 4;		// minimum number of repeater items to hold
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;
	/**
	 * Per-track fragment id counters; each starts at 0 and grows by one per started fragment, and
	 * no clear or reset method sets them back.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	/**
	 * Below 0 turns off the per-fragment info log, 0 logs every fragment, and N logs fragment ids
	 * 0 to N, so the default 10 logs the first 11 fragments of each track.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = DEFAULT_PACKETSORTTIME;
	protected boolean alignAudioWithVideo = DEFAULT_ALIGNAUDIOWITHVIDEO;

	/**
	 * One lock shared by both repeater lists, repeaterSeq and the PlayReady key and encryptor
	 * fields, so consumers see them change together.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts holders added across both repeater lists; it grows with every audio or video holder,
	 * including clear holders.
	 */
	protected long repeaterSeq=0;	
	protected SmoothStreamingRepeaterList repeaterListAudio=null;
	protected SmoothStreamingRepeaterList repeaterListVideo=null;
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	/**
	 * When non-null, setPlayReadKeyInfo also creates one encryptor per track; when null, both
	 * encryptors are null.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	/**
	 * Instance context string followed by the stream name, used in log lines and handed to each
	 * fragment collection.
	 */
	protected String contextStr = "";

	protected IHTTPStreamerApplicationContext appContext = null;
	
	/**
	 * Data fragments with type code 18; only addDataFragment fills this collection.
	 */
	protected SmoothStreamingFragments  dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;

	/**
	 * Set during each manifest rebuild to whether any data fragments exist, and then decides
	 * whether the data section is written.
	 */
	protected boolean xmlIsLiveData = false;
	/**
	 * Read in init from the server properties and then from the application properties, so an
	 * application value wins when present.
	 */
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;

	/**
	 * Both handlers are supplied through their setters; updateISMCXML asks dataTrackHandler for
	 * the data track description.
	 */
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	/**
	 * Empty unless the unique stream id property is on, in which case init sets a fixed prefix
	 * followed by 8 random characters; it is inserted into each stream index entry.
	 */
	private String streamUniqueId = "";
	/**
	 * In milliseconds; updateISMCXML multiplies it by 10000 before writing it into the manifest
	 * root element.
	 */
	private long dvrWindowLength = 0;
	
	/**
	 * Callers that need several cached manifest values from one rebuild can hold this lock around
	 * their getter calls.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}
	
	/**
	 * Both repeater lists share reapeaterItemsLock and carry the same 8 and 9 type codes that the
	 * fragment collections use.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	/**
	 * Reads the packetizer configuration from the server and application properties.
	 */
	@Override
	public void init(String streamName, String streamContext, IApplicationInstance instance, LiveStreamPacketizerItem liveStreamPacketizer)
	{
		// Base initialisation runs first, because the property reads below use getProperties()
		// from the base class.
		super.init(streamName, streamContext, instance, liveStreamPacketizer);

		// The create flag is true; the context is used later only to replace the video codec id in
		// the manifest.
		appContext = instance.getHTTPStreamerApplicationContext(Base64.concat(11 - -31, ""), true);
		contextStr = instance.getContextStr() + "" + streamName;

		// Server properties are read first; where an application property is read afterwards it
		// overrides, since each read takes the previous value as its default.
		WMSProperties serverProps = getProperties();
		WMSProperties appProps = instance.getProperties();

		readAheadSize = serverProps.getPropertyInt(JSON.insert("", 524 / 123), readAheadSize);
		smoothBufferTargetDuration = serverProps.getPropertyInt(Base64.concat(1128 / 200, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = serverProps.getPropertyInt(JSON.insert("", 59 * 13), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = serverProps.getPropertyInt(JSON.insert("", 104 + 118), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = serverProps.getPropertyInt(JSON.insert("", 843 / 223), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = serverProps.getPropertyInt(JSON.insert("", -21 - -22), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = serverProps.getPropertyInt(Base64.concat(19 * 31, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = serverProps.getPropertyInt(Base64.concat(53 * 49, ""), smoothRepeaterMinFragmentCount);
		
		dvrWindowLength = serverProps.getPropertyLong(JSON.insert("", 126 - 56), dvrWindowLength);

		smoothPlayReadyH264ClearSize = serverProps.getPropertyInt(JSON.insert("", 4 - -20), smoothPlayReadyH264ClearSize);
		smoothFragmentTargetAudioDuration = serverProps.getPropertyInt(JSON.insert("", 874 / 130), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = serverProps.getPropertyInt(Base64.concat(699 / 162, ""), smoothFragmentMaximumAudioDuration);
		alignAudioWithVideo = serverProps.getPropertyBoolean(JSON.insert("", 37 * 53), alignAudioWithVideo);
		maxChunkLogCount = serverProps.getPropertyInt(Base64.concat(1704 / 244, ""), maxChunkLogCount);
		// A second key is read with the first key's result as default, so it wins when set.
		maxChunkLogCount = serverProps.getPropertyInt(JSON.insert("", 376 / 104), maxChunkLogCount);
		packetSortTime = serverProps.getPropertyInt(JSON.insert("", 21 * 55), packetSortTime);
		// The same two-key pattern as maxChunkLogCount: the later key overrides the earlier one.
		packetSortTime = serverProps.getPropertyInt(JSON.insert("", 3 * 37), packetSortTime);
		
		this.enableDataEvents = serverProps.getPropertyBoolean(JSON.insert("", -58 - -61),this.enableDataEvents);
		this.enableDataEvents = appProps.getPropertyBoolean(JSON.insert("", 1327 / 248),this.enableDataEvents);

		this.dataEventFrequency = serverProps.getPropertyInt(Base64.concat(37 * 23, ""),this.dataEventFrequency);
		this.dataEventFrequency = appProps.getPropertyInt(Base64.concat(-55 - -18, ""),this.dataEventFrequency);
		
		// Every collection gets the same window settings, so the audio, video and data fragments
		// are trimmed by the same rules.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);

		smoothStreamingMediaMajorVersion = serverProps.getPropertyInt(JSON.insert("", 19 * 53), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = serverProps.getPropertyInt(Base64.concat(19 * 49, ""), smoothStreamingMediaMinorVersion);

		// The application properties override the server versions read just above.
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.concat(71 - 43, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(Base64.concat(1009 / 213, ""), smoothStreamingMediaMinorVersion);

		// Four reads in a chain, each taking the previous result as its default; for example,
		// server true with nothing set in the application gives true and creates the id.
		boolean uniqueStreamIds = serverProps.getPropertyBoolean(JSON.insert("", -17 - 24), false);
		uniqueStreamIds = appProps.getPropertyBoolean(JSON.insert("", 3 * 15), uniqueStreamIds);

		uniqueStreamIds = serverProps.getPropertyBoolean(Base64.concat(994 / 217, ""), uniqueStreamIds);
		if (appProps.getPropertyBoolean(Base64.concat(1240 / 192, ""), uniqueStreamIds))
			streamUniqueId = Base64.concat(53 - 42, "")+HTTPStreamerUtils.getRandomString(8)+"";

		// see if we need to override the default encryption key for this stream
		PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(instance, streamName);
		if (encInfo==null)
			encInfo = new PlayReadyKeyInfo();	//use the default key
			
		// The module hook may fill in or change encInfo before its completeness is checked, even
		// when it started as a default object.
		instance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(instance, streamName, encInfo);
		
		// An incomplete key leaves encryption off: setPlayReadKeyInfo is not called and the
		// manifest gets no protection section.
		if (!encInfo.isComplete())
			encInfo = null;

		if (encInfo!=null)
			setPlayReadKeyInfo(encInfo);
		
		// initialize the smooth streaming packet handler
		packetHandler.init(this);
	}
	
	//enc settings
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		// The key and both encryptors are swapped under the repeater lock, so a repeater consumer
		// never sees a key without its encryptors; passing null clears both encryptors.
		synchronized (reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			if (playReadyKeyInfo!=null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
		// Logged outside the lock, and only when a key is installed.
		if (playReadyKeyInfo!=null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.insert("", 63 - -62)+contextStr+JSON.insert("", 33 + 73)+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+JSON.insert("", -46 - 11)+playReadyKeyInfo.getKeyIdAsString());
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		// Read under the same lock as setPlayReadKeyInfo, so the returned value is the last one
		// fully installed.
		synchronized (reapeaterItemsLock)
		{
			return this.playReadyKeyInfo;
		}
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * A fresh handler drops any partial packet state, and the two clear calls empty the pending
	 * and completed audio and video fragments and send CLEAR holders; data fragments and the
	 * fragment id counters are left as they are.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.concat(1601 / 243, "")+stream.getContextStr()+"");
		
		// clear and reset state
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}

	/**
	 * The wall-clock time is recorded through touch before the handler runs, and the same value is
	 * passed to the handler.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// update the last packet and timestamp
		long currentTimestamp = System.currentTimeMillis();
		touch(currentTimestamp);

		// send the packet to the handler for processing
		packetHandler.handlePacket(currentTimestamp, stream, amfPacket);
	}

	// repeater methods
	public long getRepeaterAudioLastSeqence()
	{
		// Delegates to the audio list; the shared counter across both lists is returned by
		// getRepeaterLastSeqence instead.
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	/**
	 * Passes the caller's list and lastSeq straight to the audio repeater list, which does the
	 * filling.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> items, long lastSeq)
	{
		repeaterListAudio.getRepeaterItems(items, lastSeq);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Read under the repeater lock so the value matches a completed add; the initial -1 is always
	 * overwritten.
	 */
	public long getRepeaterLastSeqence()
	{
		long ret = -1;
		synchronized (reapeaterItemsLock)
		{
			ret = repeaterSeq;
		}
		return ret;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> items, long lastSeq)
	{
		repeaterListVideo.getRepeaterItems(items, lastSeq);
	}

	/**
	 * Adding, counting and trimming happen under one lock; only END holders pass trim as true, and
	 * trimming uses the earliest last start of the two tracks as its reference.
	 */
	private final void addAudioRepeaterHolder(SmoothStreamingRepeaterHolder holder, boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(holder);
			repeaterSeq++;
			if (trim)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastStartTimecode());
		}
	}

	private final void addVideoRepeaterHolder(SmoothStreamingRepeaterHolder holder, boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(holder);
			repeaterSeq++;
			if (trim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastStartTimecode());
		}
	}

	/**
	 * Turns a finished pending fragment into a stored fragment: stop = start + duration, and the
	 * payload is the header data followed by each frame's fragment list in arrival order.
	 */
	private final void addFragment(SmoothStreamingFragments fragmentsMap, SmoothStreamingPendingFragment pendingFragment, 
			SmoothStreamingFragmentHeader fragmentHeader, long referenceTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime+pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);
		PacketFragmentList packetFragmentList = fragment.getFragmentList();
		packetFragmentList.addPacketFragment(fragmentHeader.getHeaderData());
		// frames holds SmoothStreamingMediaPacket objects; the raw double cast compiles, and each
		// element must implement IMP4MediaPacket at run time or the loop throws
		// ClassCastException.
		for(IMP4MediaPacket mediaPacket : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
			packetFragmentList.addPacketFragments(mediaPacket.getFragmentList());
		
		// Trimming runs after the add so the new fragment counts toward the window, and the
		// manifest is rebuilt on every stored fragment.
		fragmentsMap.addFragment(fragment.getStartTimecode(), fragment);
		fragmentsMap.trim(referenceTimecode);
		
		updateISMCXML();	
	}
	
	// audio
	public void clearFragmentAudio()
	{	
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();

		// send repeater clear
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setType(8);
		holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEAR);
		addAudioRepeaterHolder(holder, false);
	}
	
	/**
	 * Opens an audio fragment keyed by its start timecode and gives it the next audio id; the
	 * START holder carries that same id so consumers can match later holders to it.
	 */
	public void startFragmentAudio(long timecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(timecode), pendingFragment);

		// send repeater start
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setFragmentId(pendingFragment.fragmentId);
		holder.setType(8);
		holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_START);
		holder.setStartTime(timecode);
		addAudioRepeaterHolder(holder, false);
	}
		
	public void addFragmentAudioMediaPacket(long timecode, SmoothStreamingMediaPacket packet)
	{
		// Null packets are dropped with no holder; a packet whose fragment was never started is
		// only logged, so no holder is sent for it.
		if (packet==null)
			return;
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(timecode));
		if (pendingFragment!=null)
		{
			pendingFragment.frames.add(packet);
	
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingFragment.fragmentId);
			holder.setType(8);
			holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_PACKET);
			holder.setStartTime(timecode);
			holder.setMediaPacket(packet);
			addAudioRepeaterHolder(holder, false);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.insert("", 333 / 69)+getContextStr()+Base64.concat(618 / 181, "")+timecode);
	}
	
	/**
	 * Returns the smaller of the two tracks' last start timecodes, ignoring any track whose value
	 * is not above 0; for example, audio 0 and video 5,000,000 give 5,000,000, and -1 means
	 * neither track has one.
	 */
	private final long getLastStartTimecode()
	{
		long aLastStartTimecode = audioFragments.getLastStartTimecode();
		long vLastStartTimecode = videoFragments.getLastStartTimecode();
		if (aLastStartTimecode>0 && vLastStartTimecode>0)
			return Math.min(aLastStartTimecode, vLastStartTimecode);
		else if (aLastStartTimecode>0)
			return aLastStartTimecode;
		else if (vLastStartTimecode>0)
			return vLastStartTimecode;
		return -1;
	}
	
	/**
	 * Completes an audio fragment: the pending entry is removed, so a repeated or unknown timecode
	 * is silently ignored. It stores the duration that endFragmentAudio set, which is why end must
	 * come before header for the same timecode.
	 */
	public void setFragmentAudioHeader(long timecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(timecode));
		if (pendingFragment!=null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;
			addFragment(audioFragments, pendingFragment, fragmentHeader, getLastStartTimecode());

			// send repeater fragment header
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingFragment.fragmentId);
			holder.setType(8);
			holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_HEADER);
			holder.setStartTime(timecode);
			holder.setFragmentHeader(fragmentHeader);
			holder.setMediaInfoAudio(mediaInfoAudio);
			addAudioRepeaterHolder(holder, false);
			
			// Duration is shown in milliseconds: ticks / 10000.
			if (maxChunkLogCount>=0 && (maxChunkLogCount==0 || pendingFragment.fragmentId<=maxChunkLogCount))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.insert("", 91 + 95)+getContextStr()+Base64.concat(21 * 21, "")+pendingFragment.fragmentId+JSON.insert("", 37 * 63)+pendingFragment.frames.size()+Base64.concat(981 / 144, "")+((pendingFragment.duration)/10000));
		}
	}
	
	
	/**
	 * Sums the steps between consecutive frame timecodes, reusing the last non-negative step
	 * whenever a step goes backwards. Example: frames 100, 110, 105, 125 and stop 90 give steps
	 * 10, -5→10, 20, then a final 90−125=−35→20, for a total of 60.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long stopTimecode)
	{
		long curTimecode = -1;
		long prevTimecode = -1;
		long curDuration = 0;
		long lastDuration = 0;
		long newDuration = 0;

		// compute the new duration, reusing the last valid step for negative steps
		for(IMP4MediaPacket mediaPacket : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
		{
			curTimecode = mediaPacket.getTimecode();
			if (prevTimecode>=0)
			{
				curDuration = curTimecode-prevTimecode;
				if (curDuration<0)
					curDuration = lastDuration;
				else
					lastDuration = curDuration;
				newDuration+=curDuration;
			}
			prevTimecode = curTimecode;
		}
		// account for the final packet in the frame
		if (prevTimecode>=0)
		{
			curDuration = stopTimecode-prevTimecode;
			if (curDuration<0)
				curDuration = lastDuration;
			newDuration+=curDuration;
		}
		
		return newDuration;
	}
	
	/**
	 * Fixes the duration but leaves the pending entry in place for setFragmentAudioHeader. The END
	 * holder is the only audio holder added with trim on.
	 */
	public void endFragmentAudio(long timecode, long stopTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(timecode));
		if (pendingFragment!=null)
		{
			pendingFragment.duration = stopTimecode - timecode;
			// For example, start 1000 and stop 900 give -100, so the duration is rebuilt from the
			// frame timecodes instead.
			if (pendingFragment.duration<0) // recompute a negative duration from the frames
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTimecode);

			// send repeater end fragment
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingFragment.fragmentId);
			holder.setType(8);
			holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_END);
			holder.setStartTime(timecode);
			holder.setEndTime(stopTimecode);
			addAudioRepeaterHolder(holder, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.concat(-27 - 2, "")+getContextStr()+Base64.concat(23 + 50, "")+timecode);
	}
	
	// video
	public void clearFragmentVideo()
	{	
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();

		// send repeater clear
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setType(9);
		holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEAR);
		addVideoRepeaterHolder(holder, false);
	}

	/**
	 * Opens a video fragment under its start timecode with the next video id, and sends a START
	 * holder carrying that id.
	 */
	public void startFragmentVideo(long timecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.fragmentId = nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(timecode), pendingFragment);

		// send repeater fragment start
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setFragmentId(pendingFragment.fragmentId);
		holder.setType(9);
		holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_START);
		holder.setStartTime(timecode);
		addVideoRepeaterHolder(holder, false);
	}
	
	
	public void addFragmentVideoMediaPacket(long timecode, SmoothStreamingMediaPacket packet)
	{
		// Same rules as the audio version: null packets and packets with no open fragment produce
		// no holder.
		if (packet==null)
			return;
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(timecode));
		if (pendingFragment!=null)
		{
			pendingFragment.frames.add(packet);
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingFragment.fragmentId);
			holder.setType(9);
			holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_PACKET);
			holder.setStartTime(timecode);
			holder.setMediaPacket(packet);
			addVideoRepeaterHolder(holder, false);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.insert("", -32 - -8)+getContextStr()+JSON.insert("", 57 - -31)+timecode);
	}
	
	/**
	 * Video counterpart of setFragmentAudioHeader; it relies on endFragmentVideo having set the
	 * duration first.
	 */
	public void setFragmentVideoHeader(long timecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(timecode));
		if (pendingFragment!=null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;
			// The reference is taken before the new fragment is added, so the trim compares
			// against the start times as they stood before this fragment.
			long last = getLastStartTimecode();
			addFragment(videoFragments, pendingFragment, fragmentHeader, last);
			
			// send repeater fragment header
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingFragment.fragmentId);
			holder.setType(9);
			holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_HEADER);
			holder.setStartTime(timecode);
			holder.setFragmentHeader(fragmentHeader);
			holder.setMediaInfoVideo(mediaInfoVideo);
			addVideoRepeaterHolder(holder, false);
			
			if (maxChunkLogCount>=0 && (maxChunkLogCount==0 || pendingFragment.fragmentId<=maxChunkLogCount))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.concat(19 * 41, "")+getContextStr()+JSON.insert("", 59 * 5)+pendingFragment.fragmentId+JSON.insert("", 37 * 63)+pendingFragment.frames.size()+JSON.insert("", 519 / 104)+((pendingFragment.duration)/10000));
		}
	}

	
	
	
	/**
	 * Video counterpart of endFragmentAudio: it sets the duration, keeps the pending entry, and
	 * sends an END holder with trim on.
	 */
	public void endFragmentVideo(long timecode, long stopTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(timecode));
		if (pendingFragment!=null)
		{
			pendingFragment.duration = stopTimecode - timecode;
			if (pendingFragment.duration<0)  // recompute a negative duration from the frames
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTimecode);

			// send repeater end fragment
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			holder.setFragmentId(pendingFragment.fragmentId);
			holder.setType(9);
			holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_END);
			holder.setStartTime(timecode);
			holder.setEndTime(stopTimecode);
			addVideoRepeaterHolder(holder, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.concat(31 * 7, "")+getContextStr()+JSON.insert("", 55 * 37)+timecode);
	}
	

	/**
	 * Rebuilds the whole manifest from the current fragment collections. It first picks one
	 * start/stop window shared by the tracks, then writes each track's sections from the fragments
	 * in that window, and finally publishes every piece under ismcXMLLock.
	 */
	public void updateISMCXML()
	{
		try
		{
			// These locals shadow the fields of the same names; the fields are written only
			// through this. near the end, inside the lock.
			String xmlStreamIndexVideo = "";
			String xmlQualityLevelVideo = "";
			StringBuffer xmlSamplesVideo = new StringBuffer();
			String xmlStreamIndexAudio = "";
			String xmlQualityLevelAudio = "";
			StringBuffer xmlSamplesAudio = new StringBuffer();
			StringBuffer xmlData = new StringBuffer();
			StringBuffer xmlProtection = new StringBuffer();

			int aFrags = audioFragments.size();
			int vFrags = videoFragments.size();
			int dFrags = dataFragments.size();

			// When all three collections are empty nothing is rebuilt, so the strings from the
			// previous build stay published.
			if (vFrags > 0 || aFrags > 0 || dFrags>0)	// test if we have anything
			{
				// The code uses index 0 as the first start, index 1 as the last stop, and index 2
				// as a span that can widen the manifest duration.
				long[] aInfo = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] vInfo = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				// In ticks: the default 24000 ms gives 240,000,000, raised to a track's span when
				// that span is longer.
				long manifestDuration = (smoothManifestTargetDuration * MILLISTOSILVERLIGHT);
				if (aInfo!=null)
					manifestDuration=Math.max(manifestDuration, aInfo[2]);
				if (vInfo!=null)
					manifestDuration=Math.max(manifestDuration, vInfo[2]);
							
				long startTimecode = -1;
				long stopTimecode = -1;
				// check if the fragments are still synchronized or if one is way ahead of the other.
				if (aInfo!=null && vInfo!=null)
				{
					long aChange = Math.max(aInfo[0], vInfo[0]);
					long vChange = Math.min(aInfo[1], vInfo[1]);
					long change = vChange-aChange;
					// Full overlap: the window ends at the earlier stop; if it would begin before
					// 0 it is moved to 0..D.
					if (change >= manifestDuration)
					{
						// the overlap covers the whole manifest duration
						stopTimecode = vChange;
						startTimecode = stopTimecode-manifestDuration;
						if (startTimecode<0)
						{
							startTimecode=0;
							stopTimecode = startTimecode+manifestDuration;
						}					
					}
					else if (change > 0) 
					{
						// partial overlap, start at the common start
						startTimecode = aChange;
						stopTimecode = startTimecode+manifestDuration;
						if (stopTimecode>Math.max(aInfo[1], vInfo[1]))
						{
							stopTimecode = Math.max(aInfo[1], vInfo[1]);
							startTimecode = stopTimecode-manifestDuration;	
							if (startTimecode<0)
							{
								startTimecode=0;
								stopTimecode = startTimecode+manifestDuration;
							}					
						}
					}
					else
					{
						// fragments appear to be unsynchronized, just put them together
						stopTimecode = Math.max(aInfo[1], vInfo[1]);
						startTimecode = stopTimecode-manifestDuration;
						if (startTimecode<0)
						{
							startTimecode=0;
							stopTimecode = startTimecode+manifestDuration;
						}					
					}
				}
				else if (aInfo!=null)
				{
					stopTimecode = aInfo[1];
					startTimecode = stopTimecode-manifestDuration;
					if (startTimecode<0)
					{
						startTimecode=0;
						stopTimecode = startTimecode+manifestDuration;
					}					
				}
				else if (vInfo!=null)
				{
					stopTimecode = vInfo[1];
					startTimecode = stopTimecode-manifestDuration;
					if (startTimecode<0)
					{
						startTimecode=0;
						stopTimecode = startTimecode+manifestDuration;
					}					
				}
				
				// Root element attributes: the major and minor versions, readAheadSize and the DVR
				// window converted from ms to ticks, for example 60000 ms giving 600,000,000.
				String smoothOptions = Base64.concat(1529 / 230, "")
						+smoothStreamingMediaMajorVersion
						+Base64.concat(674 / 152, "")
						+smoothStreamingMediaMinorVersion
						+Base64.concat(-5 - 25, "")
                        +this.readAheadSize
                        +Base64.concat(23 * 45, "")
                        +(dvrWindowLength*10000L)
                        +JSON.insert("", 47 * 33)
                        +"\n";
				
				// audio
				if (aFrags>0)
				{
					// The media info and the time list are read under the collection's lock, so
					// both come from the same state.
					synchronized(audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
						
						String codecPrivateData = "";
						xmlStreamIndexAudio = JSON.insert("", -3 - -34)+streamUniqueId
						+Base64.concat(-18 - 62, "")
						+Base64.concat(53 * 47, "")
						+JSON.insert("", 35 * 23)
						+JSON.insert("", 98 + 38)
						+JSON.insert("", 104 - 15)+"\n";
						
						// The codec private attribute is added only when wave format data exists,
						// written as hex.
						if (mediaInfoAudio.getAudioWaveFormatEx()!=null)
						{
							codecPrivateData = Base64.concat(285 / 84, "")+BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+"";
						}
						
						String audioFourCC = mediaInfoAudio.getAudioFourCC(); 
						
						xmlQualityLevelAudio = Base64.concat(11 * 21, "")+audioFourCC
						+JSON.insert("", 37 * 45)+mediaInfoAudio.getAudioSamplingRate()
						+JSON.insert("", -44 - 26)+mediaInfoAudio.getAudioChannels()
						+JSON.insert("", 1231 / 181)+mediaInfoAudio.getAudioBitsPerSample()
						+Base64.concat(49 - -6, "")+mediaInfoAudio.getAudioPacketSize()
						+JSON.insert("", -9 - -38)+mediaInfoAudio.getAudioTag()
						+""+codecPrivateData
						+JSON.insert("", 29 * 17)+"\n";
						
						
						// Lists the fragments inside the chosen window, keeping at least the
						// configured minimum count; only the last entry also gets an explicit
						// duration.
						List<long[]> fragments = audioFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
						Iterator<long[]> iter = fragments.iterator();
						int size=fragments.size();
						int iCnt=0;
						while(iter.hasNext())
						{	
							long[] item = iter.next();
							iCnt++;
							String extra="";
							// For example, with 3 entries only the third gets the extra duration,
							// item[1] - item[0].
							if (iCnt==size)
								extra = Base64.concat(1264 / 245, "")+(item[1]-item[0])+"";
								
							xmlSamplesAudio.append(Base64.concat(33 * 29, "")+item[0]+""+extra+Base64.concat(74 + 114, "")+"\n");
						}
					}
				}

				// video
				if (vFrags>0)
				{
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
						
						xmlStreamIndexVideo = JSON.insert("", 56 + 42)+mediaInfoVideo.getVideoWidth()
						+Base64.concat(20 - -14, "")+mediaInfoVideo.getVideoHeight()
						+JSON.insert("", 5 * 49)+mediaInfoVideo.getDisplayWidth()
						+Base64.concat(1181 / 202, "")+mediaInfoVideo.getDisplayHeight()
						+Base64.concat(54 + 110, "")+streamUniqueId
						+JSON.insert("", 104 - 98)
						+JSON.insert("", 37 * 61)
						+JSON.insert("", -11 - 34)
						+JSON.insert("", 1647 / 242)
						+Base64.concat(389 / 100, "")+"\n";
						
						String videoCodecPrivate="";
						if (mediaInfoVideo.getVideoCodecPrivateData()!=null)
							videoCodecPrivate = Base64.concat(31 * 29, "")+BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+"";
						
						String codecID = mediaInfoVideo.getVideoFourCC();
						// When the fourCC equals a fixed string and an application context exists,
						// the codec id comes from the context; this cast expects that specific
						// context class.
						if (appContext!=null && Base64.concat(933 / 173, "").equals(codecID))
							codecID = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
					
						xmlQualityLevelVideo = JSON.insert("", 40 + 48)+codecID
						+JSON.insert("", 80 + 43)+mediaInfoVideo.getVideoWidth()
						+Base64.concat(11 * 31, "")+mediaInfoVideo.getVideoHeight()
						+""+videoCodecPrivate
						+Base64.concat(-42 + 75, "")+"\n";
						
						List<long[]> fragments = videoFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
						Iterator<long[]> iter = fragments.iterator();
						int size=fragments.size();
						int iCnt=0;
						
						while(iter.hasNext())
						{	
							long[] item = iter.next();
							iCnt++;
							String extra="";
							if (iCnt==size)
								extra = Base64.concat(800 / 236, "")+(item[1]-item[0])+"";
								
							xmlSamplesVideo.append(JSON.insert("", 537 / 111)+item[0]+""+extra+JSON.insert("", -51 - -14)+"\n");
						}
					}
				}

				// The data section is built only when a track handler supplies a description; see
				// appendDataTrackInfo.
				if (dFrags>0)
					appendDataTrackInfo(xmlData,startTimecode,stopTimecode,dataTrackHandler);

				// The protection section is written only while key info is set, using the header
				// bytes encoded by Base64.encodeBytes.
				if (playReadyKeyInfo!=null)
				{
					String headerString = "";
					byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes(10240);
					if (headerBytes!=null)
						headerString = Base64.encodeBytes(headerBytes, 8);
					
					xmlProtection.append(Base64.concat(45 * 49, ""));
					xmlProtection.append(JSON.insert("", 35 - -53)
							+headerString
							+Base64.concat(516 / 96, "")
							+"\n");
					
					xmlProtection.append(Base64.concat(1115 / 167, ""));
				}
				
				StringBuffer out =new StringBuffer();
				// Output order is the root element, audio, video, data, protection, then the
				// closing text; every cached field is replaced inside this single block.
				synchronized(ismcXMLLock)
				{		
					
					out.append(JSON.insert("", 559 / 104));
					out.append(smoothOptions);
					xmlSmoothStreamingMedia = smoothOptions.toString();
					xmlIsAudio = aFrags>0;
					if (xmlIsAudio)
					{
						out.append(xmlStreamIndexAudio);
						out.append(xmlQualityLevelAudio);
						out.append(xmlSamplesAudio);
						out.append(Base64.concat(424 / 103, ""));
					}
					
					xmlIsVideo = vFrags>0;
					if (xmlIsVideo)
					{
						// The substring removal applies only to the assembled document; the cached
						// xmlStreamIndexVideo keeps the unaltered text.
						String header = xmlStreamIndexVideo.toString().replace(Base64.concat(-24 - -8, ""),"");
						out.append(header);
						out.append(xmlQualityLevelVideo);
						out.append(xmlSamplesVideo);
						out.append(Base64.concat(799 / 121, ""));
					}

					this.xmlStreamIndexVideo = xmlStreamIndexVideo.toString();
					this.xmlQualityLevelVideo = xmlQualityLevelVideo.toString();
					this.xmlSamplesVideo = xmlSamplesVideo.toString();
					this.xmlStreamIndexAudio = xmlStreamIndexAudio.toString();
					this.xmlQualityLevelAudio = xmlQualityLevelAudio.toString();
					this.xmlSamplesAudio = xmlSamplesAudio.toString();
					xmlIsLiveData = dFrags>0;
					if(xmlIsLiveData)
					{
						out.append(xmlData);						
					}

					xmlIsProtection = xmlProtection.length()>0;
					if (xmlIsProtection)
						out.append(xmlProtection);
					
					this.xmlProtection = xmlProtection.toString();
					
					out.append(JSON.insert("", 61 - -8));
					xmlISMC = out.toString();										
				}
			
			}
		}
		catch(Exception e)
		{
			// The error is logged; a failure before the lock block leaves every cached value from
			// the last build.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.insert("", 249 / 69), e);
		}
	
	}

	/**
	 * Returns 0 when no video media info has been stored yet; the value is read under the fragment
	 * collection's lock.
	 */
	public int getVideoBitrate()
	{
		int videoBitrate = 0;
		synchronized(videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
				videoBitrate = mediaInfoVideo.getVideoBitrate();
		}
		return videoBitrate;
	}

	public int getAudioBitrate()
	{
		int audioBitrate = 0;
		synchronized(audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
				audioBitrate = mediaInfoAudio.getAudioBitrate();
		}
		return audioBitrate;
	}


	/**
	 * Delegates to the audio collection, which looks up the fragment bytes for startTime.
	 */
	public PacketFragmentList getAudioPacket(long startTime, boolean fallOnKeyFrame)
	{
		return audioFragments.getFragmentBytes(startTime, fallOnKeyFrame);
	}

	/**
	 * Same as the three-argument form with a rollBack of 0.
	 */
	public PacketFragmentList getVideoPacket(long startTime, boolean fallOnKeyFrame)
	{
		return getVideoPacket(startTime, fallOnKeyFrame, 0);
	}

	public PacketFragmentList getVideoPacket(long startTime, boolean fallOnKeyFrame, int rollBack)
	{
		return videoFragments.getFragmentBytes(startTime, fallOnKeyFrame, rollBack);
	}

	/**
	 * Each getter below reads under ismcXMLLock, so it returns a value from a completed rebuild
	 * and never a half-written one.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia; 
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo; 
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo; 
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio; 
		}
	}
	
	public boolean isXMLIsData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsData; 
		}
	}
	
	public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection; 
		}
	}


	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio; 
		}
	}
	
	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}
	
	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}


	
	public String getXMLData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlData;
		}
	}
	
	public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		}
	}
	
	/**
	 * Returns the full manifest document assembled by the last successful rebuild, or the initial
	 * text before any build.
	 */
	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC; 
		}
	}
	
	/**
	 * Uses the longer of the two tracks and converts ticks to ms; for example, 250,000,000 ticks
	 * gives 25000.
	 */
	public long getPlaylistDuration()
	{
		return (Math.max(videoFragments.getDuration(), audioFragments.getDuration()) / 10000L);
	}
	
	public boolean testPlaylistDuration(long minDuration)
	{
		long duration = getPlaylistDuration();
		// A minDuration of 0 always passes, whatever the current duration.
		return ((minDuration == 0) || duration >= minDuration);
	}

	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}
	
	/**
	 * Unlike audio and video, clearing data sends no repeater holder and has no pending map to
	 * empty.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();
	}
	
	/**
	 * Data fragments are complete at once: start, duration and header arrive together, and no
	 * frames or media info are attached.
	 */
	public void addDataFragment(long startTimecode, long duration, SmoothStreamingFragmentHeader fragmentHeader)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.duration = duration;
		pendingFragment.fragmentId = nextFragmentIdData++;
		addFragment(dataFragments, pendingFragment, fragmentHeader, getLastStartTimecode());
	}
	
	/**
	 * Appends the data track section to out only when a handler, a description and at least one
	 * quality level are all present. Optional attributes are formatted in only when their values
	 * are non-empty.
	 */
	private final void appendDataTrackInfo(StringBuffer out, long startTimecode, long stopTimecode, IHTTPStreamerSmoothLivePacketizerDataTrackHandler trackHandler)
	{
		try
		{
			if(trackHandler!=null)
			{
				SmoothStreamingDataTrack info = trackHandler.getTrackInfo();
				if (info!=null)
				{
					List<SmoothStreamingDataTrackQualityLevel> qualityLevels = info.getQualityLevels();
					if (!CollectionUtils.isEmpty(qualityLevels))
					{
						String trackType = info.getType();
						// A missing track type falls back to a fixed default string.
						if (StringUtils.isEmpty(trackType))
							trackType = JSON.insert("", 38 - -20);
						
						String trackName = info.getName();
						if(StringUtils.isEmpty(trackName))
							trackName="";
						else
							trackName=String.format(JSON.insert("", 25 + 29), trackName);						
						
						String trackSubType = info.getSubType();
						if (StringUtils.isEmpty(trackSubType))
							trackSubType="";
						else
							trackSubType = String.format(Base64.concat(42 - 39, ""), trackSubType);						
						
						String language = info.getLanguage();
						if (StringUtils.isEmpty(language))
							language="";
						else
							language = String.format(Base64.concat(92 + 119, ""), language);
						
						int qualityLevelCount = qualityLevels.size();
						
						out.append(String.format(JSON.insert("", 474 / 122),trackType,trackSubType,trackName,language,qualityLevelCount));
						out.append("\n");
						out.append(String.format(
								  Base64.concat(-45 - -62, "")
								+ streamUniqueId
								+ JSON.insert("", 834 / 198)
								,JSON.insert("", 294 / 54)
								,Base64.concat(97 + 104, "")));
						out.append("\n");
						
						// Quality level indexes start at 0 and follow list order.
						int qualityLevel = 0;
						for (SmoothStreamingDataTrackQualityLevel item : qualityLevels)
						{
							String fourCC = item.getFourCC();
							if (StringUtils.isEmpty(fourCC))
								fourCC="";
							else
								fourCC = String.format(Base64.concat(41 * 9, ""),fourCC);								
							
							String bitrate = item.getBitrate();
							// A missing bitrate falls back to a fixed default string.
							if (StringUtils.isEmpty(bitrate))
								bitrate = Base64.concat(8 - 45, "");
							
							out.append(String.format(
															 JSON.insert("", 170 / 35)
															,qualityLevel++
															,bitrate
															,fourCC
															));
							out.append("\n");
						}
					
						// The fragment entries use the same window and last-entry duration rule as
						// the audio and video samples.
						List<long[]> fragments = dataFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
						Iterator<long[]> iter = fragments.iterator();
						int size=fragments.size();
						int iCnt=0;
						while(iter.hasNext())
						{	
							long[] item = iter.next();
							iCnt++;
							String extra="";
							if (iCnt==size)
								extra = JSON.insert("", 13 * 27)+(item[1]-item[0])+"";
								
							out.append(Base64.concat(1213 / 176, "")+item[0]+""+extra+Base64.concat(51 * 35, "")+"\n");
						}
						
						out.append(JSON.insert("", 31 * 7));
					}
				}
			}			
		}
		catch(Exception e)
		{
			// The error is logged, and whatever was appended to out before it remains in the
			// buffer.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.insert("", 15 - 34), e);
		}
	}
	
	/**
	 * Returns only the first buffer of the fragment found; addDataFragment attaches no frames, so
	 * for data fragments that buffer is the header data, which addFragment adds first.
	 */
	public byte[] getDataPacket(long timecode, boolean fallOnKeyFrame)
	{
		if(dataFragments==null)
			return null;
		
		PacketFragmentList packet = dataFragments.getFragmentBytes(timecode, fallOnKeyFrame);
		if (packet==null)
			return null;
		
		List<IPacketFragment> pfrags = packet.getFragments();
		
		if (CollectionUtils.isEmpty(pfrags))
			return null;
		
		// The loop body returns on its first pass, so at most one element is read.
		for(IPacketFragment pfrag : pfrags)
			return pfrag.getBuffer();
			
		return null;
	}
	
}
