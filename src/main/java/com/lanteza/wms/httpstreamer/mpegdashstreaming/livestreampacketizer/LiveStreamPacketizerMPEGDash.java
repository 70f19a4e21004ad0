/*
 * Packages a live stream as MPEG-DASH by handing the real chunk work to an MPEGDashWriterHandler
 * and forwarding packets, chunk and init lookups, mime types, bitrates and codec info to it. Each
 * forwarder returns null, 0 or -1 while no handler exists. init reads settings from the packetizer
 * properties and then the application properties, and loads CENC encryption info; when that info
 * is valid, the key is also wrapped for repeaters. Starting or resetting a stream replaces the
 * handler with a new one. A shared lock guards currentStream, the codec fields, the handler swap
 * in resetStream and the repeater and target reads.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.Arrays;
import java.util.List;

public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;	
	
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;
	
	protected static final Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
	protected static final String CLASSNAME = "";
	
	protected WMSProperties props;
	protected WMSProperties appProps;
	
	private MPEGDashWriterHandler writerHandler = null;
	private MPEGDashWriterHandler previousWriterHandler = null;
	private Object lock = new Object();
	private IMediaStream currentStream = null;
	private int audioCodec = -1;
	private int videoCodec = -1;
	private boolean randomizeMediaName = false;
	protected String liveRepeaterEncryptionSharedSecret = null;
	protected String originRepeaterContext = null;

	private CencInfo cencInfo = null;

	
	@Override
	public void init(String stream, String resourceName, IApplicationInstance appInstance, LiveStreamPacketizerItem streamPacketizerItem)
	{
	    super.init(stream, resourceName, appInstance, streamPacketizerItem);
	    
	    props = getProperties();
	    appProps = appInstance.getProperties();
		// Each lookup passes the previous result as its default, so the last of the four
		// properties that is set wins; the order is packetizer, application, packetizer,
		// application.
		randomizeMediaName = props.getPropertyBoolean(JSON.insert("", -20 - 56), randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(JSON.insert("", -12 - 9), randomizeMediaName);
		randomizeMediaName = props.getPropertyBoolean(JSON.insert("", 49 * 5), randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(Base64.concat(5 * 7, ""), randomizeMediaName);

		// The application property, when set, overrides the packetizer value, which in turn
		// overrides null.
		liveRepeaterEncryptionSharedSecret = props.getPropertyStr(Base64.concat(13 * 21, ""),liveRepeaterEncryptionSharedSecret);
		liveRepeaterEncryptionSharedSecret = appProps.getPropertyStr(Base64.concat(160 / 37, ""),liveRepeaterEncryptionSharedSecret);
		// Server GUID plus this packetizer's context string; encryptRepeaterBytes passes it with
		// the shared secret when wrapping the key.
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();

	    // The first lookup passes timecode -1 and no previous info; updateCencInfo passes the real
	    // timecode and the current info.
	    cencInfo = MPEGDashUtils.getCencInfo(appInstance, stream, this,-1L,null);
	    if(cencInfo!=null && cencInfo.isValid())
	    {
	    	encryptRepeaterBytes();
	    	
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(Base64.concat(770 / 172, "") + getContextStr() + JSON.insert("", -36 - -27) + cencInfo.getKID());
	    }
	}

	/**
	 * Wraps the current encryption key using the shared secret and origin context, and stores the
	 * result on cencInfo. If the wrap returns null, cencInfo keeps whatever repeater bytes it
	 * already had. Callers run this only after checking that cencInfo is non-null and valid.
	 */
	private final void encryptRepeaterBytes()
	{
		byte [] encRepeaterBytes = null;

		encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(cencInfo.getEncKeyBytes(), liveRepeaterEncryptionSharedSecret, originRepeaterContext);
		if(encRepeaterBytes!=null)
			cencInfo.setEncRepeaterBytes(encRepeaterBytes);
	}
	
	public CencInfo updateCencInfo(long timeCode)
	{
		byte currentKeyBytes[] = null;

	    // The clone keeps the old key bytes apart from the object handed to getCencInfo, so the
	    // later comparison still sees the old key.
	    if(cencInfo!=null && cencInfo.isValid())
	    	currentKeyBytes = cencInfo.getEncKeyBytes().clone();
	    
		
		cencInfo = MPEGDashUtils.getCencInfo(appInstance, streamName, this,timeCode,cencInfo);
	    if(cencInfo!=null && cencInfo.isValid())
	    {
	    	// With no previous valid key, currentKeyBytes is null; Arrays.equals then returns
	    	// false for any non-null new key, so the first valid key is also wrapped and logged.
	    	if(!Arrays.equals(cencInfo.getEncKeyBytes(), currentKeyBytes))
	    	{	
				encryptRepeaterBytes();
				WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(JSON.insert("", 784 / 141) + getContextStr() + JSON.insert("", 75 - 2) + timeCode + Base64.concat(-46 + 47, "") + cencInfo.getKID());
	    	}	
	    }
	    
		return cencInfo;
	}
		
	public Object getLock()
	{
		return lock;
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Activity is recorded before the null check, so packets count as activity even when there
		// is no handler.
		touch(System.currentTimeMillis());
		
		if(writerHandler!=null)
			writerHandler.handlePacket(stream,amfPacket);
	}

	public void internalStartStream(IMediaStream stream)
	{
		// prepareStream always builds a new handler, so startStream goes to a fresh handler.
		prepareStream(stream);
		if(writerHandler!=null)
			writerHandler.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(Base64.concat(49 * 23, "") + stream.getContextStr() + "");
		
		// A reset only replaces the handler; unlike internalStartStream, it does not call
		// startStream on it.
		prepareStream(stream);
	}
	
	private final void createWriterHandler()
	{
		writerHandler = new MPEGDashWriterHandler();
		writerHandler.init(this,streamName,cencInfo);		
	}

	/**
	 * The handler is replaced outside the lock, and only the currentStream assignment is
	 * synchronized.
	 */
	private final void prepareStream(IMediaStream stream)
	{
		createWriterHandler();
		
		synchronized(lock)
		{
			currentStream = stream;
		}
	}

	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem)
	{
		// Indexing, like getChunkCount, uses handler group 0 only.
		if(writerHandler!=null)
			writerHandler.indexStream(indexItem,0);
	}
	
	public int getChunkCount()
	{
		int chunks = 0;
		if(writerHandler!=null)
			chunks = writerHandler.getChunkCount(0);
		return chunks;
	}

	public void setAudioCodec(int audioCodec)
	{
		synchronized(lock)
		{
			this.audioCodec = audioCodec;
		}
	}
	
	public void setVideoCodec(int videoCodec)
	{
		synchronized(lock)
		{
			this.videoCodec = videoCodec;
		}
	}

	/**
	 * The index selects the handler's track group; the result is null when no handler exists or
	 * the handler has no match.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int index, long timeCode)
	{
		if(writerHandler!=null)
			return writerHandler.getAudioChunkByTime(index,timeCode);
		return null;
	}
	
	public MPEGDashDashChunk getVideoChunkByTime(int index, long timeCode)
	{
		if(writerHandler!=null)
			return writerHandler.getVideoChunkByTime(index,timeCode);
		return null;
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(int index, long timeCode)
	{
		if(writerHandler!=null)
			return writerHandler.getMediaChunkByTime(index,timeCode);
		return null;
	}
	
	
	public MPEGDashDashChunk getAudioChunk(int index,long chunkId)
	{
		if(writerHandler!=null)
			return writerHandler.getAudioChunk(index,chunkId);
		return null;
	}
	
	public MPEGDashDashChunk getVideoChunk(int index,long chunkId)
	{
		if(writerHandler!=null)
			return writerHandler.getVideoChunk(index,chunkId);
		return null;
	}
	
	public MPEGDashDashChunk getMediaChunk(int index,long chunkId)
	{
		if(writerHandler!=null)
			return writerHandler.getMediaChunk(index,chunkId);
		return null;
	}
	

	public MPEGDashDashChunk getAudioInit(int index)
	{
		if(writerHandler!=null)
			return writerHandler.getAudioInit(index);
		return null;
	}
		
	public MPEGDashDashChunk getVideoInit(int index)
	{
		if(writerHandler!=null)
			return writerHandler.getVideoInit(index);
		return null;
	}

	public MPEGDashDashChunk getMediaInit(int index)
	{
		if(writerHandler!=null)
			return writerHandler.getMediaInit(index);
		return null;
	}
	
	
	public String getVideoMimeType(int index)
	{
		if(writerHandler!=null)
			return writerHandler.getVideoMimeType(index);
		return null;
	}
	
	public String getAudioMimeType(int index)
	{
		if(writerHandler!=null)
			return writerHandler.getAudioMimeType(index);
		return null;
	}

	public String getMediaMimeType(int index)
	{
		if(writerHandler!=null)
			return writerHandler.getMediaMimeType(index);
		return null;
	}
	
	
	/**
	 * The bitrate getters return 0 while no handler exists.
	 */
	public long getBitrateAudio()
	{
		if(writerHandler!=null)
			return writerHandler.getBitrateAudio();
		return 0;
	}
		
	public long getBitrateVideo()
	{
		if(writerHandler!=null)
			return writerHandler.getBitrateVideo();
		return 0;
	}
	
	public long getBitrate()
	{
		if(writerHandler!=null)
			return writerHandler.getBitrate();
		return 0;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		if(writerHandler!=null)
			return writerHandler.getCodecInfoVideo();
		return null;
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		if(writerHandler!=null)
			writerHandler.setCodecInfoVideo(codecInfoVideo);
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		if(writerHandler!=null)
			return writerHandler.getCodecInfoAudio();
		return null;
	}
	
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		if(writerHandler!=null)
			writerHandler.setCodecInfoAudio(codecInfoAudio);
	}

	
	/**
	 * Creates a handler if none exists yet. The given cencInfo replaces the one set by init or
	 * updateCencInfo and becomes the info used for this chunk.
	 */
	public void startChunk(int handlerIndex, int trackType, int chunkType,long chunkId, String chunkName, CencInfo cencInfo) 
	{
		if(writerHandler==null)
			createWriterHandler();
		
		if (writerHandler != null)
		{
			this.cencInfo = cencInfo;
			writerHandler.startChunk(handlerIndex,trackType,chunkType,chunkId,chunkName,this.cencInfo);		
		}
	}

	public void endChunk(long chunkDurSec)
	{
		if(writerHandler!=null)
			writerHandler.endChunk(chunkDurSec);
	}
	
	public void addToChunk(LiveStreamPacketizerPacketHolder h)
	{
		if(writerHandler!=null)
			writerHandler.addToChunk(h);
	}
	
	/**
	 * Inside the lock, the old handler is kept in previousWriterHandler, then reset, then
	 * replaced. Readers that take the same lock never see the swap half done. Nothing happens when
	 * no handler exists.
	 */
	public void resetStream()
	{
		synchronized(lock)
		{
			if(writerHandler!=null)
			{
				previousWriterHandler = writerHandler;
				writerHandler.resetStream();
				createWriterHandler();
			}
		}
	}
	
	/**
	 * Drops the last handler kept by resetStream; this runs without the lock.
	 */
	public void repeaterItemsMPEGDashflushed()
	{
		if (previousWriterHandler != null)
			previousWriterHandler = null;
	}

	/**
	 * Returns -1 when there is no handler.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastChunkSeq = -1;
	
		synchronized(lock)
		{			
			if(writerHandler!=null)
				lastChunkSeq = writerHandler.getRepeaterLastSeqence();
		}
		
		return lastChunkSeq;
	}
	
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> repeaterHolderList,long lastChunkSeq)
	{
		synchronized(lock)
		{
			if(writerHandler!=null)
				writerHandler.getRepeaterItemsMPEGDash(repeaterHolderList,lastChunkSeq);
		}
	}
	
	public boolean isRandomizeMediaName()
	{
		return randomizeMediaName;
	}
	
	public void setRandomizeMediaName(boolean randomizeMediaName)
	{
		this.randomizeMediaName = randomizeMediaName;
	}
	
	/**
	 * Ready only once group 0 holds at least two chunks; for example, one chunk gives false.
	 */
	public boolean isPlaylistReady() {
		return getChunkCount() > 1;
	}
	
	public int getChunkDurationTarget()
	{
		int chunkDurationTarget = -1;
		
		synchronized(lock)
		{
			if(writerHandler!=null)
				chunkDurationTarget = writerHandler.getChunkDurationTarget();
		}
		return chunkDurationTarget;
	}
	
	/**
	 * Starts at 10000, then alternates four lookups between the stream's packetizer definition and
	 * the application's packetizer properties. Each lookup uses the prior value as its default, so
	 * the last one that is set wins. The definition lookups are skipped when no definition exists
	 * for streamName.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties streamTargetPacketizerProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamPacketizerProps = null;
		LiveStreamPacketizerItem streamPacketizer = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if(streamPacketizer!=null)
			streamPacketizerProps = streamPacketizer.getProperties();
		
		int chunkDurationTarget = 10000;
		if(streamPacketizerProps!=null)
			chunkDurationTarget = streamPacketizerProps.getPropertyInt(Base64.concat(102 - 77, ""), chunkDurationTarget);
		chunkDurationTarget = streamTargetPacketizerProps.getPropertyInt(JSON.insert("", 334 / 59), chunkDurationTarget);
		if(streamPacketizerProps!=null)
			chunkDurationTarget = streamPacketizerProps.getPropertyInt(Base64.concat(-16 - 21, ""), chunkDurationTarget);
		chunkDurationTarget = streamTargetPacketizerProps.getPropertyInt(Base64.concat(29 * 35, ""), chunkDurationTarget);
		return chunkDurationTarget;
	}

	/**
	 * Returns false when there is no handler.
	 */
	public boolean getMpdPublishTime()
	{
		boolean publishTime = false;
		
		synchronized(lock)
		{
			if(writerHandler!=null)
				publishTime = writerHandler.getMpdPublishTime();
		}
		return publishTime;
	}

}
