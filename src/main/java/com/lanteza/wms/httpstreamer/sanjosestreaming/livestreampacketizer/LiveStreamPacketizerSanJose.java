/*
 * Turns one live stream into numbered media chunks and publishes playlist text and bootstrap boxes
 * that describe them. Packets enter through internalHandlePacket into a SanJosePacketHandler that
 * has this object set as its chunk writer. The chunk callbacks open a chunk and interleave audio
 * and video holders by timecode. Each holder passes through a one-step delay for optional
 * encryption, is appended to the open chunk and is mirrored as a repeater holder with a
 * consecutive sequence number. Closing a chunk files it in a sorted map, trims old chunks and
 * holders, and rebuilds the playlist strings and both bootstrap boxes under the shared lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	private static final Class<LiveStreamPacketizerSanJose> THIS_CLASS = LiveStreamPacketizerSanJose.class;

    public static final int DEFAULT_REPEATERCHUNKCOUNT = 4;
    public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 4;
    public static final int DEFAULT_MAXCHUNKCOUNT = 10;

    public static final int STREAMMODE_TS = 1;
    public static final int STREAMMODE_MP3 = 2;
    public static final int STREAMMODE_AAC = 3;

    /**
     * Upper bound on stored chunks. purgeOldChunks drops the lowest indices until the map holds at
     * most this many, so with 10 and an 11th chunk filed, the oldest one goes.
     */
    private int maxChunkCount = DEFAULT_MAXCHUNKCOUNT;
    /**
     * isPlaylistReady reports true once the chunk map holds at least this many chunks.
     */
    private int playlistReadyChunkCount = 1;

    /**
     * Controls chunk-close logging in endChunkTS. A negative value logs nothing, 0 logs every
     * chunk, and N logs only chunks whose index is at most N.
     */
    private int chunkLogLimit = 10;
    /**
     * Number of fragments listed in the start bootstrap. The full bootstrap lists one more when
     * enough chunks are stored.
     */
    private int playlistChunkCount = DEFAULT_PLAYLISTCHUNKCOUNT;
    /**
     * Repeater holders are kept while their chunk id is at least the newest chunk index minus this
     * value.
     */
    private int repeaterChunkCount = DEFAULT_REPEATERCHUNKCOUNT;
    /**
     * With fragmentRunGap, picks an older chunk as the bootstrap's current time and as the
     * manifest metadata source. With the default of 1, the newest chunk is always used.
     */
    private int maxFragmentRun = 1;
    private int fragmentRunGap = 2;

    /**
     * These timing and buffering values go to the packet handler through applyHandlerSettings.
     * Within this class they are otherwise read only by init's log lines.
     */
    private int chunkDurationTarget = 10000;
    private int chunkDurationTolerance = 500;
    private int waitForCodecTime = 8000;
    private boolean debugLog = false;
    private boolean debugAACTimecodes = false;
    private int maxSaveHolderSize = 500;
    private int maxChunkKeyCount = 50;
    private boolean chunkBreakOnPts = true;
    private int packetSortTime = 0;
    private String encryptionKeySeed = null;
    private String repeaterKeyString = null;
    private String repeaterKeyExtra = null;
    private boolean featureEnabled = true;
    private boolean logChunkOverhead = false;
    private String titleStr = null;
    private boolean cacheable = false;
    
    /**
     * Monitor shared with callers through getLock. It guards the chunk map, the repeater holder
     * list, both playlist strings, both bootstrap boxes and the bootstrap version, which the chunk
     * path writes and the getters read.
     */
    private Object lock = new Object();
    
    /**
     * Finished chunks keyed by chunk index. TreeMap ordering makes firstKey the oldest and lastKey
     * the newest, which purging, bootstrap building and metadata lookup all rely on.
     */
    private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
    /**
     * Incremented by startChunk before each chunk and never reset, so indices keep rising even
     * across resetStream.
     */
    private int chunkCounter = 0;
    private String playlistStr = "";
    private String playlistFragmentStr = "";
    
    /**
     * Rebuilt on each manifest update, with abstFull listing one fragment more than abstStart.
     * Until the first rebuild, both hold null bytes.
     */
    private ABSTData abstFull = new ABSTData();
    private ABSTData abstStart = new ABSTData();
    private boolean useFullAbst = true;
    /**
     * Mirrors playlistSequence at the last rebuild, and is -1 until the first chunk is filed.
     */
    private int abstBootstrapVersion = -1;

    
    private SanJoseEncInfo encInfo = null;
    /**
     * Makes the repeater-key unwrap in startChunkTS happen at most once per packetizer.
     */
    private boolean encKeyApplied = false;
    
    
   
    /**
     * Replaced by internalResetStream, and each replacement needs applyHandlerSettings again.
     */
    private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
    /**
     * Next sequence number to hand out. Each holder is built with the current value, and the
     * counter advances only when that holder is added, so sequences in repeaterHolders are
     * consecutive.
     */
    private long repeaterSequence = 0;
    /**
     * Ordered record of chunk events for repeater consumers, trimmed only from the front by
     * purgeOldChunks.
     */
    private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();
    
    /**
     * Counts from the latest startChunk. A -1 in either video field turns off timecode
     * interleaving in sortTS.
     */
    private int chunkAudioCount = -1;
    private int chunkVideoCount = -1;
    private int chunkVideoKeyCount = -1;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	
	/**
	 * Holder waiting one step in encryptTS, so the encryptor can be told whether it is the last
	 * block of the chunk.
	 */
	private SanJoseTSHolder pendingTsHolder = null;
    private SanJoseEncryptor encryptor = null;
    
    /**
     * Audio and video holders waiting to be interleaved in sortTS. resetStream clears them without
     * writing them out.
     */
    private List<SanJoseTSHolder> audioQueue = new ArrayList<SanJoseTSHolder>();
    private List<SanJoseTSHolder> videoQueue = new ArrayList<SanJoseTSHolder>();


    private String streamName = null;
    /**
     * Incremented on each manifest rebuild and written as the bootstrap info version.
     */
    private int playlistSequence = 0;
    private int debugRepeaterMaxSize = 0;
    /**
     * Set from the oldest stored chunk the first time it can be computed, then reused for every
     * playlist. It stays 0 until then.
     */
    private int averageBitrate = 0;

    /**
     * Stays empty unless the encryption-required settings test true in init.
     */
    private String randomTag = "";
    
    protected String originRepeaterContext = null;	// server-unique context used for repeater keys

    
    public LiveStreamPacketizerSanJose()
    {
    	super();
    }
    
    /**
     * Reads settings, builds the encryption info and starts the caption ingestor. It must run
     * before packets arrive, because the handler only gets its settings and chunk writer here.
     */
    public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem existingPacketizer)
    {
        super.init(streamName, packetizerName, appInstance, existingPacketizer);

		// props is this packetizer's property set and appProps the application instance's. Where
		// both are read for one setting, the application value is read last and so overrides.
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();

		WMSProperties captionProps = appInstance.getTimedTextProperties();
		
		this.streamName = streamName;

		// The title falls back to the stream name when no property supplies one. It becomes the
		// movie identifier in the bootstrap.
		titleStr = props.getPropertyStr(JSON.insert("", 1187 / 179), titleStr);
		if (titleStr == null)
			titleStr = streamName;

	    // Joins the server GUID with this packetizer's context string. It is the repeater-key
	    // context when no repeaterKeyString is set, and it rides in every chunk-start repeater
	    // holder.
	    originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
		// Each read passes the current value as its default, so an absent key keeps the earlier
		// result and the last key present wins. The two application-level keys are read last.
		this.featureEnabled = props.getPropertyBoolean(JSON.insert("", 24 - -56), this.featureEnabled);
		this.featureEnabled = props.getPropertyBoolean(Base64.concat(25 * 37, ""), this.featureEnabled);
		this.featureEnabled = appProps.getPropertyBoolean(JSON.insert("", 342 / 111), this.featureEnabled);
		this.featureEnabled = appProps.getPropertyBoolean(Base64.concat(43 * 31, ""), this.featureEnabled);
		
		useFullAbst = appProps.getPropertyBoolean(JSON.insert("", 61 * 9), useFullAbst);

		// The same two-key pattern applies to the integer settings below: the second key overrides
		// the first only when present. If only the first key sets 20, the second read simply
		// returns 20.
		this.maxChunkCount = props.getPropertyInt(JSON.insert("", 675 / 194), this.maxChunkCount);
		this.maxChunkCount = props.getPropertyInt(Base64.concat(645 / 106, ""), this.maxChunkCount);

		this.playlistReadyChunkCount = props.getPropertyInt(JSON.insert("", -6 + 18), this.playlistReadyChunkCount);
		this.playlistReadyChunkCount = props.getPropertyInt(Base64.concat(1300 / 217, ""), this.playlistReadyChunkCount);

		this.chunkLogLimit = props.getPropertyInt(JSON.insert("", 14 - -19), this.chunkLogLimit);
		this.chunkLogLimit = props.getPropertyInt(Base64.concat(17 * 55, ""), this.chunkLogLimit);

		this.playlistChunkCount = props.getPropertyInt(JSON.insert("", 657 / 206), this.playlistChunkCount);
		this.playlistChunkCount = props.getPropertyInt(JSON.insert("", 21 - 48), this.playlistChunkCount);

		this.repeaterChunkCount = props.getPropertyInt(Base64.concat(37 - -27, ""), this.repeaterChunkCount);
		this.repeaterChunkCount = props.getPropertyInt(JSON.insert("", 28 + 86), this.repeaterChunkCount);

		// maxFragmentRun and fragmentRunGap each have a single key.
		this.maxFragmentRun = props.getPropertyInt(JSON.insert("", 45 * 31), this.maxFragmentRun);
		this.fragmentRunGap = props.getPropertyInt(Base64.concat(619 / 160, ""), this.fragmentRunGap);

		this.chunkDurationTarget = props.getPropertyInt(JSON.insert("", 39 - 21), this.chunkDurationTarget);
		this.chunkDurationTarget = props.getPropertyInt(Base64.concat(16 - 14, ""), this.chunkDurationTarget);

		this.chunkDurationTolerance = props.getPropertyInt(Base64.concat(27 - 55, ""), this.chunkDurationTolerance);
		this.chunkDurationTolerance = props.getPropertyInt(JSON.insert("", 754 / 134), this.chunkDurationTolerance);

		this.waitForCodecTime = props.getPropertyInt(JSON.insert("", 1481 / 254), this.waitForCodecTime);
		this.waitForCodecTime = props.getPropertyInt(JSON.insert("", 15 + 89), this.waitForCodecTime);
		
		this.maxSaveHolderSize = props.getPropertyInt(JSON.insert("", 25 * 57), this.maxSaveHolderSize);
		this.maxSaveHolderSize = props.getPropertyInt(Base64.concat(449 / 128, ""), this.maxSaveHolderSize);

		this.maxChunkKeyCount = props.getPropertyInt(Base64.concat(55 + 84, ""), this.maxChunkKeyCount);
		this.maxChunkKeyCount = props.getPropertyInt(JSON.insert("", -66 - -7), this.maxChunkKeyCount);

		this.chunkBreakOnPts = props.getPropertyBoolean(JSON.insert("", 1451 / 248), this.chunkBreakOnPts);
		this.chunkBreakOnPts = props.getPropertyBoolean(Base64.concat(881 / 170, ""), this.chunkBreakOnPts);
		
		this.packetSortTime = props.getPropertyInt(Base64.concat(430 / 82, ""), this.packetSortTime);
		this.packetSortTime = props.getPropertyInt(JSON.insert("", 59 * 43), this.packetSortTime);

		this.debugLog = props.getPropertyBoolean(Base64.concat(687 / 120, ""), this.debugLog);
		this.debugLog = props.getPropertyBoolean(Base64.concat(1235 / 185, ""), this.debugLog);

		this.debugAACTimecodes = props.getPropertyBoolean(Base64.concat(470 / 123, ""), this.debugAACTimecodes);
		this.debugAACTimecodes = props.getPropertyBoolean(Base64.concat(694 / 146, ""), this.debugAACTimecodes);
		
		this.logChunkOverhead = props.getPropertyBoolean(Base64.concat(98 + 35, ""), this.logChunkOverhead);

		// cacheable is copied onto every chunk in startChunkTS.
		this.cacheable = props.getPropertyBoolean(Base64.concat(-44 - 61, ""), this.cacheable);
		this.cacheable = props.getPropertyBoolean(Base64.concat(-28 - -48, ""), this.cacheable);

		
		// The application-level key is read second and wins if set. A non-null seed selects the
		// internal key path below.
		this.encryptionKeySeed = props.getPropertyStr(JSON.insert("", 191 / 63), this.encryptionKeySeed);
		this.encryptionKeySeed = appProps.getPropertyStr(Base64.concat(35 * 41, ""), this.encryptionKeySeed);
		
		// These strings choose how the key is wrapped for repeaters here and unwrapped in
		// startChunkTS, so both sides must be configured alike.
		this.repeaterKeyString = props.getPropertyStr(JSON.insert("", 48 - -17), this.repeaterKeyString);
		this.repeaterKeyString = appProps.getPropertyStr(JSON.insert("", 54 - 36), this.repeaterKeyString);
		
		this.repeaterKeyExtra = props.getPropertyStr(Base64.concat(5 * 9, ""), this.repeaterKeyExtra);
		this.repeaterKeyExtra = appProps.getPropertyStr(JSON.insert("", 63 * 17), this.repeaterKeyExtra);

		// Three reads feed the final application-level test. Only when that test is true does
		// randomTag get a fixed prefix plus getRandomString(8), which is later substituted into
		// playlist text.
		boolean encryptRequired = props.getPropertyBoolean(Base64.concat(200 / 49, ""), false);
		encryptRequired = appProps.getPropertyBoolean(JSON.insert("", 5 - -21), encryptRequired);
		encryptRequired = props.getPropertyBoolean(JSON.insert("", 11 - 53), encryptRequired);
		if (appProps.getPropertyBoolean(JSON.insert("", 639 / 101), encryptRequired))
			this.randomTag = Base64.concat(92 + 71, "") + HTTPStreamerUtils.getRandomString(8);	
		
		// Runs after every handler-related field has its final value.
		applyHandlerSettings();

		String contextStr = getContextStr();
    	WMSLoggerFactory.getLogger(THIS_CLASS).info(Base64.concat(-90 + 123, "") + contextStr + JSON.insert("", 57 + 33) + this.chunkDurationTarget);
    	WMSLoggerFactory.getLogger(THIS_CLASS).info(JSON.insert("", 7 * 27) + contextStr + JSON.insert("", 209 / 33) + this.chunkDurationTolerance);
    	WMSLoggerFactory.getLogger(THIS_CLASS).info(Base64.concat(53 * 53, "") + contextStr + JSON.insert("", -42 - -10) + this.playlistChunkCount);
    	
    	if (this.debugLog)
    		WMSLoggerFactory.getLogger(THIS_CLASS).info(Base64.concat(198 / 36, "") + contextStr + Base64.concat(102 - 38, ""));

    	// With a seed, key bytes come from the HTTP streamer context, the module hook is told
    	// about them, and the info is built from the hex key plus an id made from the seed,
    	// application, instance and stream name, then marked internal. Without a seed, the utility
    	// class supplies the info.
    	if (this.encryptionKeySeed != null)
    	{
    		//
    		// Quick and dirty encyption key info
    		//
    		byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
    		// With no key bytes, encInfo stays null, so chunks get an empty encryption URL and no
    		// repeater bytes.
    		if (encKeyBytes != null)
    		{
    			appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);

    		    String encKeyHexStr = BufferUtils.encodeHexString(encKeyBytes);
    			
    			String encKeyId = this.encryptionKeySeed;
    			if (!encKeyId.endsWith(""))
    				encKeyId += "";
    			encKeyId += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + JSON.insert("", -58 + 107);
    			encInfo = new SanJoseEncInfo(encKeyHexStr,encKeyBytes,encKeyId);
    			encInfo.setInternal(true);
    		}
    	}
    	else
    	{
    		//
    		// Get the full encryption key information
    		//
    		encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
    	}
    	
    	// Derives repeater bytes from the key, using repeaterKeyString when set, otherwise
    	// repeaterKeyExtra with originRepeaterContext. A null result leaves encInfo without
    	// repeater bytes.
    	if (encInfo != null)
    	{
			byte[] encRepeaterBytes = null;
			if (repeaterKeyString != null)
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyString);
			else
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encInfo.getEncKeyBytes(), repeaterKeyExtra, originRepeaterContext);
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
    	}
    	
    	
		// Caption settings follow the same order: packetizer properties first, then the
		// application's timed-text properties, which win when present.
		captionUseStreamNameGroups = props.getPropertyBoolean(Base64.concat(29 - -52, ""), captionUseStreamNameGroups);
		captionUseStreamNameGroups = captionProps.getPropertyBoolean(JSON.insert("", 37 * 57), captionUseStreamNameGroups);
		
		captionDefaultLanguages = props.getPropertyStr(JSON.insert("", 29 - 3), captionDefaultLanguages);
		captionDefaultLanguages = captionProps.getPropertyStr(Base64.concat(21 - 41, ""), captionDefaultLanguages);
		
		captionIngestType = props.getPropertyStr(Base64.concat(13 * 53, ""), captionIngestType);
		captionIngestType = captionProps.getPropertyStr(JSON.insert("", -55 - -26), captionIngestType);
		
		
		// Runs last so the ingestor sees the caption settings just read.
		initLiveCaptionIngestor(streamName, appInstance);
    }
    

    
    
    /**
     * Copies the current field values into the current handler and registers this object as its
     * chunk writer. It is called from init and again whenever the handler is replaced.
     */
    private final void applyHandlerSettings()
    {
        packetHandler.setWaitForCodecTime(waitForCodecTime);
        packetHandler.setChunkDurationTarget(chunkDurationTarget);
        packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
        packetHandler.setChunkWriter(this);
        packetHandler.setDebugAACTimecodes(debugAACTimecodes);
        packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
        packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
        packetHandler.setPacketSortTime(packetSortTime);
        packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
    }

    
    /**
     * Null when init built no encryption info.
     */
    public byte[] getEncryptionKeyBytes()
    {
    	return encInfo == null ? null : encInfo.getEncKeyBytes();
    }

    public String getEncryptionURL()
    {
       	return encInfo == null ? null : encInfo.getEncUrl();
    }

    public SanJoseEncInfo getEncryptionInfo()
    {
    	return encInfo;
    }

    public void internalStartStream(IMediaStream stream)
    {
        packetHandler.startStream(stream);
    }
    
    public void internalResetStream(IMediaStream stream)
    {
    	WMSLoggerFactory.getLogger(THIS_CLASS).info(JSON.insert("", 1325 / 234)+stream.getContextStr()+"");

        // Discards the old handler's buffered state. The new one starts from its own defaults
        // until applyHandlerSettings runs on the next line.
        packetHandler = new SanJosePacketHandler();
        applyHandlerSettings();
    	resetStream();
    }
    
    public void resetStream()
    {
		// Drops the open chunk, the pending holder and both sort queues without writing them, then
		// closes any encryptor.
		currentChunk = null;
		pendingTsHolder = null;
		
		audioQueue.clear();
		videoQueue.clear();
		
    	if (encryptor != null)
    		encryptor.close();
    	encryptor = null;
    	
		synchronized(lock)
		{
			// Clears every stored chunk. updateManifests does nothing on an empty map, so the
			// previous playlist strings and bootstrap boxes remain until a new chunk is filed.
			chunks.clear();
			updateManifests();
		}
    	
		// Marks the reset for repeater consumers with a holder of the constructor's default type.
		// It is skipped when the newest holder already has that type, so back-to-back resets add a
		// single marker, and the sequence only advances when it is added.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		
		synchronized(lock)
		{
			boolean addWaitHolder = true;
			
			int itemsSize = repeaterHolders.size();
			if (itemsSize > 0 && repeaterHolders.get(itemsSize-1).getRepeaterType() == repeaterHolder.getRepeaterType())
				addWaitHolder = false;

			if (addWaitHolder)
			{
				repeaterSequence++;
				repeaterHolders.add(repeaterHolder);
			}
		}    	
    }

    
    
    public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
    {
    	// Records activity time before the handler sees the packet.
    	touch(System.currentTimeMillis());
    	
    	packetHandler.handlePacket(stream, packet);
    }

    /***
     * ISanJoseChunkWriter
     */
    
    public void setMetaData(SanJosePacketHolder packetHolder)
    {
    	// A null RTMP block means the metadata is neither stored nor logged.
    	byte[] rtmpBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
    	if (rtmpBlock != null)
    	{
    		SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), rtmpBlock, 0, rtmpBlock.length, packetHolder.getTimecode());
    		setMetaData(tsHolder);
    	}
    }
    
	public void setMetaData(SanJoseTSHolder tsHolder)
	{
    	touch(System.currentTimeMillis());
    	
		// Metadata arriving while no chunk is open is dropped. Otherwise it is kept on the chunk
		// for manifests and logged as a type 7 repeater holder with chunk id 0, so it is purged as
		// soon as it reaches the front once the newest index exceeds repeaterChunkCount.
		if (currentChunk != null)
    	{
    		//save for chunking
			currentChunk.setMetaDataHolder(tsHolder);
    		
    		//save for origins
	    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, tsHolder);
	    	repeaterHolder.setRepeaterType(7);
	    	repeaterSequence++;
    		synchronized(lock)
    		{
    			repeaterHolders.add(repeaterHolder);
    		}
    	}
	}
	
    public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo)
    {
    	touch(System.currentTimeMillis());

    	// Same rule as metadata: ignored while no chunk is open, otherwise stored on the chunk and
    	// logged as a type 6 repeater holder.
    	if (currentChunk != null)
    	{
    		//save for chunk
			currentChunk.setCodecInfoAudio(codecInfo);
    	
    		//save in repeater for origins
	    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
	    	repeaterHolder.setRepeaterType(6);
	    	repeaterHolder.setCodecInfoAudio(codecInfo);
	    	repeaterSequence++;
			synchronized(lock)
			{
				repeaterHolders.add(repeaterHolder);
			}
    	}
    }
    
    
    public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
    {
    	touch(System.currentTimeMillis());
    	
    	// Same rule again: the video codec info is stored on the open chunk and logged as a type 5
    	// repeater holder.
    	if (currentChunk != null)
    	{
    		//save for chunk
			currentChunk.setCodecInfoVideo(codecInfo);

    		//save in repeater for origins
	    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
	    	repeaterHolder.setRepeaterType(5);
	    	repeaterHolder.setCodecInfoVideo(codecInfo);
	    	repeaterSequence++;
	    	synchronized(lock)
	    	{
	    		repeaterHolders.add(repeaterHolder);
	    	}
    	}
    }
	
    /**
     * Prints a type name once per run of equal types. For example, types 5, 5, 8, 8, 5 print three
     * names.
     */
    public void debugDumpRepeater()
    {
		System.out.println(JSON.insert("", 50 + 124));
		int lastRepeaterType = -1;
		for(SanJoseRepeaterHolder item : repeaterHolders)
		{
			if (item.getRepeaterType() != lastRepeaterType)
			{
				lastRepeaterType = item.getRepeaterType();
				System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
			}
		}
    }
    
	/**
	 * Opens a chunk under the next chunkCounter value and keeps the counts that decide sorting. It
	 * then queues an 8-byte header block of type 18 at the chunk start timecode.
	 */
	public void startChunk(int audioCount, int videoCount, int videoKeyCount, long startTimecode)
	{
		chunkCounter++;
		chunkAudioCount = audioCount;
		chunkVideoCount = videoCount;
		chunkVideoKeyCount = videoKeyCount;

		// Without encInfo, the chunk gets an empty URL and no repeater bytes.
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}
		// isFirstChunk is false here, so the key unwrap in startChunkTS never runs on this path.
		startChunkTS(chunkCounter, false, audioCount, videoCount, videoKeyCount, startTimecode, encUrl, encRepeaterBytes, originRepeaterContext);
	
		
        // Bytes 0 to 3 stay zero until endChunk writes the chunk size there. Bytes 4 to 7 take the
        // first four bytes of a fixed string.
        byte[] ptsBlock = new byte[8];
        System.arraycopy(Base64.concat(75 + 117, "").getBytes(), 0, ptsBlock, 4, 4);
		// Type 18 skips the audio and video queues in sortTS and becomes the pending holder in
		// encryptTS. It is therefore written as the chunk's first block.
		sortTS(new SanJoseTSHolder(18, -1, ptsBlock, 0, ptsBlock.length, startTimecode), false);
	}
	
	/**
	 * Requires a chunk opened by startChunk, because currentChunk is dereferenced here without a
	 * null check.
	 */
	public void endChunk(long endTimecode)
	{
		// Drains both queues and then the pending holder with the end flag, so every block is in
		// the chunk before its size is read.
		sortTS(null, true);

		if (currentChunk.getBlockList().size() > 0)
		{
			// store the chunk size in the first 4 bytes of the first block
	        LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
            BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}

		// Logs the end holder, sets the duration, files the chunk and clears currentChunk.
		endChunkTS(endTimecode);

		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}
	
	//
	// TS holder sorting
	//
	public void sortTS(SanJoseTSHolder tsHolder, boolean flush)
	{
		// Interleaving happens only when both video counts are known. Otherwise holders go
		// straight through in arrival order.
		boolean doSort = !(chunkVideoCount == -1 || chunkVideoKeyCount == -1);
		if (doSort)
		{
			if (tsHolder != null)
			{
				// Types 8 and 9 wait in their queues. Any other type goes out at once, ahead of
				// queued media.
				switch(tsHolder.getType())
				{
					case 8:
						audioQueue.add(tsHolder);
						break;
					case 9:
						videoQueue.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;
				}
			}
			
			// Without flush, the loop needs both queues non-empty, so neither stream runs ahead of
			// the other. With flush, it drains whatever is left.
			boolean runTest = (flush ? (audioQueue.size() > 0 || videoQueue.size() > 0):(audioQueue.size() > 0 && videoQueue.size() > 0));
			while (runTest)
			{
				// An empty queue counts as Long.MAX_VALUE, so the other queue wins. Audio at 100
				// and 140 with video at 120 emits 100 and then 120, and 140 waits for more video
				// or a flush.
				long audioTimecode = (audioQueue.size() > 0 ? audioQueue.get(0).getTimecode():Long.MAX_VALUE);
				long videoTimecode = (videoQueue.size() > 0 ? videoQueue.get(0).getTimecode():Long.MAX_VALUE);
				
				// On equal timecodes, audio goes out first.
				if (videoTimecode < audioTimecode)
				{
					encryptTS(videoQueue.remove(0));
				}
				else
				{
					encryptTS(audioQueue.remove(0));
				}
		
				runTest = (flush ? (audioQueue.size() > 0 || videoQueue.size() > 0):(audioQueue.size() > 0 && videoQueue.size() > 0));
			}
		}
		else if (tsHolder != null)
		{
			encryptTS(tsHolder);
		}
		
		// The null pushes out the last pending holder with the final-block flag set.
		if (flush)	// signal end of chunk
			encryptTS(null);
	}
	
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		// Each call writes the previous holder and keeps the new one. A block is thus only written
		// once the next call shows whether it was the last, which a null argument signals.
		if (pendingTsHolder != null)
		{
			if (encryptor != null)
			{
				byte[] block = pendingTsHolder.getBlock();
				int offset = pendingTsHolder.getOffset();
				int len = pendingTsHolder.getLen();
				// When the encryptor returns an array, the holder is repointed at all of it. A
				// null result keeps the original bytes.
				byte[] encryptedBlock = encryptor.encryptChunk(block, offset, len, tsHolder == null);
				if (encryptedBlock != null)
				{
					pendingTsHolder.setBlock(encryptedBlock);
					pendingTsHolder.setOffset(0);
					pendingTsHolder.setLen(encryptedBlock.length);
				}
			}
			addToChunkTS(pendingTsHolder);
			pendingTsHolder = null;
		}
		// A null argument leaves nothing pending.
		pendingTsHolder = tsHolder;
	}

	//
	// Add to chunk
	//
	
	public void addToChunk(SanJosePacketHolder packetHolder)
	{
		// Audio and video codec-configuration packets are not added as blocks. Codec details reach
		// chunks through the codec info callbacks instead.
		SanJoseTSHolder tsHolder = null;
		
    	if (packetHolder.getType() == 8)
    	{
        	if (!packetHolder.isCodecConfig())
        	{
    			byte[] rtmpBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
    	    	if (rtmpBlock !=  null)
    	    	{
	    			tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), rtmpBlock, 0, rtmpBlock.length, packetHolder.getTimecode());
	    			// The data length is the media payload size, counted in the chunk's data size
	    			// separately from the block length.
	    			tsHolder.setDataLen(packetHolder.getDataLen());
	    			sortTS(tsHolder, false);
    	    	}
            }
    	}
    	else if (packetHolder.getType() == 9)
    	{
        	if (!packetHolder.isCodecConfig())
        	{
    			byte[] rtmpBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
    	    	if (rtmpBlock !=  null)
    	    	{
	    			tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), rtmpBlock, 0, rtmpBlock.length, packetHolder.getTimecode());
	    			tsHolder.setDataLen(packetHolder.getDataLen());
	    			if (packetHolder.getType() == 9)
	    				tsHolder.setKey(packetHolder.isKey());
	    			sortTS(tsHolder, false);
    	    	}
            }
 
    	}
    	else
    	{
			// Other packet types are added the same way, and also go to the timed-text provider
			// when one exists.
			byte[] rtmpBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
	    	if (rtmpBlock !=  null)
	    	{
    			tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), rtmpBlock, 0, rtmpBlock.length, packetHolder.getTimecode());
    			tsHolder.setDataLen(packetHolder.getDataLen());
	    		sortTS(tsHolder, false);
	    	}
			
			if (liveTimedTextProvider != null)
			{
				liveTimedTextProvider.onIngestDataPacket(packetHolder.getPacket());
			}
    	}
	}
		
	public void startChunkTS(int chunkIndex, boolean isFirstChunk, int audioCount, int videoCount, int videoKeyCount, long timecode, String encUrl, byte[] encRepeaterBytes, String repeaterContext)
	{
        // Any previously open chunk is replaced below without being filed.
        touch(System.currentTimeMillis());

		//last chance at setting key
        if (isFirstChunk && !encKeyApplied)
    	{
        	if (encRepeaterBytes != null && encInfo != null)
        	{
	        	byte[] encKeyBytes = null;
	        	if (repeaterKeyString != null)
	        		encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyString);
	        	else
	        		encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterKeyExtra, repeaterContext);
	        	if (encKeyBytes != null)
	        	{
	        		encInfo.setEncKeyBytes(encKeyBytes);
	        		encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
	        		encInfo.setEncRepeaterBytes(encRepeaterBytes);
	        	}
        	}
    		
        	encKeyApplied = true;
    	}
    
    	currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
    	
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(audioCount);

    	// The chunk-start holder carries the counts, timecode, URL, repeater bytes and context
    	// that repeater consumers need to rebuild the chunk.
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, audioCount, videoCount, videoKeyCount, encUrl, timecode, encRepeaterBytes, repeaterContext);
    	repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	public void endChunkTS(long timecode)
	{
        touch(System.currentTimeMillis());

		// Logs the chunk-end holder before the chunk is filed. A failure here is logged and does
		// not stop the filing below.
		if (currentChunk != null)
		{
			try
			{
		    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
		    	repeaterSequence++;
				synchronized(lock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
			catch (Exception ex)
			{
		    	WMSLoggerFactory.getLogger(THIS_CLASS).error(JSON.insert("", 13 * 49) + getContextStr() + Base64.concat(123 - 2, ""), ex);
			}
		}
		
		long startTimecode = 0;
		if (currentChunk != null)
		{
			try
			{
				// Duration is end minus start timecode, so 30010 - 20000 gives 10010.
				long timecodeDiff = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(timecodeDiff);
		
				// With the default limit of 10, chunks 1 to 10 are logged.
				if (chunkLogLimit >= 0 && 
					(chunkLogLimit == 0 || 
					currentChunk.getChunkIndex() <= chunkLogLimit)
					)
					WMSLoggerFactory.getLogger(THIS_CLASS).info(JSON.insert("", 124 - 22)+getContextStr()+Base64.concat(21 * 3, "")+currentChunk.getChunkIndex()+Base64.concat(294 / 89, "")+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+JSON.insert("", 301 / 65)+timecodeDiff);
		
				
				if (logChunkOverhead)
				{
					long payloadSize = 0;
					// 10500 block bytes over 10000 payload bytes gives 500*10000/10000 = 500, then
					// 5.0 percent. The division runs in long arithmetic, and a zero payload throws
					// into the catch below.
					long chunkDataSize = currentChunk.getDataSize();
					
					List<LiveStreamingSanJoseBlock> blockList = currentChunk.getBlockList();
					for(LiveStreamingSanJoseBlock block : blockList)
						payloadSize += block.getLen();
					
					// Round to the nearest 100th
					double overhead = (payloadSize-chunkDataSize)*10000/chunkDataSize;
					overhead /= 100.0;
					
					WMSLoggerFactory.getLogger(THIS_CLASS).info(Base64.concat(1007 / 216, "")+getContextStr()+JSON.insert("", 408 / 74)+currentChunk.getChunkIndex()+JSON.insert("", 121 - 9)+payloadSize + "" + chunkDataSize + JSON.insert("", 795 / 176) + overhead + "");									
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(THIS_CLASS).error(JSON.insert("", 45 * 49) + getContextStr() + Base64.concat(63 * 37, ""), e);
			}
		}
		
		try
		{
			// Without an open chunk, the purge still runs against chunkCounter.
			int chunkIndexProcess = chunkCounter;
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					// Filing, purging and rebuilding share one lock hold, so readers never see a
					// new chunk without matching manifests.
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					chunkIndexProcess = currentChunk.getChunkIndex();
				}
				purgeOldChunks(chunkIndexProcess);	
				updateManifests();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(THIS_CLASS).error(JSON.insert("", 36 - 10)+getContextStr()+JSON.insert("", 45 * 53), e);
		}

		// Cleared even after a failure, so later holders are ignored until the next chunk starts.
		currentChunk = null;
	}
	
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
        touch(System.currentTimeMillis());
        
    	// Holders arriving with no open chunk are dropped, as is the null end marker.
    	if (currentChunk == null || tsHolder == null)
    		return;
        
		try
		{
			// Every block is logged for repeaters, tagged with the open chunk's index, before it
			// is counted.
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
	    	repeaterSequence++;
			synchronized(lock)
			{
				repeaterHolders.add(repeaterHolder);
			}

			byte[] source = tsHolder.getBlock();
	
	    	// Only types 8 and 9 change the counts. Header and data blocks only add bytes.
	    	switch(tsHolder.getType())
	    	{
	    		case 8:
	    			currentChunk.incAudioCount();
	    			break;
	    		case 9:
	    			currentChunk.incVideoCount();
	    			if (tsHolder.isKey())
	    				currentChunk.incVideoKeyCount();
	    			break;
	    	}

			currentChunk.addBlock(source, tsHolder.getOffset(), tsHolder.getLen());
			// getLen counts block bytes and getDataLen payload bytes. The overhead log compares
			// the two.
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
    	catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(THIS_CLASS).error(JSON.insert("", 19 * 55)+getContextStr()+Base64.concat(-54 - 43, ""), e);
		}
	}
	
	public long getRepeaterLastSeqence()
	{
		// Stays -1 when no holders exist.
		long lastSequenceId = -1;
		
		synchronized(lock)
		{
			int size = repeaterHolders.size();
			if (size > 0)
				lastSequenceId = repeaterHolders.get(size-1).getSequence();
		}
		
		return lastSequenceId;
	}
	
	
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> itemList, long startSequence)
	{
		synchronized(lock)
		{
			// A negative start returns everything. Otherwise the index is the offset from the
			// first held sequence, which works because sequences are consecutive: first 100 and
			// start 105 give index 5, a start below 100 returns nothing, and one past the end adds
			// nothing.
			if (startSequence < 0)
			{
				itemList.addAll(repeaterHolders);
			}
			else
			{
				int itemsSize = repeaterHolders.size();
				if (itemsSize > 0)
				{
					int startItemIndex = (int)(startSequence - repeaterHolders.get(0).getSequence());
					if (startItemIndex >= 0)
					{
						for(int i = startItemIndex; i < itemsSize; i++)
							itemList.add(repeaterHolders.get(i));
					}
				}
			}
		}
	}

	
	/**
	 * purge old chunks
	 * @param chunkIndex index of the most recent chunk that was added
	 */
	private final void purgeOldChunks(int chunkIndex)
	{
		// The caller must hold lock. tcReference ends as the largest start timecode among removed
		// chunks and drives caption purging. It stays -1 when no chunk was removed, and then no
		// captions are purged.
		long tcReference = -1;
		// purge old chunks
		while(chunks.size() > maxChunkCount)
		{
			LiveStreamPacketizerSanJoseChunk lc = chunks.remove(chunks.firstKey());
			if (lc != null)
				tcReference = Math.max(tcReference, lc.getStartTimecode());
		}
		
		// remove old items from repeater
	    int itemsSize = repeaterHolders.size();
    	while(itemsSize > 0)
    	{
			// Only the leading run of holders is removed, stopping at the first recent one. With
			// newest index 20 and repeaterChunkCount 4, holders with chunk id below 16 go.
			if (repeaterHolders.get(0).getChunkId() < (chunkIndex - repeaterChunkCount))
			{
				repeaterHolders.remove(0);
				itemsSize--;
			}
			else
				break;
    	}
   	
	    if (super.liveTimedTextProvider != null && tcReference >= 0)
        {
    		super.liveTimedTextProvider.purgeCaptions(tcReference);
        }
    	
    	// High-water mark of the holder count, returned by getDebugRepeaterItemsSize.
    	if (repeaterHolders.size() > debugRepeaterMaxSize)
    		debugRepeaterMaxSize = repeaterHolders.size();
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String chunkFilename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			int chunkId = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(chunkFilename);
			// A negative index means the name did not map to a chunk, and null is returned.
			if (chunkId >= 0)
			{
				synchronized(lock)
				{
					chunk = chunks.get(new Integer(chunkId));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.concat(1388 / 220, ""), e);
		}
		
		return chunk;
	}
	

	
	public long[] getChunkRange()
	{
		// On an empty map firstKey throws, the catch logs it, and the range stays {0, 0}.
		long[] chunkRange = new long[2];
		
		try
		{
			synchronized(lock)
			{
				chunkRange[0] = chunks.firstKey();
				chunkRange[1] = chunks.lastKey();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.concat(401 / 75, ""), e);
		}
		
		return chunkRange;
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long id)
	{
		LiveStreamPacketizerSanJoseChunk lc = null;
		
		try
		{
			// A negative id returns null. The id is cast to int to match the map's keys.
			if (id >= 0)
			{
				synchronized(lock)
				{
					lc = chunks.get(new Integer((int)id));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(THIS_CLASS).error(JSON.insert("", 553 / 114), e);
		}
		
		return lc;
	}
	
	
	public boolean isPlaylistReady()
	{
		boolean isReady = false;
		
		synchronized(lock)
		{
			// With the default of 1, ready as soon as one chunk is filed. After resetStream, it
			// reads false until a new chunk is filed.
			isReady = chunks.size() >= playlistReadyChunkCount;
		}
		
		return isReady;
	}
	
	public String getPlaylistStr()
	{
		String playlistStr = "";
		
		synchronized(lock)
		{
			playlistStr = this.playlistStr;
		}
		
		return playlistStr;
	}

	public String getPlaylistFragmentStr()
	{
		String playlistStr = "";
		
		synchronized(lock)
		{
			playlistStr = this.playlistFragmentStr;
		}
		
		return playlistStr;
	}
	
	public byte[] getABSTFullData()
	{
		byte[] abstData = null;

		synchronized(lock)
		{
			abstData = abstFull.bytes;
		}
		
		return abstData;
	}
	
	public byte[] getABSTStartData()
	{
		byte[] abstData = null;

		synchronized(lock)
		{
			// The shorter start form is served only when useFullAbst is turned off.
			abstData = (useFullAbst ? abstFull.bytes : abstStart.bytes);
		}
		
		return abstData;
	}
	
	public int getABSTBoostrapVersion()
	{
		int version = -1;
		
		synchronized(lock)
		{
			version = abstBootstrapVersion;
		}
		
		return version;
	}
	
	/**
	 * Lets callers hold the same monitor while reading several values together.
	 */
	public Object getLock()
	{
		return lock;
	}
		
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	
	///////////////////////
	// Manifests
	///////////////////////
	
	private final void updateManifests()
	{
    	// The caller must hold lock, and nothing changes while the map is empty. Otherwise the
    	// bitrate is fixed once, the playlists are rebuilt, and the sequence advances so both new
    	// bootstrap boxes carry a new version.
    	try
    	{
    		int chunksSize = chunks.size();
    		if  (chunksSize > 0)
    		{
    			
        		if (averageBitrate <= 0)
        		{
        			LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
        			long chunkSize = chunk.getDataSize();
        			long chunkDuration = chunk.getDuration();
        			if (chunkSize > 0 && chunkDuration > 0)
        				averageBitrate = (int)(chunkSize * 8 * 1000 / chunkDuration);
        		}
    			
    			buildPlaylistStrings();
    			
    			playlistSequence++;
    			
    			abstBootstrapVersion = playlistSequence;
    			abstFull = buildAbst(true, playlistSequence);
    			abstStart = buildAbst(false, playlistSequence);
    		}
    	}
	    catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(THIS_CLASS).error(JSON.insert("", 57 * 47), e);
		}
	}
	
	public static String xmlCleanStr(String s)
	{
		// Returns its argument unchanged.
		return s;
	}
	
	/**
	 * Merges several packetizers into one manifest. The widest video among their newest chunks
	 * sets the size lines, then each packetizer's fragment string is appended with bitrate tokens
	 * filled in. Any exception is logged and the text built so far is returned.
	 */
	public static String getMultibitratePlaylistF4M(String titleStr,
                IHTTPStreamerSanJoseIndex mediaList, 
                List<String> extList,
                Map<String, LiveStreamPacketizerSanJose> packetizerMap)
	{
		StringBuffer result = null;
		
		try
		{
			result = new StringBuffer();
			
			int maxWidth = 0;
			int maxHeight = 0;
			MediaCodecInfoVideo codecInfoVideo = null;
			List<Long> bitrateList = mediaList.getBitrates();
			
			LiveStreamPacketizerSanJose apktz = null;
			for (String key : packetizerMap.keySet())
			{
				apktz = packetizerMap.get(key);
				LiveStreamPacketizerSanJoseChunk chunk = null;
				// Each map is read under its owner's lock. A missing newest chunk or missing video
				// info skips that packetizer.
				synchronized(apktz.lock)
				{
					chunk = apktz.chunks.get(apktz.chunks.lastKey());
					if (chunk == null)
						continue;
					codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo == null)
						continue;
				}
				
				int width = 0;
				int height = 0;
				width = codecInfoVideo.getDisplayWidth();
				height = codecInfoVideo.getDisplayHeight();
				
				// Height comes from the same packetizer as the widest width, not from a separate
				// maximum.
				if (width > maxWidth)
				{
					maxWidth = width;
					maxHeight = height;
				}
			}	
			
			result.append(Base64.concat(71 + 74, ""));
			result.append(JSON.insert("", 116 + 89));
			
			if (titleStr != null)
				result.append(JSON.insert("", 47 * 7) + xmlCleanStr(titleStr) + Base64.concat(660 / 168, "") + "\n");
			if (maxWidth > 0 && maxHeight > 0)
			{
				result.append(JSON.insert("", 52 - 13)+maxWidth+JSON.insert("", 32 + 126)+"\n");
				result.append(JSON.insert("", 109 - 19)+maxHeight+JSON.insert("", 1080 / 245)+"\n");
			}
				
			result.append(Base64.concat(878 / 234, ""));
			result.append(JSON.insert("", 1229 / 244));
			result.append(JSON.insert("", -31 - -30));
						
			
			int bitrateCounter = 0;
			long bitrate = 0;
			// extList entries pair with bitrateList by position, so bitrateList needs at least as
			// many entries.
			for(String key : extList)
			{ 
				apktz = packetizerMap.get(key);
				bitrate = bitrateList.get(bitrateCounter);
				long bps = bitrate;    	       
				// 500000 gives 488, and anything under 1024 is raised to 1.
				long kbps = bps / 1024;
		
				if (kbps <= 0) kbps = 1;
		
				String bpsStr = bitrate + "";
				String kbpsStr = kbps + "";	
				result.append(apktz.getPlaylistFragmentStr().replace(JSON.insert("", 11 - 8), bpsStr).replace(Base64.concat(296 / 65, ""), kbpsStr).replace(JSON.insert("", 421 / 82), bpsStr));
				bitrateCounter++;
			}
			
			result.append(JSON.insert("", 305 / 65));
		}
    	catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(THIS_CLASS).error(JSON.insert("", -4 - -28), e);
		}
		
		return result.toString();
	}
	
	
	private final void buildPlaylistStrings()
	{
		byte[] metaDataBuffer = null;
		int metaDataOffset = 0;
		int metaDataLen = 0;
		StringBuffer sb = new StringBuffer();
		StringBuffer sb2 = new StringBuffer();

    	try
    	{
    		int videoWidth = 0;
    		int videoHeight = 0;
    		
    		// Metadata comes from the chunk getMetaDataChunk picks, which uses the same rule as
    		// the bootstrap's current time.
    		SanJoseTSHolder metaDataHolder = getMetaDataChunk();
    		if (metaDataHolder != null)
    		{
    			metaDataBuffer = metaDataHolder.getBlock();
    			metaDataOffset = metaDataHolder.getOffset() + 11; // skip the tag header
    			metaDataLen = metaDataHolder.getLen() - 15; // drop the tag header and the trailing 4 bytes
    			int skipBytes = 0;
        		if (metaDataBuffer[metaDataOffset + skipBytes] == 0)
        			skipBytes++;
    		}
    		
			// The newest chunk supplies the display size for the playlist.
			LiveStreamPacketizerSanJoseChunk lastChunk = chunks.get(chunks.lastKey());
			if (lastChunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = lastChunk.getCodecInfoVideo();
				if (codecInfoVideo != null)
				{
		    		videoWidth = codecInfoVideo.getDisplayWidth();
		    		videoHeight = codecInfoVideo.getDisplayHeight();
				}
			}
			
			String metaDataStr = null;
			// For a holder of length 100 at offset 0, bytes 11 through 95 are encoded.
			if (metaDataBuffer != null)
				metaDataStr = Base64.encodeBytes(metaDataBuffer, metaDataOffset, metaDataLen, 8);
			
    		
    		
        	String templateStr = JSON.insert("", 97 + 1);

            sb.append(Base64.concat(26 - 17, ""));
            sb.append(Base64.concat(-62 - 8, ""));
            
            if (streamName != null)
            	sb.append(JSON.insert("", 35 * 47) + xmlCleanStr(streamName) + Base64.concat(966 / 238, "") + "\n");
            if (videoWidth > 0 && videoHeight > 0)
            {
            	sb.append(Base64.concat(16 + 4, "") + videoWidth + JSON.insert("", -58 - 1) + "\n");
            	sb.append(Base64.concat(503 / 125, "") + videoHeight + Base64.concat(-48 - -35, "") + "\n");
            }

            sb.append(JSON.insert("", 48 - -20));
            sb.append(JSON.insert("", 13 * 35));
            sb.append(JSON.insert("", -57 - -18));

    		// Falls back to 125000 until averageBitrate is set.
    		int bandwidth = 125000;
    		if (averageBitrate > 0)
    			bandwidth = averageBitrate;

    		String dimensionStr = "";
    		if (videoWidth > 0 && videoHeight > 0)
    			dimensionStr = Base64.concat(13 * 5, "") + videoWidth + JSON.insert("", 8 - 42) + videoHeight + Base64.concat(-37 - -18, ""); 

    		String bwStr = "";
    		// An averageBitrate of 1,000,000 is written as 976.
    		if (averageBitrate > 0)
    			bwStr = JSON.insert("", 56 + 30) + (averageBitrate / 1024) + Base64.concat(428 / 113, "");

    		
    		sb.append(JSON.insert("", 90 - 71) + dimensionStr + bwStr + Base64.concat(47 * 57, "")
    				+ JSON.insert("", 667 / 192).replace("", randomTag).replace(JSON.insert("", 1 + 102), bandwidth + "")
    				+ Base64.concat(11 - -7, "") + "\n");

            if (metaDataStr != null)
            {
            	sb.append(Base64.concat(31 * 33, "") + metaDataStr + Base64.concat(63 * 35, "") + "\n");
            }

            sb.append(Base64.concat(53 * 53, ""));
			sb.append(Base64.concat(1025 / 182, "") + templateStr + JSON.insert("", 31 + 108)
					+ JSON.insert("", 29 + 15).replace("", bandwidth + "") + Base64.concat(1 + 72, "") + "\n");
            sb.append(JSON.insert("", 930 / 168));

            sb2.append(Base64.concat(112 + 80, "") + templateStr + JSON.insert("", 63 * 51)
            		+ Base64.concat(24 - 9, "").replace("", "") + Base64.concat(-32 - -1, "") + "\n");

            String taggedStr = Base64.concat(911 / 210, "").replace("", randomTag);
            String replaceToken = JSON.insert("", 785 / 205);
            sb2.append(JSON.insert("", 23 - 12) + dimensionStr + JSON.insert("", 116 - 37) + JSON.insert("", 17 * 45)
            		+ Base64.concat(59 * 29, "") + taggedStr.replace(replaceToken, replaceToken) + JSON.insert("", 299 / 93) + "\n");

            if (metaDataStr != null)
            {
            	sb2.append(Base64.concat(1076 / 187, "") + metaDataStr + Base64.concat(44 + 67, "") + "\n");
            }
            
            sb2.append(Base64.concat(286 / 43, ""));            
		}
    	catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(THIS_CLASS).error(Base64.concat(103 + 98, ""), e);
		}	
    	
		// Both strings are built outside the lock and swapped in together, so readers see a
		// matching pair. After a failure above, whatever was appended is still published.
		synchronized(lock)
		{
    		playlistStr = sb.toString();
    		playlistFragmentStr = sb2.toString();
		}	
	}
	
	
	
	
	///////////////////////
	// Bootstrap
	///////////////////////
	
	class ABSTData
	{
		/**
		 * Encoded box bytes plus the first and last chunk indices listed in them.
		 */
		byte[] bytes = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
	
	class FlushResults
	{
	}
	
    private final ABSTData buildAbst(boolean fullAbst, int playlistSequence)
    {
    	// Returns null when no chunks exist, and the caller must hold lock. If an exception hits
    	// after allocation, it is logged and the partly written buffer is still returned.
    	SanJoseRandomAccessBuffer buffer = null;
    	int bufferSize = 0;
    	long firstChunkIndex = -1;
    	long lastChunkIndex = -1;
    	
		try
		{
			int chunksSize = chunks.size();
    		if  (chunksSize> 0)
    		{
    			int fragmentRunEntryCount = 1;
    			String movieIdentifierStr = titleStr;
				String qualityEntryStr = Base64.concat(86 - 83, "");
				String drmDataStr = "";
				String metaDataStr = "";
				String fragmentRunQualityStr = "";
				String fragmentQualityStr = "";
    			
        		int chunkDropCount = 0;
        		// With 10 stored chunks and playlistChunkCount 4, the drop is 5 for full and 6 for
        		// start, giving 5 and 4 fragments. With 3 chunks, both clamp to 0 and all 3 are
        		// listed.
        		if (fullAbst)
        			chunkDropCount = chunksSize - (playlistChunkCount + 1);
        		else
        			chunkDropCount = chunksSize - playlistChunkCount;
        		
        		if (chunkDropCount < 0)
        			chunkDropCount = 0;

            	LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
    		
        		int totalFragments = chunksSize - chunkDropCount;
        		int currentChunkIndex = firstChunk.getChunkIndex();
        		
        		int totalSegments = totalFragments;
        		
    			// calculate total size
    			bufferSize += 8;	// box header
    			bufferSize += 4;
    			bufferSize += 4;
    			bufferSize += 1;
    			bufferSize += 4;
    			bufferSize += 8;
    			bufferSize += 8;
    			
    			// Fixed-size fields follow the write order below, and each string adds the length
    			// the helper computes for it.
    			bufferSize += SanJoseUtilities.getABSTStringLength(movieIdentifierStr);
    			bufferSize += 1;
    			bufferSize += 1;
    			bufferSize += 1;
    			bufferSize += SanJoseUtilities.getABSTStringLength(qualityEntryStr) + SanJoseUtilities.getABSTStringLength(drmDataStr)
    					+ SanJoseUtilities.getABSTStringLength(metaDataStr);
    			bufferSize += 1;

    			// fragment run table size
    			bufferSize += 8;	//box header
    			bufferSize += 4;	//version and flags
    			bufferSize += 1;
    			bufferSize += SanJoseUtilities.getABSTStringLength(fragmentRunQualityStr);
    			bufferSize += 4;	//count
    			// Eight bytes per run entry: a first-fragment number and a duration.
    			bufferSize += (fragmentRunEntryCount << 3);
    			bufferSize += 1;
    			
    			// fragment table size
    			bufferSize += 8;	//box header
    			bufferSize += 4;	//version and flags
    			bufferSize += 4;	// time scale
    			bufferSize += 1;
    			bufferSize += SanJoseUtilities.getABSTStringLength(fragmentQualityStr);
    			bufferSize += 4;	//count
			
    			//allocate buffer, with 16 bytes per fragment entry
    			buffer = new SanJoseRandomAccessBuffer(bufferSize + (totalSegments << 4));
    			
    			byte[] tempInt = new byte[4];
    			byte[] tempLong = new byte[8];
    			long startOfBox = 0;
    			long startOfFragmentRunTable = 0;
    			long startOfFragmentTable = 0;
    			
    			startOfBox = buffer.getFilePointer();

    			// Four bytes are reserved at the box start, and writeAtomSize later receives
    			// startOfBox.
    			buffer.write(tempInt);
    			buffer.write(JSON.insert("", 49 * 13).getBytes());
    			
    			// Version
    			BufferUtils.longToByteArray(1, tempInt, 0, 1);
    			buffer.write(tempInt, 0, 1);
    			// Flags
    			BufferUtils.longToByteArray(0, tempInt, 0, 3);
    			buffer.write(tempInt, 0, 3);
    			// Bootstrap info version
    			BufferUtils.intToByteArray(playlistSequence, tempInt, 0, 4);
    			buffer.write(tempInt);
    			
    			int entryProfileBits = 0;
    			int entryLiveBit = 1;
    			int entryUpdateBit = 1;
    			
    			// Profile | Live | Update | Reserved
    			BufferUtils.intToByteArray((entryProfileBits << 6) + (entryLiveBit != 0 ? 0x20 : 0) + (entryUpdateBit != 0 ? 0x01 : 0), tempInt, 0, 1);
    			// With profile 0 and the live and update bits set, this byte is 0x21.
    			buffer.write(tempInt, 0, 1);
    			// Time Scale
    			BufferUtils.longToByteArray(1000, tempLong, 0, 4);
    			buffer.write(tempLong, 0, 4);
    			
    			// current media time: start of the last chunk, or of an earlier one when fragment runs are enabled
				long startTime = 5000;

				// With maxFragmentRun 3, gap 2 and indices 10 to 20, the span of 10 exceeds 3 and
				// the count 10 - 2 = 8 clamps to 3, so chunk 18 gives the time.
				LiveStreamPacketizerSanJoseChunk timeChunk = chunks.get(chunks.lastKey());
				if (maxFragmentRun > 1 && fragmentRunGap > 0)
				{
					LiveStreamPacketizerSanJoseChunk runFirstChunk = chunks.get(chunks.firstKey());
					LiveStreamPacketizerSanJoseChunk runLastChunk = timeChunk;
					int firstIndex = runFirstChunk.getChunkIndex();
					int lastIndex = runLastChunk.getChunkIndex();
		    		if (lastIndex-firstIndex>(fragmentRunGap+1))
		    		{
			            int chunkCount = lastIndex-firstIndex-fragmentRunGap;
			            if (chunkCount>maxFragmentRun)
			            	chunkCount = maxFragmentRun;	
			            timeChunk = chunks.get(new Integer(lastIndex-(chunkCount-1)));
		    		}
				}
				
				// If the chosen index is not in the map, the time stays 5000.
				if (timeChunk != null)
					startTime = timeChunk.getStartTimecode();
				
				BufferUtils.longToByteArray(startTime, tempLong, 0, 8);
    			buffer.write(tempLong);
    			// smpte info
    			BufferUtils.longToByteArray(0L, tempLong, 0, 8);
    			buffer.write(tempLong);
    			
    			buffer.write(movieIdentifierStr.getBytes());
    			buffer.write(0x00);
    			
    			// server entry table
    			buffer.write(1);
    			buffer.write(0);
    			// quality entry table
    			buffer.write(1);
    			buffer.write(qualityEntryStr.getBytes());
    			buffer.write(0x00);
    			// drm data
    			buffer.write(drmDataStr.getBytes());
    			buffer.write(0x00);
    			// metadata
    			buffer.write(metaDataStr.getBytes());
    			buffer.write(0x00);
    			
    			buffer.write(1);	// fragment run table count
    			
    			// Fragment run table
    			startOfFragmentRunTable = buffer.getFilePointer();

    			// Box header
    			buffer.write(tempInt);
    			buffer.write(JSON.insert("", 9 + 12).getBytes());

    			// version
    			BufferUtils.longToByteArray(1, tempInt, 0, 1);
    			buffer.write(tempInt, 0, 1);
    			// flags
    			BufferUtils.longToByteArray((entryUpdateBit!=0) ? 1:0, tempInt, 0, 3);
    			buffer.write(tempInt, 0, 3);

    			// quality entry count
    			buffer.write(1);
    			buffer.write(fragmentRunQualityStr.getBytes());
    			buffer.write(0x00);
    			
    			// entry count
    			BufferUtils.longToByteArray(fragmentRunEntryCount, tempInt, 0, 4);
    			buffer.write(tempInt);
    			// One run entry is written, starting at fragment 1 with a duration of -1.
    			int firstFragment = 1;
    			for (int i = 0; i < fragmentRunEntryCount; i++)
    			{
        			// first fragment
        			BufferUtils.longToByteArray(firstFragment, tempInt, 0, 4);
        			buffer.write(tempInt);

        			// fragment duration
        			BufferUtils.longToByteArray(-1L, tempInt, 0, 4);
        			buffer.write(tempInt);
        			firstFragment++;
    			}
    			buffer.writeAtomSize(startOfFragmentRunTable);
	
    			buffer.write(1);
	
    			// beginning of fragment table
    			startOfFragmentTable = buffer.getFilePointer();
	
    			// atom box header
    			buffer.write(tempInt);
    			buffer.write(JSON.insert("", -30 - 53).getBytes());

    			// version
    			BufferUtils.longToByteArray(1, tempInt, 0, 1);
    			buffer.write(tempInt, 0, 1);
    			// flags
    			BufferUtils.longToByteArray((entryUpdateBit != 0) ? 1:0, tempInt, 0, 3);
    			buffer.write(tempInt, 0, 3);
    			// time scale
    			BufferUtils.longToByteArray(1000, tempInt, 0, 4);
    			buffer.write(tempInt);
    			// quality entry count
    			buffer.write(1);
    			buffer.write(fragmentQualityStr.getBytes());
    			buffer.write(0x00);
    			
    			// entry count
    			BufferUtils.longToByteArray(totalSegments, tempInt, 0, 4);
    			buffer.write(tempInt);
    			
    			// Keys are formed as first index plus offset, so this walks the newest entries
    			// only while stored indices are consecutive. That holds when chunks are filed
    			// under the rising chunkCounter and purged from the low end.
    			for (int i = chunkDropCount; i < chunksSize; i++)
    			{
    				int fragmentIndex = currentChunkIndex+i;
    				if (firstChunkIndex < 0)
    					firstChunkIndex = fragmentIndex;
    				lastChunkIndex = fragmentIndex;
    				
    				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(new Integer(currentChunkIndex+i));
    				long chunkDuration = chunk.getDuration();
    				long startTimecode = chunk.getStartTimecode();
	    			
    				BufferUtils.longToByteArray(fragmentIndex, tempInt, 0, 4);
	    			buffer.write(tempInt);
	    			
	    			BufferUtils.longToByteArray(startTimecode, tempLong, 0, 8);
	    			buffer.write(tempLong);

	    			BufferUtils.longToByteArray(chunkDuration, tempInt, 0, 4);	// fragment duration
	    			buffer.write(tempInt);

	    			long endTimecode = startTimecode + chunkDuration;
	    			fragmentIndex++;
    			}

                // The inner box size is written before the outer one.
                buffer.writeAtomSize(startOfFragmentTable); 	// write fragment table size
                buffer.writeAtomSize(startOfBox); 	// write box size

    			buffer.close();
    		}
    	}
	    catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.concat(15 * 37, ""), e);
		}
    	
    	ABSTData abstData = null;
    	if (buffer != null)
    	{
    		abstData = new ABSTData();
    		abstData.bytes = buffer.toArray();
    		abstData.firstChunkIndex = firstChunkIndex;
    		abstData.lastChunkIndex = lastChunkIndex;
    	}
    	
    	return abstData;
   }
	
    public SanJoseTSHolder getMetaDataChunk()
    {
		SanJoseTSHolder metaDataTsHolder = null;
		
		// Uses the same selection rule as the bootstrap time chunk, so manifest metadata comes
		// from the chunk whose start is advertised.
		synchronized(lock)
		{
			int chunksSize =  chunks.size();
			if  (chunksSize> 0)
			{
				LiveStreamPacketizerSanJoseChunk metaDataChunk = chunks.get(chunks.lastKey());
			
				if (maxFragmentRun > 1 && fragmentRunGap > 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
					LiveStreamPacketizerSanJoseChunk lastChunk = metaDataChunk;
				
					int firstIndex = firstChunk.getChunkIndex();
					int lastIndex = lastChunk.getChunkIndex();

				    if (lastIndex-firstIndex > fragmentRunGap+1)
				    {
						int chunkCount = lastIndex-firstIndex-fragmentRunGap;
						if (chunkCount>maxFragmentRun)
						    chunkCount = maxFragmentRun;
					
						metaDataChunk = chunks.get(new Integer(lastIndex-(chunkCount-1)));
        			}
				}
					
				if (metaDataChunk != null)
				{
				   SanJoseTSHolder holder = metaDataChunk.getMetaDataHolder();
				   // Null when the chosen chunk never received metadata.
				   if (holder != null)
					   metaDataTsHolder = holder;
				}
			}
		}
		
		return metaDataTsHolder; 
    }
    
    public int getProfileIDC()
    {
		int profileIDC = 0;
		
		// Reads the oldest stored chunk's video profile, or returns 0 when there is none.
		synchronized(lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk lc = chunks.get(chunks.firstKey());
				if (lc != null)
				{
			    	MediaCodecInfoVideo codecInfoVideo = lc.getCodecInfoVideo();
			    	if (codecInfoVideo != null)
			    	{
			    		profileIDC = codecInfoVideo.getVideoProfile();
			    	}
				}
			}
		}
		
		return profileIDC;
    }
    
    public int getDebugRepeaterItemsSize()
    {
    	// get the max number of repeater items
    	return debugRepeaterMaxSize;
    }

}
