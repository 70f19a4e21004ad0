/*
 * One RTP media track inside an RTPStream. It holds the codec and track-info data read from the
 * session description, owns the UDP ports or interleaved channel numbers that carry its packets,
 * and passes incoming RTP and RTCP packets to a depacketizer. The usual order of calls is announce
 * to pick a depacketizer name, then setup to parse the transport header, create the depacketizer
 * when publishing and reserve ports, then record or play to bind the ports, and finally shutdown
 * to unbind and release them. Most mutable state is guarded by the owning stream's lock, so the
 * stream must be set before those accessors run. Outgoing packets are either framed onto the RTSP
 * output stream or sent as UDP datagrams through RTPPort.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	// stream info keys
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	/**
	 * Default for samplesPerFrame, used until setSamplesPerFrame changes it.
	 */
	public static final int SAMPLES_PERFRAME = 1024;

	/**
	 * 14 is the static RTP payload type for MPEG audio; 96 and 97 fall in the dynamic payload
	 * range 96 to 127.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;

	/**
	 * The constructor always overwrites this default with its argument.
	 */
	private String trackId = Base64.concat(49 * 19, "");
	private RTPStream stream = null;
	/**
	 * Attribute name to value pairs describing the track, read back through getTrackInfo and
	 * guarded by the stream lock.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();

	/**
	 * 0 marks a whole-stream track, 8 audio and 9 video, as tested by isStreamTrack, isAudio and
	 * isVideo.
	 */
	private int trackType = 0;
	/**
	 * The dimension fields below use 0 or less for "not known yet"; their getters then try to fill
	 * them from codecConfig.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	/**
	 * One handler per packet kind, each bound to this track; bind gives them to the UDP ports and
	 * attachToWMSSession registers them for interleaved channels.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	
	/**
	 * Created in setup only when the stream is publishing; while it is null, both message handlers
	 * drop packet contents and only update counters.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;

	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	private boolean interleaved = false;
	/**
	 * Set when setup itself picks the interleave channels, which makes getTransportStr report
	 * those channels back.
	 */
	private boolean autoInterleave = false;
	private byte[] codecConfig = null;
	/**
	 * Filled by setCodecConfig or extractCodecConfigFromTrackInfo, and cleared together with the
	 * codec config.
	 */
	private byte[] sps = null;
	private List<byte[]> pps = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;

	/**
	 * Cleared by setup for RTSP publishing over an interleaved or multicast transport.
	 */
	private boolean waitForFirstEnd = true;

	private String host = null;
	private String outHost = null;

	private long ssrc = 0L;
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mMapType = -1;
	private int bitrate = -1;
	/**
	 * While true, the next send failure on that channel is logged; the flag drops after one log
	 * and bind raises it again, so a broken connection logs once per bind.
	 */
	private boolean rtpErrorLogged = true;
	private boolean rtcpErrorLogged = true;

	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	
	/**
	 * -1 means unset. Out numbers come from the client's transport header and hold channel numbers
	 * when interleaved; in numbers are reserved in pairs from the RTPContext.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	
	/**
	 * Defaults that the transport header's TTL field or the track's connection data can replace.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;

	/**
	 * Cleared when the transport gives a single port or channel; then no RTCP port is bound and
	 * the transport reply leaves out the second number.
	 */
	private boolean rtcp = true;
	/**
	 * Handed to the packetizer in bind; setup changes it from the transport name only for MPEG-TS
	 * output.
	 */
	private boolean rtpWrapped = true;
	/**
	 * True when the stream has a preset destination whose multicast mode matches the requested
	 * transport; bind then opens no ports and the transport reply describes that destination.
	 */
	private boolean destinationMatched = false;
	
	private String rtspSetupURL = null;
		
	/**
	 * Built on first use and then kept, so a later change to the out port numbers does not reach
	 * these addresses.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;

	private IRTPPacketizer rtpPacketizer = null;
	
	/**
	 * Lets getProfileLevelIdBytes check the decoded bytes and warn only on its first successful
	 * decode.
	 */
	private boolean profileLevelIdChecked = true;
	private long rtpInfoSeq = -1;
	private long rtpInfoNTPTime = -1;
	
	/**
	 * Receives each RTP packet for this track, whether it arrives by UDP or as an interleaved
	 * frame.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;
		
		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		/**
		 * The packet goes to the depacketizer under the stream lock. Byte counts are then added to
		 * the session and media-stream counters outside the lock. If the media stream sends direct
		 * messages, they are flushed while the lock is held again.
		 */
		@Override
		public void handleMessage(SocketAddress addressOut, byte[] buffer, int offset, int length)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			
			// Holding the stream lock orders packet handling with setup, which creates the
			// depacketizer under the same lock.
			synchronized (streamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(addressOut, track, buffer, offset, length);
			}
			
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			
			IMediaStream stream = rtpStream.getStream();
			if(stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				
				if(((MediaStream)stream).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}
		}
	};	

	/**
	 * Same flow as HandleRTPMessage, except that packets go to the depacketizer's RTCP entry
	 * point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}

		@Override
		public void handleMessage(SocketAddress addressOut, byte[] buffer, int offset, int length)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();

			synchronized (streamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(addressOut, track, buffer, offset, length);
			}
			
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);

			IMediaStream stream = rtpStream.getStream();
			if(stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);

				if(((MediaStream)stream).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream)stream).processSendDirectMessages();
					}
				}
			}
		}
	}
	
	/**
	 * Each track takes the next value from the shared SSRC generator.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}
	
	public String getTrackId()
	{
		return this.trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}
		
	/**
	 * Falls back to the stream's out host while none is set on the track, so the stream must
	 * already be attached.
	 */
	public String getOutHost()
	{
		if(this.outHost == null)
		{
			// default to stream value
			return stream.getOutHost();
		}
		
		return this.outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	/**
	 * Same fallback as getOutHost, this time for the inbound host.
	 */
	public String getHost()
	{
		if(this.host == null)
		{
			// default to stream value
			return stream.getHost();
		}

		return this.host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Reads the type under the stream lock, like the other type tests below.
	 */
	public boolean isStreamTrack()
	{
		boolean result = false;
		synchronized(stream.getStreamLock())
		{
			result = (this.trackType == 0);
		}
		return result;
	}

	public boolean isAudio()
	{
		boolean result = false;
		synchronized(stream.getStreamLock())
		{
			result = (this.trackType == 8);
		}
		return result;
	}

	public boolean isVideo()
	{
		boolean result = false;
		synchronized(stream.getStreamLock())
		{
			result = (this.trackType == 9);
		}
		return result;
	}

	public int getTrackType()
	{
		int result = 0;
		synchronized(stream.getStreamLock())
		{
			result = this.trackType;
		}
		return (result);
	}

	public void setTrackType(int trackType)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	/**
	 * Returns a snapshot copy of the keys, so callers can iterate it without holding the stream
	 * lock.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> result = new ArrayList<String>();
		synchronized(stream.getStreamLock())
		{
			result.addAll(trackInfo.keySet());
		}
		return result;
	}

	public void addTrackInfo(String name, String value)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackInfo.put(name, value);
		}
	}

	public String getTrackInfo(String name)
	{
		String result = null;
		synchronized(stream.getStreamLock())
		{
			result = this.trackInfo.get(name); 
		}
		return result;
	}
	
	/**
	 * Returns -1 until a media stream is attached to the RTP stream.
	 */
	public int getVideoCodecId()
	{
		int codecId = -1;
		
		IMediaStream stream = this.stream.getStream();
		if(stream != null)
		{
			codecId = stream.getPublishVideoCodecId();
		}
		
		return codecId;
	}

	public int getAudioCodecId()
	{
		int codecId = -1;
		
		IMediaStream stream = this.stream.getStream();
		if(stream != null)
		{
			codecId = stream.getPublishAudioCodecId();
		}
		
		return codecId;
	}
		
	/**
	 * Parses the stored codec config with the published video codec id and copies all four
	 * dimensions. Nothing changes for a non-video track, a missing config or an unparsable one.
	 * Callers already hold the stream lock; Java monitors are reentrant, so taking it again here
	 * does not block.
	 */
	private final void updateVideoDimensions()
	{
		if(isVideo())
		{
			byte[] codecConfig = this.codecConfig;
			if(codecConfig == null)
				return;
			ICodecConfigInfoVideo videoInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
			if(videoInfo != null)
			{
				synchronized (stream.getStreamLock())
				{
					this.frameWidth = videoInfo.getFrameWidth();
					this.frameHeight = videoInfo.getFrameHeight();
					this.displayWidth = videoInfo.getDisplayWidth();
					this.displayHeight = videoInfo.getDisplayHeight();
				}
			}
		}		
	}
	
	/**
	 * Each call parses again while the display width is 0 or less. If the display width stays
	 * unknown, the frame width is returned instead: a parse giving frame 1280 and display 0
	 * returns 1280.
	 */
	public int getDisplayWidth()
	{
		int result = 0;
		synchronized(stream.getStreamLock())
		{
			if(this.displayWidth <= 0)
			{
				updateVideoDimensions();
			}
			if(this.displayWidth > 0)
				result = this.displayWidth;
			else
				result = this.frameWidth;
		}
		
		return result;
	}

	/**
	 * The parse is retried on every call while the frame width is 0 or less.
	 */
	public int getFrameWidth()
	{
		int result = 0;
		synchronized(stream.getStreamLock())
		{
			if(this.frameWidth <= 0)
			{
				updateVideoDimensions();
			}
			result = this.frameWidth;
		}

		return result;
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}

	public void setDisplayWidth(int displayWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}
	
	/**
	 * Same fallback as getDisplayWidth, applied to heights.
	 */
	public int getDisplayHeight()
	{
		int result = 0;
		synchronized(stream.getStreamLock())
		{
			if(this.displayHeight <= 0)
			{
				updateVideoDimensions();
			}
			if(this.displayHeight > 0)
				result = this.displayHeight;
			else
				result = this.frameHeight;
		}
		return result;
	}

	public int getFrameHeight()
	{
		int result = 0;
		synchronized(stream.getStreamLock())
		{
			if(this.frameHeight <= 0)
			{
				updateVideoDimensions();
			}
			result = this.frameHeight;
		}
		return result;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}

	public void setFrameHeight(int frameHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}

	public boolean isCodecConfig()
	{
		boolean result = false;
		synchronized(stream.getStreamLock())
		{
			result = (this.codecConfig != null);
		}
		return result;
	}

	public byte[] getSPS()
	{
		byte[] result = null;
		synchronized(stream.getStreamLock())
		{
			result = this.sps;
		}
		return result;
	}

	public List<byte[]> getPPS()
	{
		List<byte[]> result = null;
		synchronized(stream.getStreamLock())
		{
			result = this.pps;
		}
		return result;
	}

	public byte[] getCodecConfig()
	{
		byte[] result = null;
		synchronized(stream.getStreamLock())
		{
			result = this.codecConfig;
		}
		return result;
	}

	/**
	 * Replaces the config and derives SPS and PPS again by splitting it as an AVC configuration
	 * record. Passing null, or a config the split cannot read, leaves both SPS and PPS null.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			this.pps = null;
			this.sps = null;
			if(this.codecConfig != null)
			{
				H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if(codecConfigParts != null)
				{
					this.pps = codecConfigParts.ppss;
					this.sps = codecConfigParts.sps;
				}
			}
		}
	}
	
	/**
	 * Hex-decodes one track-info value; the result is null when that key is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] config = null;
		String data = getTrackInfo(JSON.insert("", 20 + 111));
		if(data != null)
		{
			config = BufferUtils.decodeHexString(data);
		}
		return config;
	}

	/**
	 * Hex-decodes a track-info value unless the stream is set to ignore it; a decode failure gives
	 * null. A valid value has three bytes, with byte 0 the profile idc and byte 2 the level idc:
	 * 42 00 1E gives profile 66 and level 30.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelId = null;
		String data = getTrackInfo(JSON.insert("", 119 + 35));
		boolean isRTPIgnoreProfileLevelId = false;
		RTPStream stream = getStream();
		if(stream != null)
			isRTPIgnoreProfileLevelId = stream.isRTPIgnoreProfileLevelId();
		if(!isRTPIgnoreProfileLevelId && data != null)
		{
			try
			{
				profileLevelId = BufferUtils.decodeHexString(data.replace("", "").replace("", ""));
			}
			catch(Exception e)
			{
				profileLevelId = null;
			}

			// check the bytes
			if(profileLevelId != null && this.profileLevelIdChecked)
			{
				// The flag is cleared before checking, so the warnings appear at most once per
				// track even if later values differ.
				this.profileLevelIdChecked = false;
				if(profileLevelId.length == 3)
				{
					int profileIDC = (profileLevelId[0] & 0xff);
					int levelIDC = (profileLevelId[2] & 0xff);
				
					boolean validProfileIDC = H264Utils.isValidProfile(profileIDC);
					boolean validLevelIDC = H264Utils.isValidLevel(levelIDC);
					
					if(!validProfileIDC)
					{
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.insert("", 8 - 58) + profileIDC + Base64.concat(1493 / 242, "") + BufferUtils.encodeHexString(profileLevelId));
					}
					if(!validLevelIDC)
					{
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.concat(214 / 46, "") + levelIDC + Base64.concat(613 / 186, "") + BufferUtils.encodeHexString(profileLevelId));
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.insert("", 960 / 148) + BufferUtils.encodeHexString(profileLevelId));
				}
			}
		}

		return profileLevelId;
	}
	
	/**
	 * Fills codecConfig, and for video SPS and PPS, from the track-info strings, then reads the
	 * host, TTL and address count from the connection data. Video builds an H.264 config from
	 * base64 parameter sets. Audio takes a base64 config when the stream type matches, then lets a
	 * hex config override it.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfig = null;
		byte[] sps = null;
		List<byte[]> pps = null;
		if(isVideo())
		{
			if(codecConfig == null)
			{
				String strSPS = getTrackInfo(Base64.concat(49 * 61, ""));
				// The stream can turn off use of signalled parameter sets; the track then builds
				// no config from them.
				if(stream.isRTPIgnoreSPropParameterSets())
				{
					strSPS = null;
				}
				if(strSPS != null)
				{
					int numPPS = 0;
					String[] arrSPS = strSPS.split(JSON.insert("", 7 * 23));
					for(int i=0; i<arrSPS.length; i++)
					{
						if(arrSPS[i].trim().length() > 0)
						{
							byte[] data = Base64.decode(arrSPS[i].trim());
							if(data != null)
							{
								// The low five bits of the first byte give the NAL unit type: 0x67
								// gives 7, an SPS, where the last one seen wins; 0x68 gives 8, a
								// PPS, and every PPS is kept.
								int type = (data[0] & 0x1f);
								switch(type)
								{
									case 7:
										sps = data;
										break;
									case 8:
										if(pps == null)
											pps = new ArrayList<byte[]>();
										pps.add(data);
										numPPS++;
										break;
								}
							}
						}
					}
					
					// Both an SPS and at least one PPS are needed to build the config, and the
					// profile-level-id bytes are passed in as well.
					if(sps != null && numPPS > 0)
					{
						try
						{
							codecConfig = RTPUtils.formatH264CodecConfig(sps, pps, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.insert("", 72 + 105), e);
						}
					}
					else
					{
						if(sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.insert("", 545 / 103));
						if(pps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.insert("", 24 - 8));
						else if(pps.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.concat(21 * 35, ""));
					}
				}
			}
		}
		else if(isAudio())
		{
			String streamType = getTrackInfo(JSON.insert("", 71 + 59));
			if(streamType != null && streamType.equalsIgnoreCase(Base64.concat(-16 - 34, "")))
			{
				String strCodecConfig = getTrackInfo(JSON.insert("", 884 / 140));
				if(strCodecConfig != null)
				{
					codecConfig = Base64.decode(strCodecConfig);
				}
			}
			// a hex encoded config, when present, takes precedence
			String strCodecConfig = getTrackInfo(JSON.insert("", 29 * 13));
			if(strCodecConfig != null)
			{
				codecConfig = BufferUtils.decodeHexString(strCodecConfig);
			}
		}

		// A config set earlier survives when nothing was parsed this time.
		if(codecConfig != null)
			this.codecConfig = codecConfig;
		
		// For video, SPS and PPS are overwritten even when null, which clears values that
		// setCodecConfig stored earlier.
		if(isVideo())
		{
			// video only
			this.sps = sps;
			this.pps = pps;
		}
		
		// Track-level connection data wins over the stream-level value. The third field holds the
		// address, whose sub-fields give host, TTL and address count in that order.
		String trackAddress = getTrackInfo(JSON.insert("", 47 + 31));
		if(trackAddress == null)
			trackAddress = getStream().getStreamInfo(JSON.insert("", 849 / 198));
		if(trackAddress != null)
		{
			String[] arrTrackAddress = trackAddress.split(Base64.concat(82 - 23, ""));
			if(arrTrackAddress.length >= 3)
			{
				String addressString = arrTrackAddress[2];
				if(addressString.indexOf("") >= 0)
				{
					String[] addressData = addressString.split("");
					if(addressData.length > 0)
					{
						host = addressData[0];
					}
					if(addressData.length > 1)
					{
						int ttl = -1;
						try
						{
							ttl = Integer.parseInt(addressData[1]);
						}
						catch (Exception e)
						{
						}
						// A negative or unparsable TTL keeps the current value, which is 63 by
						// default, for both RTP and RTCP.
						if(ttl >= 0)
						{
							this.rtpTTL = ttl;
							this.rtcpTTL = ttl;
						}
					}
					if(addressData.length > 2)
					{
						int addressCount = -1;
						try
						{
							addressCount = Integer.parseInt(addressData[2]);
						}
						catch (Exception e)
						{
						}
						// The address count follows the same rule and is also applied to both
						// ports.
						if(addressCount >= 0)
						{
							this.rtpAddressCount = addressCount;
							this.rtcpAddressCount = addressCount;
						}
					}
				}
				else
				{
					host = addressString;
				}
			}
		}
	}
	
	/**
	 * The out-port accessors synchronize on the track itself, not on the stream lock.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return this.rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return this.rtcpOutPortNum;
	}
	
	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}
	
	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	
	/**
	 * Returns null when no vhost is attached; bind, unbind and addPorts use the result without
	 * checking for null.
	 */
	public RTPContext getRTPContext()
	{
		RTPContext result = null;
		IVHost vhost = stream.getVHost();
		if(vhost != null)
		{
			result = vhost.getRTPContext();
		}
		return result;
	}	
	
	/**
	 * Passes the wrapping setting to the packetizer, then opens ports unless a matched destination
	 * or interleaving carries the packets. Publishing checks the bind address for multicast;
	 * playing checks the out host. For unicast with no in port yet, a pair is reserved with RTCP
	 * one above RTP: 6970 gives 6971. mode is 1 when publishing and 2 when playing.
	 */
	public void bind()
	{		
		IRTPPacketizer packetizer = getRTPPacketizer();
		if(packetizer != null)
			packetizer.setRTPWrapped(this.rtpWrapped);
			
		if(!this.destinationMatched && !this.interleaved)
		{
		
			String bindAddress = getBindAddress();
			
			String host = getOutHost();
			if(host == null)
			{
				host = getRTPStream().getOutHost();
			}
			
			boolean isMulticast = false;
			if(getRTPStream().isModePublish())
				isMulticast = NetworkUtils.isAddressMulticast(bindAddress);
			else
				isMulticast = NetworkUtils.isAddressMulticast(host);
			
			if(!isMulticast)
			{
				if(this.rtpInPortNum < 0)
				{
					this.rtpInPortNum = getRTPContext().acquireUDPPortPair();
					this.rtcpInPortNum = this.rtpInPortNum + 1;
				}
			}
			int mode = 0;
			if(getRTPStream().isModePublish())
				mode = 1;
			else
				mode = 2;
			
			// Ports are created once and reused. Every bind sets their handler, TTL and address
			// count again before binding.
			if(this.rtpPort == null)
			{
				this.rtpPort = new RTPPort(bindAddress, this.rtpInPortNum, host, this.rtpOutPortNum, isMulticast);
				this.rtpPort.setTrack(this);
			}
			if(this.rtpPort != null)
			{
				this.rtpPort.setHandler(this.rtpMessageHandler);
				this.rtpPort.setTTL(this.rtpTTL);
				this.rtpPort.setAddressCount(this.rtpAddressCount);
				this.rtpPort.bind(mode);
			}
		
			// The RTCP port is opened only while RTCP is enabled; a single-port transport turns it
			// off.
			if(this.isRTCP())
			{
				if(this.rtcpPort == null)
				{
					this.rtcpPort = new RTPPort(bindAddress, this.rtcpInPortNum, host, this.rtcpOutPortNum, isMulticast);
					this.rtcpPort.setTrack(this);
				}
				if(this.rtcpPort != null)
				{
					this.rtcpPort.setHandler(this.rtcpMessageHandler);
					this.rtcpPort.setTTL(this.rtcpTTL);
					this.rtcpPort.setAddressCount(this.rtcpAddressCount);
					this.rtcpPort.bind(mode);
				}
			}
		}
		
		// Re-enables one error log per channel for the new binding.
		this.rtpErrorLogged = true;
		this.rtcpErrorLogged = true;
	}
	
	/**
	 * Shuts down both ports, releases the reserved in ports and resets them to -1, so a later
	 * addPorts or bind reserves fresh ones.
	 */
	public void unbind()
	{
		if(this.rtpPort != null)
		{
			this.rtpPort.shutdown();
		}
		this.rtpPort = null;

		if(this.rtcpPort != null)
		{
			this.rtcpPort.shutdown();
		}
		this.rtcpPort = null;
		
		if(this.rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			// An even RTP number with RTCP directly above it is released as a single pair; any
			// other combination releases each number separately.
			if(this.rtpInPortNum % 2 == 0 && this.rtpInPortNum+1 == this.rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(this.rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(this.rtpInPortNum);
				rtpContext.releaseUDPPortPair(this.rtcpInPortNum);
			}
		}
		this.rtpInPortNum = -1;
		this.rtcpInPortNum = -1;
	}
	
	/**
	 * Unbinds first so no more packets arrive, then shuts down and drops the depacketizer.
	 */
	public void shutdown(final RTPRequestStatus requestStatus)
	{
		unbind();
		if(this.dePacketizer != null)
			this.dePacketizer.shutdown(this);
		this.dePacketizer = null;
	}

	/**
	 * For a unicast track on an RTSP stream, returns the stream's RTSP bind IP; otherwise returns
	 * the track host, which falls back to the stream host.
	 */
	private final String getBindAddress()
	{
		boolean isRTSPMulticast = false;
		String rtspHandlerAddress = null;

		String trackAddress = getHost();
		
		if(trackAddress != null && trackAddress.length() > 0)
		{
			isRTSPMulticast = NetworkUtils.isAddressMulticast(trackAddress);
		}
		
		if(!isRTSPMulticast && stream.isRTSP())
		{
			rtspHandlerAddress = stream.getRTSPBindIpAddress();
		}
		else
		{
			rtspHandlerAddress = getHost();
		}
		
		String bindAddress = null;
		
		bindAddress = rtspHandlerAddress;
		
		return bindAddress;
	}

	/**
	 * Does nothing if either in port is already positive. A value of 0 counts as unassigned, which
	 * setup uses to force a new pair.
	 */
	public void addPorts()
	{
		if(this.rtpInPortNum > 0 || this.rtcpInPortNum > 0)
			return;
		
		this.rtpInPortNum = getRTPContext().acquireUDPPortPair();
		this.rtcpInPortNum = this.rtpInPortNum + 1;		
	}

	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}

	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}
	
	public int getRTPInPortNum()
	{
		return this.rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return this.rtcpInPortNum;
	}
	
	public RTPPort getRTPPort()
	{
		return this.rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return this.rtcpPort;
	}
	
	/**
	 * In interleaved mode, the out-port fields hold channel numbers, so the session can route
	 * incoming frames on those channels to this track's handlers.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if(this.interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(this.rtpOutPortNum, this.rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(this.rtcpOutPortNum, this.rtcpMessageHandler);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}
	
	/**
	 * record and play do the same thing: bind unless only a rebind was asked for.
	 */
	public void record(RTPRequestStatus requestStatus, boolean rebindonly)
	{
		if(!rebindonly)
			bind();
	}
	
	public void play(RTPRequestStatus requestStatus, boolean rebindonly)
	{
		if(!rebindonly)
			bind();
	}

	public void pause(RTPRequestStatus requestStatus)
	{
	}
	
	public int getTimescale()
	{
		int result = 0;
		synchronized(stream.getStreamLock())
		{
			result = this.timescale;
		}
		return result;
	}

	public void setTimescale(int timescale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}
	
	public int getChannelCount()
	{
		int result = 0;
		synchronized(stream.getStreamLock())
		{
			result = this.channelCount;
		}
		return result;
	}

	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}
	
	public String getSampleType()
	{
		String result = null;
		synchronized(stream.getStreamLock())
		{
			result = this.sampleType;
		}
		return result;
	}

	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return this.stream;
	}
	
	/**
	 * Drops the port references without shutting them down or releasing their numbers, so a later
	 * unbind has no ports to close.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			this.rtpPort = null;
			this.rtcpPort = null;
		}
	}
	
	/**
	 * Parses the transport header after the stream picks its best match. The first part is the
	 * transport name; later parts set multicast or unicast, client ports, TTL or interleave
	 * channels. Under the stream lock, it then creates and starts a depacketizer when publishing,
	 * or matches a preset destination when playing, and finally reserves unicast in ports.
	 */
	public void setup(RTPRequestStatus requestStatus, String transport)
	{
		try
		{
			String transportName = null;
			boolean isMulticastTransport = false;
			
			if(transport != null)
			{
				RTPStream rtpStream = getRTPStream();
				// find supported transport and parse port numbers
				transport = rtpStream.transportFindBestMatch(transport);
				String[] arrParts = transport.split(JSON.insert("", -10 - -63));
				for (int i = 0; i < arrParts.length; i++)
				{
					String part = arrParts[i].trim();
					if (part.length() > 0)
					{
						if (i == 0)
							transportName = part;
						// These two branches only record whether multicast was requested, which is
						// compared with a preset destination further down.
						if (part.startsWith(Base64.concat(839 / 144, "")))
						{
							isMulticastTransport = true;
						}
						else if (part.startsWith(Base64.concat(318 / 51, "")))
						{
							isMulticastTransport = false;
						}
						else if (part.startsWith(JSON.insert("", -34 - 20)))
						{
							int n = part.indexOf("");
							if (n >= 0)
								part = part.substring(0, n);
							int p = part.indexOf("");
							if (p < 0)
								p = part.indexOf("");
							// Two numbers set the RTP and RTCP out ports, so 5000 and 5001 give
							// RTP 5000 and RTCP 5001. A single number sets RTP and turns RTCP off.
							// Unparsable numbers leave the current values.
							if (p >= 0)
							{
								String portNums = part.substring(p + 1);
								String[] arrPortNums = portNums.split(JSON.insert("", 21 - 43));
								if(arrPortNums.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(arrPortNums[0]);
										rtcpOutPortNum = Integer.parseInt(arrPortNums[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if(arrPortNums.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(arrPortNums[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else if (part.startsWith(JSON.insert("", 8 - 52)))
						{
							int p = part.indexOf("");
							if (p >= 0)
							{
								String ttl = part.substring(p + 1);
								int ttlInt = -1;
								try
								{
									ttlInt = Integer.parseInt(ttl);
								}
								catch (Exception e)
								{
								}
								// Only a positive TTL is taken, and it applies to both RTP and
								// RTCP.
								if (ttlInt > 0)
								{
									this.rtpTTL = ttlInt;
									this.rtcpTTL = ttlInt;
								}
							}
						}						
						else if(part.startsWith(Base64.concat(29 * 15, "zzaset|{myy#")))
						{
							// Marks the track interleaved, then reads channel numbers into the
							// out-port fields using the same one-or-two number rule as client
							// ports.
							interleaved = true;
							int p = part.indexOf("");
							if (p < 0)
								p = part.indexOf("");
							if (p >= 0)
							{
								String portNums = part.substring(p + 1);
								String[] arrPortNums = portNums.split(JSON.insert("", 19 * 61));
								if(arrPortNums.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(arrPortNums[0]);
										rtcpOutPortNum = Integer.parseInt(arrPortNums[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if(arrPortNums.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(arrPortNums[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}
				}
			}
			
			RTPContext rtpContext = getRTPStream().getRTPContext();
			try
			{
				synchronized(stream.getStreamLock())
				{
					if(getRTPStream().isModePublish())
					{
						// get the dePacketizer
						RTPDePacketizerItem item = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);	

						IApplicationInstance appInstance = null;
						appInstance = getRTPStream().getAppInstance();

						if(getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							String rtspHandlerAddress = getBindAddress();
							boolean isRTSPMulticast = false;
							if(rtspHandlerAddress != null)
								isRTSPMulticast = NetworkUtils.isAddressMulticast(rtspHandlerAddress);	
							// Interleaved transports and multicast bind addresses do not wait for
							// the first end.
							this.setWaitForFirstEnd(isInterleaved() || isRTSPMulticast ? false : true);
						}
						// A missing depacketizer item leaves dePacketizer null, so incoming
						// packets are only counted.
						if(item != null)
						{
							this.dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, item, appInstance);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.concat(13 * 57, "") + getSampleType() + "");
						}
						if(this.dePacketizer != null)
							this.dePacketizer.startup(this);
					}
					else if(transportName != null)
					{
						RTPStream rtpStream = getRTPStream();
						RTPDestination destination = rtpStream.getRTPDestination();
						if(destination != null)
						{
							// drop a destination whose multicast mode differs from the requested transport
							if(isMulticastTransport != destination.isMulticast())
							{
								rtpStream.setRTPDestination(null);
							}
							else
							{
								this.destinationMatched = true;
								if(destination.isMulticast())
								{
									getRTPPort().setTTL(destination.getTTL());
									getRTCPPort().setTTL(destination.getTTL());
								}
							}
						}
						
						if(!this.destinationMatched)
						{
							// For MPEG-TS output, the transport name decides whether packets are
							// wrapped in RTP.
							if(rtpStream.isMPEGTSOut())
							{
								if(transportName.startsWith(Base64.concat(39 * 29, "")))
								{
									this.rtpWrapped = false;
								}
								else if(transportName.startsWith(JSON.insert("", 16 + 49)))
								{
									this.rtpWrapped = true;
								}
							}
							
							// When the transport name asks for interleaving but no channels were
							// given, the stream assigns channel N, with RTCP on N plus 1, and the
							// track is marked auto-interleaved.
							if(transportName.endsWith(Base64.concat(47 * 55, "")))
							{
								if(!this.interleaved)
								{
									int rtpPortNum = getRTPStream().getAutoAllocateInterleavePorts();
									this.interleaved = true;
									this.autoInterleave = true;
									this.rtpOutPortNum = rtpPortNum;
									this.rtcpOutPortNum = rtpPortNum + 1;
								}
							}
						}
					}
				
					if(!this.destinationMatched && !this.interleaved)
					{
						boolean isRTSPMulticast = false;
						String trackAddress = getHost();
	
						if(trackAddress != null && trackAddress.length() > 0)
						{
							isRTSPMulticast = NetworkUtils.isAddressMulticast(trackAddress);
						}
						
						// A unicast RTSP stream that does not keep SDP ports clears its in ports
						// to 0, so addPorts below reserves a new pair.
						if(!isRTSPMulticast && stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts())
						{
							this.rtpInPortNum = 0;
							this.rtcpInPortNum = 0;
						}
						
						addPorts();
					}
				}
			}
			catch(Exception e)
			{
				// failures while setting up the track are ignored
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 689 / 131), e);
		}		
	}
	
	public String getAnnounceData()
	{
		return this.announceData;
	}

	public void setAnnounceData(String m)
	{
		this.announceData = m;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer result = null;
		synchronized(stream.getStreamLock())
		{
			result = this.dePacketizer;
		}
		return result;
	}

	public String getRTPDePacketizerName()
	{
		String result = null;
		synchronized(stream.getStreamLock())
		{
			result = this.dePacketizerName;
		}
		return result;
	}

	public void setRTPDePacketizerName(String dePacketizerName)
	{
		this.dePacketizerName = dePacketizerName;
	}
	
	/**
	 * Uses an explicitly set depacketizer name first, otherwise asks the context to choose one for
	 * this track. If none is found, the request gets RTSP status 461, Unsupported Transport.
	 */
	public void announce(RTPRequestStatus requestStatus)
	{
		try
		{
			if(this.dePacketizerName == null)
			{
				RTPContext rtpContext = getRTPStream().getRTPContext();
				this.dePacketizerName = rtpContext.getDePacketizerName(this);
			}
			
			if(this.dePacketizerName == null)
			{
				RTSPStatics.setStatus(requestStatus, 461, JSON.insert("", 3 * 35));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.insert("", 108 + 67), e);
		}
	}
	
	/**
	 * Builds the transport reply from the stream's best match. For a matched destination it adds
	 * the destination's host, port, port plus one and TTL. With auto-interleave it adds the
	 * channels; for plain unicast, the server address and in ports. Interleaved tracks with
	 * client-chosen channels get only the best match.
	 */
	public String getTransportStr(String transport)
	{
		String result = null;
		
		RTPStream rtpStream = getRTPStream();
		result = rtpStream.transportFindBestMatch(transport);
		
		String ssrc = "";
		// In mode 1 the SSRC is appended as eight zero-padded uppercase hex digits: 0x1A2B becomes
		// 00001A2B.
		if(rtpStream.getMode() == 1)
		{
			String ssrcHex = Long.toHexString(getSSRC());
			while(ssrcHex.length() < 8)
				ssrcHex = "0" + ssrcHex;
			ssrcHex = ssrcHex.toUpperCase();
			ssrc = Base64.concat(7 + 17, "") + ssrcHex;
		}
		
		if(this.destinationMatched)
		{
			RTPDestination destination = rtpStream.getRTPDestination();
			if(destination != null)
			{
				String host = null;
				int port = 0;
				// A whole-stream destination uses one host and port; otherwise the video or audio
				// entry is chosen by track type. Port 5004 is reported with 5005 even when RTCP is
				// off.
				if(destination.isStream())
				{
					host = destination.getHost();
					port = destination.getStreamPort();
				}
				else
				{
					if(this.isVideo())
					{
						host = destination.getVideoHost();
						port = destination.getVideoPort();
					}
					else
					{
						host = destination.getAudioHost();
						port = destination.getAudioPort();
					}
				}
				
				result += JSON.insert("", -32 - -18) + host + Base64.concat(93 + 69, "") + port + "" + (port + 1) + JSON.insert("", 1110 / 230) + destination.getTTL() + ssrc;
			}
		}
		else if(this.autoInterleave)
		{
			result += Base64.concat(31 * 7, "") + this.rtpOutPortNum + (isRTCP() ? "" + this.rtcpOutPortNum : "") + ssrc;
		}
		else if(!this.interleaved)
		{
			// Falls back to the track host when the stream has no connection IP, or when the IP
			// equals one fixed string.
			String serverAddress = getStream().getRTSPConnectionIpAddress();
			if(serverAddress == null)
				serverAddress = getHost();
			else if(serverAddress.equals(Base64.concat(60 + 84, "")))
				serverAddress = getHost();
			result += JSON.insert("", 35 * 15) + serverAddress + Base64.concat(248 / 52, "") + getRTPInPortNum() + (isRTCP() ? "" + getRTCPInPortNum() : "") + ssrc;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.insert("", 115 / 34) + result);
		
		return result;
	}
	
	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		boolean result = false;
		synchronized(stream.getStreamLock())
		{
			result = this.interleaved;
		}
		return result;
	}
	
	public int getSamplesPerFrame()
	{
		return this.samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return this.waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}
	
	public void checkSendMetadata(long timecode)
	{
		stream.checkSendMetadata(timecode, this);
	}

	public long getSSRC()
	{
		return this.ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return this.maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return this.rtpPacketizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return this.rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return this.mMapType;
	}

	public void setMMapType(int mMapType)
	{
		this.mMapType = mMapType;
	}

	/**
	 * A positive MPEG-TS bitrate set on the stream for this track's media type takes priority;
	 * otherwise the stored value is returned, which is -1 until set.
	 */
	public int getBitrate()
	{
		int defaultBitrate = this.bitrate;
	
		RTPStream rtpStream = getRTPStream();
		if(rtpStream != null)
		{
			if(isAudio())
			{
				int audioBitrate = rtpStream.getMPEGTSAudioBitrate();
				if(audioBitrate > 0)
					defaultBitrate = audioBitrate;
			}
			else if(isVideo())
			{
				int videoBitrate = rtpStream.getMPEGTSVideoBitrate();
				if(videoBitrate > 0)
					defaultBitrate = videoBitrate;
			}
		}
		return defaultBitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Uses the stream's out host, not the track-level outHost, and stays null until the out port
	 * is positive.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if(this.rtpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int portNum = getRTPOutPortNum();
			if(portNum > 0)
				this.rtpOutAddress = new InetSocketAddress(host, portNum);
		}
		return this.rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress()
	{
		if(this.rtcpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int portNum = getRTCPOutPortNum();
			if(portNum > 0)
				this.rtcpOutAddress = new InetSocketAddress(host, portNum);
		}
		return this.rtcpOutAddress;
	}

	/**
	 * Interleaved packets are framed as a 0x24 byte, the channel byte and a two-byte length, then
	 * written to the RTSP output stream; other packets go through the RTP port as UDP. The
	 * counters grow by the full length even when the write fails or no address exists.
	 */
	public void sendRTPMessage(OutputStream sw, byte[] buffer, int offset, int length)
	{
		if(this.interleaved)
		{
			try
			{
				byte[] bytes = new byte[4];
				bytes[0] = 0x24;
				// Only the low seven bits of the channel are kept, so channel 130 would go out as
				// 2.
				bytes[1] = (byte)(this.rtpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(length, bytes, 2, 2);
				sw.write(bytes, 0, bytes.length);
				sw.write(buffer, offset, length);
			}
			catch(Exception e)
			{
				if(this.rtpErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.concat(35 - -63, ""), e);
				this.rtpErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress addressOut = getRTPOutAddress();
			if(addressOut != null)
				getRTPPort().sendResponse(buffer, offset, length, addressOut);
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);

		IMediaStream stream = this.stream.getStream();
		if(stream != null)
		{
			stream.getMediaIOPerformance().incrementMessagesOut(length, 1);
		}
	}

	/**
	 * Same framing as sendRTPMessage, but on the RTCP channel. It returns the bytes written only
	 * on the interleaved path: a 100-byte report gives 104. UDP sends and failed writes return 0.
	 */
	public int sendRCTPMessage(OutputStream sw, byte[] buffer, int offset, int length)
	{
		int sentBytes = 0;
		if(this.interleaved)
		{
			try
			{
				byte[] bytes = new byte[4];
				bytes[0] = 0x24;
				bytes[1] = (byte)(this.rtcpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(length, bytes, 2, 2);
				sw.write(bytes, 0, bytes.length);
				sw.write(buffer, offset, length);
				sentBytes += bytes.length + length;
			}
			catch(Exception e)
			{
				if(this.rtcpErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.concat(32 + 40, ""), e);
				this.rtcpErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress addressOut = getRTCPOutAddress();
			if(addressOut != null)
				getRTCPPort().sendResponse(buffer, offset, length, addressOut);
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);

		IMediaStream stream = this.stream.getStream();
		if(stream != null)
		{
			stream.getMediaIOPerformance().incrementMessagesOut(length, 1);
		}
		
		return sentBytes;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return this.rtpMessageHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return this.rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return this.rtcp;
	}
	
	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}
	
	public boolean isRTPWrapped()
	{
		return this.rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	/**
	 * Does nothing until the RTP stream has a media stream attached; the audio setter below
	 * follows the same rule.
	 */
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if(rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if(stream != null)
			{
				stream.setPublishVideoCodecId(codecId);
			}
		}
	}

	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if(rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if(stream != null)
			{
				stream.setPublishAudioCodecId(codecId);
			}
		}
	}	

	public int getRTPTTL()
	{
		return this.rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return this.rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return this.rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}

	public long getRTPInfoSeq()
	{
		return this.rtpInfoSeq;
	}

	public void setRTPInfoSeq(long rtpInfoSeq)
	{
		this.rtpInfoSeq = rtpInfoSeq;
	}

	public long getRTPInfoNTPTime()
	{
		return this.rtpInfoNTPTime;
	}

	public void setRTPInfoNTPTime(long rtpInfoNTPTime)
	{
		this.rtpInfoNTPTime = rtpInfoNTPTime;
	}
	
}
