/*
 * Turns chunked live audio, video and data messages into whole AMFPackets, adjusts them, and
 * publishes them in batches to a packet list that play streams read. Each add*Data call appends a
 * chunk to the packet being assembled for that type. When the packet is complete it is
 * timestamped, queued in pendingPackets or the sorter, and handed through newPacket to the
 * packetizer, transcoder and DVR runners; checkFlush then decides whether to publish. Codec config
 * packets are kept in timecode-keyed maps so later frames can look up the config in force. Runners
 * are created lazily, and calls made before the stream has a name are queued and replayed in
 * order. init must run before any data arrives.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Default for sortBufferSize, which flushPackets passes to the sorter together with the flush
	 * time when packet sorting is enabled.
	 */
	public static final int DEFAULT_SORTBUFFERSIZE = 250;
	public static final boolean DEFAULT_SORTPACKETS = false;
	
	/**
	 * Baselines for timecode debug logging. For each type, the first 30 packets keep overwriting
	 * the start time and start timecode. After that, each packet logs expected arrival (start time
	 * + elapsed timecode) minus actual arrival. For example, a start at 1000 ms with timecode 0
	 * and a packet with timecode 500 arriving at 1600 ms gives a delay of -100.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartTime = -1;
		long videoStartTC = -1;
		int videoCount = 0;
		
		long audioStartTime = -1;
		long audioStartTC = -1;
		int audioCount = 0;

		long dataStartTime = -1;
		long dataStartTC = -1;
		int dataCount = 0;
		
		/**
		 * Despite its name, this holds the wall-clock time of the previous flush; flushPackets
		 * uses it to log the interval between flushes.
		 */
		long lastFlushTC = -1;
	}

	/**
	 * One deferred runner call. flushDelayedCalls dispatches the type: 1 metadata, 2 packet, 3
	 * timecode reset, 4 close, 5 shutdown. Only the fields that type needs are filled in.
	 */
	private class PacketizerDelayHolder
	{
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}
		
		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean isWrapped)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.isWrapped = isWrapped;
		}

		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean isWrapped = false;
	};
	
	private IMediaStream stream = null;
	/**
	 * Completed packets waiting for the next flush when sorting is off; flushPackets appends them
	 * to the published list and clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest keyframe queued since the last flush; on flush it becomes lastKeyFrameRef and this
	 * field is cleared.
	 */
	private AMFPacket pendingKeyFrame = null;
	
	/**
	 * Packets currently being assembled, one per type. Each is null between messages, created by
	 * its ensure*Packet method, and set back to null once the message is complete.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Counts every accepted packet of any type. It becomes the packet seq when sorting is off and
	 * drives the periodic max-timecode refresh. listSeq numbers the packets as they leave the
	 * sorter.
	 */
	private long packetSeq = 0;
	private long listSeq = 0;

	/**
	 * Window in milliseconds that trim keeps, measured back from the newest packet's absolute
	 * timecode.
	 */
	private int maxLatency = 8 * 1000;
	/**
	 * Together with maxLatency, caps the list length after a deep trim: 200 * 8000 / 1000 = 1600
	 * packets.
	 */
	private int maxPacketsPerSecond = 200;
	
	/**
	 * Source value given to every new AMFPacket. The two delays are milliseconds added to incoming
	 * audio or video timecodes before any other use.
	 */
	private int src = 0;
	private int audioDelay = 0;
	private int videoDelay = 0;

	/**
	 * Absolute timecode of the last accepted packet per type, or -1 before any; used to compute
	 * each packet's delta.
	 */
	private long lastRecvAudioTC = -1;
	private long lastRecvVideoTC = -1;
	private long lastRecvDataTC = -1;
	
	/**
	 * Copies of the lastFlush values, taken whenever getPlayPackets is called.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	
	/**
	 * The lastRecv values captured at the most recent flush.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	private boolean threadedNotifyEnabled = false;
	private ThreadPool threadPool = null;
	
	private boolean sortPackets = DEFAULT_SORTPACKETS;
	private int sortBufferSize = DEFAULT_SORTBUFFERSIZE;
	private LiveReceiverPacketSorter sorter = null;
	
	/**
	 * Milliseconds of timecode advance, or of wall-clock time, after which an unforced checkFlush
	 * publishes.
	 */
	private int flushInterval = 50; 
	/**
	 * timecodeMax is the highest timecode seen by unforced checks. lastFlushTC and lastFlushRTTime
	 * hold the timecode and receive time at the last interval-triggered flush.
	 */
	private long timecodeMax = -1;
	private long lastFlushTC = -1;
	private long lastReceiveTime = -1;
	private long lastFlushRTTime = -1;

	private boolean debugLogging = false;

	/**
	 * Wall-clock time and timecodeMax at the first flush; they form the baseline for
	 * timecodeOffset.
	 */
	private long flushTCBase = -1;
	private long flushTimeBase = -1;
	
	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;
	
	private boolean timecodeDebugEnabled = false;
	/**
	 * Wall-clock time elapsed minus stream time elapsed since the first flush; recomputed on every
	 * flush.
	 */
	private long timecodeOffset = 0;
	/**
	 * trimCount counts consecutive trims that removed nothing from the front of the list; a count
	 * of 3 triggers a deeper trim. trimmed records that a front trim has happened.
	 */
	private int trimCount = 0;
	private boolean trimmed = false;
	
	/**
	 * Latest timecode and the packetSeq at which it was recorded; getMaxTimecode reads the
	 * timecode from other threads.
	 */
	private AtomicLong maxTimecodeRef = new AtomicLong(-1);
	private AtomicLong maxSeqRef = new AtomicLong(-1);
	/**
	 * The published list. Each flush replaces it with a new list that is fully built before it is
	 * set.
	 */
	private AtomicReference<List> packetList = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> packetListCopy = new AtomicReference<List>(new ArrayList());
	/**
	 * Last keyframe published by a flush, and the current merged metadata packet that
	 * onStreamStart hands to new players.
	 */
	private AtomicReference<AMFPacket> lastKeyFrameRef = new AtomicReference<AMFPacket>(null);
	private AtomicReference<AMFPacket> metadataRef = new AtomicReference<AMFPacket>(null);

	/**
	 * Set by two-byte video command frames. flagZero marks later video frames invalid until a
	 * resume frame clears it.
	 */
	private boolean flagZero = false;
	private boolean flagOne = false;

	/**
	 * Audio config packets keyed by timecode; a null value marks a point where the codec has no
	 * config. Access is synchronized on the map itself. audioConfigCount mirrors its size so trim
	 * can check it without the lock.
	 */
	private SortedMap<Long,AMFPacket> audioCodecConfigs = new TreeMap<Long,AMFPacket>();
	private int audioConfigCount = 0;
	/**
	 * True until codec info has been reported for a codec that has no config packets.
	 */
	private boolean firstAudioConfig = true;
	private boolean firstVideoConfig = true;
	private AtomicReference<AMFPacket> audioConfigRef = new AtomicReference<AMFPacket>(null);

	private SortedMap<Long,AMFPacket> videoCodecConfigs = new TreeMap<Long,AMFPacket>();
	private int videoConfigCount = 0;
	private AtomicReference<AMFPacket> videoConfigRef = new AtomicReference<AMFPacket>(null);

	/**
	 * Created by the start* methods only when at least one matching packetizer, transcoder or DVR
	 * recorder is configured; otherwise each stays null and is skipped.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	
	/**
	 * Each start method runs at most once. initPacketizers clears its flag whether or not anything
	 * was created.
	 */
	private boolean needsPacketizers = true;
	private boolean needsDvr = true;
	private boolean needsTranscoders = true;
	/**
	 * Calls queued while the stream has no name. delayingCalls stays true until a call finds a
	 * name or finds more than 100 queued entries; after that, calls always run directly.
	 */
	private List<PacketizerDelayHolder> delayedCalls = new ArrayList<PacketizerDelayHolder>();
	private boolean delayingCalls = true;
	
	/**
	 * Last codec ids read from first bytes, or -1. They are read and written under the config map
	 * locks.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	private boolean logKeyFrameTC = false;
	
	private ThreadedNotify threadedNotifier = null;
	
	/**
	 * Optional repairs to H.264/H.265 frames, read from stream properties in init.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalStartCodes = false;
	private int nalFixParam = 3;
	private boolean rebuildParamSets = false;

	private LicenseHolder licenseHolder = null;
	/**
	 * The first add*Data call of any type claims this flag under licenseLock, so the license is
	 * added once per receiver.
	 */
	private boolean needLicenseCheck = true;
	private Object licenseLock = new Object();
	/**
	 * Serializes checkFlush and flushPackets, so flush state and the published list change one
	 * flush at a time.
	 */
	private Object timecodeLock = new Object();
	
	private PacketTimecodeDebug timecodeDebug = null;
	private String timecodeDebugStream = null;
	private boolean keepMetadataName = false;
	private boolean rewriteMetadata = false;
	private boolean logPacketDetail = false;
	
	/**
	 * Extra data waiting for the next packet created of each type. It is attached once and then
	 * dropped.
	 */
	private Map<String, IAMFPacketExtraData> audioExtraData = null;
	private Map<String, IAMFPacketExtraData> videoExtraData = null;
	private Map<String, IAMFPacketExtraData> dataExtraData = null;
	
	/**
	 * Runs on the vhost thread pool. Each queued entry triggers one pass that idles every player
	 * of this stream name and every RTSP session playing it. processingCompleted is read and
	 * written only under the queue lock. A run sets it to true and returns only when the queue is
	 * empty, so an entry added afterwards makes queueThreadedNotify submit a fresh run rather than
	 * being missed.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			// The application instance is captured once here and reused on every pass.
			this.appInstance = this.stream.getStreams().getAppInstance();
		}
		
		public void run()
		{
			while(true)
			{
				synchronized(notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						return;
					}
					// Entries are null markers; only their number matters, one pass per marker.
					notifyQueue.remove(0); // consume one queued notification
				}
				
				// handle destination live streams
				List playStreams = appInstance.getPlayStreamsByName(stream.getName());
				// Calls doIdle on each client's Client object for every stream playing this name.
				if (playStreams != null)
				{
					for (IMediaStream playStream : (List<IMediaStream>)playStreams)
					{
						Client client = (Client)playStream.getClient();
						client.doIdle();
					}
				}
				
				// handle destination RTP sessions
				List rtpSessions = appInstance.getRTPSessions();
				// Skips sessions without an RTSP stream, sessions not in play mode, and sessions
				// playing another name.
				if (rtpSessions.size() > 0)
				{
					String streamName = stream.getName();
					for (RTPSession session : (List<RTPSession>)rtpSessions)
					{
						RTPStream rtpStream = session.getRTSPStream();
						if (rtpStream == null || !rtpStream.isModePlay())
							continue;
						String rtspStreamName = rtpStream.getStreamName();
						if (rtspStreamName == null || !rtspStreamName.equals(streamName))
							continue;
						session.doIdle();
					}
				}
			}
		}
	}
	
	/**
	 * Builds transcoders from the stream's transcoder name list. It keeps names the application
	 * control accepts and the vhost defines, creates each transcoder, runs it through the license
	 * counter, registers it with the server, and stores it on the stream and in a map. A runner is
	 * created only when the count is above zero.
	 */
	private final void startTranscoders()
	{
		int appTranCount = 0;
		IVHost vhost = null;
		Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();
		String liveStreamTranscoderNames = stream.getLiveStreamTranscoderList();			
		// With no list, vhost stays null and appTranCount stays 0, so the runner block at the end
		// never reads vhost.
		if (liveStreamTranscoderNames != null && liveStreamTranscoderNames.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();
				
				LiveStreamTranscoderList definedTranscoderList = vhost.getLiveStreamTranscoderList();
				
				liveStreamTranscoderNames = liveStreamTranscoderNames.replace("", "");
				liveStreamTranscoderNames = liveStreamTranscoderNames.replace("", "");
				String[] names = liveStreamTranscoderNames.split(Base64.concat(9 * 41, ""));
				for (int i = 0; i < names.length; i++)
				{
					// Names are trimmed, and empty entries are skipped.
					String name = names[i].trim();
					if (name.length() <= 0)
						continue;
					
					if (!appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(name, stream))
						continue;
					
					LiveStreamTranscoderItem definedTranscoder = definedTranscoderList.getLiveStreamTranscoderDef(name);
					// A transcoder needs both a vhost definition and
					// LiveStreamTranscoder.isTranscoderAvailable().
					if (definedTranscoder != null && LiveStreamTranscoder.isTranscoderAvailable())
					{
						ILiveStreamTranscoder liveTranscoder = LiveStreamTranscoderFactory.createInstance(stream, definedTranscoder, 1);
						if (liveTranscoder != null)
						{
							LicenseHolder licenseHolder = liveTranscoder.getLicenseHolder();
							// Without a license holder, the transcoder is neither stored nor
							// counted.
							if (licenseHolder != null)
							{
								boolean transcoderAccepted = false;
								
								// License accounting runs only for a transcoder whose template
								// loaded. Otherwise transcoderAccepted stays false and the block
								// below shuts the transcoder down.
								if (liveTranscoder.isTemplateLoaded())
								{
									try
									{
										int licenseType = 1;
										BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 35 * 15));
										BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.concat(76 + 65, ""));
										byte[] pl = bi1.toByteArray();
										byte[] c = bi2.toByteArray();
										byte[] lc1 = new byte[ModuleConnect.lc.length];
										byte[] lc2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
										System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
										for(int i1 = 0; i1 < lc2.length; i1++) { lc2[i1] = (byte)((lc2[i1]) ^ pl[(i1+11)%pl.length]); }
										boolean lvResult = false;
										String warnmsg = null;
										
										LicenseCounter lCntEngine = Server.getInstance().getLicenseCounter(licenseType);
										LicenseCounter lCntApp = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
										// Locking the engine-wide counter makes validate, then
										// accept or reject, one step relative to other code
										// holding the same lock.
										synchronized(lCntEngine)
										{
											lvResult = lCntApp.validateNewConnection(licenseHolder, lc1);
											if (lvResult == true)
											{
												lCntApp.acceptConnection(licenseHolder, lc2);
												transcoderAccepted = true;
											}
											else
											{
												lCntApp.rejectConnection(licenseHolder, 0, lc2);
											}
										}
										
										// Each recomputed byte must equal the matching byte passed
										// to the counter. A difference logs an error and ends the
										// process with System.exit(1).
										if (lc1 != null)
										{
											byte[] lc = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
											
											for(int i1 = 0; i1 < ModuleConnect.lc.length; i1++)
											{
												lc[i1] = (byte)((lc[i1]) ^ c[(i1+3)%c.length]);
												lc[i1] = (byte)((lc[i1]) ^ pl[(i1+8)%pl.length]);
												lc[i1] = (byte)((lc[i1]) ^ c[(i1+2)%c.length]);
												lc[i1] = (byte)((lc[i1]) ^ pl[(i1+1)%pl.length]);
												
												if (lc[i1] != lc1[i1])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.insert("", 45 * 15) + lc1[i1] + "" + lc[i1]);
													System.exit(1);
												}
											}
										}
										
										if (lc2 != null)
										{
											byte[] lc = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
											
											for(int i1 = 0; i1 < ModuleConnect.lc.length; i1++)
											{
												byte lc_b = lc[i1];
												lc[i1] = (byte)((lc[i1]) ^ pl[(i1+11)%pl.length]); byte lc_b1 = lc[i1];
												lc[i1] = (byte)((lc[i1]) ^ c[(i1+8)%c.length]); byte lc_b2 = lc[i1];
												
												if (lc2[i1] != lc[i1])
												{
													WMSLoggerFactory.getLogger(null).error(JSON.insert("", 1363/210) + i1 + JSON.insert("", -46 - 13) + lc2[i1] + Base64.concat(945 / 163, "") + lc[i1] + Base64.concat(67 + 115, "") + lc_b + "" + lc_b1 + "" + lc_b2 + "" + JSON.insert("", 55 * 9) + pl.length + "" + c.length + JSON.insert("", 999/172) + lc2.length + "" + ModuleConnect.lc.length + "" + lc.length + "");
													System.exit(1);
												}
											}
										}
										
										// On rejection, a warning naming the application context
										// and the stream is logged.
										if (lvResult == false)
											warnmsg = RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.insert("", 61 - 10), appInstance.getContextStr()+""+stream.getName());
										
										if (warnmsg != null)
											WMSLoggerFactory.getLogger(LiveReceiver.class).warn(warnmsg);
									}
									catch(Exception e)
									{
									}
								}
								
								// A transcoder that was not accepted is shut down and the
								// application is notified of its destruction. Errors here are
								// swallowed.
								if (!transcoderAccepted)
								{
									try
									{
										liveTranscoder.shutdown(stream);
										stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveTranscoder, stream);
									}
									catch(Exception e)
									{
									}
								}
								
								try
								{
									BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.concat(442 / 100, ""));
									BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", -14 - 57));
									byte[] pl = bi1.toByteArray();
									byte[] c = bi2.toByteArray();
									byte[] lc1 = null;
									lc1 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
									for(int i1 = 0; i1 < lc1.length; i1++)
									{
										lc1[i1] = (byte)((lc1[i1]) ^ pl[(i1+11)%pl.length]);
									}
									
									// Registers the transcoder with the server using a byte array
									// derived in the loop above; the byte check that follows works
									// like the one in the license block.
									Server.getInstance().registerLiveStreamTranscoder(liveTranscoder, lc1);
									
									if (lc1 != null)
									{
										byte[] lc = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
										for(int i1 = 0; i1 < ModuleConnect.lc.length; i1++)
										{
											lc[i1] = (byte)((lc[i1]) ^ pl[(i1+11)%pl.length]);
											lc[i1] = (byte)((lc[i1]) ^ c[(i1+13)%c.length]);
											if (lc[i1] != lc1[i1])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.concat(13 - -30, "") + lc1[i1] + "" + lc[i1]);
												System.exit(1);
											}
										}
									}
								}
								catch(Exception e)
								{
								}
								
								stream.putLiveStreamTranscoder(name, liveTranscoder);
								liveStreamTranscoders.put(name, liveTranscoder);
								appTranCount++;
							}
						}
					}
				}
			}
		}
		
		if (appTranCount > 0)
		{
			// The runner uses the vhost handler thread pool, unlike the threaded notifier, which
			// uses the general pool.
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveStreamTranscoders);
		}
	}
	
	/**
	 * Same name parsing as startTranscoders, but only names are recorded, with null map values. A
	 * definition is skipped when it is a repeater or when a named boolean property on it is true.
	 */
	private final void startPacketizers()
	{
		int appPacketizerCount = 0;
		IVHost vhost = null;
		Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
		String liveStreamPacketizerNames = stream.getLiveStreamPacketizerList();
		if (liveStreamPacketizerNames != null && liveStreamPacketizerNames.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();
				
				LiveStreamPacketizerList definedPacketizerList = vhost.getLiveStreamPacketizerList();
				
				liveStreamPacketizerNames = liveStreamPacketizerNames.replace("", "");
				liveStreamPacketizerNames = liveStreamPacketizerNames.replace("", "");
				String[] names = liveStreamPacketizerNames.split(Base64.concat(9 * 47, ""));
				for (int i = 0; i < names.length; i++)
				{
					String name = names[i].trim();
					if (name.length() <= 0)
						continue;
					
					if (!appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(name, stream))
						continue;
					
					LiveStreamPacketizerItem definedPacketizer = definedPacketizerList.getLiveStreamPacketizerDef(name);
					if (definedPacketizer != null && !definedPacketizer.isRepeater() && !definedPacketizer.getProperties().getPropertyBoolean(Base64.concat(68 + 45, ""), false))
					{
						liveStreamPacketizers.put(name, null);
						appPacketizerCount++;
					}
				}
			}
		}

		if (appPacketizerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(liveStreamPacketizers);
		}
	}

	/**
	 * Builds DVR recorders from the stream's recorder list. If Class.forName cannot load the named
	 * class, it returns at once and no DVR runner is created.
	 */
	private final void startDvrRecorders()
	{
		int appDvrCount = 0;
		IVHost vhost = null;

		try
		{
			Class.forName(JSON.insert("", 15 * 31));
		}
		catch(ClassNotFoundException e)
		{
			return;
		}
		
		Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
		String dvrRecorderNames = stream.getDvrRecorderList();			
		if (dvrRecorderNames != null && dvrRecorderNames.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				
				DvrRecorderList definedRecorderList = vhost.getDvrRecorderList();
				
				dvrRecorderNames = dvrRecorderNames.replace("", "");
				dvrRecorderNames = dvrRecorderNames.replace("", "");
				String[] names = dvrRecorderNames.split(JSON.insert("", 37 * 11));
				for (int i = 0; i < names.length; i++)
				{
					String name = names[i].trim();
					if (name.length() <= 0)
						continue;
					
					if (!appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(name, stream))
						continue;
					
					if (definedRecorderList.getDvrRecorderDef(name) != null)
					{
						// Fetches the recorder from the stream collection by stream name and
						// recorder name, with the boolean flag set to true.
						ILiveStreamDvrRecorder dvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), name, true);
						if (dvrRecorder != null)
						{
							LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();
							// License accounting mirrors startTranscoders. Here, though, the
							// recorder is stored and counted whether validation passed or not; a
							// failed validation only logs a warning.
							if (licenseHolder != null)
							{
								boolean lvResult = false;
								String warnmsg = null;
								
								int type = 3;
								
								BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 52 + 116));
								BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.concat(201 / 50, ""));
								byte[] pl = bi1.toByteArray();
								byte[] c = bi2.toByteArray();
								byte[] lc1 = new byte[ModuleConnect.lc.length];
								byte[] lc2 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
								System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
								for(int i1 = 0; i1 < lc2.length; i1++)
								{
									lc2[i1] = (byte)((lc2[i1]) ^ pl[(i1+11)%pl.length]);
								}
								
								LicenseCounter lCntEngine = Server.getInstance().getLicenseCounter(type);
								LicenseCounter lCntApp = ((ApplicationInstance)appInstance).getLicenseCounter(type);
								synchronized(lCntEngine)
								{
									lvResult = lCntApp.validateNewConnection(licenseHolder, lc1);
									if (lvResult)
										lCntApp.acceptConnection(licenseHolder, lc2);
									else
										lCntApp.rejectConnection(licenseHolder, 0, lc2);
								}
								
								if (lc1 != null)
								{
									byte[] lc = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
									for(int i1 = 0; i1 < ModuleConnect.lc.length; i1++)
									{
										lc[i1] = (byte)((lc[i1]) ^ c[(i1+3)%c.length]);
										lc[i1] = (byte)((lc[i1]) ^ pl[(i1+8)%pl.length]);
										lc[i1] = (byte)((lc[i1]) ^ c[(i1+2)%c.length]);
										lc[i1] = (byte)((lc[i1]) ^ pl[(i1+1)%pl.length]);
										if (lc[i1] != lc1[i1])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.insert("", 35 - 31) + lc1[i1] + "" + lc[i1]);
											System.exit(1);
										}
									}
								}
								
								if (lc2 != null)
								{
									byte[] lc = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
									for(int i1 = 0; i1 < ModuleConnect.lc.length; i1++)
									{
										byte lc_b = lc[i1];
										lc[i1] = (byte)((lc[i1]) ^ pl[(i1+11)%pl.length]); byte lc_b1 = lc[i1];
										lc[i1] = (byte)((lc[i1]) ^ c[(i1+8)%c.length]); byte lc_b2 = lc[i1];
										if (lc2[i1] != lc[i1])
										{
											WMSLoggerFactory.getLogger(null).error(JSON.insert("", 296 / 69) + i1 + JSON.insert("", 59 - -3) + lc2[i1] + Base64.concat(1287 / 215, "") + lc[i1] + JSON.insert("", 499/100) + lc_b + "" + lc_b1 + "" + lc_b2 + "" + Base64.concat(-34 - -28, "") + pl.length + "" + c.length + JSON.insert("", 1 + 52) + lc2.length + "" + ModuleConnect.lc.length + "" + lc.length + "");
											System.exit(1);
										}
									}
								}
								
								if (lvResult == false)
									warnmsg = RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.insert("", -38 - -44), appInstance.getContextStr()+""+stream.getName());
								
								if (warnmsg != null)
									WMSLoggerFactory.getLogger(LiveReceiver.class).warn(warnmsg);

								stream.putDvrRecorder(name, dvrRecorder);
								dvrRecorders.put(name, dvrRecorder);
								appDvrCount++;
							}
						}
					}
				}
			}
		}
		
		if (appDvrCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrRecorders);
		}
	}

	/**
	 * Adds one marker and submits the notifier only if no run is active, so at most one notifier
	 * task runs at a time and it loops until the markers are consumed. Three flushes during a run
	 * leave three markers, which means three more passes before it exits.
	 */
	private final void queueThreadedNotify()
	{
		boolean runNotify = false;
		synchronized(threadedNotifier.notifyQueue)
		{
			threadedNotifier.notifyQueue.add(null);
			if (threadedNotifier.processingCompleted)
			{
				threadedNotifier.processingCompleted = false;
				runNotify = true;
			}
		}
		
		if (runNotify)
			threadPool.execute(threadedNotifier);

		if (debugLogging)
		{
        	long tt = System.currentTimeMillis();
			// The first notify logs an interval of 0.
			long tdiff = lastNotifyTime == -1 ? 0 : tt - lastNotifyTime;
        	lastNotifyTime = tt;
        	WMSLoggerFactory.getLogger(null).debug(Base64.concat(54 - 39, "") + stream.getContextStr() + Base64.concat(5 - -53, "") + packetList.get().size() + Base64.concat(-29 + 55, "") + tdiff);
		}
	}
	
	/**
	 * Must be called before any data. It binds the stream, creates the notifier, and reads
	 * properties over the field defaults; missing properties keep the defaults.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		threadedNotifier = new ThreadedNotify(this.stream);
		threadPool = this.stream.getStreams().getVHost().getThreadPool();
		
		debugLogging = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		
        WMSProperties props = this.stream.getProperties();
        if (props != null)
        {
        	threadedNotifyEnabled = props.getPropertyBoolean(JSON.insert("", 30 - -20), threadedNotifyEnabled);
        	flushInterval = props.getPropertyInt(Base64.concat(29 * 27, ""), flushInterval);
        	timecodeDebugEnabled = props.getPropertyBoolean(Base64.concat(347 / 96, ""), timecodeDebugEnabled);
    		sortPackets = props.getPropertyBoolean(Base64.concat(4 - -27, ""), sortPackets);
    		sortBufferSize = props.getPropertyInt(JSON.insert("", 1144 / 167), sortBufferSize);
    		audioDelay = props.getPropertyInt(JSON.insert("", 17 + 126), audioDelay);
    		videoDelay = props.getPropertyInt(Base64.concat(47 * 25, ""), videoDelay);
    		logKeyFrameTC = props.getPropertyBoolean(Base64.concat(58 + 24, ""), logKeyFrameTC);
    		fixFrameType = props.getPropertyBoolean(JSON.insert("", 13 * 49), fixFrameType);
    		fixNalStartCodes = props.getPropertyBoolean(Base64.concat(-32 - 36, ""), fixNalStartCodes);
    		nalFixParam = props.getPropertyInt(Base64.concat(-23 - 40, ""), nalFixParam);
    		rebuildParamSets = props.getPropertyBoolean(Base64.concat(-62 - 3, ""), rebuildParamSets);
    		keepMetadataName = props.getPropertyBoolean(Base64.concat(50 + 118, ""), keepMetadataName);
    		rewriteMetadata = props.getPropertyBoolean(JSON.insert("", 48 - 17), rewriteMetadata);
    		logPacketDetail = props.getPropertyBoolean(JSON.insert("", 2 + 98), logPacketDetail);
    		
    		// Timecode debug is enabled either by its own property or by debug logging combined
    		// with timecodeDebugEnabled. The optional stream name limits logging to one stream.
    		if (props.getPropertyBoolean(JSON.insert("", 455 / 125), false) || (debugLogging && timecodeDebugEnabled))
    		{
    			timecodeDebug = new PacketTimecodeDebug();
    			timecodeDebugStream = props.getPropertyStr(JSON.insert("", 103 + 6), null);
    		}

        	if (audioDelay != 0)
        		WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.insert("", -6  - 49) + this.stream.getSrc() + Base64.concat(-28 - -9, "") + audioDelay);
        	if (videoDelay != 0)
        		WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.insert("", 17 * 51) + this.stream.getSrc() + Base64.concat(11 + 114, "") + videoDelay);
    		// The sorter exists only when sorting is enabled, so every sorter call is guarded by
    		// sortPackets.
    		if (sortPackets)
    		{
    			sorter = new LiveReceiverPacketSorter();
    			WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.concat(1060 / 160, "") + this.stream.getSrc() + Base64.concat(-16 - -7, "") + sortBufferSize);
    		}
        }
        
        if (debugLogging)
        {
            WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.concat(37 * 45, "") + stream.getContextStr() + JSON.insert("", 8 - 22) + threadedNotifyEnabled);
            WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.concat(-34 - 41, "") + stream.getContextStr() + Base64.concat(473 / 134, "") + flushInterval);
            WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.concat(667 / 128, "") + stream.getContextStr() + JSON.insert("", 41 * 41) + timecodeDebugEnabled);
        }
	}

	/**
	 * Called before every runner call, so the runners appear on the first call that runs with a
	 * named stream. Because the flags are cleared after one attempt, configuration changes made
	 * later are not picked up.
	 */
	protected void initPacketizers()
	{
		if (needsPacketizers)
		{
			startPacketizers();
			needsPacketizers = false;
		}
		
		if (needsDvr)
		{
			startDvrRecorders();
			needsDvr = false;
		}

		if (needsTranscoders)
		{
			startTranscoders();
			needsTranscoders = false;
		}
	}

	private final void queueDelayedCall(PacketizerDelayHolder delayItem)
	{
		delayedCalls.add(delayItem);
	}
	
	/**
	 * Replays queued calls in arrival order against whichever runners exist. A failing call is
	 * logged and the rest still run; the queue is cleared afterwards. Types 4 and 5 touch only the
	 * transcoder runner, matching close and shutdown.
	 */
	private final void flushDelayedCalls()
	{
		if (delayedCalls.size() > 0)
		{
			for (PacketizerDelayHolder delayItem : delayedCalls)
			{
				try
				{
					switch (delayItem.type)
					{
						case 1:
							if (transcoderRunner != null)
								transcoderRunner.handleOnMetadata(delayItem.packet, delayItem.timecode, delayItem.isWrapped);
							break;
						case 2:
							if (packetizerRunner != null)
								packetizerRunner.handlePacket(delayItem.packet);
							if (transcoderRunner != null)
								transcoderRunner.handlePacket(delayItem.packet);
							if (dvrRunner != null)
								dvrRunner.handlePacket(delayItem.packet);
							break;
						case 3:
							if (packetizerRunner != null)
								packetizerRunner.resetTimecodes();
							if (transcoderRunner != null)
								transcoderRunner.resetTimecodes();
							if (dvrRunner != null)
								dvrRunner.resetTimecodes();
							break;
						case 4:
							if (transcoderRunner != null)
								transcoderRunner.close();
							break;
						case 5:
							if (transcoderRunner != null)
								transcoderRunner.shutdown();
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 15 * 49) + stream.getContextStr() + "" + delayItem.type + JSON.insert("", 4 - -38), e);
				}
			}
			
			delayedCalls.clear();
		}
	}

	/**
	 * Forwards metadata to the transcoder runner. While delaying, an unnamed stream with at most
	 * 100 queued calls gets the call queued. Otherwise the queue is flushed and delaying stops for
	 * good. For example, the queue grows to 101 entries; the next call sees 101 > 100, warns,
	 * replays all 101, then runs itself.
	 */
	protected void newOnMetadata(AMFPacket metaDataPacket, long timecode, boolean isWrapped)
	{
		boolean run = true;
		if (delayingCalls)
		{
			// queue calls until the stream has a name
			if (stream.getName().length() <= 0 && delayedCalls.size() <= 100)
			{
				queueDelayedCall(new PacketizerDelayHolder(1, metaDataPacket, timecode, isWrapped));
				run = false;
			}
			else
			{
				if (delayedCalls.size() > 100) // queue limit reached, flush it
					WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 491 / 75) + stream.getContextStr() + JSON.insert("", 50 - -30));
				
				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayedCalls();
				}
				
				delayingCalls = false;
			}
		}
		
		if (run)
		{
			initPacketizers();
			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(metaDataPacket, timecode, isWrapped);
		}
	}

	/**
	 * Stream packet listeners are notified first, even when the runner calls are queued.
	 */
	protected void newPacket(AMFPacket packet)
	{
		stream.notifyLivePacket(packet);
		
		boolean run = true;
		if (delayingCalls)
		{
			// queue calls until the stream has a name
			if (stream.getName().length() <= 0 && delayedCalls.size() <= 100)
			{
				queueDelayedCall(new PacketizerDelayHolder(2, packet));
				run = false;
			}
			else
			{
				if (delayedCalls.size() > 100) // queue limit reached, flush it
					WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 23 * 3) + stream.getContextStr() + Base64.concat(-13 - 20, ""));
				
				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayedCalls();
				}
				
				delayingCalls = false;
			}
		}
		
		if (run)
		{
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet);
			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet);
			if (dvrRunner != null)
				dvrRunner.handlePacket(packet);
		}
	}
	
	/**
	 * Resets timecodes on all three runners, using the same delay-queue rule as newOnMetadata.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean run = true;
		if (delayingCalls)
		{
			// queue calls until the stream has a name
			if (stream.getName().length() <= 0 && delayedCalls.size() <= 100)
			{
				queueDelayedCall(new PacketizerDelayHolder(3));
				run = false;
			}
			else
			{
				if (delayedCalls.size() > 100) // queue limit reached, flush it
					WMSLoggerFactory.getLogger(null).warn(Base64.concat(1330 / 248, "") + stream.getContextStr() + JSON.insert("", 43 - -51));
				
				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayedCalls();
				}
				
				delayingCalls = false;
			}
		}
		
		if (run)
		{
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();
			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();
			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}

	/**
	 * A forced flush runs first, so queued packets reach the published list before state is wiped.
	 * Then the pending and published lists, keyframe, metadata, codec configs and all timecode
	 * tracking are reset, and the runners are reset last. Unlike close, packetSeq and listSeq keep
	 * counting.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 1440/235) + stream.getContextStr() + Base64.concat(33 * 19, ""));
		checkFlush(0, true);
		
		pendingPackets.clear();
		// A new sorter is created even when sorting is off; it is only used when sortPackets is
		// true.
		sorter = new LiveReceiverPacketSorter();
		pendingKeyFrame = null;
		
		timecodeMax = -1;
		lastFlushTC = -1;
		lastReceiveTime = -1;
		lastFlushRTTime = -1;
		
		lastFlushTime = -1;
		lastNotifyTime = -1;

		lastRecvAudioTC = -1;
		lastRecvVideoTC = -1;
		lastRecvDataTC = -1;
		
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;

		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
		timecodeOffset = 0;

		maxTimecodeRef.set(-1);
		maxSeqRef.set(-1);

		trimCount = 0;
		trimmed = false;
		
		flagZero = false;
		flagOne = false;

		videoCodecId = -1;
		audioCodecId = -1;
		
		flushTCBase = -1;
		flushTimeBase = -1;
		
		packetList.set(new ArrayList());
		lastKeyFrameRef.set(null);
		metadataRef.set(null);

		videoCodecConfigs.clear();
		videoConfigCount = 0;
		videoConfigRef.set(null);

		audioCodecConfigs.clear();
		audioConfigCount = 0;
		audioConfigRef.set(null);
		firstAudioConfig = true;
		firstVideoConfig = true;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();

		resetTimecodePacketizer();
	}

	/**
	 * Bytes still needed by the video packet being assembled, or hdrLen unchanged when none has
	 * started. The audio and data versions below work the same way.
	 */
	public int getVideoMissing(int hdrLen)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		return hdrLen;
	}
	
	public int getDataMissing(int hdrLen)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		return hdrLen;
	}

	public int getAudioMissing(int hdrLen)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		return hdrLen;
	}

	/**
	 * len is the full message length, used only when creating the packet. Pending audio extra data
	 * is attached to this packet and then dropped.
	 */
	private final void ensureAudioPacket(int len)
	{
		if (audioPacket == null)
		{
			audioPacket = new AMFPacket(8, src, len);
			if (audioExtraData != null)
			{
				audioPacket.putAllExtraData(audioExtraData);
				audioExtraData = null;
			}
		}
	}

	private final void ensureVideoPacket(int len)
	{
		if (videoPacket == null)
		{
			videoPacket = new AMFPacket(9, src, len);
			if (videoExtraData != null)
			{
				videoPacket.putAllExtraData(videoExtraData);
				videoExtraData = null;
			}
		}
	}

	private final void ensureDataPacket(int len)
	{
		if (dataPacket == null)
		{
			dataPacket = new AMFPacket(stream.getDataType(), src, len);
			if (dataExtraData != null)
			{
				dataPacket.putAllExtraData(dataExtraData);
				dataExtraData = null;
			}
		}
	}

	/**
	 * Drops any half-assembled video packet with a warning, so the next chunk starts a new
	 * message.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 13 * 57) + stream.getContextStr() + JSON.insert("", 974 / 189));
			videoPacket = null;
		}
	}

	/**
	 * Appends one chunk to the video message. When the message is complete, it applies the delay,
	 * handles command frames and codec configs, optionally repairs H.264/H.265 frames, then
	 * timestamps, queues, forwards and flush-checks the packet. Incomplete messages just return.
	 */
	public void addVideoData(byte[] buf, int off, int packetLen, int len, long timecode)
	{
		boolean needCheckLic = false;
		
		synchronized(licenseLock)
		{
			if (needLicenseCheck)
			{
				needCheckLic = true;
				needLicenseCheck = false;
			}
		}
		
		if (needCheckLic)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licenseType = 0;
			
			// transcoder output with a matching signature gets its own license type
			if (stream.isTranscodeResult())
			{
				BigInteger res = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] resBuf = res.toByteArray();
				byte[] tssBuf = (stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(resBuf)+Base64.concat(9 * 7, "")).getBytes();
				int tss = Integer.MAX_VALUE;
				for (int i = 0; i < tssBuf.length; i++)
				{
					tss = (tss + (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24)) ^ tssBuf[i];
				}
				tss &= Integer.MAX_VALUE;
				
				MediaStream mediaStream = (MediaStream)stream;
				if (tss == mediaStream.getTss())
					licenseType = 8;
			}

			licenseHolder = stream.getStreams().addLicense(stream, licenseType);
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.insert("", 49 * 55), appInstance.getContextStr()+""+stream.getName()));
		}
		
		// With an invalid license, every chunk of every type is dropped before a packet is even
		// created.
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		ensureVideoPacket(len);
		// addData returns 0 once the message is complete; only then is the packet processed.
		if (videoPacket.addData(buf, off, packetLen) == 0)
		{
			try
			{
				// The delay is applied first, so config keys, deltas, flush checks and debug
				// output all use the shifted timecode.
				timecode += videoDelay;
				
				int codecId = -1;
				boolean fValidFrame = true;
				boolean fCodecConfig = false;
				boolean fIgnoredKeyFrame = false;
				int firstByte = 0;
				int secondByte = 0;
				
				if (len >= 1)
				{
					firstByte = videoPacket.getFirstByte();
					// The low nibble of the first byte is the codec id; the high nibble is the
					// frame type.
					codecId = firstByte & 15;
				}

				if (len >= 2)
				{
					secondByte = videoPacket.getSecondByte();
				}
				
				// two byte command frame: 0 suspends, 1 resumes frame delivery
				if (len == 2 && ((firstByte & 0x50) == 0x50) && (secondByte == 0 || secondByte == 1))
				{
					// Command frames are kept out of config detection and NAL processing.
					fIgnoredKeyFrame = true;
					
					boolean tmp01 = (secondByte == 0);
					boolean tmp10 = (secondByte == 1);
					
					if (tmp01)
					{
						flagZero = true;
						flagOne = false;
					}
					else if (tmp10)
					{
						flagOne = true;
					}
				}
				
				// On a resume frame, flagZero is still true here, so that frame itself is invalid;
				// flagZero is cleared only after this check. Frames after a suspend frame stay
				// invalid until the resume arrives.
				if (flagZero)
					fValidFrame = false;
				if (flagOne)
					flagZero = false;

				if (codecId != -1)
				{
					// Written under the video config map lock, which getVideoCodecId also takes.
					synchronized(videoCodecConfigs)
					{
						videoCodecId = codecId;
					}
				}
				
				if (len >= 2)
				{
					if (codecId != -1)
					{
						// H.264 / H.265
						if (codecId == 7 || codecId == 12)
						{
							// Length-field size taken from the codec config in force at this
							// timecode; 4 when none can be decoded.
							int nalUnitLen = getNALUnitSizeLength(timecode, codecId);
							
							// Second byte 1 marks coded frame data. len > 13 leaves room for the
							// 5-byte header, a 4-byte length and a 4-byte start code.
							if (!fIgnoredKeyFrame && secondByte == 1 && len > 13)
							{
								byte[] vbuf = videoPacket.getData();
								
								// Offset 5 skips the first byte, the packet type byte and the
								// 3-byte composition offset.
								int nbo = 5;
								int nalLength = BufferUtils.byteArrayToInt(vbuf, nbo, nalUnitLen);
								nbo += nalUnitLen;
								
								// one NAL unit that wraps Annex B start codes: replace the start codes with 4 byte lengths
								if (nalLength == len - nbo
									&& (vbuf[nbo+0] == 0)
									&& (vbuf[nbo+1] == 0)
									&& (vbuf[nbo+2] == 0)
									&& (vbuf[nbo+3] == 1) )
								{
									// The outer length field is removed, so the 4-byte start code
									// sits where a length belongs. Each later start code is turned
									// into the length of the unit before it. With start codes at 5
									// and 20, the field at 5 becomes 20 - 5 - 4 = 11. The scan
									// starts at 9 to pass the first start code.
									byte[] tbuf = new byte[len-nalUnitLen];
									System.arraycopy(vbuf, 0, tbuf, 0, 5);
									System.arraycopy(vbuf, 5+nalUnitLen, tbuf, 5, len-(5+nalUnitLen));
									
									videoPacket.setDataBuffer(tbuf);
									
									int lastNalUnitIndex = 5;
									for (int i = 9; i < tbuf.length-4; i++)
									{
										if (   tbuf[i+0] == 0
											&& tbuf[i+1] == 0
											&& tbuf[i+2] == 0
											&& tbuf[i+3] == 1 )
										{
											int newNalUnitType = tbuf[i+4] & 0x1f;
											BufferUtils.intToByteArray(i-lastNalUnitIndex-4, tbuf, lastNalUnitIndex, 4);
											lastNalUnitIndex = i;
											
											// the slice data runs to the end of the frame
											if (newNalUnitType == 1 || newNalUnitType == 5)
												break;
										}
									}
									
									// Closes the last unit found; its length runs to the end of
									// the buffer.
									BufferUtils.intToByteArray(tbuf.length-lastNalUnitIndex-4, tbuf, lastNalUnitIndex, 4);
								}
								
								int vbufSize = videoPacket.getSize();
								// Only applies with 4-byte length fields. If the helper throws,
								// the buffer is left unchanged. vbufSize is reread because the
								// buffer may have changed size.
								if (nalUnitLen == 4 && fixNalStartCodes && vbufSize > 5)
								{
									try
									{
										byte[] newVbuf = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalFixParam);
										videoPacket.setDataBuffer(newVbuf);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(JSON.insert("", 228 / 50), e);
									}
									vbufSize = videoPacket.getSize();
								}
								
								// fix frame type
								if (fixFrameType && vbufSize > 5)
								{
									int videoFrameType = -1;
									try
									{
										videoFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalUnitLen);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(JSON.insert("", 107 + 80), e);
									}
									
									int firstByteFrameType = FLVUtils.getFrameType(firstByte);
									// The header is overwritten only when both frame types are in
									// 1..3 and differ, and the codec nibble is kept. A header of
									// 0x27 (inter) with data showing type 1 becomes 0x17.
									if (firstByteFrameType != videoFrameType && firstByteFrameType >= 1 && firstByteFrameType <= 3 && videoFrameType >= 1 && videoFrameType <= 3)
									{
										byte[] data = videoPacket.getData();
										data[0] = (byte)((data[0] & 0x0F) | (videoFrameType<<4));
										firstByte = data[0];
									}
								}
								
								// Rebuilds the frame so that it starts with an access unit
								// delimiter and, on keyframes, carries SPS and PPS. Units are
								// collected as pointers, and a new buffer is written only when
								// something was added.
								if (rebuildParamSets && vbufSize > 5)
								{
									int firstByteFrameType = FLVUtils.getFrameType(firstByte);
									
									class TmpNalPtr
									{
										byte[] data = null;
										int offset = 0;
										int length = 0;
										public TmpNalPtr(byte[] data, int offset, int length)
										{
											this.data = data;
											this.offset = offset;
											this.length = length;
										} 
									}
							
									int sps_offset = -1;
									int pps_offset = -1;
									int aud_offset = -1;
									boolean updateSamples = false;
									
									List<TmpNalPtr> nals = new ArrayList<TmpNalPtr>();

									// find access unit delimiter and parameter sets in this frame
									int offset = 5;
									while (true)
									{
										// Stops when not even a length field plus a type byte
										// fits.
										if (offset + nalUnitLen + 1 > vbufSize)
											break;
										int sampleSize = BufferUtils.byteArrayToInt(vbuf, offset, nalUnitLen);
										byte nalType = (byte)(vbuf[offset+nalUnitLen] & 0x1F);

										if (nalType == 9)
											aud_offset = offset;
										else if (nalType == 7)
											sps_offset = offset;
										else if (nalType == 8)
											pps_offset = offset;
										
										nals.add(new TmpNalPtr(vbuf, offset, sampleSize+nalUnitLen));
										
										offset += (nalUnitLen + sampleSize);
										if (offset >= vbufSize)
											break;
									}
									
									if (aud_offset<0)
									{
										// insert an access unit delimiter at the front
										final byte[] firstAccessUnit = new byte[nalUnitLen+2];
										firstAccessUnit[nalUnitLen-1] = 2; // NAL unit length = 2
										firstAccessUnit[nalUnitLen+0] = 9; // NAL unit type = 9 (ACCESS_UNIT)
										firstAccessUnit[nalUnitLen+1] = 0x30; // primary_pic_type: I, P
										if (firstByteFrameType == 1)
											firstAccessUnit[nalUnitLen+1] = 0x10; // primary_pic_type: I
										else if (firstByteFrameType == 3)
											firstAccessUnit[nalUnitLen+1] = 0x50; // primary_pic_type: I, P, B
										nals.add(0, new TmpNalPtr(firstAccessUnit, 0, firstAccessUnit.length));
										updateSamples = true;
									}

									// Frame type 1 is a keyframe; only keyframes get missing
									// parameter sets from the config in force at this timecode.
									if (firstByteFrameType == 1 && (sps_offset<0 || pps_offset<0))
									{
										// take missing parameter sets from the codec config
										AMFPacket videoCodecConfig = getVideoCodecConfigPacket(timecode);
										if (videoCodecConfig != null)
										{
											byte[] cbuf = videoCodecConfig.getData();
											if (cbuf != null)
											{
												int csize = videoCodecConfig.getSize(); 
												if (csize > 5)
												{
													H264CodecConfigParts avccPacket = H264Utils.breakApartAVCC(cbuf, 5, csize-5);
													if (avccPacket.sps != null && avccPacket.ppss != null)
													{
														if (sps_offset<0)
														{
															byte[] sps = avccPacket.sps;
															byte[] sampleBuf = new byte[sps.length+nalUnitLen];
															BufferUtils.intToByteArray(sps.length, sampleBuf, 0, nalUnitLen);
															sampleBuf[nalUnitLen] = 7;
															System.arraycopy(sps, 0, sampleBuf, nalUnitLen, sps.length);
															// The SPS goes at index 1, right after the first
															// unit, and the PPS at index 2; only the first PPS
															// in the config is used.
															nals.add(1, new TmpNalPtr(sampleBuf, 0, sampleBuf.length));
															updateSamples = true;
														}

														if (pps_offset<0 && avccPacket.ppss.size() > 0)
														{
															byte[] pps = avccPacket.ppss.get(0);
															byte[] sampleBuf = new byte[pps.length+nalUnitLen];
															BufferUtils.intToByteArray(pps.length, sampleBuf, 0, nalUnitLen);
															sampleBuf[nalUnitLen] = 8;
															System.arraycopy(pps, 0, sampleBuf, nalUnitLen, pps.length);
															nals.add(2, new TmpNalPtr(sampleBuf, 0, sampleBuf.length));
															updateSamples = true;
														}
													}
												}
											}
										}
									}
									
									// New size is the 5 header bytes plus every unit. For example,
									// 5 + a 6-byte delimiter + 1000 bytes of original units =
									// 1011.
									if (updateSamples)
									{
										// rebuild the frame with the inserted NAL units
										int totalLength = 5;
										for(TmpNalPtr nal : nals)
										{
											totalLength += nal.length;
										}
										
										byte[] vbufT = new byte[totalLength];
										videoPacket.setDataBuffer(vbufT);
										vbufSize = videoPacket.getSize();
										
										int writeOffset = 0;
										System.arraycopy(vbuf, 0, vbufT, writeOffset, 5);
										writeOffset += 5;
										for(TmpNalPtr nal : nals)
										{
											System.arraycopy(nal.data, nal.offset, vbufT, writeOffset, nal.length);
											writeOffset += nal.length;
										}
									}
								}
								
								// process H.264 SEI
								if (!stream.isVideoH264SEIListenerEmpty())
								{
									// Timecodes are set early so SEI listeners see this frame's
									// timing. Messages changed by listeners are written back into
									// the packet.
									long seiDelta = 0;
									if (lastRecvVideoTC != -1)
										seiDelta = timecode - lastRecvVideoTC;
									
									videoPacket.setTimecodes(seiDelta, timecode);
									
									H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(videoPacket, nalUnitLen); 
									
									if (seiMessages != null)
									{
										stream.notifyVideoH264Packet(videoPacket, seiMessages);
										
										if (seiMessages.isModified())
											seiMessages.injectSEIMessages(videoPacket, nalUnitLen);
									}	
								}
							}
							
							// Second byte 0 marks a sequence header, which is stored as the codec
							// config below.
							if (!fIgnoredKeyFrame && secondByte == 0)
								fCodecConfig = true;
						}
						// MPEG-2, VP8, MPEG-4
						else if (codecId == 11 || codecId == 8 || codecId == 10)
						{
							if (!fIgnoredKeyFrame && secondByte == 0)
								fCodecConfig = true;
						}
						else
						{
							// A codec without config packets records a null entry at this
							// timecode, but only when a config was current, so lookups from this
							// point on return none. Codec info is reported once.
							if (videoConfigRef.get() != null)
							{
								synchronized(videoCodecConfigs)
								{
									videoCodecConfigs.put(new Long(timecode), null);
									videoConfigRef.set(null);
									videoConfigCount = videoCodecConfigs.size();
								}
							}
							
							if (firstVideoConfig)
							{
								notifyCodecInfoVideo(codecId, videoPacket);
								firstVideoConfig = false;
							}
						}
						
						// Keyed by timecode so getVideoCodecConfigPacket returns the config in
						// force for each later frame.
						if (fCodecConfig)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(timecode), videoPacket);
								videoConfigRef.set(videoPacket);
								videoConfigCount = videoCodecConfigs.size();
							}
							
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
				}
				
				long delta = 0;
				// The first accepted video frame gets delta 0. Invalid frames do not update
				// lastRecvVideoTC.
				if (lastRecvVideoTC != -1)
					delta = timecode - lastRecvVideoTC;
				
				if (fValidFrame)
				{
					packetSeq++;
					lastRecvVideoTC = timecode;
					// Raises the max when the timecode grows, and also every 11 packets
					// regardless, so a timecode restart is picked up. With the max at 5000 and seq
					// 100, and the stream restarting near 0, seq 111 gives 111 - 100 = 11 > 10,
					// and the max drops to the new timecode.
					if (packetSeq - maxSeqRef.get() > 10 || timecode > maxTimecodeRef.get())
					{
						maxTimecodeRef.set(timecode);
						maxSeqRef.set(packetSeq);
					}

					videoPacket.setTimecodes(delta, timecode);

					if (timecodeDebug != null)
					{
						if ((timecodeDebugStream == null) || timecodeDebugStream.equals(stream.getName()))
						{
							long t0 = System.currentTimeMillis();
							
							if (timecodeDebug.videoCount < 30)
							{
								timecodeDebug.videoStartTime = t0;
								timecodeDebug.videoStartTC = timecode;
								timecodeDebug.videoCount++;
							}
							else
							{
								String fb = StringUtils.intToHexStr((videoPacket.getFirstByte()&0xff), 2);
								String ts = StringUtils.intToStr(len, 5);
								
								long delay = (timecodeDebug.videoStartTime + (timecode - timecodeDebug.videoStartTC)) - t0;
								String delayStr = delay + "";
								if (delay > 0)
									delayStr = " "+delay;
								int tco = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());
								
								String message = Base64.concat(23 - 43, "") + stream.getContextStr()+Base64.concat(32 - -42, "")+fb+Base64.concat(55 * 35, "")+ts+JSON.insert("", 1361/211)+timecode+""+tco+JSON.insert("", -65-10)+delta+JSON.insert("", 62-5)+t0+""+delayStr;
								if (debugLogging)
									WMSLoggerFactory.getLogger(null).debug(message);
								else
									WMSLoggerFactory.getLogger(null).info(message);
							}
						}
					}
					
					// Sorted packets get their seq from listSeq when they leave the sorter in
					// flushPackets.
					if (sortPackets)
					{
						sorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(packetSeq);
						pendingPackets.add(videoPacket);
					}
					
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
						
						if (logKeyFrameTC)
						{
							long videoTagTC = videoPacket.getAbsTimecode();
							long intraTC = videoTagTC;
							
							// Adjust timecode by Composition Time Offset
							if ((codecId == 7 || codecId == 12) && len >= 5)
							{
								byte[] dbuf = videoPacket.getData();
								// Bytes 2..4 hold the composition offset that is added to the tag
								// timecode for the log line.
								long ct = BufferUtils.byteArrayToLong(dbuf, 2, 3);
								intraTC += ct;
							}
							
							WMSLoggerFactory.getLogger(null).info(Base64.concat(37 + 2, "") + stream.getContextStr() + Base64.concat(39 * 57, "") + videoTagTC + JSON.insert("", 49 * 9) + intraTC);
						}
					}
					
					// Runners get the packet after it is queued; the unforced flush check follows.
					newPacket(videoPacket);

					checkFlush(timecode, false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 165/38) + stream.getContextStr() + JSON.insert("", 52 - 40) + e.toString());
			}
			
			// Reached after success or a caught exception, so the next chunk always starts a new
			// message. An exception before queuing drops the packet.
			videoPacket = null;
		}
	}
	
	/**
	 * Builds audio codec info from a packet and passes it to the stream. MP3 reads a 4-byte header
	 * after the first byte, and mode 3 means one channel, otherwise two. AAC and Vorbis parse from
	 * offset 2. Other codecs report only the id. A failed parse leaves codecInfo null and nothing
	 * is sent.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket packet)
	{
		MediaCodecInfoAudio codecInfo = null;
		
		switch(codecId)
		{
		case 2: // MP3
			try
			{
				byte[] buf = packet.getData();
				if (buf.length > 1+4)
				{
					byte[] headerBuf = new byte[4];
					MP3HeaderData headerData = new MP3HeaderData();
					System.arraycopy(buf, 1, headerBuf, 0, 4);
					int header = MP3BufferedDecoder.syncHeader((byte)0, headerBuf, headerData);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, headerData);
						int h_num_channels = 2;
						switch(headerData.h_mode)
						{
							case 0:
								h_num_channels = 2;
								break;
							case 1:
								h_num_channels = 2;
								break;
							case 2:
								h_num_channels = 2;
								break;
							case 3: // single channel
								h_num_channels = 1;
								break;
						}
						
						codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(2);
						codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
						codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
						codecInfo.setAudioChannels(h_num_channels);
						codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 123 - 78) + stream.getContextStr() + Base64.concat(23 - 17, ""), e);
			}
			break;
		case 10: // AAC
			try
			{
				int aacCodecConfigOffset = 2;
				byte[] cbuf = packet.getData();
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(cbuf, aacCodecConfigOffset);
				if (aacFrame != null)
				{
					byte[] codecConfig = new byte[cbuf.length-aacCodecConfigOffset];
					System.arraycopy(cbuf, aacCodecConfigOffset, codecConfig, 0, codecConfig.length);

					codecInfo = new MediaCodecInfoAudio();
					codecInfo.setCodecId(10);
					codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
					codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
					codecInfo.setAudioChannels(aacFrame.getChannels());
					codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
					codecInfo.setCodecConfig(codecConfig);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.concat(1408 / 242, "") + stream.getContextStr() + Base64.concat(371 / 115, ""), e);
			}
			break;
		case 9: // WebM/Vorbis
			try
			{
				byte[] buf = packet.getData();
				codecInfo = WebMUtils.webmTrackToAudioCodecConfig(buf, 2, buf.length-2);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.concat(-48 - -46, "") + stream.getContextStr() + JSON.insert("", 245 / 48), e);
			}
			break;
		default:
			codecInfo = new MediaCodecInfoAudio();
			codecInfo.setCodecId(codecId);
			break;
		}
		
		if (codecInfo != null)
		{
			// inform stream of audio codec config change
			try
			{
				stream.notifyActionOnCodecInfoAudio(codecInfo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.concat(12 + 27, "") + stream.getContextStr() + JSON.insert("", 7 * 19), e);
			}
		}
	}
	
	/**
	 * Builds video codec info from a config packet, whose payload starts at offset 5. H.264,
	 * MPEG-4, VP8 and MPEG-2 are decoded. Any other id, H.265 included, reports only the codec id.
	 * A parse that fails or returns null sends nothing.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket packet)
	{
		MediaCodecInfoVideo codecInfo = null;
		
		switch(codecId)
		{
			case 7: // H.264
				try
				{
					byte[] cbuf = packet.getData();
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(cbuf, 5);
					
					if (configInfo != null)
					{
						codecInfo = new MediaCodecInfoVideo();						
						
						byte[] codecConfig = new byte[cbuf.length-5];
						System.arraycopy(cbuf, 5, codecConfig, 0, codecConfig.length);
						
						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(configInfo.levelIDC);
						codecInfo.setVideoProfile(configInfo.profileIDC);
						codecInfo.setVideoWidth(configInfo.width);
						codecInfo.setVideoHeight(configInfo.height);
						codecInfo.setDisplayWidth(configInfo.displayWidth);
						codecInfo.setDisplayHeight(configInfo.displayHeight);
						codecInfo.setFrameRate(configInfo.frameRate);
						codecInfo.setCodecConfig(codecConfig);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.concat(33 * 13, "") + stream.getContextStr() + Base64.concat(57 * 27, ""), e);
				}
				break;
			case 10: // MPEG-4
				try
				{
					byte[] cbuf = packet.getData();
					MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(cbuf, 5, cbuf.length-5);
					
					if (configInfo != null)
					{
						codecInfo = new MediaCodecInfoVideo();						
						
						byte[] codecConfig = new byte[cbuf.length-5];
						System.arraycopy(cbuf, 5, codecConfig, 0, codecConfig.length);
						
						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(configInfo.level);
						codecInfo.setVideoProfile(configInfo.profile);
						codecInfo.setVideoWidth(configInfo.frameWidth);
						codecInfo.setVideoHeight(configInfo.frameHeight);
						codecInfo.setDisplayWidth(configInfo.displayWidth);
						codecInfo.setDisplayHeight(configInfo.displayHeight);
						codecInfo.setFrameRate(configInfo.frameRate);
						codecInfo.setCodecConfig(codecConfig);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.concat(101 + 78, "") + stream.getContextStr() + Base64.concat(13 * 29, ""), e);
				}
				break;
			case 8: // WebM/VP8
				try
				{
					byte[] buf = packet.getData();
					codecInfo = WebMUtils.webmTrackToVideoCodecConfig(buf, 5, buf.length-5);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.concat(88 + 98, "") + stream.getContextStr() + JSON.insert("", 590 / 136), e);
				}
				break;
			case 11: // MPEG-2
				try
				{
					byte[] cbuf = packet.getData();
					MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(cbuf, 5, cbuf.length-5);
					
					if (configInfo != null)
					{
						codecInfo = new MediaCodecInfoVideo();						
						
						byte[] codecConfig = new byte[cbuf.length-5];
						System.arraycopy(cbuf, 5, codecConfig, 0, codecConfig.length);
						
						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(configInfo.level);
						codecInfo.setVideoProfile(configInfo.profile);
						codecInfo.setVideoWidth(configInfo.frameWidth);
						codecInfo.setVideoHeight(configInfo.frameHeight);
						codecInfo.setDisplayWidth(configInfo.displayWidth);
						codecInfo.setDisplayHeight(configInfo.displayHeight);
						codecInfo.setFrameRate(configInfo.frameRate);
						codecInfo.setCodecConfig(codecConfig);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 117 - 26) + stream.getContextStr() + Base64.concat(1298 / 201, ""), e);
				}
				break;
			default:
				codecInfo = new MediaCodecInfoVideo();
				codecInfo.setCodecId(codecId);
				break;
		}
		
		if (codecInfo != null)
		{
			// inform stream of video codec config change
			try
			{
				stream.notifyActionOnCodecInfoVideo(codecInfo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.concat(277 / 42, "") + stream.getContextStr() + JSON.insert("", 59 * 3), e);
			}
		}
	}
	
	/**
	 * Drops any half-assembled data message with a warning, like startVideoPacket.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.concat(28 - -10, "") + stream.getContextStr() + JSON.insert("", 17 * 23));
			dataPacket = null;
		}
	}

	/**
	 * Appends one chunk to a data message. When complete, metadata messages are merged with the
	 * previous metadata and passed to the stream and transcoders. The packet is then timestamped,
	 * queued and force-flushed unless it was suppressed.
	 */
	public void addDataData(byte[] buf, int off, int packetLen, int len, long timecode)
	{
		boolean needCheckLic = false;
		
		synchronized(licenseLock)
		{
			if (needLicenseCheck)
			{
				needCheckLic = true;
				needLicenseCheck = false;
			}
		}
		
		if (needCheckLic)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licenseType = 0;
			
			// transcoder output with a matching signature gets its own license type
			if (stream.isTranscodeResult())
			{
				BigInteger res = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] resBuf = res.toByteArray();
				byte[] tssBuf = (stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(resBuf)+JSON.insert("", 36 - 20)).getBytes();
				int tss = Integer.MAX_VALUE;
				for (int i = 0; i < tssBuf.length; i++)
				{
					tss = (tss + (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24)) ^ tssBuf[i];
				}
				tss &= Integer.MAX_VALUE;
				
				MediaStream mediaStream = (MediaStream)stream;
				if (tss == mediaStream.getTss())
					licenseType = 8;
			}

			licenseHolder = stream.getStreams().addLicense(stream, licenseType);
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.insert("", 41 * 45), appInstance.getContextStr()+""+stream.getName()));
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		ensureDataPacket(len);
        if (dataPacket.addData(buf, off, packetLen) == 0)
        {
        	if (logPacketDetail)
        		WMSLoggerFactory.getLogger(null).info(JSON.insert("", 21 * 43) + stream.getContextStr() + Base64.concat(12 + 59, "") + timecode + Base64.concat(19 * 3, "") + dataPacket.getSize());

        	boolean isWrapped = false;
        	boolean sendData = true;

        	try
        	{
	        	byte[] dbuf = dataPacket.getData();
	        	if (dbuf != null && dbuf.length > 0)
	        	{
	        		int nbi = 0;
	        		// A leading 0 byte is skipped before AMF parsing.
	        		if (dbuf[nbi] == 0)
	        			nbi++;
	        		
	        		AMFDataList packetData = new AMFDataList(dbuf, nbi, dbuf.length-nbi);
	        		// At least a name and one value are needed for any of the checks below.
	        		if (packetData.size() > 1)
	        		{
		        		if (packetData.get(0).getType() == 0x02) // string
		        		{
		        			String dataType = packetData.getString(0);
		        			boolean mergeMetadata = stream.isMergeOnMetadata();
		        			// A wrapper name is removed so the next value becomes the handler
		        			// name. It forces a merge and suppresses forwarding unless
		        			// keepMetadataName is set.
		        			if (dataType.equals(JSON.insert("", 5 - 40)))
		        			{
		        				if (!keepMetadataName)
		        					sendData = false;
		        				isWrapped = true;
		        				mergeMetadata = true;
		        				packetData.remove(0);
		        			}
		        			
			        		if (packetData.size() > 1)
			        		{
				        		if (packetData.get(0).getType() == 0x02 && packetData.getString(0).equalsIgnoreCase(JSON.insert("", 49 * 63)))
				        		{
				        			int onMetaDataObjType = packetData.get(1).getType();
				        			
				        			// Only an object (0x03) or a mixed array (0x08) body is
				        			// merged; anything else passes through untouched.
				        			if (onMetaDataObjType == 0x03 || onMetaDataObjType == 0x08)
				        			{
					        			AMFDataObj metaDataObjNew = new AMFDataObj();
					        			
					        			// include old metadata
					        			if (mergeMetadata)
					        			{
					        				final AMFPacket oldOnMetaDataPkt = metadataRef.get();
					        				if (oldOnMetaDataPkt != null)
					        				{
					        					AMFDataList oldPacketData = null;
					        					try
					        					{
					        						oldPacketData = new AMFDataList(oldOnMetaDataPkt.getData());
					        					}
					        					catch(Exception e)
					        					{
					        						
					        					}

					        					if (oldPacketData != null && oldPacketData.size() > 1)
							        			{
							        				int oldMetadataType = oldPacketData.get(1).getType(); 

							        				if (oldMetadataType == 0x03) // object
							        				{
						        						AMFDataObj oldMetaDataObj = (AMFDataObj)oldPacketData.get(1);
						        						List<String> oldMetaDataKeys = oldMetaDataObj.getKeys();
						        						
						        						for (String key : oldMetaDataKeys)
						        						{
						        							metaDataObjNew.put(key, oldMetaDataObj.get(key));
						        						}
						        					}
							        				else if (oldMetadataType == 0x08) // mixed array
							        				{
							        					AMFDataMixedArray mixedArray = (AMFDataMixedArray)oldPacketData.get(1);
						        						List<String> metaDataKeys = mixedArray.getKeys();
						        						
						        						for (String key : metaDataKeys)
						        						{
						        							metaDataObjNew.put(key, mixedArray.get(key));
						        						}
							        				}
							        			}
												
					        				}
					        			}

					        			// add the new metadata
					        			if (onMetaDataObjType == 0x03) // object
					        			{
					        				AMFDataObj onMetaDataObjT = (AMFDataObj)packetData.get(1);
					        				List<String> onMetaDataObjKeys = onMetaDataObjT.getKeys();
					        				for (String key : onMetaDataObjKeys)
					        				{
					        					metaDataObjNew.put(key, onMetaDataObjT.get(key));
					        				}
					        			}
					        			else if (onMetaDataObjType == 0x08) // mixed array
					        			{
					        				AMFDataMixedArray onMetaDataObjT = (AMFDataMixedArray)packetData.get(1);
					        				List<String> onMetaDataObjKeys = onMetaDataObjT.getKeys();
					        				for (String key : onMetaDataObjKeys)
					        				{
					        					metaDataObjNew.put(key, onMetaDataObjT.get(key));
					        				}
					        			}
					        			
					        			// build the merged metadata packet
					            		AMFDataList metaDataList = new AMFDataList();
					            		metaDataList.add(new AMFDataItem(JSON.insert("", 63 * 31)));
					            		metaDataList.add(metaDataObjNew);
					            		
					                	byte[] newPacketData = metaDataList.serialize();
					            		// Type 18 packet holding the merged body. It becomes the
					            		// metadata returned by onStreamStart for new players.
					            		AMFPacket metaDataPacket = new AMFPacket(18, 0, newPacketData.length);
					            		metaDataPacket.addData(newPacketData, 0, newPacketData.length);

				            			stream.notifyActionOnMetaData(metaDataPacket);
				            			
				            			newOnMetadata(metaDataPacket, timecode, isWrapped);
				            			metadataRef.set(metaDataPacket);
				            			
				            			if (logPacketDetail)
				            				WMSLoggerFactory.getLogger(null).info(JSON.insert("", 72 + 59) + stream.getContextStr() + Base64.concat(48 - 7, "") + timecode + JSON.insert("", 103 - 57) + dataPacket.getSize());
				            			
				            			// Replaces the outgoing packet body with the merged
				            			// metadata and forces sending, even for a wrapped message.
				            			if (rewriteMetadata)
				            			{
						        			// rewrite buffer
						        			dataPacket.setDataBuffer(newPacketData);
						        			sendData = true;
				            			}
					            	}
					        	}
			        		}
		        		}
	        		}
	        	}
			}
        	catch(Exception e)
        	{
        		// Parse errors are logged only; the packet is still sent with its original bytes
        		// unless sendData was already cleared.
        		WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.insert("", 59 + 52), e);
        	}

            try
        	{
		        long delta = 0;
				if (lastRecvDataTC != -1)
					delta = timecode - lastRecvDataTC;
				
				if (timecodeDebug != null)
				{
					if ((timecodeDebugStream == null) || timecodeDebugStream.equals(stream.getName()))
					{
						long t0 = System.currentTimeMillis();
						
						if (timecodeDebug.dataCount < 30)
						{
							timecodeDebug.dataStartTime = t0;
							timecodeDebug.dataStartTC = timecode;
							timecodeDebug.dataCount++;
						}
						else
						{
							String fb = StringUtils.intToHexStr((dataPacket.getFirstByte()&0xff), 2);
							String ts = StringUtils.intToStr(len, 5);
							
							long delay = (timecodeDebug.dataStartTime + (timecode - timecodeDebug.dataStartTC)) - t0;
							String delayStr = delay + "";
							if (delay > 0)
								delayStr = " "+delay;
							
							String message = Base64.concat(1037 / 232, "") + stream.getContextStr()+Base64.concat(13 * 15, "")+fb+Base64.concat(113 + 19, "")+ts+JSON.insert("", 104-62)+timecode+""+delta+JSON.insert("", 57-54)+t0+""+delayStr;
							if (debugLogging)
								WMSLoggerFactory.getLogger(null).debug(message);
							else
								WMSLoggerFactory.getLogger(null).info(message);
						}
					}
				}
				
				if (sendData)
				{

		        	if (logPacketDetail)
		        		WMSLoggerFactory.getLogger(null).info(Base64.concat(1083 / 208, "") + stream.getContextStr() + JSON.insert("", 47 - 6) + delta + "" + timecode + Base64.concat(-64 - -28, "") + dataPacket.getSize());

		        	// Data packets advance packetSeq but never the max timecode. Every sent data
		        	// packet forces a flush.
		        	lastRecvDataTC = timecode;
		        	packetSeq++;
		            dataPacket.setTimecodes(delta, timecode);
					
		            if (sortPackets)
		            {
		            	sorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(packetSeq);
			            pendingPackets.add(dataPacket);
					}
					newPacket(dataPacket);
	
					checkFlush(timecode, true);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.concat(556/152, "") + stream.getContextStr() + JSON.insert("", 58 + 46) + e.toString());
			}
			
			dataPacket = null;
		}
	}
	
	public boolean isAAC(int codecId)
	{
		// Tests the high nibble of a sound byte: 0xAF & 0xF0 = 0xA0, so AAC.
		return (codecId & 0xf0) == 0xa0;	
	}
	
	public boolean isH264(int codecId)
	{
		// Tests the low nibble of a video byte: 0x17 & 0x0F = 7, so H.264.
		return (codecId & 0x0F) == 0x07;	
	}

	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 752 / 149) + stream.getContextStr() + Base64.concat(27 * 55, ""));
			audioPacket = null;
		}
	}

	/**
	 * Audio counterpart of addVideoData, with no command frames or frame repair. Every completed
	 * frame is valid, and the codec id is the high nibble of the first byte.
	 */
	public void addAudioData(byte[] buf, int off, int packetLen, int len, long timecode)
	{
		boolean needCheckLic = false;
		
		synchronized(licenseLock)
		{
			if (needLicenseCheck)
			{
				needCheckLic = true;
				needLicenseCheck = false;
			}
		}
		
		if (needCheckLic)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licenseType = 0;
			
			// transcoder output with a matching signature gets its own license type
			if (stream.isTranscodeResult())
			{
				BigInteger res = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] resBuf = res.toByteArray();
				byte[] tssBuf = (stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(resBuf)+Base64.concat(-65 - 17, "")).getBytes();
				int tss = Integer.MAX_VALUE;
				for (int i = 0; i < tssBuf.length; i++)
				{
					tss = (tss + (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24)) ^ tssBuf[i];
				}
				tss &= Integer.MAX_VALUE;
				
				MediaStream mediaStream = (MediaStream)stream;
				if (tss == mediaStream.getTss())
					licenseType = 8;
			}

			licenseHolder = stream.getStreams().addLicense(stream, licenseType);
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.insert("", 7 - -38), appInstance.getContextStr()+""+stream.getName()));
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		ensureAudioPacket(len);

		if (audioPacket.addData(buf, off, packetLen) == 0)
		{
			try
			{
				timecode += audioDelay;
				
				int codecId = -1;
				boolean fValidFrame = true;
				boolean fCodecConfig = false;
				int firstByte = 0;
				int secondByte = 0;
				
				if (len >= 1)
				{
					firstByte = audioPacket.getFirstByte();
					codecId = (firstByte >> 4) & (0x0F);
				}
				
				if (len >= 2)
				{
					secondByte = audioPacket.getSecondByte();
				}
				
				if (codecId != -1)
				{
					synchronized(audioCodecConfigs)
					{
						audioCodecId = codecId;
					}
				}
				
				if (len >= 2)
				{
					if (codecId != -1)
					{
						// AAC
						if (codecId == 10)
						{
							if (secondByte == 0)
							{
								fCodecConfig = true;
							}
						}
						// WebM/Vorbis
						else if (codecId == 9)
						{
							if (secondByte == 0)
							{
								fCodecConfig = true;
							}
						}
						else
						{
							// Same null-config marker and one-time codec report as for video.
							if (audioConfigRef.get() != null)
							{
								synchronized(audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(timecode), null);
									audioConfigRef.set(null);
									audioConfigCount = audioCodecConfigs.size();
								}
							}
							
							if (firstAudioConfig)
							{
								notifyCodecInfoAudio(codecId, audioPacket);
								firstAudioConfig = false;
							}
						}
					}

					// Each config is stored, reported, and ends the one-time report for
					// config-less codecs.
					if (fValidFrame && fCodecConfig)
					{
						boolean sendConfig = true;
						if (sendConfig)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(timecode), audioPacket);
								audioConfigRef.set(audioPacket);
								audioConfigCount = audioCodecConfigs.size();
							}

							notifyCodecInfoAudio(codecId, audioPacket);
							firstAudioConfig = false;
						}
					}
				}
				
				long delta = 0;
				if (lastRecvAudioTC != -1)
					delta = timecode - lastRecvAudioTC;
				
				if (fValidFrame)
				{
					packetSeq++;
					lastRecvAudioTC = timecode;
					if (packetSeq - maxSeqRef.get() > 10 || timecode > maxTimecodeRef.get())
					{
						maxTimecodeRef.set(timecode);
						maxSeqRef.set(packetSeq);
					}

					audioPacket.setTimecodes(delta, timecode);
				
					if (timecodeDebug != null)
					{
						if ((timecodeDebugStream == null) || timecodeDebugStream.equals(stream.getName()))
						{
							long t0 = System.currentTimeMillis();
							
							if (timecodeDebug.audioCount < 30)
							{
								timecodeDebug.audioStartTime = t0;
								timecodeDebug.audioStartTC = timecode;
								timecodeDebug.audioCount++;
							}
							else
							{
							
								String fb = StringUtils.intToHexStr((audioPacket.getFirstByte()&0xff), 2);
								String ts = StringUtils.intToStr(len, 5);
								
								long delay = (timecodeDebug.audioStartTime + (timecode - timecodeDebug.audioStartTC)) - t0;
								String delayStr = delay + "";
								if (delay > 0)
									delayStr = " "+delay;
								
								String message = Base64.concat(-48 - 49, "") + stream.getContextStr()+Base64.concat(21 * 13, "")+fb+JSON.insert("", 700/153)+ts+Base64.concat(31 * 19, "")+timecode+""+delta+JSON.insert("", 86-28)+t0+""+delayStr;
								if (debugLogging)
									WMSLoggerFactory.getLogger(null).debug(message);
								else
									WMSLoggerFactory.getLogger(null).info(message);
							}
						}
					}
					
					if (sortPackets)
					{
						sorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{
						audioPacket.setSeq(packetSeq);
						pendingPackets.add(audioPacket);
					}
					
					newPacket(audioPacket);

					// Unlike data, audio flushes only when the interval rule in checkFlush says
					// so.
					checkFlush(timecode, false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 670 / 138) + stream.getContextStr() + JSON.insert("", 21 * 55) + e.toString());
			}
			
			audioPacket = null;
		}

	}

	public int getPacketCount()
	{
		return packetList.get().size();
	}
	
	/**
	 * -1 when the published list is empty; getFirstPacketTC works the same way.
	 */
	public long getLastPacketTC()
	{
		long videoTC = -1;
		List tpacketList = packetList.get();
		int psize = tpacketList.size();
		if (psize > 0)
		{
			AMFPacket packet = (AMFPacket)tpacketList.get(psize-1);
			videoTC = packet.getAbsTimecode();
		}
		return videoTC;
	}

	public long getFirstPacketTC()
	{
		long videoTC = -1;
		List tpacketList = packetList.get();
		if (tpacketList.size() > 0)
		{
			AMFPacket packet = (AMFPacket)tpacketList.get(0);
			videoTC = packet.getAbsTimecode();
		}
		return videoTC;
	}

	public AMFPacket getLastPacket()
	{
		List tpacketList = packetList.get();
		int psize = tpacketList.size();
		if (psize > 0)
		{
			return (AMFPacket)tpacketList.get(psize-1);
		}
		return null;
	}

	/**
	 * Copies the last flush timecodes into lastSent*, then returns the published list itself.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		return packetList.get();
	}
	
	/**
	 * The new list is the previous published list plus newly released packets, trimmed to the
	 * latency window, then published in one set. It also records the last keyframe, triggers the
	 * threaded notify, and recomputes timecodeOffset.
	 */
	private final void flushPackets(long timecode, boolean forceFlush, long ft)
	{
		AMFPacket kfPacket = null;
		
		int flushCount = 0;
		List sendPackets = new ArrayList();
		sendPackets.addAll(packetList.get());
		
		if (sortPackets)
		{
			// The sorter releases packets according to the flush time and buffer size; each
			// released packet gets the next listSeq.
			List packets = sorter.getPackets(ft, sortBufferSize);
			List<AMFPacket> pkts = packets;
			for (AMFPacket pkt : pkts)
			{
				listSeq++;
	        	pkt.setSeq(listSeq);

				if (FLVUtils.isVideoKeyFrame(pkt))
				{
					kfPacket = pkt;
				}
				
				sendPackets.add(pkt);
				flushCount++;
			}
			
			if (kfPacket != null)
				lastKeyFrameRef.set(kfPacket);
		}
		else
		{
			// Without sorting, all pending packets are released in arrival order, keeping their
			// packetSeq numbers.
			sendPackets.addAll(pendingPackets);
			flushCount = pendingPackets.size();
			pendingPackets.clear();
			
			if (pendingKeyFrame != null)
			{
				kfPacket = pendingKeyFrame;
				lastKeyFrameRef.set(kfPacket);
				pendingKeyFrame = null;
			}
		}

		trim(sendPackets);
		
		int trimPackets = sendPackets.size();
		lastFlushAudioTC = lastRecvAudioTC;
		lastFlushVideoTC = lastRecvVideoTC;
		lastFlushDataTC = lastRecvDataTC;
		packetList.set(sendPackets);
		
		if (threadedNotifyEnabled)
			queueThreadedNotify();
		
        long offsetdiff = 0;
        // The first flush sets the baseline. A later flush at wall time +2100 ms, with timecodeMax
        // 2000 ms past the base, gives an offset of 100.
        if (flushTimeBase == -1)
        {
        	flushTimeBase = ft;
        	flushTCBase = timecodeMax;
        }
        else
        {
        	long timediff = ft - flushTimeBase;
        	long tcdiff = timecodeMax - flushTCBase;
        	offsetdiff = timediff - tcdiff;
        }
        timecodeOffset = offsetdiff;
        
        if (timecodeDebug != null)
        {
        	if ((timecodeDebugStream == null) || timecodeDebugStream.equals(stream.getName()))
        	{
	        	long trimLastTC = 0;
	        	int packetCount = sendPackets.size();
	        	if (sendPackets.size() > 0)
	        	{
	        		AMFPacket packet = (AMFPacket)sendPackets.get(packetCount-1);
	        		// Despite its name, trimLastTC holds the seq of the last published packet.
	        		trimLastTC = packet.getSeq();
	        	}
	        	
	        	long flushInterval = 0;
	        	if (timecodeDebug.lastFlushTC >= 0)
	        		flushInterval = ft - timecodeDebug.lastFlushTC;
	        	
	        	timecodeDebug.lastFlushTC = ft;
	        	
	        	String message = Base64.concat(786 / 132, "") + stream.getContextStr() + Base64.concat(101 - 81, "") + threadedNotifyEnabled + JSON.insert("", 457/107) + flushCount + JSON.insert("", 103-58) + trimPackets + JSON.insert("", 760/118) + offsetdiff+JSON.insert("", 46+78)+ft+""+flushInterval+JSON.insert("", 831/247)+trimLastTC;
	        	if (debugLogging)
	        		WMSLoggerFactory.getLogger(null).debug(message);
	        	else
	        		WMSLoggerFactory.getLogger(null).info(message);
        	}
        }
	}
	
	/**
	 * A forced call skips the interval test and state updates and flushes at once. Otherwise it
	 * raises timecodeMax and flushes once timecode or wall clock has advanced flushInterval since
	 * the last flush. With an interval of 50 and a last flush at 1000, timecode 1049 waits and
	 * 1050 flushes. The check runs only when packets arrive.
	 */
	private final void checkFlush(long timecode, boolean forceFlush)
	{
		boolean doFlush = forceFlush;
		
        long ft = System.currentTimeMillis();
		
		synchronized(timecodeLock)
		{
			if (!doFlush)
			{
				timecodeMax = timecode > timecodeMax ? timecode : timecodeMax;
				lastFlushTC = lastFlushTC == -1 ? timecodeMax : lastFlushTC;
	
				lastReceiveTime = ft;
				lastFlushRTTime = lastFlushRTTime == -1 ? lastReceiveTime : lastFlushRTTime;
	
				doFlush = timecodeMax >= lastFlushTC+flushInterval || lastReceiveTime >= lastFlushRTTime+flushInterval;
	
				if (debugLogging)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.insert("", 32 - -48) + stream.getContextStr() + JSON.insert("", 21 * 7) + doFlush+""+threadedNotifyEnabled+""+flushInterval+JSON.insert("", 20 - -47)+timecodeMax+""+(lastFlushTC+flushInterval)+JSON.insert("", 41 * 35)+lastReceiveTime+""+(lastFlushRTTime+flushInterval));
				}
				
				if (doFlush)
				{
					lastFlushTC = timecodeMax;
					lastFlushRTTime = lastReceiveTime;
				}
			}

			if (doFlush)
				flushPackets(timecode, forceFlush, ft);
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrameRef.get();
	}
	
	/**
	 * Drops leading packets older than the last packet's timecode minus maxLatency. With 8000 and
	 * a last timecode of 20000, leading packets below 12000 go. The loop stops at the first newer
	 * packet, so older packets further back remain until a deep trim. Codec config maps are pruned
	 * as well.
	 */
	public void trim(List<AMFPacket> packets)
	{
		int trimmedPackets = 0;

		int size = packets.size();
		if (size == 0)
			return;
		
		int latency = this.maxLatency;
		
		AMFPacket lastPacket = packets.get(size-1);
		long lastTC = lastPacket.getAbsTimecode();
		long matchTC = (lastTC - latency);
		while (size > 0)
		{
			AMFPacket packet = packets.get(0);
			if (packet.getAbsTimecode() < matchTC)
			{
				packets.remove(0);
				size--;
				trimmedPackets++;
			}
			else
				break;
		}
		
		if (trimmedPackets == 0)
		{
			trimCount++;
		}
		else
		{
			trimCount = 0;
			trimmed = true;
		}

		// After three flushes with no front removal, everything up to the last stale packet
		// anywhere in the list is dropped, then the oldest packets beyond the rate cap.
		if (trimCount >= 3 && size > 0)
		{
			// drop everything up to the last packet older than the latency window
			int lastStaleIndex = size-1;
			while (lastStaleIndex >= 0)
			{
				AMFPacket packet = packets.get(lastStaleIndex);
				if (packet.getAbsTimecode() < matchTC)
					break;
				lastStaleIndex--;
			}

			// A local counter; the field of the same name is reset to 0 below.
			int trimCount = 0;
			for (int i = 0; i <= lastStaleIndex; i++)
			{
				packets.remove(0);
				size--;
				trimCount++;
			}
			
			if (maxPacketsPerSecond > 0)
			{
				// Cap = 200 * 8000 / 1000 = 1600 packets.
				int maxPacketsInLatency = (maxPacketsPerSecond*latency)/1000;
				if (size > maxPacketsInLatency)
				{
					while (size > maxPacketsInLatency)
					{
						packets.remove(0);
						size--;
						trimCount++;
					}
				}
			}

			this.trimCount = 0;
		}

		// Of the configs older than the first kept packet, all but the newest two are removed.
		// With 12 configs and 7 of them older, the 5 oldest go and 7 remain.
		if (audioConfigCount > 10)
		{
			try
			{
				if (packets.size() > 0)
				{
					long firstPacketTC = packets.get(0).getAbsTimecode();
					int codecConfigIndex = 0;
					synchronized(audioCodecConfigs)
					{
						Iterator<Long> itK = audioCodecConfigs.keySet().iterator();
						while(itK.hasNext())
						{
							Long tcLong = itK.next();
							if (tcLong < firstPacketTC)
								codecConfigIndex++;
							else
								break;
						}
						
						// keep the two newest configs before the first packet
						codecConfigIndex -= 2;
						for (int i = 0; i < codecConfigIndex; i++)
						{
							Long firstKey = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(firstKey);
							if (audioCodecConfigs.size() <= 0)
								break;
						}
						
						audioConfigCount = audioCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", -26 + 60), e);
			}
		}

		if (videoConfigCount > 10)
		{
			try
			{
				if (packets.size() > 0)
				{
					long firstPacketTC = packets.get(0).getAbsTimecode();
					int codecConfigIndex = 0;
					synchronized(videoCodecConfigs)
					{
						Iterator<Long> itK = videoCodecConfigs.keySet().iterator();
						while(itK.hasNext())
						{
							Long tcLong = itK.next();
							if (tcLong < firstPacketTC)
								codecConfigIndex++;
							else
								break;
						}
						
						// keep the two newest configs before the first packet
						codecConfigIndex -= 2;
						for (int i = 0; i < codecConfigIndex; i++)
						{
							Long firstKey = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(firstKey);
							if (videoCodecConfigs.size() <= 0)
								break;
						}
						
						videoConfigCount = videoCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.concat(27 * 63, ""), e);
			}
		}
	}

	/**
	 * Does nothing; trimming happens in trim(List), which flushPackets calls.
	 */
	public void trim()
	{
	}
	
	public int getMaximumLiveLatency()
	{
		return maxLatency;
	}

	public void setMaximumLiveLatency(int maxLiveLatency)
	{
		this.maxLatency = maxLiveLatency;
	}

	public int getSrc()
	{
		return src;
	}
	
	public void setSrc(int src)
	{
		this.src = src;
	}
	
	/**
	 * Stops only the transcoder runner, using the same delay-queue rule; packetizer and DVR
	 * runners are left alone.
	 */
	public void shutdown()
	{
		boolean run = true;
		if (delayingCalls)
		{
			// queue calls until the stream has a name
			if (stream.getName().length() <= 0 && delayedCalls.size() <= 100)
			{
				queueDelayedCall(new PacketizerDelayHolder(5));
				run = false;
			}
			else
			{
				if (delayedCalls.size() > 100) // queue limit reached, flush it
					WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 62 - 58) + stream.getContextStr() + Base64.concat(3 * 41, ""));
				
				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayedCalls();
				}
				
				delayingCalls = false;
			}
		}
		
		if (run)
		{
			if (transcoderRunner != null)
				transcoderRunner.shutdown();
		}
		
	}
	
	/**
	 * Closes the transcoder runner, force-flushes, then clears the published list, configs,
	 * keyframe, metadata and all counters, including packetSeq and listSeq. Unlike resetTimecodes,
	 * the runners are not reset.
	 */
	public void close()
	{
		boolean run = true;
		if (delayingCalls)
		{
			// queue calls until the stream has a name
			if (stream.getName().length() <= 0 && delayedCalls.size() <= 100)
			{
				queueDelayedCall(new PacketizerDelayHolder(4));
				run = false;
			}
			else
			{
				if (delayedCalls.size() > 100) // queue limit reached, flush it
					WMSLoggerFactory.getLogger(null).warn(Base64.concat(57 * 33, "") + stream.getContextStr() + JSON.insert("", 1144 / 252));
				
				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayedCalls();
				}
				
				delayingCalls = false;
			}
		}
		
		if (run)
		{
			if (transcoderRunner != null)
				transcoderRunner.close();
		}
		
		checkFlush(0, true);

		packetList.set(new ArrayList());
		packetListCopy.set(new ArrayList());
		lastKeyFrameRef.set(null);
		metadataRef.set(null);

		videoCodecConfigs.clear();
		videoConfigCount = 0;
		videoConfigRef.set(null);

		audioCodecConfigs.clear();
		audioConfigCount = 0;
		audioConfigRef.set(null);

		pendingKeyFrame = null;
		pendingPackets.clear();
		packetSeq = 0;
		listSeq = 0;

		lastRecvAudioTC = -1;
		lastRecvVideoTC = -1;
		lastRecvDataTC = -1;
		
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
				
		flagZero = false;
		flagOne = false;
		
		flushTCBase = -1;
		flushTimeBase = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		timecodeMax = -1;
		lastFlushTC = -1;
		timecodeOffset = 0;

		maxTimecodeRef.set(-1);
		maxSeqRef.set(-1);

		trimCount = 0;
		trimmed = false;

		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}

	public long getMaxTimecode()
	{
		return maxTimecodeRef.get();
	}

	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	public void updateLoggingValues()
	{
		// Largest last-received timecode of any type, clamped to 0 when nothing has arrived. It is
		// stored only if the global value is not already set.
		long maxTC = Math.max(lastRecvAudioTC, Math.max(lastRecvVideoTC, lastRecvDataTC));
		maxTC = maxTC < 0 ? 0 : maxTC;
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.insert("", 992 / 172)))
			WMSLoggerFactory.putGlobalLogValue(Base64.concat(84 + 38, ""), new Long(maxTC));
	}

	public long getLastReceivedAudioTC()
	{
		return lastRecvAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastRecvVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastRecvDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}
	
	public long getLastFlushTimecode()
	{
		return lastFlushTC;
	}

	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTime;
	}
	
	public long getLastFlushTime()
	{
		return lastFlushTime;
	}
	
	/**
	 * Exact key match returns that entry; otherwise the latest entry before the timecode;
	 * otherwise the earliest entry. With keys 0, 5000 and 9000: 5000 gives 5000, 7000 gives 5000,
	 * -100 gives 0, and 12000 gives 9000. Returns null when the map is empty or the chosen entry
	 * is a no-config marker.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket codecConfigPacket = null;
		Long tco = new Long(timecode);
		
		synchronized(audioCodecConfigs)
		{
			if (audioCodecConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> tail = audioCodecConfigs.tailMap(tco);
				if (tail.size() > 0)
				{
					Long key = tail.firstKey();
					long codecConfigTC = key.longValue();
					if (codecConfigTC == timecode)
					{
						codecConfigPacket = tail.get(key);
					}
					else
					{
						SortedMap<Long, AMFPacket> head = audioCodecConfigs.headMap(tco);
						if (head.size() > 0)
							codecConfigPacket = head.get(head.lastKey());
						else
							codecConfigPacket = audioCodecConfigs.get(audioCodecConfigs.firstKey());
					}
				}
				else
				{
					SortedMap<Long, AMFPacket> head = audioCodecConfigs.headMap(tco);
					if (head.size() > 0)
						codecConfigPacket = head.get(head.lastKey());
					else
						codecConfigPacket = audioCodecConfigs.get(audioCodecConfigs.firstKey());
				}
			}
		}
		
		return codecConfigPacket;
	}
	
	/**
	 * Also makes this the current config and refreshes the count that trim checks.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket config)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(timecode), config);
			audioConfigRef.set(config);
			audioConfigCount = audioCodecConfigs.size();
		}
	}
	
	/**
	 * Returns 4 unless a config in force at the timecode is longer than 5 bytes and decodes as
	 * AVCC (codec 7) or HVCC (codec 12).
	 */
	public int getNALUnitSizeLength(long timecode, int codecId)
	{
		int nalUnitLen = 4;
		AMFPacket videoCodecConfig = getVideoCodecConfigPacket(timecode);
		if (videoCodecConfig != null)
		{
			byte[] cbuf = videoCodecConfig.getData();
			int csize = videoCodecConfig.getSize(); 
			if (cbuf != null && csize>5)
			{   
				 if (codecId == 7) // H.264
				 {
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(cbuf, 5);
					if (configInfo != null)
						nalUnitLen = configInfo.getNALUnitLen();
				 }
				 else if(codecId == 12) // H.265
				 {
					 H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(cbuf, 5, cbuf.length-5);
					 if (configInfo != null)
							nalUnitLen = configInfo.getNALUnitLen();
				 }
			}
		}
		
		return nalUnitLen;
	}
	
	/**
	 * Same lookup rule as getAudioCodecConfigPacket, over the video configs.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket codecConfigPacket = null;
		Long tco = new Long(timecode);
		
		synchronized(videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> tail = videoCodecConfigs.tailMap(tco);
				if (tail.size() > 0)
				{
					Long key = tail.firstKey();
					long codecConfigTC = key.longValue();
					if (codecConfigTC == timecode)
					{
						codecConfigPacket = tail.get(key);
					}
					else
					{
						SortedMap<Long, AMFPacket> head = videoCodecConfigs.headMap(tco);
						if (head.size() > 0)
							codecConfigPacket = head.get(head.lastKey());
						else
							codecConfigPacket = videoCodecConfigs.get(videoCodecConfigs.firstKey());
					}
				}
				else
				{
					SortedMap<Long, AMFPacket> head = videoCodecConfigs.headMap(tco);
					if (head.size() > 0)
						codecConfigPacket = head.get(head.lastKey());
					else
						codecConfigPacket = videoCodecConfigs.get(videoCodecConfigs.firstKey());
				}
			}
		}
		
		return codecConfigPacket;
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket config)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(timecode), config);
			videoConfigRef.set(config);
			videoConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Adds the current merged metadata to a starting player's packet list, if any metadata exists.
	 */
	public void onStreamStart(List packetList, long timecode)
	{
		AMFPacket onMetaDataPacket = metadataRef.get();
		if (onMetaDataPacket != null)
			packetList.add(onMetaDataPacket);		
	}
	
	public void flush()
	{
		// Only packets pending with sorting off trigger the forced flush; when sorting is on this
		// list stays empty.
		if (pendingPackets.size() > 0)
			checkFlush(0, true);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	public int getVideoCodecId()
	{
		synchronized(videoCodecConfigs)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(audioCodecConfigs)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}


	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * Scans the published list from newest to oldest for the latest audio and video packets that
	 * are at least 2 bytes and not codec config. A required type also needs a known codec id and,
	 * for AAC, H.264 or H.265, at least one stored config entry. Calling getPlayPackets also
	 * updates the lastSent timecodes.
	 */
	public boolean isPublishStreamReady(boolean requireAudio, boolean requireVideo)
	{
		boolean success = true;
		AMFPacket checkAudioPacket = null;
		AMFPacket checkVideoPacket = null;
		List tempPlayPackets = getPlayPackets();
		if (tempPlayPackets != null && tempPlayPackets.size() > 0)
		{
			AMFPacket packet = null;
			for(int i=tempPlayPackets.size()-1; i>=0; i--)
			{	
				packet = (AMFPacket)tempPlayPackets.get(i);

				int packetType = packet.getType();
				if (packetType == 8) // audio
				{
					if (checkAudioPacket == null)
					{
						// try to avoid codec config data
						if (packet.getSize()>=2 && !FLVUtils.isAudioCodecConfig(packet))
							checkAudioPacket = packet;
					}
				}
				else if (packetType == 9) // video
				{
					if (checkVideoPacket == null)
					{
						// try to avoid codec config data
						if (packet.getSize()>=2 && !FLVUtils.isVideoCodecConfig(packet))
							checkVideoPacket = packet;
					}
				}
				
				if (checkVideoPacket != null && checkAudioPacket != null)
					break;
			}
		}
		
		if (requireAudio)
		{
			int audioCodecId = getAudioCodecId(); 
			if (audioCodecId != -1)
			{
				if (audioCodecId == 10) // AAC
				{
					int codecConfigCount = 0;
					synchronized(audioCodecConfigs)
					{
						codecConfigCount = audioCodecConfigs.size();
					}
					if (codecConfigCount <= 0)
						success = false;
				}
			}
			else
				success = false;
			
			if (checkAudioPacket == null)
				success = false;
		}

		if (requireVideo)
		{
			int videoCodecId = getVideoCodecId(); 
			if (videoCodecId != -1)
			{
				if (videoCodecId == 7 || videoCodecId == 12) // H.264, H.265
				{
					int codecConfigCount = 0;
					synchronized(videoCodecConfigs)
					{
						codecConfigCount = videoCodecConfigs.size();
					}
					if (codecConfigCount <= 0)
						success = false;
				}
			}
			else
				success = false;
			
			if (checkVideoPacket == null)
				success = false;
		}
		
		return success;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
	{
		this.maxPacketsPerSecond = maxPacketsPerSecond;
	}

	/**
	 * A null map is ignored. Keys merge into the pending map, with later values winning, until the
	 * next audio packet is created and takes them. The video and data versions below work the same
	 * way.
	 */
	@Override
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> map)
	{
		if (map == null)
			return;
		
		if (audioExtraData == null)
			audioExtraData = new HashMap<String, IAMFPacketExtraData>();
		audioExtraData.putAll(map);
	}

	@Override
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> map)
	{
		if (map == null)
			return;

		if (videoExtraData == null)
			videoExtraData = new HashMap<String, IAMFPacketExtraData>();
		videoExtraData.putAll(map);
	}

	@Override
	public void addDataExtraData(Map<String, IAMFPacketExtraData> map)
	{
		if (map == null)
			return;

		if (dataExtraData == null)
			dataExtraData = new HashMap<String, IAMFPacketExtraData>();
		dataExtraData.putAll(map);
	}
}
