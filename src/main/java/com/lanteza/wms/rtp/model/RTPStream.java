/*
 * Tracks one RTP/RTSP stream: its tracks, the server-side media stream behind it, an optional
 * media reader for on-demand files, and the RTSP/SDP settings it answers with. createStream builds
 * the media stream and, for non-live content, opens a reader. describe reads the newest audio and
 * video packets to choose packetizers, create tracks and produce SDP text. play and record both go
 * through startPlayback, which seeks on-demand content, builds RTP-Info and starts playing or
 * publishing. idle enforces the session timeout and drives the player, and shutdown releases
 * everything in a fixed order.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Most mutable state is guarded by streamLock, which createStream also hands to the RTP player so
 * both share one monitor. The repeater lock and unlock calls serialize on the repeaterStreamNames
 * monitor instead. The timeout counters have their own timeoutLock, so touch never waits on
 * streamLock. Plain getters and setters here read and write fields without locking.
 */
public class RTPStream
{
	// SDP locations
	public static final int SDPLOCATION_STREAM = 0;
	/**
	 * Values for RTSPExtraLine.sdpLocation, together with SDPLOCATION_STREAM. describe appends
	 * each extra line only in the section whose location matches: the session part, the audio
	 * media section, or the video media section. In MPEG-TS mode the single combined media section
	 * takes the video-located lines.
	 */
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;
	
	// streaming mode
	public static final int MODE_UNKNOWN = 0;
	/**
	 * mode begins as MODE_UNKNOWN and is fixed by the first startPlayback call from its request
	 * mode. Later play or record calls leave it as it is unless setMode is called.
	 */
	public static final int MODE_PLAY = 1;			// server to client
	public static final int MODE_PUBLISH = 2;		// client to server

	// AV sync methods
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	/**
	 * The default is SENDERREPORT. createStream replaces it with the application's setting, and
	 * startPlayback switches to SYSTEMCLOCK when a stream first starts with one track or none.
	 * isAVSyncNonSR is true for values 2 and 3.
	 */
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;	// using the RTCP Sender Reports
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;	// using the system clock
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;	// using the rtp timecode
	
	/**
	 * Keys under which addStreamInfo stores values in streamInfoMap. getMetadataPacket copies
	 * every non-null entry into the metadata it builds.
	 */
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	public static final String DEFAULT_RTSPSESSIONNAME = "";
	
	/**
	 * Starting values for the two ignore flags. applyContext may replace them from the application
	 * or stream settings.
	 */
	public static final boolean DEFAULT_RTPIGNOREPROFILELEVELID = false;
	public static final boolean DEFAULT_RTPIGNORESPROPPARAMETERSETS = false;
	
	/**
	 * Result of getRTPInfo: the RTP-Info text plus the sequence numbers of the audio and video
	 * packets it was based on. A value of -1 means no such packet was found, and startPlayback
	 * only passes non-negative numbers to the RTP player.
	 */
	class RTPInfo
	{
		String rtpInfoString = null;
		long audioPacketSeq = -1;
		long videoPacketSeq = -1;
		
		RTPInfo()
		{
		}
	}
	
	/**
	 * One extra SDP line and the section it belongs to. Lines are kept in insertion order and
	 * duplicates are allowed.
	 */
	class RTSPExtraLine
	{
		String line = null;
		int sdpLocation = 0;
		
		public RTSPExtraLine(int sdpLocation, String line)
		{
			this.sdpLocation = sdpLocation;
			this.line = line;
		}
	}
	
	/**
	 * Track ids to tracks. describe and switchSetupToMPEGTS add entries here, and an id that is
	 * added again replaces the earlier track. shutdown clears the map.
	 */
	private Map<String, RTPTrack>	tracks 					= new HashMap<String, RTPTrack>();
	/**
	 * A separate track map that the shown code reads only in getMetadataPacket, which uses it
	 * instead of tracks when it is non-empty.
	 */
	private Map<String, RTPTrack>	internalTracks 			= new HashMap<String, RTPTrack>();
	/**
	 * Maps a track type to a track id, filled through addTrackId.
	 */
	private Map<String, String>		trackIds 				= new HashMap<String, String>();
	private RTPSession 				session 				= null;
	private RTPContext				context					= null;
	private IMediaStream 			stream 					= null;
	private String 					streamId				= null;
	private Object					streamLock				= new Object();
	private boolean					resyncAudioVideoOnSR	= false;
	private Map<String, String>		streamInfoMap			= new HashMap<String, String>();
	private Map<String, String>		streamAttributeMap 		= new HashMap<String, String>();
	/**
	 * Ids of tracks for which metadata has already been sent. checkSendMetadata consults it so
	 * each id triggers at most one send until resetSentMetadataFlag empties it.
	 */
	private Set<String>				sentMetadataTrackIds 	= new HashSet<String>();
	private String					streamType				= null;
	private String 					host					= null;
	private String					outHost					= null;
	/**
	 * Starting values come from helper calls made at construction. getAppInstance needs appName
	 * and appInstanceName to be non-null to find an application instance.
	 */
	private String					appName					= Base64.concat(11 - -22, "");
	private String					appInstanceName			= JSON.insert("", 60 - -22);
	private String					streamName				= Base64.concat(93 + 43, "");
	private String					streamNameLogging				= Base64.concat(27 * 59, "");
	private String					streamExt				= JSON.insert("", 1107 / 231);
	private String					streamQueryStr 			= "";
	private String					rtspBindIpAddress		= null;
	/**
	 * Along with the origin values below, these start from helper calls and are replaced by
	 * applyContext with any application or stream setting. describe writes them into the SDP.
	 */
	private String					rtspConnectionIpAddress	= JSON.insert("", -55 - -49);			// SDP connection line
	private String					rtspConnectionAddressType	= Base64.concat(18 + 120, "");
	private String					rtspOriginIpAddress		= JSON.insert("", 29 * 23);			// originator session line
	private String					rtspOriginAddressType	= Base64.concat(949 / 154, "");		// originator session line
	private boolean					rtspAlwaysUseSDPPorts	= false;					// whether to always attempt using the ports from the SDPs
	private long					streamSessionId			= -1L;						// external session id
	private long					streamSessionVersion	= -1L;						// external session version 
	private String					streamSessionIp			= null;						// external session ip
	private boolean					checkSSRC				= true;						// whether to check and enforce matching ssrcs
	private boolean					checkIpAddr				= false;					// whether to check and enforce matching source ip address
	/**
	 * Created on first use by getUDPTransport, then reused. shutdown unbinds it and sets it to
	 * null.
	 */
	private IUDPTransport			udpTransport			= null;
	private int						avSyncMethod			= AVSYNCMETHODS_SENDERREPORT;	// method to use to synchronize audio/video (default uses RTCP SR)
	/**
	 * Milliseconds. createStream overwrites it with the application's value.
	 */
	private int						maxRTCPWaitTime			= 10000;					// max time to wait for RTCP packets
	private int						mpegtsVideoPID			= -1;						// video PID
	private int						mpegtsAudioPID			= -1;						// audio PID
	private int						mpegtsAudioBitrate		= -1;						// audio bitrate
	private int						mpegtsVideoBitrate		= -1;						// video bitrate
	private String					mpegtsAudioLanguage		= null;						// audio PID language code
	private int						mpegtsProgramID			= -1;						// program ID
	private boolean					rtsp					= false;					// true if transport is RTSP
	private boolean					rtspPull				= false;					// true if stream is pulled using RTSP
	private int						mode					= MODE_UNKNOWN;				// publish, play or uknown
	private String					transportMode			= null;
	/**
	 * Wall-clock time at construction. getNormalizedNTPTimecode offsets media timecodes from this
	 * value.
	 */
	private long					startTimeMs				= System.currentTimeMillis(); 
	/**
	 * Set to the first timecode that getNormalizedNTPTimecode sees, and -1 before that.
	 */
	private long					normalizedBaseTimecode	= -1L;						
	/**
	 * Serves as the monitor for lockRepeaterStreams and unlockRepeaterStreams, so those two never
	 * run at once for this stream.
	 */
	private List<String> 			repeaterStreamNames		= new ArrayList<String>();	// guards locking of the repeater streams
	/**
	 * Media caster stream items acquired by lockRepeaterStreams, which unlockRepeaterStreams
	 * releases.
	 */
	private List<MediaCasterStreamItem> mediaCasterItems		= new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set to true on the first lockRepeaterStreams call and not cleared by unlockRepeaterStreams,
	 * so the lock body runs at most once for each instance.
	 */
	private boolean					repeatersLocked			= false;
	/**
	 * Read outside the lock and read again inside it in initProperties, so the settings are
	 * applied only once even with concurrent callers.
	 */
	private boolean					propertiesInitialized	= false;
	/**
	 * Milliseconds. isPublishStreamReady treats a live stream older than this as ready, and a
	 * value of 0 or less turns this fallback off.
	 */
	private int						streamReadyTimeout		= 10000;
	private String					metadataProviderClass	= null;
	/**
	 * These readiness requirements are loaded from the media caster settings in
	 * lockRepeaterStreams. isPublishStreamReady only demands a packet of a type whose flag is
	 * true.
	 */
	private boolean					requireAudioReady		= true;
	private boolean					requireVideoReady		= true;
	private boolean					refuseIncomingUDPConnections	= false;		// deny incoming connections?
	private boolean					refuseOutgoingUDPConnections	= false;		// deny outgoing connections?
	private String					rtspSessionName			=  DEFAULT_RTSPSESSIONNAME;	// SDP session name
	private String					rtspSessionDescription	= null;						// SDP session description
	private List<RTSPExtraLine> 	rtspSessionExtraLines	= new ArrayList<RTSPExtraLine>();
	private boolean					sendSDESEvents			= true;						// whether to send SDES events to the listener
	/**
	 * Next interleaved channel number. Each getAutoAllocateInterleavePorts call advances it by 2.
	 */
	private	int						interleavePortCounter	= 0;
	/**
	 * Chooses whether describe, startPlayback and getRTPInfo read from the live stream by name or
	 * from mediaReader. initProperties may overwrite it from the stream type settings.
	 */
	private boolean					live					= false;
	/**
	 * Opened by createStream for non-live content when enableRTSPVOD is set, and closed and set to
	 * null in shutdown.
	 */
	private IMediaReader			mediaReader				= null;
	private boolean					enableRTSPVOD			= true;
	/**
	 * Milliseconds. idle closes the connection once this time passes with no touch, and a value of
	 * 0 or less turns the check off.
	 */
	private int						rtspSessionTimeout		= 90000;
	private boolean					rtpIgnoreProfileLevelId		= DEFAULT_RTPIGNOREPROFILELEVELID;
	private boolean					rtpIgnoreSPropParameterSets	= DEFAULT_RTPIGNORESPROPPARAMETERSETS;
	private int						rtspMaximumPendingWriteBytes	= 0;
	/**
	 * Incremented by touch and compared by isTimeout with lastTouchCounter, the value saved at the
	 * last check. A change means there was activity since that check.
	 */
	private long					touchCounter = 0;
	private Object					timeoutLock	= new Object();
	private long					lastTouchCounter 		= -1;
	private long					lastTimeoutCheckTime	= -1;
	private boolean					paused					= true;							// stream starts paused
	/**
	 * Set by startPlayback when playback restarts on a stream that has already started, except in
	 * the trim-file case.
	 */
	private boolean					resetPlayStream			= false;
	/**
	 * Set at the end of the first startPlayback. It gates the one-time publish or play setup and
	 * marks later calls as restarts or seeks.
	 */
	private boolean					streamStarted			= false;
	/**
	 * Together with vodLastTimeTC and vodPlayLen, these are millisecond timecodes set by
	 * startPlayback for on-demand playback. vodPlayLen stays 0 unless the requested stop matches
	 * the file's duration.
	 */
	private long					vodStartTimeTC			= 0;							// start timecode of VOD playback
	private long					vodLastTimeTC			= 0;							// last known VOD timecode
	private long					vodPlayLen				= 0;
	/**
	 * When set, describe takes multicast hosts, ports, TTL and the MPEG-TS choice from it.
	 * startPlayback then skips RTP-Info, and idle does not drive the player.
	 */
	private RTPDestination 			destination				= null;
	private String					sdpLang					= Base64.concat(1 - -57, "");
	private int						udpManagedDeliveryDelay	= 0;
	private int						udpManagedDeliveryCount	= 0;
	/**
	 * Decided by describe from the destination, the mode argument or forceMPEGTSOut. When true,
	 * one combined track replaces the separate audio and video tracks.
	 */
	private boolean					mpegtsOut				= false;
	private boolean					forceMPEGTSOut			= false;
	private boolean					forceRTSPInterleaved	= false;
	private boolean					blockUDPOut				= false;
	/**
	 * Per-stream overrides that initProperties applies after the application settings, so they
	 * win. Setting this after initialization has no effect on the copied values.
	 */
	private RTPStreamContext		streamContext			= null;
	
	/**
	 * Only stores the context and id. The media stream, tracks and settings come from later calls.
	 */
	public RTPStream(RTPContext context, String streamId)
	{
		this.context = context;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext()
	{
		return context;
	}
	
	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * The track gets a back-reference to this stream before it is stored. A track with the same id
	 * replaces the earlier one.
	 */
	public void addTrack(RTPTrack rtpTrack)
	{
		synchronized (streamLock)
		{
			rtpTrack.setStream(this);
			tracks.put(rtpTrack.getTrackId(), rtpTrack);
		}
	}
	
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.remove(trackId);
		}
		return track;
	}

	public void addTrackInternal(RTPTrack rtpTrack)
	{
		synchronized (streamLock)
		{
			rtpTrack.setStream(this);
			internalTracks.put(rtpTrack.getTrackId(), rtpTrack);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}

	public void clearTracks()
	{
		synchronized (streamLock)
		{
			tracks.clear();
		}
	}
	
	public void incrementMediaInBytes(long bytes)
	{
		synchronized (streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(bytes);
		}		
	}
	
	/**
	 * Finds a track by loose match: the given id ends with the track's id, or equals it ignoring
	 * case. With ids "track1" and "track2", a request for "media/track2" returns the second track.
	 * The first match in unspecified hash order wins, so a short id such as "1" could also match
	 * "11".
	 */
	public RTPTrack sloppyGetTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			for (RTPTrack theTrack:tracks.values())
			{
				if (trackId.endsWith(theTrack.getTrackId()))
					track = theTrack;
				else if (trackId.equalsIgnoreCase(theTrack.getTrackId()))
					track = theTrack;
				
				if (track != null)
					break;
			}
		}
		return track;
	}
	
	/**
	 * Exact-key lookup, returning null when the id is absent.
	 */
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.get(trackId);
		}
		return track;
	}
	
	public void addTrackId(String trackType, String trackId)
	{
		synchronized (streamLock)
		{
			trackIds.put(trackType, trackId);
		}
	}

	public String getTrackId(String trackType)
	{
		String trackId = null;
		synchronized (streamLock)
		{
			trackId = trackIds.get(trackType);
		}
		return trackId;
	}

	/**
	 * Returns a copy of the ids taken under the lock, so callers can iterate it while tracks
	 * change.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackIds = new ArrayList<String>();
		synchronized (streamLock)
		{
			trackIds.addAll(tracks.keySet());
		}
		return trackIds;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}
	
	public String getStreamId()
	{
		return streamId;
	}

	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		synchronized (streamLock)
		{
			stream = this.stream; 
		}
		return stream;
	}
	
	/**
	 * Returns the first audio track in hash-map order, or null. With several audio tracks, which
	 * one comes back is not defined.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack rtpTrack = null;
		synchronized (streamLock)
		{
			for (RTPTrack trackValue : tracks.values())
			{
				if (trackValue.isAudio())
				{
					rtpTrack = trackValue;
					break;
				}
			}
		}
		return rtpTrack;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack rtpTrack = null;
		synchronized (streamLock)
		{
			for (RTPTrack trackValue : tracks.values())
			{
				if (trackValue.isVideo())
				{
					rtpTrack = trackValue;
					break;
				}
			}
		}
		return rtpTrack;
	}

	/**
	 * Returns the combined track that MPEG-TS output creates, or null when audio and video are
	 * separate. getRTPInfo uses its presence to skip RTP-Info.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack rtpTrack = null;
		synchronized (streamLock)
		{
			for (RTPTrack trackValue : tracks.values())
			{
				if (trackValue.isStreamTrack())
				{
					rtpTrack = trackValue;
					break;
				}
			}
		}
		return rtpTrack;
	}

	public void addStreamInfo(String streamInfoType, String streamInfoValue)
	{
		synchronized (streamLock)
		{
			streamInfoMap.put(streamInfoType, streamInfoValue);
		}
	}
	
	public String getStreamInfo(String streamInfoType)
	{
		String streamInfoValue = null;
		synchronized (streamLock)
		{
			streamInfoValue = streamInfoMap.get(streamInfoType);
		}
		return streamInfoValue;
	}

	public void addStreamAttribute(String streamAttr, String value) 
	{
		synchronized (streamLock)
		{
			streamAttributeMap.put(streamAttr, value);
		}
	}

	/**
	 * Copies the session reference under the lock, then calls into it outside the lock so the lock
	 * is not held during that call.
	 */
	public IVHost getVHost()
	{
		RTPSession session = null;
		synchronized(streamLock)
		{
			session = this.session;
		}
		
		if (session != null)
			return session.getVHost();
		return null;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}

	public boolean streamExists()
	{
		return stream == null ? false : true;
	}

	/**
	 * With no media caster type configured, the stream counts as ready at once. Otherwise there
	 * must be an application instance, and non-live streams are ready right away. For live streams
	 * the stream must exist under the current name; it is then ready once it is older than
	 * streamReadyTimeout, or once it reports readiness and has recent packets of each required
	 * kind.
	 */
	public boolean isPublishStreamReady()
	{
		boolean isPublishStreamReady = false;
		
		if (getMediaCasterType() == null)
		{
			isPublishStreamReady = true;			
		}
		else
		{		
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				boolean isLive = isLive();
				if (!isLive)
				{
					isPublishStreamReady = true;
				}
				else
				{ 
					IMediaStream stream = null;
					IMediaReader reader = null;
		
					if(isLive)
					{
						stream = appInstance.getStreams().getStream(getStreamName());
						if(stream==null)
							return isPublishStreamReady;
					}
					else
					{
						reader = mediaReader;
						if(reader==null)
							return isPublishStreamReady;						
					}
									
					// Readiness fallback. With the default of 10000, a stream whose elapsed time
					// is 12000 ms is ready even if no packet has arrived yet.
					if (streamReadyTimeout > 0)
					{
						long elapsedTimeMS = stream.getElapsedTime().getTime();
						if (elapsedTimeMS > streamReadyTimeout)
							return true;
					}
					
					// The stream's own readiness is not enough on its own. A packet of each
					// required kind must also be found among its play packets.
					if (stream.isPublishStreamReady(requireAudioReady, requireVideoReady))
					{
						AMFPacket[] lastPackets = getLastPacketsByType(stream);
						
						AMFPacket audioPacket = lastPackets[0];
						AMFPacket videoPacket = lastPackets[1];
		
						boolean isAudioReady = true;
						boolean isVideoReady = true;
		
						if (requireAudioReady)
							isAudioReady = audioPacket != null;
						if (requireVideoReady)
							isVideoReady = videoPacket != null;
		
						isPublishStreamReady = isAudioReady && isVideoReady;
					}
				}
			}
		}
		return isPublishStreamReady;
	}

	/**
	 * Acquires a media caster stream item for each name, under the caster map's write lock. It
	 * returns early without acquiring anything when no caster type or definition exists, and
	 * repeatersLocked has already been set by then.
	 */
	public void lockRepeaterStreams(List<String> streamNames)
	{
		synchronized (repeaterStreamNames)
		{
			if (repeatersLocked)
				return;
			repeatersLocked = true;
			
			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType == null)
				return;

			IApplicationInstance appInstance = getAppInstance();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			
			MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
			if (mediaCasterDef == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(JSON.insert("", 19 * 49) + mediaCasterType);
				return;
			}
			// The remapping flag comes from the caster definition's own properties. When it is
			// set, each name is mapped before it is acquired.
			boolean isRemapping = mediaCasterDef.getProperties().getPropertyBoolean(Base64.concat(40 + 76, ""), false);			

			// get the mediaCaster configuration
			requireAudioReady = mediaCasterDef.getProperties().getPropertyBoolean(Base64.concat(23 * 5, ""), requireAudioReady);
			// Each read passes the current value as its default, so the application's media caster
			// properties override the definition's value, which in turn overrides the field's
			// prior value.
			requireAudioReady = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.concat(325 / 107, ""), requireAudioReady);

			requireVideoReady = mediaCasterDef.getProperties().getPropertyBoolean(Base64.concat(1161 / 172, ""), requireVideoReady);
			requireVideoReady = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.insert("", 970 / 141), requireVideoReady);

			// lock the media caster stream map
			WMSReadWriteLock mediaCasterLock = mediaCasterStreams.getLock();
			// The write lock covers every acquire, so the map cannot change partway through this
			// batch. The finally block releases the lock even if an acquire throws.
			mediaCasterLock.writeLock().lock();
			try
			{
				// start the restreams
				for (String streamName : streamNames)
				{
					if(isRemapping)
					{
						streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
						// setStreamName is called for each mapped name, so with several names the
						// stream ends up with the last mapped one.
						setStreamName(streamName);
					}
						
					// A null item means nothing could be acquired for this name. It is skipped and
					// not recorded for release.
					MediaCasterStreamItem mediaCasterStream = mediaCasterStreams.acquire(streamName, mediaCasterDef);
					if (mediaCasterStream == null)
						continue;

					mediaCasterItems.add(mediaCasterStream);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.insert("", 142 / 41), ex);
			}
			finally
			{
				mediaCasterLock.writeLock().unlock();
			}
			// Logging happens after the write lock is released, and it lists the names as passed
			// in, not as mapped.
			for (String streamName : streamNames)
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.concat(12 - 5, "") + streamName);
		}
	}

	/**
	 * Releases every recorded media caster item under the caster map's write lock. The mapped ids
	 * are logged after the lock is dropped.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized (repeaterStreamNames)
		{
			// Returns quietly when nothing was locked, nothing was acquired, or no application
			// instance can be found.
			if (!repeatersLocked)
				return;
			// nothing to release if no stream items were acquired
			if (mediaCasterItems.size() <= 0)
				return;
	
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return;
			
			List<String> streamNames = new ArrayList<String>();
			WMSReadWriteLock mediaCasterLock = appInstance.getMediaCasterStreams().getLock();
			mediaCasterLock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem mediaCasterStreamItem : mediaCasterItems)
				{
					if (mediaCasterStreamItem == null)
						continue;
					mediaCasterStreamItem.release();
					streamNames.add(mediaCasterStreamItem.getMediaCasterId());
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.concat(-63 - 60, ""), ex);
			}
			finally
			{
				mediaCasterLock.writeLock().unlock();
			}
	
			for (String streamName : streamNames)
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.concat(22 + 47, "") + streamName);
		}
	}

	/**
	 * Resolves the media caster type: take the stream type (this stream's, or the application's),
	 * find its definition on the vhost, and read the property, letting the application's stream
	 * properties override it. Returns null when there is no application instance, no definition,
	 * or no value.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
			
			IVHost vhost = appInstance.getVHost();
			StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
			if (streamDef != null)
			{
				mediaCasterType = streamDef.getProperties().getPropertyStr(JSON.insert("", 126 / 31), null);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.concat(823 / 130, ""), mediaCasterType);
			}
		}
		return mediaCasterType;
	}
	
	/**
	 * Picks a reader by extension from the vhost's reader list, initialises it with the
	 * application's storage path, and opens it when asked. Errors are logged, and a reader whose
	 * init or open threw is still returned.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean open)
	{
		IMediaReader mediaReader = null;
		
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, streamStoragePath, streamName);
				if (open)
					mediaReader.open(streamStoragePath, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 30 - -22), e);
		}
		
		return mediaReader;
	}

	/**
	 * Creates the server-side media stream only when none exists. It returns true only for the
	 * call that created it, so a second call returns false. isModePublish is read here, so setMode
	 * must come first for a publish stream to get the configured stream type; other modes get a
	 * fixed type.
	 */
	public boolean createStream(RTPRequestStatus status) 
	{
		boolean streamCreated = false;
		try
		{
			synchronized (streamLock)
			{
				if (stream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance == null)
						return streamCreated;
					
					// The application's AV sync method and RTCP wait replace the defaults before
					// any track starts using them.
					setAVSyncMethod(appInstance.getRTPAVSyncMethod());
					setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

					MediaStreamMap streams = appInstance.getStreams();
					int streamIdx = streams.getNextStreamIndex();
					
					String type = this.getStreamType();
					if (type == null)
						type = appInstance.getStreamType();
					
					// play streams use a fixed stream type
					if (!isModePublish())
						type = Base64.concat(1556 / 251, "");
					
					// The stream is taken from the application's stream map at a fresh index,
					// without a client connection.
					this.stream = streams.getStreamClientless(streamIdx, type);
					if (stream != null)
					{
						// The back-link lets the media stream reach this RTP stream. Giving the
						// RTP player streamLock makes the player and this object lock on the same
						// monitor.
						stream.setRTPStream(this);
						
						RTPPlayer rtpPlayer = getRTPPlayer();
						if (rtpPlayer != null)
							rtpPlayer.setLock(streamLock);
	
						appInstance.getModFunctions();
						// Global log values are set first so the creation log entry carries the
						// vhost, application and instance names.
						WMSLoggerFactory.putGlobalLogValue(Base64.concat(41 + 70, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.concat(21 - 43, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 20 - -56), appInstance.getName());
						
						WMSLoggerFactory.getLogger(null).info(null, stream, JSON.insert("", 1264 / 229), "", 200, JSON.insert("", -18 - -3) + type + Base64.concat(743 / 214, "") + streamIdx);
						
						// Only non-live streams with RTSP on-demand enabled get a reader. It is
						// opened here, and later used by describe, seek and duration.
						if (enableRTSPVOD && !isLive())
							mediaReader = createMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
						
						streamCreated = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 167 / 43), e);
		}
		return streamCreated;
	}
	
	public void shutdown(RTPRequestStatus status)
	{
		// Repeater streams are released before streamLock is taken, because that release uses its
		// own locks.
		unlockRepeaterStreams();
		
		Throwable exception = null;
		try
		{
			synchronized (streamLock)
			{
				// References are copied to locals so that every cleanup step below works on the
				// same objects. Each step has its own try block, so one failure does not skip the
				// rest.
				List<RTPTrack> removeTracks = new ArrayList<RTPTrack>();
				removeTracks.addAll(tracks.values());
				IMediaReader localMediaReader = mediaReader;
				IMediaStream localStream = stream;
				IUDPTransport localUDPTransport = udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				// Text describing the reader, stream, transport and application, attached to every
				// error logged during shutdown.
				String logContext = Base64.concat(45 - -48, "") + localMediaReader + Base64.concat(607 / 130, "") + localStream + Base64.concat(14 + 116, "") + localUDPTransport + JSON.insert("", 3 * 9) + appInstance + "";
				for (RTPTrack track : removeTracks)
				{
					try
					{
						track.shutdown(status);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 721 / 143) + logContext + Base64.concat(70 + 87, ""), e);
					}
				}
				// The reader is closed after the tracks have shut down.
				if (localMediaReader != null)
				{
					try
					{
						localMediaReader.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 114 + 78) + logContext + JSON.insert("", 33 * 25), e);
					}
				}
				if (localStream != null)
				{
					try
					{
						if(appInstance!=null)
						{
							WMSLoggerFactory.putGlobalLogValue(Base64.concat(25 * 43, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 1105 / 234), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 126 + 70), appInstance.getName());
						}
						if (localStream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.concat(350 / 60, ""), "", 200, localStream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.concat(27 * 31, ""), "", 200, localStream.getName());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.concat(118 + 81, "") + logContext + JSON.insert("", 26 + 27), e);
					}				
					try
					{
						// After closing, a published stream goes through publish and then
						// stopPublishing. A played stream is instead removed from the
						// application's play streams.
						localStream.close();
						if(!localStream.isPlay())
						{
							localStream.publish();
							localStream.stopPublishing();
						}
						else if(appInstance!=null)
							appInstance.removePlayStreamByName(localStream);
						// The stop event for a played stream is sent at most once: the flag is
						// cleared before notifying. A published stream gets an unpublish
						// notification instead.
						if (localStream.isPlay())
						{
							if(localStream.isSendPlayStopLogEvent())
							{
								localStream.setSendPlayStopLogEvent(false);
								localStream.notifyActionStop();
							}
						}
						else
							localStream.notifyActionUnPublish(localStream.getName(), localStream.isRecord(), localStream.isAppend());
					}
					catch (Exception e)
					{
						// report where the underlying failure originated
						Throwable cause = e.getCause() != null ? e.getCause() : e;
						String origin = Base64.concat(13 * 9, "");
						StackTraceElement[] stackTrace = cause.getStackTrace();
						if (stackTrace!=null && stackTrace.length>0)
							origin=stackTrace[0].getClassName()+""+stackTrace[0].getMethodName()+""+stackTrace[0].getFileName()+""+stackTrace[0].getLineNumber()+"";
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 37 - -10) + logContext + "" + origin + Base64.concat(1306 / 198, ""), e);
					}
					try
					{
						// Removal from the stream map is a separate step, so it still runs when
						// closing or notifying failed.
						if(appInstance!=null)
							appInstance.getStreams().removeStream(localStream.getSrc());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.concat(4 - 56, "") + logContext + Base64.concat(-58 - 30, ""), e);
					}
					
				}
				try
				{
					if (localUDPTransport != null)
					{
						localUDPTransport.unbindAll();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 33 * 25) + logContext + Base64.concat(494 / 110, ""), e);
				}

				// clear references so the objects are marked as dead
				mediaReader = null;
				stream = null;
				udpTransport = null;
				tracks.clear();
			}
		}
		catch (Exception e)
		{
			exception = e;
		}
		if (exception != null)
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.concat(590 / 184, ""), exception);
	}
	
	/**
	 * Copies RTSP and RTP settings into this stream once. An application-level context is built
	 * from the instance's values and RTP properties and applied first, then this stream's own
	 * context is applied over it. Finally the live flag is taken from the stream type's properties
	 * when that key is present. Failures are logged and leave propertiesInitialized false, so a
	 * later getAppInstance tries again.
	 */
	public void initProperties(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();

		// only initialize once
		if (appInstance != null && !propertiesInitialized)
		{
			Throwable exception = null;
			try
			{
				synchronized (streamLock)
				{
					// Checked again under the lock, because two threads can both pass the unlocked
					// check above.
					if (!propertiesInitialized)
					{
						RTPStreamContext appContext = new RTPStreamContext();
						appContext.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
						appContext.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
						appContext.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
						appContext.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
						appContext.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
						appContext.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
						appContext.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
						appContext.loadSettings(appInstance.getRTPProperties());
						applyContext(appContext);
						
						// The stream context is applied second so its values override the
						// application's. A null context is ignored.
						applyContext(getRTPStreamContext());
						
						String streamType = this.getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
					
						StreamItem streamItem = ((VHost) vhost).getStreamTypes().getStreamDef(streamType);
						if (streamItem != null)
						{
							WMSProperties streamItemProps = streamItem.getProperties();
						
							// live changes only when the stream type defines the key, and the
							// current value is the default when it is read.
							if (streamItemProps.containsKey(Base64.concat(50 - 29, "")))
								this.live = streamItemProps.getPropertyBoolean(Base64.concat(255 / 57, ""), this.live); 
						}
						
						propertiesInitialized = true;
					}
				}
			}
			catch (Exception e)
			{
				exception = e;
			}
			if (exception != null)
				WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 39 * 47), exception);
		}
	}
	
	/**
	 * Each setting is read with the field's current value as fallback, so repeated calls layer
	 * values, with the later context winning.
	 */
	private final void applyContext(RTPStreamContext streamContext)
	{
		
		if (streamContext == null)
			return;
		
		setRTSPBindIpAddress(streamContext.rtspBindIpAddress.get(getRTSPBindIpAddress()));
		setRTSPConnectionIpAddress(streamContext.rtspConnectionIpAddress.get(getRTSPConnectionIpAddress()));
		setRTSPConnectionAddressType(streamContext.rtspConnectionAddressType.get(getRTSPConnectionAddressType()));
		setRTSPOriginIpAddress(streamContext.rtspOriginIpAddress.get(getRTSPOriginIpAddress()));
		setRTSPOriginAddressType(streamContext.rtspOriginAddressType.get(getRTSPOriginAddressType()));
		setRTSPMaximumPendingWriteBytes(streamContext.rtspMaximumPendingWriteBytes.get(getRTSPMaximumPendingWriteBytes()));
		setRTSPSessionTimeout(streamContext.rtspSessionTimeout.get(getRTSPSessionTimeout()));

		this.streamReadyTimeout = streamContext.streamReadyTimeout.get(this.streamReadyTimeout);
		this.metadataProviderClass = streamContext.rtpMetadataProviderPath.get(this.metadataProviderClass);

		this.forceMPEGTSOut = streamContext.isForceMPEGTSOut.get(this.forceMPEGTSOut);
		this.forceRTSPInterleaved = streamContext.isForceRTSPInterleaved.get(this.forceRTSPInterleaved);

		this.udpManagedDeliveryDelay = streamContext.udpManagedDeliveryDelay.get(this.udpManagedDeliveryDelay);
		this.udpManagedDeliveryCount = streamContext.udpManagedDeliveryCount.get(this.udpManagedDeliveryCount);

		this.rtspSessionName = streamContext.rtspSessionName.get(this.rtspSessionName);
		this.rtspSessionDescription = streamContext.rtspSessionDescription.get(this.rtspSessionDescription);
		
		this.sendSDESEvents = streamContext.sendSDESEvents.get(this.sendSDESEvents);
		this.enableRTSPVOD = streamContext.enableRTSPVOD.get(this.enableRTSPVOD);
		this.rtspAlwaysUseSDPPorts = streamContext.rtspAlwaysUseSDPPorts.get(this.rtspAlwaysUseSDPPorts);
		
		this.rtpIgnoreProfileLevelId = streamContext.rtpIgnoreProfileLevelId.get(this.rtpIgnoreProfileLevelId);
		this.rtpIgnoreSPropParameterSets = streamContext.rtpIgnoreSPropParameterSets.get(this.rtpIgnoreSPropParameterSets);
		this.resyncAudioVideoOnSR = streamContext.resyncAudioVideoOnSR.get(this.resyncAudioVideoOnSR);
		
		this.blockUDPOut = streamContext.blockUDPOut.get(this.blockUDPOut);
	
		this.refuseIncomingUDPConnections = streamContext.refuseIncomingUDPConnections.get(this.refuseIncomingUDPConnections);
		this.refuseOutgoingUDPConnections = streamContext.refuseOutgoingUDPConnections.get(this.refuseOutgoingUDPConnections);
	}

	/**
	 * Finds the application instance by the stored names under the vhost's application write lock.
	 * It returns null when there is no session or vhost, a name is null, or the application is
	 * unknown. Every successful lookup also calls initProperties, which does real work only the
	 * first time, so later callers can rely on the settings being applied.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IVHost vhost = getVHost();
		if (vhost != null && appName != null && appInstanceName != null)
		{
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
					appInstance = application.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.insert("", 13 * 13) + appName + JSON.insert("", -17 - -30));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.concat(21 * 29, ""), ex);
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}
		
		if (appInstance != null)
			initProperties(appInstance);
		
		return appInstance;
	}
	
	public boolean isPaused()
	{
		boolean paused = false;
		synchronized (streamLock)
		{
			paused = this.paused;
		}
		return paused;
	}
	
	/**
	 * Converts the reader's duration from milliseconds to seconds, for example 95500 to 95.5. It
	 * returns -1 when there is no reader or the duration is zero or less.
	 */
	public double getDuration()
	{
		double duration = -1;
		synchronized (streamLock)
		{
			if(mediaReader!=null)
			{
				long lDuration = mediaReader.getDuration();
				if(lDuration>0)
					duration = lDuration/1000.0;
			}
		}
		return duration;
	}
	
	public boolean isResetPlayStream()
	{
		boolean reset = false;
		synchronized (streamLock)
		{
			reset = this.resetPlayStream;
		}
		return reset;
	}
	
	public void setResetPlayStream(boolean reset)
	{
		synchronized (streamLock)
		{
			this.resetPlayStream = reset;
		}			
	}
	
	/**
	 * Expects stream to be non-null, since it is dereferenced directly. It returns the internal
	 * player only when the stream's player is a MediaStreamRTPPlay, and null otherwise.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay streamPlayer = stream.getPlayer();
		if (streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay)
			rtpPlayer = ((MediaStreamRTPPlay)streamPlayer).getInternalPlayer();
		return rtpPlayer;
	}
	
	/**
	 * Shared body of play and record. A negative rangeStart means the request had no range. The
	 * result starts with the requested range and may be replaced by the session's stored range or
	 * by the first timecode found. Errors are logged and a partial result is still returned; with
	 * no media stream, the result only echoes the range.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status, int requestMode, double rangeStart, double rangeStop)
	{
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(rangeStart);
		result.setRangeStop(rangeStop);
		
		if (stream == null)
			return result;
		
		Throwable exception = null;
		try
		{
			String rtpInfoStr = null;
			RTPInfo rtpInfo = null;
			
			synchronized (streamLock)
			{
				if (mode == MODE_UNKNOWN)
					mode = requestMode;
				
				// A play request with no range on on-demand content is the trim case: the start
				// point is found by peeking at the next packets rather than by seeking.
				boolean trimFile = rangeStart < 0 && !isLive();

				paused = false;
				// A repeat call on a started stream asks the player to reset, except in the trim
				// case.
				if (streamStarted && !trimFile)
					resetPlayStream = true;				

				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streamMap = appInstance.getStreams();				
								
				RTPSession session = getSession();
				// With no range, the result reports the range the session already holds. Otherwise
				// the new range is stored in the session for later requests.
				if (rangeStart < 0)
				{
					result.setRangeStart(session.getRTSPPlayRangeStart());
					result.setRangeStop(session.getRTSPPlayRangeStop());
				}
				else
				{
					session.setRTSPPlayRangeStart(rangeStart);
					session.setRTSPPlayRangeStop(rangeStop);
				}
				
				boolean record = false;
				boolean append = stream.isAppend();
				int length = -1;
				int startTC = 0;
				String playName = null;
				// Seeking and RTP-Info apply only to play mode without an RTP destination.
				if (mode == MODE_PLAY && destination == null)
				{
					// non-live vod
					if (!isLive() && !trimFile)
					{
						vodPlayLen = 0;
						vodStartTimeTC = 0;
						IMediaReader reader = getMediaReader();
						if (reader != null)
						{
							if (rangeStart >= 0)
							{
								// Seconds become milliseconds, for example 12.345 to 12345.
								long startTimecode = Math.round(rangeStart * 1000.0);
								long stopTimecode = Math.round(rangeStop * 1000.0);
								
								if (stopTimecode > 0)
								{
									// vodPlayLen is set only when the requested stop lies within 2
									// ms of the reader's duration. With a 60000 ms file and a stop
									// of 59.999 s, the difference is 1, so vodPlayLen becomes
									// 59999.
									if (Math.abs(reader.getDuration() - stopTimecode) <= 2L)
										vodPlayLen = stopTimecode;
								}
								
								if (startTimecode > 0)
								{	
									// A positive start seeks the reader. A failed seek returns
									// null, which rewinds the reader to timecode 0.
									PlaylistSeekResult seekResult = reader.seek(startTimecode, 3);
									if (seekResult == null)
									{
										vodStartTimeTC = 0;
										reader.rewind();
									}
									else
									{
										long resultTC = 0;
										switch(1)
										{
											case 1:
											{
												// In the branch taken, the video position wins when
												// it is valid, which starts playback on a video
												// timecode. Otherwise the overall seek position is
												// used. The chosen timecode becomes vodStartTimeTC.
												IMediaReaderStreamPosition videoPos = seekResult.getVideoStreamPos();
												boolean isVideoValid = videoPos == null ? false : videoPos.isValid();

												if (isVideoValid)
												{
													resultTC = seekResult.getResultVideoTimecode();
													reader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												else
												{
													resultTC = seekResult.getResultTimecode();
													reader.setStreamPosition(seekResult.getStreamPos());
												}
												break;
											}
											case 3:
											{
												resultTC = seekResult.getResultTimecode();
												reader.setStreamPosition(seekResult.getStreamPos());
												break;
											}
											
											case 4:
											{
												resultTC = seekResult.getResultTimecode();
												reader.setStreamPosition(seekResult.getStreamPos());
												break;
											}
											default:
												break;
										}
										vodStartTimeTC = resultTC;
									}
								}
								else // seek to first TC
								{
									vodStartTimeTC = 0;
									reader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								reader.rewind();
							}
						}
						// Playback progress starts counting from the start point that was found.
						vodLastTimeTC = vodStartTimeTC;
					}

					// next rtp sequence numbers from the player
					int rtpVideoSeq = 1;
					int rtpAudioSeq = 1;
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null)
					{
						rtpVideoSeq = rtpPlayer.getNextVideoSequence(); 
						rtpAudioSeq = rtpPlayer.getNextAudioSequence();
					}
					
					if (trimFile)
					{
						// find the earliest audio or video timecode in the upcoming VOD packets
						long earliestTC = -1;
						List<AMFPacket> packets = null;
						// Peeks ahead in windows of 1000, 2000, up to 8000 ms, and stops at the
						// first window that holds an audio (type 8) or video (type 9) packet. That
						// packet's absolute timecode becomes the range start, the RTP-Info base
						// and the throttling reset point.
						for(int i = 0; i < 8; ++i)
						{
							packets = (List<AMFPacket>) (List) rtpPlayer.peekVODPackets(this, 1000 + i*1000);
							for (AMFPacket packet : packets) 
							{
								int type = packet.getType();
								if (type == 8 || type == 9)
								{
									 earliestTC = packet.getAbsTimecode();
									 break;
								}
							}
							if (earliestTC >= 0)
								 break;
						}
						if(earliestTC >= 0)
						{
							result.setRangeStart((double)earliestTC / 1000.0);
							rtpInfoStr = this.formatRTPInfo(earliestTC, rtpVideoSeq, rtpAudioSeq);
							rtpPlayer.resetVODThrottling(earliestTC);
						}
					}
					else
					{
						// Without trim, RTP-Info comes from the newest audio and video packets at
						// the requested start.
						rtpInfo = getRTPInfo(rangeStart, rtpVideoSeq, rtpAudioSeq);
						if (rtpInfo != null)
							rtpInfoStr = rtpInfo.rtpInfoString;
					}

					result.setRTPInfo(rtpInfoStr);
				}
				
				// The media stream's own monitor is held as well, so setup and notifications for
				// it do not interleave with other users of that stream.
				synchronized(stream)
				{
					// The open, name and start steps run only on the first call. A publish stream
					// is announced to the stream map before startPublishing. A play stream is
					// named with start timecode 0 and length -1, then its player is reset,
					// interrupted and restarted.
					if(!streamStarted)
					{
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							
							streamMap.notifyPlayPublish(stream);
							
							stream.startPublishing();
						}
						else
						{
							stream.setOpen(true);
							stream.setPlay(true);
							
							stream.setName(streamName, playName, streamExt, streamQueryStr, startTC, length, 1);
							
							stream.setIsPlaying(true);					
							
							IMediaStreamPlay streamPlayer = stream.getPlayer();
							if (streamPlayer != null)
							{
								streamPlayer.reset(true);
								streamPlayer.interruptPlay();
								streamPlayer.startPlay();							
							}	
						}
					}
					WMSLoggerFactory.putGlobalLogValue(Base64.concat(63 + 46, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 43 * 31), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 1147 / 241), appInstance.getName());
	
					if (isModePublish())
					{
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.insert("", -34 - -5), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.concat(58 - 44, ""), "", 200, streamName);
						getSession().clearLoggingValues();
						
						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// A second play on on-demand content counts as a seek: it logs differently
						// and sends a seek notification at vodStartTimeTC instead of a play
						// notification.
						boolean isSeekPlay = streamStarted && !isLive();
						
						getSession().updateLoggingValues();
						if (trimFile)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.concat(-53 - 36, ""), "", 200, streamName);
						else if (isSeekPlay)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.concat(118 / 38, ""), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.insert("", 46 - 7), "", 200, streamName);
						getSession().clearLoggingValues();
						
						stream.setSendPlayStopLogEvent(true);
						
						// add to the play session
						if (session != null && !streamStarted)
							appInstance.registerPlayRTPSession(session);
						
						// The RTP session was registered as a play session just above, only on the
						// first start, so repeated plays do not register it twice.
						if (isSeekPlay)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0, -1, 1);
					}
				}
				
				// set the media stream's rtp stream player params;
				IMediaStream stream = getStream();
				// Passes the sequence numbers of the packets behind RTP-Info to the RTP player, so
				// its output lines up with the advertised numbers. Values of -1 are not passed on.
				if (rtpInfo != null && stream != null)
				{
					IMediaStreamPlay streamPlayer = stream.getPlayer();
					if (streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay)
					{
						if (rtpInfo.audioPacketSeq >= 0)
							((MediaStreamRTPPlay)streamPlayer).setRTPTargetAudioPacketSeq(rtpInfo.audioPacketSeq);
						if (rtpInfo.videoPacketSeq >= 0)
							((MediaStreamRTPPlay)streamPlayer).setRTPTargetVideoPacketSeq(rtpInfo.videoPacketSeq);
					}
				}
				
				// a single track on first start is synchronized with the system clock
				if (tracks.size() <= 1 && !streamStarted)
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				// Set only after the whole first start has finished. Every later call is handled
				// as a restart or seek.
				streamStarted = true;
			}
		}
		catch (Exception e)
		{
			exception = e;
		}
		
		if(exception!=null)
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 85 + 81), exception);
		
		return result;
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		// -1 for both range ends means no range was requested.
		return record(status, -1, -1);	
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus status, double rangeStart, double rangeStop)
	{
		return startPlayback(status, MODE_PUBLISH, rangeStart, rangeStop);	
	}

	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return play(status, -1, -1);	
	}

	public RTPStreamPlayResult play(RTPRequestStatus status, double rangeStart, double rangeStop)
	{
		// Both public play overloads end here, with play mode.
		return startPlayback(status, MODE_PLAY, rangeStart, rangeStop);	
	}

	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized (streamLock)
		{
			for (RTPTrack rtpTrack : tracks.values())
				rtpTrack.attachToWMSSession(rtmpSessionInfo);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized (streamLock)
		{
			for (RTPTrack rtpTrack : tracks.values())
				rtpTrack.detachFromWMSSession(rtmpSessionInfo);
		}
	}
	
	/**
	 * Marks the stream paused before pausing its tracks. Pausing stops at the first track that
	 * leaves the status not good, so the remaining tracks are not paused. Errors are logged, not
	 * thrown.
	 */
	public void pause(RTPRequestStatus status)
	{
		Throwable exception = null;
		try
		{
			synchronized (streamLock)
			{
				paused = true;

				IMediaStream stream = getStream();
				if (stream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.insert("", 15 - 31), "", 200, streamName);
	
				for (RTPTrack rtpTrack : tracks.values())
				{
					rtpTrack.pause(status);
					if (!status.isGood())
						break;
				}
			}
		}
		catch (Exception e)
		{
			exception = e;
		}
		
		if (exception != null)
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.concat(44 - -22, ""), exception);
	}
	
	/**
	 * Announces each track in hash order without taking streamLock, and stops at the first failure
	 * reported in the status.
	 */
	public void announce(RTPRequestStatus status)
	{
		for (RTPTrack rtpTrack : tracks.values())
		{
			rtpTrack.announce(status);
			if (!status.isGood())
				break;
		}
	}
	
	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}
	
	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}
	
	/**
	 * Builds an AMF data message describing the tracks and stream. Its contents are the codec ids
	 * from the media stream (defaulting to AAC and H.264 ids), per-track objects, top-level audio
	 * and video properties, stream info and attributes. It returns the serialised bytes, or null
	 * if anything throws.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metadataPacket = null;
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			
			IMediaStream stream = getStream();
			
			int publishAudioCodec = 10;		// mp4a
			int publishVideoCodec = 7;	// avc
	
			if (stream != null)
			{
				publishAudioCodec = stream.getPublishAudioCodecId();
				publishVideoCodec = stream.getPublishVideoCodecId();
			}
	
			AMFDataArray tracksArray = new AMFDataArray();
			
			// Internal tracks replace the public ones when any exist.
			Collection<RTPTrack> tracksData = internalTracks.size() > 0 ? internalTracks.values() : tracks.values(); 				
			for (RTPTrack rtpTrack : tracksData)
			{
				AMFDataObj track = new AMFDataObj();

				track.put(Base64.concat(207 / 38, ""), new AMFDataItem(rtpTrack.getTimescale()));
				track.put(Base64.concat(-20 - -41, ""), new AMFDataItem(Base64.concat(33 - -30, "")));
					
					AMFDataArray samplesArray = new AMFDataArray();
						AMFDataObj sample = new AMFDataObj();
							sample.put(Base64.concat(63 * 7, ""), new AMFDataItem(rtpTrack.getSampleType()));
						samplesArray.add(sample);
					track.put(Base64.concat(59 * 41, ""), samplesArray);

					int bitrate = rtpTrack.getBitrate();
					byte[] codecConfigBytes = rtpTrack.getCodecConfig();
					
					// track audio info
					if (rtpTrack.isAudio())
					{
						track.put(Base64.concat(36 - -21, ""), "");

						int audioChannelCount = rtpTrack.getChannelCount();
						int audioSampleRate = rtpTrack.getTimescale();
						
						// For AAC, a decodable codec config replaces the track's channel count and
						// sample rate with the values decoded from the config.
						if (codecConfigBytes != null)
						{
							track.put(Base64.concat(524 / 96, ""), BufferUtils.encodeHexString(codecConfigBytes));
							
							if (publishAudioCodec == 10)
							{
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
								if (aacFrame != null)
								{
									track.put(JSON.insert("", 54 - 2), aacFrame.toString());
									audioChannelCount = aacFrame.getChannels();
									audioSampleRate = aacFrame.getSampleRate();
								}
							}
						}
						
						String audioCodecId = FLVUtils.audioCodecToMetaDataString(publishAudioCodec);

						// These top-level keys are shared by all audio tracks, so with several
						// audio tracks the last one in iteration order sets the values.
						metaData.put(JSON.insert("", 769 / 116), new AMFDataItem(audioChannelCount));
						metaData.put(Base64.concat(59 - -34, ""), new AMFDataItem(audioSampleRate));
						metaData.put(Base64.concat(58 - 38, ""), new AMFDataItem(audioCodecId));
						
						// Bitrate is divided by 1024, for example 131072 becomes 128. A zero or
						// negative bitrate adds no entry.
						if (bitrate > 0)
							metaData.put(JSON.insert("", 71 - 14), new AMFDataItem(bitrate/1024));
					}
					
					// track video info				
					if (rtpTrack.isVideo())
					{
						track.put(JSON.insert("", 915 / 146), "");

						int displayWidth = rtpTrack.getDisplayWidth();
						int displayHeight = rtpTrack.getDisplayHeight();		
						
						int frameWidth = rtpTrack.getFrameWidth();
						int frameHeight = rtpTrack.getFrameHeight();		

						int pixelAspectRatioX = rtpTrack.getDisplayWidth();
						int pixelAspectRatioY = rtpTrack.getDisplayHeight();		

						double frameRate = 0.0;
						
						if (codecConfigBytes != null)
						{
							// The codec config is parsed as an AVC decoder configuration to expose
							// the profile-level id and parameter-set strings.
							H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(codecConfigBytes, 0, codecConfigBytes.length);
							if (h264CodecConfigParts != null)
							{
								String profileLevelIDStr = h264CodecConfigParts.getProfileLevelIdStr();
								String spropParamStr = h264CodecConfigParts.getSpropParameterSetsStr();
		
								track.put(JSON.insert("", 277 / 76), profileLevelIDStr);				
								track.put(Base64.concat(31 - -43, ""), spropParamStr);				
							}
							
							ICodecConfigInfoVideo codecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(publishVideoCodec, codecConfigBytes);
							if (codecConfigInfo != null)
							{
								track.put(Base64.concat(8 + 23, ""), codecConfigInfo.toString());
								
								// Dimensions from the codec config are used only when the track
								// reports neither a display width nor a display height.
								if (displayWidth <= 0 && displayHeight <= 0)
								{
									displayWidth = codecConfigInfo.getDisplayWidth();
									displayHeight = codecConfigInfo.getDisplayHeight();
									frameWidth = codecConfigInfo.getFrameWidth();
									frameHeight = codecConfigInfo.getFrameHeight();
									pixelAspectRatioX = codecConfigInfo.getDisplayWidth();
									pixelAspectRatioY = codecConfigInfo.getDisplayHeight();
								}
								frameRate = codecConfigInfo.getFrameRate();
							}
						}
						
						String videoCodecId = FLVUtils.videoCodecToMetaDataString(publishVideoCodec);
						
						metaData.put(JSON.insert("", 44 + 71), new AMFDataItem(videoCodecId));
						// Size entries are written only when both display dimensions are positive.
						if (displayWidth > 0 && displayHeight > 0)
						{
							metaData.put(JSON.insert("", -26 + 45), new AMFDataItem(displayWidth));
							metaData.put(JSON.insert("", 474 / 110), new AMFDataItem(displayHeight));
	
							metaData.put(Base64.concat(-37 - -38, ""), new AMFDataItem(frameWidth));
							metaData.put(JSON.insert("", 19 - 45), new AMFDataItem(frameHeight));
	
							metaData.put(Base64.concat(45 + 66, ""), new AMFDataItem(pixelAspectRatioX));
							metaData.put(JSON.insert("", 31 * 43), new AMFDataItem(pixelAspectRatioY));
						}
						
						if (frameRate > 0)
							metaData.put(JSON.insert("", 61 * 29), new AMFDataItem(frameRate));

						if (bitrate > 0)
							metaData.put(Base64.concat(-52 - 21, ""), new AMFDataItem(bitrate/1024));
					}
					
				tracksArray.add(track);
			}
			metaData.put(JSON.insert("", -74 + 97), tracksArray);
			
			AMFDataObj playStream = new AMFDataObj();
			
			Set<String> streamInfoKeys = streamInfoMap.keySet();
			for (String streamInfoKey : streamInfoKeys)
			{
				String streamInfoValue = streamInfoMap.get(streamInfoKey);
				if (streamInfoValue == null)
					continue;
				playStream.put(streamInfoKey, new AMFDataItem(streamInfoValue));
			}
			
			AMFDataObj attribsObj = new AMFDataObj();
			Set<String> streamAttrKeys = streamAttributeMap.keySet();
			for (String streamAttrKey : streamAttrKeys)
			{
				String streamAttrValue = streamAttributeMap.get(streamAttrKey);
				if (streamAttrValue == null)
					continue;
				attribsObj.put(streamAttrKey, new AMFDataItem(streamAttrValue));
			}
			playStream.put(Base64.concat(460 / 145, ""), attribsObj);
			
			metaData.put(JSON.insert("", 21 + 123), playStream);
			
			// The message is a list of a name item followed by the mixed array, serialised as one
			// payload.
			AMFDataList metaDataList = new AMFDataList();
			metaDataList.add(new AMFDataItem(Base64.concat(36 - 17, "")));
			metaDataList.add(metaData);
			
			metadataPacket = metaDataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.concat(121 / 31, ""), e);
		}
		return metadataPacket;
	}
	
	/**
	 * Loads the configured provider class by name and creates a new instance on every call. It
	 * returns null when there is no application instance, no class is configured, or loading
	 * fails.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;
		if (getAppInstance() != null && metadataProviderClass != null)
		{
			try
			{
				Class<?> mclass = Class.forName(metadataProviderClass);
				if (mclass != null)
				{
					metadataProvider = (IRTPMetadataProvider)mclass.newInstance();
					if (metadataProvider == null)
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.concat(19 * 47, "") + metadataProviderClass);
				}
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.insert("", -60 - 4) + metadataProviderClass);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.concat(-47 - -9, ""), e);
			}							
		}
		return metadataProvider;
	}
	
	/**
	 * Uses the custom provider's packet when a provider is configured, otherwise
	 * getMetadataPacket. The packet is written into the media stream as a data packet of type 18
	 * at the given timecode, so stream must be non-null. A null packet sends nothing.
	 */
	private final void sendMetadata(long timecode)
	{
		try
		{
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			
			byte[] metadataPacket = null;
			if (metadataProvider != null)
			{
				metadataPacket = metadataProvider.getMetadataPacket(this);
			}
			else
			{
				metadataPacket = getMetadataPacket();
			}
			
			if (metadataPacket != null)
			{
				stream.setDataType(18);				

				stream.setDataTC(timecode, true);
				stream.setDataSize(metadataPacket.length);
				
				stream.startDataPacket();
				stream.addDataData(metadataPacket, 0, metadataPacket.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 1131 / 179), e);
		}
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized (streamLock)
		{
			sentMetadataTrackIds.clear();			
		}			
	}
	
	/**
	 * Sends metadata at most once per track id until the set is reset. A stream with one audio and
	 * one video track sends it twice, once when each track first arrives here.
	 */
	public void checkSendMetadata(long timecode, RTPTrack rtpTrack)
	{
		synchronized (streamLock)
		{
			if (!sentMetadataTrackIds.contains(rtpTrack.getTrackId()))
			{
				sendMetadata(timecode);				
				sentMetadataTrackIds.add(rtpTrack.getTrackId());
			}
		}
	}
	
	/**
	 * Runs without streamLock, so tracks should not change while this iterates.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		Collection<RTPTrack> tracksData = tracks.values(); 				
		for (RTPTrack rtpTrack : tracksData)
			rtpTrack.extractCodecConfigFromTrackInfo();
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}
	
	public long getStreamSessionId()
	{
		return streamSessionId;
	}
	
	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}
	
	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}
	
	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}
	
	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}
	
	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}
	
	/**
	 * Creates the transport on first call, then returns the same one. A class named in the media
	 * stream's properties is tried first, then the server's UDP port-sharing manager, then the
	 * built-in multicast or unicast transport. The multicast flag matters only on the first call.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if (udpTransport == null)
		{
			String udpTransportClass = null;
			IMediaStream stream = getStream();
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				// Multicast and unicast each have their own property key for the transport class.
				String propName = null;
				if (multicast)
					propName = Base64.concat(27 - -56, "");
				else
					propName = JSON.insert("", 61 * 55);
				
				udpTransportClass = props.getPropertyStr(propName, udpTransportClass); 
			}
			
			if (udpTransportClass != null)
			{
				try
				{
					Class<?> mClass = Class.forName(udpTransportClass);
					if (mClass != null)
						udpTransport = (IUDPTransport)mClass.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.insert("", 12 - 16) + udpTransportClass + Base64.concat(41 * 37, ""), e);
				}

				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.insert("", -48 - -4) + udpTransportClass);
			}
			
			// A transport from the port-sharing manager is used only when no configured class
			// produced one.
			if (this.udpTransport == null)
			{
				UDPPortSharingManager mgr = Server.getInstance().getUDPPortSharingManager();
				if (mgr != null)
					udpTransport = mgr.getTransport(multicast);
			}
			
			if (this.udpTransport == null)
			{
				if (multicast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			// The transport is tagged with the application's context text for its log entries.
			if (udpTransport != null && getAppInstance() != null)
			{
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
			}
		}
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}
	
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}
	
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> streamInfo = new HashMap<String, String>();
		synchronized (streamLock)
		{
			streamInfo.putAll(streamInfoMap);
		}
		return streamInfo;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> streamAttributes = new HashMap<String, String>();
		synchronized (streamLock)
		{
			streamAttributes.putAll(streamAttributeMap);
		}
		return streamAttributes;
	}

	/**
	 * Matches the lowercased name by prefix, so any name that begins with a known prefix selects
	 * that method. Unknown names give AVSYNCMETHODS_UNKNOWN, and a null name throws.
	 */
	public static int avSyncNameToId(String avSyncName)
	{
		int mode = AVSYNCMETHODS_UNKNOWN;
		if (avSyncName.toLowerCase().startsWith(JSON.insert("", 529 / 99)))
			mode = AVSYNCMETHODS_SENDERREPORT;
		else if (avSyncName.toLowerCase().startsWith(JSON.insert("", 63 * 39)))
			mode = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (avSyncName.toLowerCase().startsWith(Base64.concat(22 + 75, "")))
			mode = AVSYNCMETHODS_RTPTIMECODE;
		
		return mode;
	}
	
	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}
	
	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}
	
	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}
	
	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}
	
	public boolean isRTSP()
	{
		return rtsp;
	}
	
	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}
	
	public boolean isRTSPPull()
	{
		return rtspPull;
	}
	
	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}
	
	public void setStreamQueryStr(String streamStr)
	{
		this.streamQueryStr = streamStr;
	}

	public boolean isModePublish()
	{
		return this.mode == MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return this.mode == MODE_PLAY;
	}
	
	public boolean isModeUknown()
	{
		return this.mode == MODE_UNKNOWN;		
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	/**
	 * Periodic work for one stream, run under streamLock. When an RTSP session is given and the
	 * timeout is positive, an expired timeout closes the connection and any tunneling POST
	 * sessions, then returns. Otherwise, for non-publish streams that are playing without a
	 * destination, it asks the player to write the next packets to the response's output stream.
	 * pos records how far it got, and appears in the warning if an exception escapes.
	 */
	public void idle(IoSession session, RtmpResponseMessage rtmpMessage)
	{
		String errString = JSON.insert("", 29 * 53);
		int pos = 0;
		
		try
		{
			synchronized (streamLock)
			{
				if (session != null)
				{
					pos = 1;
					int rtspSessionTimeout = getRTSPSessionTimeout();
					if (rtspSessionTimeout > 0)
					{
						long nowTime = System.currentTimeMillis();
						// The first check after any touch only records a snapshot, so a timeout
						// needs two checks in a row with no activity between them.
						boolean timedOut = isTimeout(nowTime, rtspSessionTimeout);
						pos = 2;
						if (timedOut)
						{
							RTPSession rtpSession = getSession();
							if (rtpSession != null)
								errString = rtpSession.getSessionId() + "";
							IApplicationInstance appInst = getAppInstance();
							if (appInst != null)
								errString = errString + appInst.getContextStr() + "";
							
							IMediaStream stream = getStream();
							if (stream != null)
								errString = errString + stream.getName();
							
							pos = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.insert("", 99 - 55) + errString + JSON.insert("", 101 + 42) + rtspSessionTimeout);
							
							try
							{
								// A failure to close is logged, and tunnel cleanup is still
								// attempted.
								session.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.concat(78 + 17, "") + errString + JSON.insert("", 89 - 73), e);
							}
							
							pos = 4;
							if (rtpSession != null)
							{
								// An RTSP-over-HTTP session also has POST connections registered
								// under its tunneling id, and these are closed as well.
								String sessionId = rtpSession.getRTSPTunnelingSessionId();
								IVHost vhost = rtpSession.getVHost();
								if (sessionId != null && vhost != null)
								{
									RTSPTunnelingSession tunnelSession = vhost.getRTPContext().getRTSPTunnelingSession(sessionId);
									if (tunnelSession != null)
									{
										try
										{
											tunnelSession.closeAllPOSTSessions();
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.insert("", 50 - -42) + errString + JSON.insert("", 76 + 65), e);
										}
									}
								}
							}
							pos = 5;
							return;
						}
					}
				}
				
				pos = 6;

				// Publish streams are not driven here. Their data arrives from the client instead.
				if (!isModePublish())
				{
					pos = 7;
					IMediaStream stream = getStream();
					if (stream != null)
					{
						pos = 8;
						if (stream.isPlaying())
						{
							pos = 9;
							IMediaStreamPlay streamPlayer = stream.getPlayer();
							if (streamPlayer != null)
							{
								pos = 10;
								
								// With an RTP destination, nothing is sent from idle.
								if (destination == null)
								{
									long result[] = new long[8];
									streamPlayer.play(rtmpMessage == null ? null : rtmpMessage.getOutputStream(), null, null, null, result);
									pos = 11;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.concat(937 / 163, "") + errString + "" + pos + JSON.insert("", 73 - 36), e);
		}
	}
	
	/**
	 * Scans the media stream's play packets from newest to oldest. It returns an array of four:
	 * newest audio packet, newest video packet, and the codec config packets in effect at their
	 * timecodes. Entries are null when nothing suitable is found.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] result = new AMFPacket[4];
		
		int publishAudioCodec = stream.getPublishAudioCodecId();
		int publishVideoCodec = stream.getPublishVideoCodecId();
		
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;

		AMFPacket audioCodecConfigPacket = null;
		AMFPacket videoCodecConfigPacket = null;
		
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets != null && playPackets.size() > 0)
		{
			int videoCodec = 0;
			
			for (int i=playPackets.size() - 1; i>=0; i--)
			{
				AMFPacket playPacket = playPackets.get(i);

				int type = playPacket.getType();
				
				if (type == 8)
				{
					if (audioPacket == null && playPacket.getSize() >= 2)
					{
						int rawAudioCodec = playPacket.getSecondByte();
						// For AAC (codec id 10), only packets whose second byte is 1 count, which
						// skips AAC sequence headers. Audio of other codecs is accepted whatever
						// that byte holds.
						if (publishAudioCodec != 10 || rawAudioCodec == 1)
						{
							audioPacket = playPacket;
							audioCodecConfigPacket = stream.getAudioCodecConfigPacket(playPacket.getAbsTimecode());
						}
					}
				}
				else if (type == 9)
				{
					if (videoPacket == null && playPacket.getSize() >= 2)
					{
						videoCodec = playPacket.getSecondByte();
						// Video codec config packets are skipped, so the chosen packet carries
						// frames and its config is looked up by timecode.
						if (!FLVUtils.isVideoCodecConfig(playPacket))
						{
							videoPacket = playPacket;
							videoCodecConfigPacket = stream.getVideoCodecConfigPacket(playPacket.getAbsTimecode());
						}
					}
				}
				
				// The scan stops as soon as both kinds are found.
				if (videoPacket != null && audioPacket != null)
					break;
			}
		}
		
		result[0] = audioPacket;
		result[1] = videoPacket;
		result[2] = audioCodecConfigPacket;
		result[3] = videoCodecConfigPacket;
		
		return result;
	}
	
	/**
	 * Reads the file forward from rangeStart, in windows of 1000 ms up to 12000 ms past the start.
	 * It takes the first audio and video media packets and any codec config packets seen before
	 * them. The reader's position is restored afterwards, so describing or building RTP-Info does
	 * not move playback.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double rangeStart)
	{
		AMFPacket[] result = new AMFPacket[4];
		
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;

		AMFPacket audioCodecConfigPacket = null;
		AMFPacket videoCodecConfigPacket = null;
	
		PlaylistCursor cursor = new PlaylistCursor();
		long[] result2 = new long[8];
		PlaylistWriteControl control = cursor.getWriteControl();
		PlaylistReaderWriteResults results = cursor.getWriteResults();
		List<AMFPacket> packetBuffer = new ArrayList<AMFPacket>();

		int batchTimecodeChunkSize = 1000;
		long batchStartTimecode = 0;

		long rangeStartMs = 0;
		if (rangeStart < 0)
			rangeStartMs = 0;
		else
			rangeStartMs = Math.round(rangeStart * 1000.0);
		
		// With rangeStart 5.0, the start is 5000 ms. Batches end at 6000, 7000 and so on up to
		// 17000, which makes twelve reads unless both packets turn up sooner. A negative start
		// counts from 0.
		long rangeEndTimecode = rangeStartMs + 12000;
		batchStartTimecode = rangeStartMs + batchTimecodeChunkSize;
		
		// Saved before reading and put back after the loop, because writePackets advances the
		// reader.
		IMediaReaderStreamPosition origStreamPosition = mediaReader.getStreamPosition();
		do
		{
			packetBuffer.clear();
			control.setMaxTC(batchStartTimecode);
		
			mediaReader.writePackets(packetBuffer, cursor, control, results, result2, null);
			
			for (int i = 0; i < packetBuffer.size(); i++)
			{
				AMFPacket packet = packetBuffer.get(i);
		
				int type = packet.getType();
				
				if (type == 8)
				{
					if (audioPacket == null && packet.getSize() >= 2)
					{
						int rawAudioCodec = packet.getSecondByte();
						int audioCodec = FLVUtils.getAudioCodec(packet);
						
						// An AAC packet whose second byte is not 1 is not media. When that byte is
						// 0 it is kept as the audio codec config.
						if (audioCodec == 10 && rawAudioCodec != 1)
						{
							if (rawAudioCodec == 0)
								audioCodecConfigPacket = packet;
						}
						else
						{
							audioPacket = packet;
						}
					}
				}
				else if (type == 9)
				{
					if (videoPacket == null && packet.getSize() >= 2)
					{
						int frameType = packet.getSecondByte();
						int videoCodec = FLVUtils.getVideoCodec(packet);
						
						// A video codec config packet is kept as the config only when its second
						// byte is 0. Any non-config packet becomes the video packet.
						if (FLVUtils.isVideoCodecConfig(packet))
						{
							if (frameType == 0)
								videoCodecConfigPacket = packet;
						}
						else
							videoPacket = packet;
					}
				}
				
				if (videoPacket != null && audioPacket != null)
					break;
			}

			if (videoPacket != null && audioPacket != null)
				break;
				
			batchStartTimecode += batchTimecodeChunkSize;
		}
		while (batchStartTimecode <= rangeEndTimecode);
		
		mediaReader.setStreamPosition(origStreamPosition);
		
		result[0] = audioPacket;
		result[1] = videoPacket;
		result[2] = audioCodecConfigPacket;
		result[3] = videoCodecConfigPacket;
		
		return result;
	}

	public String describe(RTPSession rtpSession, RTPRequestStatus status)
	{
		return describe(rtpSession, 0, status);
	}
	
	/**
	 * Expands the configured session name, substituting the vhost name, home path, application,
	 * instance and stream name. An empty or null name, before or after expansion, falls back to
	 * the stream name, so the result is never null unless the stream name is.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String str = rtspSessionName;
		if (str != null && !str.isEmpty())
		{
			Map<String, String> custom = new HashMap<String, String>();
			custom.put(Base64.concat(7 + 15, ""), appInstance.getVHost().getName());
			custom.put(Base64.concat(49 + 22, ""), appInstance.getVHost().getHomePath());
			custom.put(Base64.concat(47 * 37, ""), appInstance.getApplication().getName());
			custom.put(JSON.insert("", 35 + 116), appInstance.getName());
			custom.put(Base64.concat(-7 - 38, ""), getStreamName());
			
			str = SystemUtils.expandEnvironmentVariables(str, custom);
		}
		if (str == null || str.isEmpty())
			str = getStreamName();
		return str;
	}
	
	/**
	 * Same substitutions as the session name, but a null description stays null, and describe then
	 * writes no description line.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String str = rtspSessionDescription;
		if (str != null)
		{
			Map<String, String> custom = new HashMap<String, String>();
			custom.put(Base64.concat(19 * 35, ""), appInstance.getVHost().getName());
			custom.put(Base64.concat(245 / 39, ""), appInstance.getVHost().getHomePath());
			custom.put(Base64.concat(248 / 62, ""), appInstance.getApplication().getName());
			custom.put(JSON.insert("", 15 - 57), appInstance.getName());
			custom.put(Base64.concat(1096 / 179, ""), getStreamName());
			
			str = SystemUtils.expandEnvironmentVariables(str, custom);
		}
		return str;
	}
	
	// Setup packetizer for MPEGTS if necessary
	public void switchSetupToMPEGTS()
	{
		// Does nothing without an application instance, or unless mpegtsOut is already set.
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return;
		
		IVHost vhost = appInstance.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();

		int mode = -1;

		if(mpegtsOut)
		{
			// Tracks are cleared first, so an early return below leaves the stream with no tracks.
			clearTracks();
			
			IMediaReader mReader = null;
			IMediaStream stream = null;
			if (isLive())
			{
				stream = appInstance.getStreams().getStream(getStreamName());
				if(stream==null)
					return;
			}
			else
			{
				mReader = mediaReader;
				if(mReader==null)
					return;						
			}
			
			
			// Live streams use the newest packets in memory. On-demand content reads the first
			// packets of the file, starting from 0.
			AMFPacket[] result = isLive() ? getLastPacketsByType(stream) : getLastPacketsByType(mReader, -1);
			
			AMFPacket audioPacket = result[0];
			AMFPacket videoPacket = result[1];
	
			AMFPacket audioCodecConfigPacket = result[2];
			AMFPacket videoCodecConfigPacket = result[3];
			
			int streamPacketizerIndex = 0;
			// Stream packetizer index 0 is used. Missing entries or instances are logged and no
			// track is created.
			RTPPacketizerItem streamPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, streamPacketizerIndex);
			if (streamPacketizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.insert("", -36 - -52) + streamPacketizerIndex);
			}
			else
			{
				IRTPPacketizer packetizer = streamPacketizerItem.getInstance(appInstance, getSession());
				if (packetizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.concat(3 * 29, "") + streamPacketizerIndex);
				}
				else
				{
					Base64.concat(-4 - -26, "");
					String trackId = Base64.concat(27 * 29, "");
					
					// One combined track (type 0) gets information from both the audio and the
					// video packet. Its timescale comes from the packetizer's describe info.
					RTPTrack rtpTrack = new RTPTrack(trackId);
					addTrack(rtpTrack);
					
					rtpTrack.setTrackType(0);
					packetizer.extractStreamInfo(rtpTrack, audioPacket, audioCodecConfigPacket);
					packetizer.extractStreamInfo(rtpTrack, videoPacket, videoCodecConfigPacket);
					RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(rtpTrack, stream, null, null, 0, mode);
					int timescale = describeInfo.getTimescale();
				
					rtpTrack.setRTPPacketizer(packetizer);
					rtpTrack.setTimescale(timescale);
				}
			}
		}
	}
	
	/**
	 * Builds the SDP for this stream and creates its tracks. It returns null and sets status 403
	 * without an application instance, or 404 when the live stream or on-demand reader is missing.
	 * Session-level lines come first, followed by one MPEG-TS media section, or by separate audio
	 * and then video sections. A codec with no packetizer is logged and left out. Each call adds
	 * tracks, and ids that repeat replace earlier tracks.
	 */
	public String describe(RTPSession rtpSession, int mode, RTPRequestStatus status)
	{
		StringBuffer sdpData = new StringBuffer();

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
			return sdpData.length() == 0 ? null : sdpData.toString();
		}
		
		IVHost vhost = appInstance.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();

		boolean multicast = false;
		String connectionIpAddress = this.rtspConnectionIpAddress;
		String connectionIpAddressType = this.rtspOriginAddressType;
		
		String audioConnectionIpAddress = null;
		String videoConnectionIpAddress = null;

		int destinationPort = 0;
		int destinationVideoPort = 0;
		int destinationAudioPort = 0;
		
		int ttl = -1;
		
		// A destination overrides mode: 1 for a stream destination, otherwise -1. Multicast also
		// supplies the hosts, TTL and any positive ports; the ports otherwise stay 0.
		if (destination != null)
		{
			mode = destination.isStream() ? 1 : -1;
			multicast = destination.isMulticast();
			if (multicast)
			{
				connectionIpAddressType = destination.getHostType();
				connectionIpAddress = destination.getHost();

				audioConnectionIpAddress = destination.getAudioHost();
				videoConnectionIpAddress = destination.getVideoHost();

				ttl = destination.getTTL();

				if (destination.getAudioPort() > 0)
					destinationAudioPort = destination.getAudioPort(); 
				if (destination.getVideoPort() > 0)
					destinationVideoPort = destination.getVideoPort(); 
				if (destination.getStreamPort() > 0)
					destinationPort = destination.getStreamPort(); 
			}
		}

		// A positive mode forces MPEG-TS, a negative one forbids it, and 0 falls back to
		// forceMPEGTSOut. The two-argument describe passes 0.
		if (mode > 0)
			mpegtsOut = true;
		else if (mode < 0)
			mpegtsOut = false;
		else
			mpegtsOut = forceMPEGTSOut;
	
		IMediaStream stream = null;
		IMediaReader mReader = null;
		if (isLive())
		{
			stream = appInstance.getStreams().getStream(getStreamName());
			if(stream==null)
			{
				RTSPStatics.setStatus(status, 404);
				return sdpData.length() == 0 ? null : sdpData.toString();
			}
		}
		else
		{
			mReader = mediaReader;
			if(mReader==null)
			{
				RTSPStatics.setStatus(status, 404);
				return sdpData.length() == 0 ? null : sdpData.toString();					
			}								
		}
		
		
		String transportStr = Base64.concat(91 - 30, "");
		// The TTL suffix is added to connection lines only for multicast with a positive TTL.
		String addressStr = multicast && ttl > 0 ? "" + ttl : "";
		String durationStr = Base64.concat(-47 - 23, "");
		
		// On-demand content advertises its duration in seconds, for example 95500 ms as 95.5. Live
		// content keeps the fixed text.
		if(!isLive())
			durationStr = Base64.concat(5 * 43, "") + (double)mReader.getDuration()/1000.0;

		String sessionId = rtpSession.getSessionId();
		String appSessionName = expandSessionName(appInstance);
		String appSessionDescription = expandSessionDescription(appInstance);
		
		sdpData.append(JSON.insert("", 37 + 76));
		sdpData.append(JSON.insert("", 73 + 95) + sessionId + " " + sessionId + Base64.concat(39 * 51, "") + rtspOriginAddressType + " " + rtspOriginIpAddress + JSON.insert("", 59 - 34));
		sdpData.append(JSON.insert("", 58 - -49) + appSessionName + Base64.concat(51 - -54, ""));
		if (appSessionDescription != null)
			sdpData.append(JSON.insert("", -46 - 54) + appSessionDescription + Base64.concat(60 - 20, ""));
		if (connectionIpAddress != null)
			sdpData.append(Base64.concat(25 - 9, "") + connectionIpAddressType + " " + connectionIpAddress + addressStr + JSON.insert("", 43 * 21));
		
		sdpData.append(JSON.insert("", 38 + 109));
		sdpData.append(Base64.concat(9 - -52, "") + sdpLang + JSON.insert("", 92 + 18));
		sdpData.append(Base64.concat(854 / 212, "") + durationStr + JSON.insert("", 709 / 227));
		sdpData.append(JSON.insert("", -64 - 12));
		
		// Only session-level extra lines are appended here. Audio and video lines go into their
		// media sections.
		if(rtspSessionExtraLines.size() > 0)
		{
			for(RTSPExtraLine extraLine : rtspSessionExtraLines)
			{
				if (extraLine.sdpLocation != SDPLOCATION_STREAM)
					continue;
				sdpData.append(extraLine.line + Base64.concat(-34 - 34, ""));
			}						
		}
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioCodecConfigPacket = null;
		AMFPacket videoCodecConfigPacket = null;

		// A codec stays -1 when no packet of that kind was found, which skips that media section
		// entirely.
		AMFPacket[] result = isLive() ? getLastPacketsByType(stream) : getLastPacketsByType(mReader, -1);
		
		audioPacket = result[0];
		videoPacket = result[1];

		audioCodecConfigPacket = result[2];
		videoCodecConfigPacket = result[3];

		int audioCodec = -1;
		if (audioPacket != null)
			audioCodec = FLVUtils.getAudioCodec(audioPacket);
		
		int videoCodec = -1;
		if (videoPacket != null)
			videoCodec = FLVUtils.getVideoCodec(videoPacket);

		// Track numbers count created tracks: audio then video. With both, audio is 1 and video is
		// 2. With video only, video is 1.
		int trackNumber = 1;

		String trackId = null;
		
		RTPPacketizerItem packetizerItem = null;
		IRTPPacketizer packetizer = null;
		RTPTrack rtpTrack = null;
		RTPDescribeInfo describeInfo = null;
		
		int timescale = -1;
		
		// figure out which packetizer and get mediaInfo
		
		if (mpegtsOut)
		{
			int streamPacketizerIndex = 0;
			packetizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, streamPacketizerIndex);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.concat(-41 - 45, "") + streamPacketizerIndex);
			}
			else
			{
				packetizer = packetizerItem.getInstance(appInstance, rtpSession);
				if (packetizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.concat(23 * 33, "") + streamPacketizerIndex);
				}
				else
				{
					String sdpTransportStr = transportStr;
					trackId = Base64.concat(9 + 96, "");
					
					rtpTrack = new RTPTrack(JSON.insert("", 278 / 84));
					this.addTrack(rtpTrack);
					
					rtpTrack.setTrackType(0);
					packetizer.extractStreamInfo(rtpTrack, audioPacket, audioCodecConfigPacket);
					packetizer.extractStreamInfo(rtpTrack, videoPacket, videoCodecConfigPacket);
					// The combined track is described with no packet arguments. The stream
					// packetizer reads what extractStreamInfo stored from both packets.
					describeInfo = packetizer.getDescribeInfo(rtpTrack, stream, null, null, 0, timescale);

					timescale = describeInfo.getTimescale();
				
					rtpTrack.setRTPPacketizer(packetizer);
					rtpTrack.setTimescale(timescale);
					
					if (destination != null)
						rtpTrack.setRTPWrapped(destination.isRTPWrapped());
					
					// The media section uses the destination's stream port, which is 0 when there
					// is no multicast destination.
					sdpData.append(JSON.insert("", 1174 / 213) + destinationPort + " " + sdpTransportStr + " " + describeInfo.getSDPTypeId() + Base64.concat(17 * 23, ""));
					sdpData.append(describeInfo.getSDPStr());
					if(rtspSessionExtraLines.size() > 0)
					{
						for(RTSPExtraLine extraLine : rtspSessionExtraLines)
						{
							if (extraLine.sdpLocation != SDPLOCATION_VIDEO)
								continue;
							sdpData.append(extraLine.line + Base64.concat(19 + 67, ""));
						}						
					}
					sdpData.append(Base64.concat(-39 - -18, "") + trackId + JSON.insert("", 80 - 30));									

				}
			}
		}
		
		// Skipped in MPEG-TS mode, since the combined track already covers audio.
		if (!mpegtsOut && audioCodec != -1)
		{
			packetizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodec);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.concat(421 / 93, "") + audioCodec + JSON.insert("", 9 * 17) + FLVUtils.audioCodecToString(audioCodec));
			}
			else
			{
				IRTPPacketizer trackPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
				if (trackPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 7 + 52) + audioCodec + Base64.concat(1 + 45, "") + FLVUtils.audioCodecToString(audioCodec));
				}
				else
				{
					trackId = Base64.concat(33 * 39, "") + trackNumber;
					trackNumber++;
	
					rtpTrack = new RTPTrack(trackId);
					this.addTrack(rtpTrack);
					
					rtpTrack.setTrackType(8);
					trackPacketizer.extractStreamInfo(rtpTrack, audioPacket, audioCodecConfigPacket);
					describeInfo = trackPacketizer.getDescribeInfo(rtpTrack, stream, audioPacket, audioCodecConfigPacket, 0, timescale);
	
					// set the packetizer and timescale; a stream packetizer takes precedence
					rtpTrack.setRTPPacketizer(packetizer != null ? packetizer : trackPacketizer);
					// The packetizer's describe info gives the track its timescale and channel
					// count.
					rtpTrack.setTimescale(describeInfo.getTimescale());
	
					// set the channelCount
					rtpTrack.setChannelCount(describeInfo.getChannels());
					
					if (destination != null)
						rtpTrack.setRTPWrapped(destination.isRTPWrapped());
					
					// A media section is written only when no stream packetizer is in use.
					if (packetizer == null)
					{
						String sdpTransportStr = transportStr;
						
						sdpData.append(Base64.concat(1645 / 244, "") + destinationAudioPort + " " + sdpTransportStr + " " + describeInfo.getSDPTypeId() + Base64.concat(44 - 29, ""));
						if (audioConnectionIpAddress != null)
							sdpData.append(JSON.insert("", 105 + 113) + connectionIpAddressType + " " + audioConnectionIpAddress + addressStr + Base64.concat(60 + 95, ""));
						
						sdpData.append(describeInfo.getSDPStr());
						if(rtspSessionExtraLines.size() > 0)
						{
							for(RTSPExtraLine extraLine : rtspSessionExtraLines)
							{
								if (extraLine.sdpLocation != SDPLOCATION_AUDIO)
									continue;
								sdpData.append(extraLine.line + Base64.concat(32 - -43, ""));
							}						
						}
						sdpData.append(Base64.concat(36 + 8, "") + trackId + Base64.concat(38 - 57, ""));									
					}
				}
			}
		}


		// Same flow as audio: packetizer from the video codec id, a new track of type 9, and a
		// video media section with any video-located extra lines.
		if (!mpegtsOut && videoCodec != -1)
		{
			packetizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodec);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.concat(21 - -41, "") + videoCodec + Base64.concat(61 * 61, "") + FLVUtils.videoCodecToString(videoCodec));
			}
			else
			{
				IRTPPacketizer trackPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
				if (trackPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 98 + 115) + videoCodec + Base64.concat(49 + 84, "") + FLVUtils.videoCodecToString(videoCodec));
				}
				else
				{
					trackId = JSON.insert("", -17 - 63) + trackNumber;
					trackNumber++;
					
					rtpTrack = new RTPTrack(trackId);
					this.addTrack(rtpTrack);
					
					rtpTrack.setTrackType(9);
					trackPacketizer.extractStreamInfo(rtpTrack, videoPacket, videoCodecConfigPacket);
					describeInfo = trackPacketizer.getDescribeInfo(rtpTrack, stream, videoPacket, videoCodecConfigPacket, 0, timescale);
					
					// set the packetizer and timescale; a stream packetizer takes precedence
					rtpTrack.setRTPPacketizer(packetizer != null ? packetizer : trackPacketizer);
					rtpTrack.setTimescale(describeInfo.getTimescale());
					
					if (destination != null)
						rtpTrack.setRTPWrapped(destination.isRTPWrapped());
	
					if (packetizer == null)
					{
						String sdpTransportStr = transportStr;
						
						sdpData.append(JSON.insert("", 70 + 3) + destinationVideoPort + " " + sdpTransportStr + " " + describeInfo.getSDPTypeId() + Base64.concat(3 - -38, ""));
						if (videoConnectionIpAddress != null)
							sdpData.append(Base64.concat(947 / 159, "") + connectionIpAddressType + " " + videoConnectionIpAddress + addressStr + Base64.concat(61 * 15, ""));
						
						sdpData.append(describeInfo.getSDPStr());
						if(rtspSessionExtraLines.size() > 0)
						{
							for(RTSPExtraLine extraLine : rtspSessionExtraLines)
							{
								if (extraLine.sdpLocation != SDPLOCATION_VIDEO)
									continue;
								sdpData.append(extraLine.line + Base64.concat(33 + 87, ""));
							}						
						}
						sdpData.append(Base64.concat(91 - 13, "") + trackId + JSON.insert("", 41 * 21));					
					}
				}
			}			
		}

		return sdpData.length() == 0 ? null : sdpData.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Maps a media timecode onto wall-clock time. The first timecode seen becomes the base, and
	 * later ones are offset from startTimeMs. With startTimeMs 1000000 and a first timecode of
	 * 5000, a timecode of 7500 gives 1002500 ms before the NTP conversion.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long normalizedTimecode = timecode;
		
		synchronized (streamLock)
		{
			if (normalizedBaseTimecode == -1)
				normalizedBaseTimecode = timecode;
			
			normalizedTimecode = startTimeMs + (timecode - normalizedBaseTimecode);
		}
		
		return SystemUtils.toNTPTime(normalizedTimecode);
	}
	
	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	
	/**
	 * Builds RTP-Info only when there is no combined stream track. It uses the newest packets of a
	 * live stream, or the first packets at the given start of an on-demand file, and records their
	 * sequence numbers. Missing inputs return an RTPInfo with a null string and -1 sequences.
	 * Errors are logged.
	 */
	public RTPInfo getRTPInfo(double timeInSeconds, int rtpVideoSeq, int rtpAudioSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();
		
		long videoTC = -1;
		
		try
		{
			// only for streams with separate audio/video tracks
			RTPTrack streamTrack = getStreamTrack();
			if (streamTrack == null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance == null)
					return rtpInfo;
	
				IMediaStream stream = null;
				IMediaReader mReader = null;
				if (isLive())
				{
					stream = appInstance.getStreams().getStream(getStreamName());
					if(stream==null)
						return rtpInfo;
				}
				else
				{
					mReader = mediaReader;
					if(mReader==null)
						return rtpInfo;					
				}
				
				AMFPacket[] result = isLive() ? getLastPacketsByType(stream) : getLastPacketsByType(mReader, timeInSeconds);
				
				AMFPacket audioPacket = result[0];
				AMFPacket videoPacket = result[1];
		
				if (audioPacket != null || videoPacket != null)
				{
					// When both packets exist, the audio timecode is assigned last, so it is the
					// one used for every track's RTP time.
					if (videoPacket != null)
						videoTC = videoPacket.getAbsTimecode();
					if (audioPacket != null)
						videoTC = audioPacket.getAbsTimecode();
					
					if (videoTC >= 0)
					{
						rtpInfo.rtpInfoString = formatRTPInfo(videoTC, rtpVideoSeq, rtpAudioSeq);
						if (audioPacket != null)
							rtpInfo.audioPacketSeq = audioPacket.getSeq();
						if (videoPacket != null)
							rtpInfo.videoPacketSeq = videoPacket.getSeq();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 87 - 72), e);
		}
		return rtpInfo;
	}
	
	/**
	 * Produces one entry per track with its setup URL (or its id when no URL is set), the next
	 * sequence number for its kind, and the RTP time. It returns null when there are no tracks.
	 */
	public String formatRTPInfo(long videoTC, int rtpVideoSeq, int rtpAudioSeq)
	{
		String resultRtpInfo = null;
		
		// add sequence and timestamp
		for (String trackId : tracks.keySet())
		{
			RTPTrack rtpTrack = tracks.get(trackId);
			if (rtpTrack == null)
				continue;
	
			String trackPath = trackId;
			String url = rtpTrack.getRTSPSetupURL(); 
			if (url != null)
				trackPath = url;
			
			int rtpSeq = rtpTrack.isVideo() ? rtpVideoSeq : rtpAudioSeq;
			
			// Milliseconds become clock ticks, wrapped to 32 bits. At 90000 Hz, 12000 ms gives
			// 1080000000, while 50000 ms gives 4500000000, which wraps to 205032704.
			long theRtpTC = videoTC * rtpTrack.getTimescale() / 1000L;
			theRtpTC = theRtpTC % 4294967296L;
			resultRtpInfo = resultRtpInfo == null ? "" : resultRtpInfo + "";
			resultRtpInfo += JSON.insert("", 706 / 137) + trackPath + JSON.insert("", 38 - -28) + rtpSeq + JSON.insert("", 48 + 28) + theRtpTC;
		}
		return resultRtpInfo;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}
	
	public boolean isSendSDESEvents()
	{
		boolean isSendSDESEvents = false;
		synchronized (streamLock)
		{
			isSendSDESEvents = this.sendSDESEvents;
		}
		return isSendSDESEvents;
	}
	
	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized (streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}			
	}
	
	public boolean isMPEGTSOut()
	{
		boolean isMPEGTSOut = false;
		synchronized (streamLock)
		{
			isMPEGTSOut = this.mpegtsOut;
		}
		return isMPEGTSOut;
	}
	
	public void setMPEGTSOut(boolean mpegTSOut)
	{
		synchronized (streamLock)
		{
			this.mpegtsOut = mpegTSOut;
		}			
	}
	
	/**
	 * Chooses one transport from a client's list of offers. Each entry is split into fields and
	 * indexed by its first two fields joined. Fixed keys are then tried in order of preference,
	 * with separate orders for MPEG-TS and non-MPEG-TS output, each joined with a unicast or
	 * multicast tag. A prefix scan comes next, then the first entry, then the input unchanged. An
	 * exception after the reset to null makes the method return null.
	 */
	public String transportFindBestMatch(String transportStr)
	{
		String bestMatchStr = transportStr;
		
		// break apart the transport entries and check them against the stream settings
		if (transportStr.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> foundTransports = new HashMap<String, String>();
				List<String> transportEntries = new ArrayList<String>();
				String[] transportParts = transportStr.split(Base64.concat(23 - 2, ""));
				for (int i=0; i<transportParts.length; i++)
				{
					String transportEntryStr = transportParts[i].trim();
					if (transportEntryStr.length() <= 0)
						continue;
					
					transportEntries.add(transportEntryStr);
					try
					{
						// Entries with fewer than two fields are kept for the first-entry fallback
						// but cannot match a key.
						String[] entryFields = transportEntryStr.split(Base64.concat(126 - 111, ""));
						if (entryFields.length >= 2)
							foundTransports.put(entryFields[0]+""+entryFields[1], transportEntryStr);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 72 + 86) + transportStr + " ", e);
					}
				}
				
				boolean isMPEGTSOut = isMPEGTSOut();
				boolean isMulticast = false;
				if (destination != null)
					isMulticast = destination.isMulticast();
				
				// The tag depends on whether the RTP destination is multicast, so a unicast offer
				// is not picked for multicast output, and the reverse.
				String unicastTag = JSON.insert("", 47 + 95);
				if (isMulticast)
					unicastTag = Base64.concat(60 - -29, "");
				
				bestMatchStr = null;
				 				

				if (isMPEGTSOut)
				{
					bestMatchStr = foundTransports.get(Base64.concat(100 + 88, "")+unicastTag);
					if (bestMatchStr == null)
					{
						bestMatchStr = foundTransports.get(Base64.concat(11 * 43, "")+unicastTag);
						if (bestMatchStr == null)
						{
							bestMatchStr = foundTransports.get(JSON.insert("", 567 / 86)+unicastTag);
							if (bestMatchStr == null)
							{
								bestMatchStr = foundTransports.get(JSON.insert("", 831 / 124)+unicastTag);
								if (bestMatchStr == null)
								{
									bestMatchStr = foundTransports.get(Base64.concat(87 + 49, "")+unicastTag);
							
									if (bestMatchStr == null)
										bestMatchStr = foundTransports.get(Base64.concat(55 * 33, "")+unicastTag);
								}
							}							
						}
					}
					
					// When no exact key matches, the first key in hash order that has the right
					// prefix and contains the tag is taken.
					if (bestMatchStr == null)
					{
						for(String key : foundTransports.keySet())
						{
							if (key.startsWith(JSON.insert("", 1431 / 207)))
							{
								if (key.indexOf(unicastTag) >= 0)
								{
									bestMatchStr = foundTransports.get(key);
									break;
								}
							}
						}
					}
				}
				else
				{
					bestMatchStr = foundTransports.get(Base64.concat(-35 - -57, "")+unicastTag);
					if (bestMatchStr == null)
					{
						bestMatchStr = foundTransports.get(JSON.insert("", 558 / 105)+unicastTag);
						if (bestMatchStr == null)
						{
							bestMatchStr = foundTransports.get(Base64.concat(51 - -11, "")+unicastTag);
							
							if (bestMatchStr == null)
								bestMatchStr = foundTransports.get(JSON.insert("", -52 - 55)+unicastTag);
						}				
					}
					
					if (bestMatchStr == null)
					{
						for(String key : foundTransports.keySet())
						{
							if (key.startsWith(JSON.insert("", 13 * 33)))
							{
								if (key.indexOf(unicastTag) >= 0)
								{
									bestMatchStr = foundTransports.get(key);
									break;
								}
							}
						}
					}
				}
				
				if (bestMatchStr == null)
				{
					if (transportEntries.size() > 0)
						bestMatchStr = transportEntries.get(0);
					else
						bestMatchStr = transportStr;
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.insert("", 67 + 29) + bestMatchStr);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 9 + 105) + transportStr + " ", e);
			}
		}		
		
		return bestMatchStr;
	}

	/**
	 * Returns 0, 2, 4 and so on. Each call reserves a pair of interleaved channels, with the odd
	 * number after the returned one left for its partner.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int startPort = 0;
		
		synchronized (streamLock)
		{
			startPort = interleavePortCounter;
			interleavePortCounter += 2;
		}
		
		return startPort;
	}

	public boolean isLive()
	{
		return this.live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return this.rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	/**
	 * Reports a timeout only when two checks in a row see the same touch count and more than
	 * sessionTimeout ms have passed since the snapshot. Any touch makes the next check take a new
	 * snapshot and return false. With a timeout of 90000 and a snapshot at 0, a check at 60000
	 * returns false and one at 95000 returns true.
	 */
	public boolean isTimeout(long nowTime, int sessionTimeout)
	{
		boolean isTimedOut = false;
		
		long nowTimeMs = 0;
		synchronized (timeoutLock)
		{
			if (lastTouchCounter >= 0 && touchCounter == lastTouchCounter)
			{
				nowTimeMs = nowTime;
				long diff = nowTimeMs - lastTimeoutCheckTime;
				isTimedOut = diff > sessionTimeout;
			}
			else
			{
				lastTouchCounter = touchCounter;
				lastTimeoutCheckTime = nowTime;
			}
		}
		return isTimedOut;
	}

	/**
	 * Marks activity for isTimeout. It takes only timeoutLock, so it stays cheap on hot paths.
	 */
	public void touch()
	{
		synchronized (timeoutLock)
		{
			touchCounter++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	public long getVODStartTimeTC()
	{
		long vodStartTimeTC = -1;
		synchronized (streamLock)
		{
			vodStartTimeTC = this.vodStartTimeTC;
		}
		return vodStartTimeTC;
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized (streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}			
	}

	public long getVODLastTimeTC()
	{
		long vodLastTimeTC = -1;
		synchronized (streamLock)
		{
			vodLastTimeTC = this.vodLastTimeTC;
		}
		return vodLastTimeTC;
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized (streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}			
	}

	public long getVODPlayLen()
	{
		long vodPlayLen = -1;
		synchronized (streamLock)
		{
			vodPlayLen = this.vodPlayLen;
		}
		return vodPlayLen;
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized (streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}			
	}
	
	public boolean isStreamStarted()
	{
		boolean isStreamStarted = false;
		synchronized (streamLock)
		{
			isStreamStarted = this.streamStarted;
		}
		return isStreamStarted;
	}
	
	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean isRTSPAlwaysUseSDPPorts;
		synchronized (streamLock)
		{
			isRTSPAlwaysUseSDPPorts = this.rtspAlwaysUseSDPPorts;
		}
		return isRTSPAlwaysUseSDPPorts;
	}
	
	public void setRTSPAlwaysUseSDPPorts(boolean alwaysUseSDPPorts)
	{
		synchronized (streamLock)
		{
			this.rtspAlwaysUseSDPPorts = alwaysUseSDPPorts;
		}
	}
	
	/**
	 * Lines are appended in order and duplicates are kept. describe writes them in that order
	 * within each matching section.
	 */
	public void putRTSPSessionExtraLine(int sdpLocation, String extraLineStr)
	{
		synchronized (streamLock)
		{
			rtspSessionExtraLines.add(new RTSPExtraLine(sdpLocation, extraLineStr));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized (streamLock)
		{
			rtspSessionExtraLines.clear();
		}
	}

	/**
	 * Returns a copy taken under the lock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> extraLines = new ArrayList<RTSPExtraLine>();
		synchronized (streamLock)
		{
			extraLines.addAll(rtspSessionExtraLines);
		}
		return extraLines;
	}
	
	public RTPDestination getRTPDestination()
	{
		RTPDestination destination = null;
		synchronized (streamLock)
		{
			destination = this.destination;
		}
		return destination;
	}

	public void setRTPDestination(RTPDestination destination)
	{
		synchronized (streamLock)
		{
			this.destination = destination;
		}
	}
	
	public String getSDPLang()
	{
		String sdpLang = "";
		synchronized (streamLock)
		{
			sdpLang = this.sdpLang;
		}
		return sdpLang;
	}
	
	public void setSDPLang(String sdpLang)
	{
		synchronized (streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}
	
	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}
	
	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}
	
	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets()
	{
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets)
	{
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}
	
	public RTPStreamContext getRTPStreamContext()
	{
		RTPStreamContext streamContext = null;
		synchronized (streamLock)
		{
			streamContext = this.streamContext;
		}
		return streamContext;
	}
	
	/**
	 * initProperties reads this context only once, so it must be set before the first
	 * getAppInstance to take effect.
	 */
	public void setRTPStreamContext(RTPStreamContext streamContext)
	{
		synchronized (streamLock)
		{
			this.streamContext = streamContext;
		}
	}
	
	public boolean isRefuseIncomingUDPConnections()
	{
		return this.refuseIncomingUDPConnections;
	}
	
	public void setRefuseIncomingUDPConnections(boolean refuseIncomingUDPConnections)
	{
		this.refuseIncomingUDPConnections = refuseIncomingUDPConnections;
	}

	public boolean isRefuseOutgoingUDPConnections()
	{
		return this.refuseOutgoingUDPConnections;
	}
	
	public void setRefuseOutgoingUDPConnections(boolean refuseOutgoingUDPConnections)
	{
		this.refuseOutgoingUDPConnections = refuseOutgoingUDPConnections;
	}
}
