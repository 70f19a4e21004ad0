/*
 * Runs one live-stream transcoding session: it reads tuning settings, creates a native session
 * instance, starts a packet-sorting thread and builds per-destination encoder workers plus shared
 * decoders, but almost all of that setup happens only when the transcoder type is 1. handlePacket
 * and handleOnMetadata receive the incoming packets. On the first call either one initialises the
 * destinations, then it updates the behind filter and overlays, learns the source codecs and
 * bitrates, and routes audio, video and data packets to the matching workers. The field lock
 * guards the bitrate, codec, packet-count and timing state that other threads read, while the
 * name-keyed worker and destination maps are guarded by their own monitors in the accessor
 * methods. shutdown stops the sorter, then the destinations, then the workers, and destroys the
 * native instance either at once or from a daemon thread after lingering workers finish.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	/**
	 * Video behind-filter levels, from decoding every frame up to switching video decoding off;
	 * updateBehindFilter picks one from the averaged delay and behindFilterVideoName turns it into
	 * a log label.
	 */
	public final static int BEHINDFILTER_VIDEO_ALL = 0;
	public final static int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public final static int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public final static int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public final static int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public final static int BEHINDFILTER_VIDEO_OFF = 255;

	/**
	 * Audio has only two behind-filter levels, so audio is either fully decoded or switched off
	 * once the delay passes behindFilterAudioOffMs.
	 */
	public final static int BEHINDFILTER_AUDIO_ALL = 0;
	public final static int BEHINDFILTER_AUDIO_OFF = 255;
	
	/**
	 * Indexes into the array returned by getEncoderCounts; TRANSCODERCOUNT_TOTAL is that array's
	 * length, not a slot of its own.
	 */
	public final static int TRANSCODERCOUNT_AUDIO = 0;
	public final static int TRANSCODERCOUNT_VIDEO = 1;
	public final static int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public final static int TRANSCODERCOUNT_TOTAL = 3;
	
	/**
	 * Monitor for the source bitrate and codec fields, the processed-packet counters, the
	 * last-received timecode and the session active timeout; getLock hands it to callers that need
	 * the same guard.
	 */
	private Object lock = new Object();

	/**
	 * Milliseconds shutdownWorkers keeps polling running workers before it gives up and reports
	 * the ones still alive.
	 */
	private int waitForShutdownTimeout = 3000;
	/**
	 * Milliseconds the DelayedTranscoderShutdown thread keeps polling leftover workers before it
	 * stops waiting and leaves the native instance in place.
	 */
	private int delayedShutdownTimeout = 120000;
	
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Native handle returned by createInstance; 0 means none was created or it has already been
	 * destroyed, and every nativeSession call passes this value.
	 */
	private long nativeObj = 0;

	private TranscoderStream transcoderStream = null;
	
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * All worker maps here and sessionDestinations are keyed by destination name, so one name
	 * finds a destination's encoders, sort adder and session destination together.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();

	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();
	
	/**
	 * True until the first packet or metadata call runs initDestinations; it is cleared even when
	 * that init throws, so destinations are initialised at most once from either handler.
	 */
	private boolean initialMetadataPending = true;
	
	/**
	 * Stays null when sorting is disabled or the transcoder type is not 1, and every use checks
	 * for null first.
	 */
	private TranscoderPacketSorterSession packetSorter = null;
	
	/**
	 * -1 makes the first updateBehindFilter call run its check immediately instead of waiting one
	 * interval.
	 */
	private long behindFilterLastCheckTime = -1;
	private long behindFilterCheckInterval = 1000;
	/**
	 * Ring buffer of the last five delay samples; recentPacketDelaySum is kept as a running total
	 * so the average needs no loop, and recentPacketDelayCount both picks the slot and tells when
	 * the buffer is full.
	 */
	private long recentPacketDelays[] = new long[5];
	private long recentPacketDelaySum = 0;
	private long recentPacketDelayCount = 0;
	private int decoderVideoPendingFrameMax = 150;
	private boolean behindFilterDisabled = false;
	/**
	 * Delay thresholds in milliseconds for each filter level; each test also requires the
	 * threshold to be above zero, so setting one to 0 or less disables that level.
	 */
	private int behindFilterVideoSkip1Ms = 1500;
	private int behindFilterVideoSkip2Ms = 2500;
	private int behindFilterVideoSkip4Ms = 3500;
	private int behindFilterVideoKeyOnlyMs = 4000;
	private int behindFilterVideoOffMs = 6000;
	private int behindFilterAudioOffMs = 12000;
	private int overlayCheckFrequency = 750;
	private long lastOverlayCheckTime = -1;
	/**
	 * Auto-step mode replaces the measured delay with a scripted sequence that advances one step
	 * every behindFilterStepIntervalMs milliseconds.
	 */
	private int behindFilterStepIntervalMs = 20000;
	private long behindFilterStepStartTime = -1;
	private int behindFilterStepCount = 0;
	private boolean behindFilterAutoStep = false;
	private boolean logBehindFilterDelay = false;
	
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	
	/**
	 * Last filter levels actually applied; updateBehindFilter pushes a change to the sessions only
	 * when a newly computed level differs from these.
	 */
	private int currentVideoDecoderFilter = BEHINDFILTER_VIDEO_ALL;
	private int currentAudioDecoderFilter = BEHINDFILTER_AUDIO_ALL;

	private boolean decoderFilterEnabled = true;
	
	/**
	 * Both bitrates stay -1 until a value is found; the matching Available flag turns true once
	 * any source has stored one, and later sources then leave it alone.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	
	/**
	 * True means the unsupported-codec warning has not been logged yet; checkCodecSupport sets it
	 * to false after the first warning, so each kind is reported once per session.
	 */
	private boolean audioCodecWarningLogged = true;
	private boolean videoCodecWarningLogged = true;

	/**
	 * Maps a key formed from a native log statement's context type and index to extra context text
	 * that doNativeLogging appends.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	/**
	 * -1 means no audio or video packet has reached a decoder yet, and isSessionActive returns
	 * false in that state.
	 */
	private long mediaPacketsLastReceivedTimecode = -1;
	/**
	 * Milliseconds after the last received media packet during which isSessionActive still reports
	 * the session as active.
	 */
	private long sessionActiveTimeout = 500;
	
	private boolean overlayDebugLogging = false;

	
	public TranscoderSession()
	{
	}
	
	/**
	 * Wires the session to its transcoder and stream configuration. For transcoder type 1 it
	 * starts the bitrate calculator, native instance and packet sorter, creates one session
	 * destination and sort adder per enabled destination, creates encoders only for the tracks a
	 * destination defines, creates decoders, then initialises the encoders and loads overlays. For
	 * any other type only the properties below are read.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		
		// Type 1 gates the bitrate calculator, the native instance, the sorter and every worker;
		// with any other type the maps stay empty and every decoder stays null.
		int transcoderType = liveStreamTranscoder.getTranscoderType();

		if (transcoderType == 1)
		{
			this.bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
		}
		
		// Each property read passes the field's current value as the fallback argument, so the
		// defaults declared on the fields apply when no value is configured.
		WMSProperties props = liveStreamTranscoder.getProperties();
		
		behindFilterDisabled = props.getPropertyBoolean(Base64.concat(-3 - 63, ""), behindFilterDisabled);

		behindFilterVideoSkip1Ms = props.getPropertyInt(JSON.insert("", -56 - 38), behindFilterVideoSkip1Ms);
		behindFilterVideoSkip2Ms = props.getPropertyInt(Base64.concat(37 * 59, ""), behindFilterVideoSkip2Ms);
		behindFilterVideoSkip4Ms = props.getPropertyInt(JSON.insert("", 49 + 73), behindFilterVideoSkip4Ms);
		behindFilterVideoKeyOnlyMs = props.getPropertyInt(JSON.insert("", 11 * 35), behindFilterVideoKeyOnlyMs);
		behindFilterVideoOffMs = props.getPropertyInt(JSON.insert("", 59 * 11), behindFilterVideoOffMs);
		behindFilterAudioOffMs = props.getPropertyInt(Base64.concat(55 * 49, ""), behindFilterAudioOffMs);
		
		logBehindFilterDelay = props.getPropertyBoolean(Base64.concat(88 - 86, ""), logBehindFilterDelay);
		
		waitForShutdownTimeout = props.getPropertyInt(JSON.insert("", 125 + 17), waitForShutdownTimeout);
		delayedShutdownTimeout = props.getPropertyInt(JSON.insert("", 13 * 27), delayedShutdownTimeout);
		
		overlayCheckFrequency = props.getPropertyInt(Base64.concat(53 - 35, ""), overlayCheckFrequency);
		overlayDebugLogging = props.getPropertyBoolean(Base64.concat(43 - 30, ""), overlayDebugLogging);
		
		decoderVideoPendingFrameMax = props.getPropertyInt(Base64.concat(647 / 184, ""), decoderVideoPendingFrameMax);
		
		if (transcoderType == 1)
		{
	        try
	        {
				// Log statements are drained right after creation and before the zero-handle
				// check, so messages from a failed create are still reported.
				nativeObj = nativeSession.createInstance();
				doNativeLogging();
				// A zero handle only produces a warning and skips the rest of the native setup;
				// the workers below are still created.
				if (nativeObj == 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 95 - 12));
				}
				else
				{
					String license = (String)MediaStreamBase.sinfo.get("");
					
					// The challenge-response exchange below runs only when the string computed
					// from the stored server info contains the composed token; otherwise the
					// instance is initialised without a license response.
					if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), license).indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.insert("", 16 - 9)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
					{
			            //get the challenge
			            TranscoderLongByReference refChallenge = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(nativeObj, refChallenge);
						
						byte[] deskey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						// The challenge is turned into bytes so it can be altered byte by byte,
						// then turned back into a long for setLicenseResponse.
						byte[] challenge = BufferUtils.longToByteArray(refChallenge.value);
						
						// The fourth and sixth challenge bytes pick the start offsets, read as
						// unsigned values from 0 to 255, into the challenge and into the key.
						int startPos1 = challenge[3] & 0xFF;
						int startPos2 = challenge[5] & 0xFF;

						// There are 16 passes, but the challenge index wraps modulo 8, so each
						// challenge byte is XORed twice, while the key index wraps modulo 16. For
						// example, with startPos1 3 and startPos2 5, pass 0 XORs challenge[3] with
						// key[5], and pass 5 XORs challenge[0] with key[10].
						for (int i = 0; i < 16; i++)
						{
							int d1Index = (startPos1 + i) % 8;
							int d2Index = (startPos2 + i) % 16;
							 
							challenge[d1Index] = (byte)(challenge[d1Index] ^ deskey[d2Index]);
						}
						
						nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(challenge));
					}
					// The library path is set before initInstance, so initialisation can find the
					// native libraries.
					nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
					nativeSession.initInstance(nativeObj);
				}
	        }
	        catch (Exception e)
	        {
	        	// Any exception during native setup is logged and init goes on with whatever value
	        	// nativeObj holds at that point.
	        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 5 + 74), e);
	        }
		}
		
		// The sorter thread is started before any worker is created, so it exists when workers
		// begin submitting packets.
		if (transcoderType == 1)
			startPacketSorter();
		
		if (transcoderType == 1)
		{
			List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();

			int videoEncoderCount = 0;
			int audioEncoderCount = 0;
			int dataEncoderCount = 0;
			
			Iterator<TranscoderStreamDestination> itDestinations = destinations.iterator();
			TranscoderStreamDestination transcodeDestination = null;
			// Collects the fourcc of every enabled video destination; the set size then tells
			// whether all of them share one value.
			Set<Integer> videoFourccs = new HashSet<Integer>();
			while (itDestinations.hasNext())
			{
				transcodeDestination = itDestinations.next();
				if (!transcodeDestination.isEnable())
					continue;
				
				// add session destination
				TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, transcodeDestination);
				sessionDestinations.put(transcodeDestination.getName(), sessionDestination);
				liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);
				
				// add video encoder worker
				TranscoderStreamDestinationVideo videoDestination = transcodeDestination.getVideo();
				if (videoDestination != null)
				{
					TranscoderWorkerVideoEncoder videoEncoder = new TranscoderWorkerVideoEncoder();
					videoEncoderWorkers.put(transcodeDestination.getName(), videoEncoder);

					TranscoderSessionVideoEncode videoEncode = sessionVideo.addEncodeSession(transcodeDestination.getName());
					// The encode session uses the worker's own lock object, so both synchronise on
					// the same monitor.
					videoEncode.setLock(videoEncoder.getLock());
					
					// Stores one fourcc per destination; the set drops duplicates.
					videoFourccs.add(new Integer(videoDestination.getFourcc()));
					
					videoEncoderCount++;
					liveStreamTranscoder.notifySessionVideoEncodeCreate(videoEncode);
				}
				
				// add audio encoder worker
				TranscoderStreamDestinationAudio audioDestination = transcodeDestination.getAudio();
				if (audioDestination != null)
				{
					TranscoderWorkerAudioEncoder audioEncoder = new TranscoderWorkerAudioEncoder();
					audioEncoderWorkers.put(transcodeDestination.getName(), audioEncoder);

					TranscoderSessionAudioEncode audioEncode = sessionAudio.addEncodeSession(transcodeDestination.getName());
					audioEncode.setLock(audioEncoder.getLock());
					
					audioEncoderCount++;
					liveStreamTranscoder.notifySessionAudioEncodeCreate(audioEncode);
				}
				
				// add data encoder worker
				TranscoderStreamDestinationData dataDestination = transcodeDestination.getData();
				if (dataDestination != null)
				{
					TranscoderWorkerDataEncoder dataEncoder = new TranscoderWorkerDataEncoder();
					dataEncoderWorkers.put(transcodeDestination.getName(), dataEncoder);

					TranscoderSessionDataEncode dataEncode = sessionData.addEncodeSession(transcodeDestination.getName());
					dataEncode.setLock(dataEncoder.getLock());
					
					dataEncoderCount++;
					liveStreamTranscoder.notifySessionDataEncodeCreate(dataEncode);
				}
				
				// A sort adder is created for every enabled destination, whatever tracks it has,
				// and is initialised in the second pass below.
				TranscoderWorkerSortAdder sortAdder = new TranscoderWorkerSortAdder();
				sortAdderWorkers.put(transcodeDestination.getName(), sortAdder);
			}
			
			// when all video destinations share one fourcc, pass it on to the source video
			if (videoFourccs.size() == 1)
			{
				int fourcc = -1;
				// The set holds exactly one element here, so this loop only reads it out.
				for (Integer fc : videoFourccs)
				{
					fourcc = fc.intValue();
				}
				// One specific fourcc is replaced by another before it is applied to the source
				// video.
				if (fourcc == 842094158)
					fourcc = 842094169;
				
				transcoderStream.getSource().getVideo().setFourcc(fourcc);
			}
			
			TranscoderStreamSource streamSource = transcoderStream.getSource();
			TranscoderStreamSourceVideo streamSourceVideo = streamSource.getVideo();
			TranscoderStreamSourceAudio streamSourceAudio = streamSource.getAudio();
			
			// Buffer counts come from the transcoder settings, and the true-encode and
			// pass-through counts come from the stream configuration.
			sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
			sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
			sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
			sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());

			sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
			sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
			sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
			
			// create decoders
			if (videoEncoderCount > 0 && streamSourceVideo != null)
			{
				videoDecoderWorker = new TranscoderWorkerVideoDecoder();
				videoScalerWorker = new TranscoderWorkerVideoScaler();
				
				videoDecoderWorker.init(liveStreamTranscoder, streamSourceVideo);
				videoScalerWorker.init(liveStreamTranscoder, streamSourceVideo);
			}
			// The audio decoder likewise exists only when some destination has audio and the
			// source defines audio.
			if (audioEncoderCount > 0 && streamSourceAudio != null)
			{
				audioDecoderWorker = new TranscoderWorkerAudioDecoder();
				audioDecoderWorker.init(liveStreamTranscoder, streamSourceAudio);
			}
			
			// init encoders
			itDestinations = destinations.iterator();
			while (itDestinations.hasNext())
			{
				transcodeDestination = itDestinations.next();
				if (!transcodeDestination.isEnable())
					continue;
				
				TranscoderStreamDestinationVideo videoDestination = transcodeDestination.getVideo();
				if (videoDestination != null)
				{
					TranscoderWorkerVideoEncoder videoEncoder = videoEncoderWorkers.get(transcodeDestination.getName());
					if (videoEncoder != null)
					{
						videoEncoder.init(liveStreamTranscoder, videoDestination);
					}
					liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(transcodeDestination.getName()));
				}
				
				TranscoderStreamDestinationAudio audioDestination = transcodeDestination.getAudio();
				if (audioDestination != null)
				{
					TranscoderWorkerAudioEncoder audioEncoder = audioEncoderWorkers.get(transcodeDestination.getName());
					if (audioEncoder != null)
					{
						audioEncoder.init(liveStreamTranscoder, audioDestination);
					}
					liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(transcodeDestination.getName()));
				}
				
				TranscoderStreamDestinationData dataDestination = transcodeDestination.getData();
				if (dataDestination != null)
				{
					TranscoderWorkerDataEncoder dataEncoder = dataEncoderWorkers.get(transcodeDestination.getName());
					if (dataEncoder != null)
					{
						dataEncoder.init(liveStreamTranscoder, dataDestination);
					}
					liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(transcodeDestination.getName()));
				}
				
				TranscoderWorkerSortAdder sortAdder = sortAdderWorkers.get(transcodeDestination.getName());
				if (sortAdder != null)
				{
					sortAdder.init(liveStreamTranscoder, transcodeDestination);
				}
			}
			
			// The implementation warnings below are logged only when running on native Windows in
			// service mode.
			boolean associatedWithService = Bootstrap.isRunModeService();
			
			if (Bootstrap.isNativeWindows() && associatedWithService)
			{
				// warn if the source video uses implementation 1
				int implementation = streamSource.getVideo().getImplementation();
				if (implementation == 1)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 19 * 31));
				}
				
				// warn about non-pass-through video destinations using implementation 1 or 4
				itDestinations = destinations.iterator();
				while (itDestinations.hasNext())
				{
					transcodeDestination = itDestinations.next();
					if (!transcodeDestination.isEnable())
						continue;
					
					TranscoderStreamDestinationVideo videoDestination = transcodeDestination.getVideo();
					// Pass-through video is not encoded, so only destinations that really encode
					// are checked.
					if (videoDestination == null || videoDestination.isPassThrough())
						continue;
					
					implementation = videoDestination.getDestination().getVideo().getImplementation();
					if (implementation == 1 || implementation == 4)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(-54 - -38, "") + transcodeDestination.getName() + JSON.insert("", 53 * 23));
					}
				}
			}
	
			// Drains native log statements produced while the workers were being set up.
			doNativeLogging();
			
			// Source bitrates are taken from configuration, stream metadata or RTP before any
			// packet arrives, which can make the bitrate calculator unnecessary.
			IMediaStream stream = liveStreamTranscoder.getStream();
			if (stream != null)
				extractStreamInfo(stream);
			
			// Overlay images are loaded once here without the update check; checkForOverlayUpdates
			// handles reloads later.
			loadOverlays();
		}
	}
	
	/**
	 * Pulls the queued native log statements, and even calls the native side when nativeObj is 0.
	 * A statement with a negative context type uses a fixed context string. Any other statement
	 * uses the transcoder's context plus optional extra text from logContextMap. The placeholder
	 * in the text is replaced by that context, and levels 1 to 5 map to debug, info, warn, error
	 * and fatal; any other level is dropped.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, logStatements);
		if (logStatements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement logStatement : logStatements)
			{
				String ctxStr = JSON.insert("", 58 + 71);
				if (logStatement.contextType >= 0)
				{
					ctxStr = liveStreamTranscoder.getContextStr();
					String ctxValue = null;
					// The key is the context type and index joined as text, for example type 2 and
					// index 13 give "213", which is the form addLogContextMap callers must use.
					String logContextKey = logStatement.contextType + "" + logStatement.contextIndex;
					// logContextMap has its own monitor, shared with addLogContextMap, because
					// entries can be added from other threads.
					synchronized(logContextMap)
					{
						ctxValue = logContextMap.get(logContextKey);
					}
					if (ctxValue != null)
						ctxStr += "" + ctxValue;
				}
				
				// The statement is rewritten in place with a prefix added before it is logged.
				logStatement.statement = JSON.insert("", 35 - 15) + logStatement.statement.replace(Base64.concat(-65 - -53, ""), ctxStr);
				
				switch (logStatement.level)
				{
					case 1:
						logger.debug(logStatement.statement);
						break;
					case 2:
						logger.info(logStatement.statement);
						break;
					case 3:
						logger.warn(logStatement.statement);
						break;
					case 4:
						logger.error(logStatement.statement);
						break;
					case 5:
						logger.fatal(logStatement.statement);
						break;
					default:
						break;
				}
			}
		}
	}

	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Creates the sorter only when sorting is enabled, sets its buffer size, flush interval and a
	 * name built from the application context and stream name, and starts it as a daemon thread so
	 * it does not keep the JVM alive.
	 */
	private final void startPacketSorter()
	{
		if (liveStreamTranscoder.isSortPackets())
		{
			String contextName = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(contextName);
			packetSorter.setName(Base64.concat(-66 - -33, "") + contextName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	/**
	 * Does nothing when no sorter was started.
	 */
	private final void shutdownPacketSorter()
	{
		if (packetSorter != null)
		{
			packetSorter.shutdown();
		}
	}
	
	/**
	 * Called at most once, by whichever of handlePacket or handleOnMetadata sees data first.
	 */
	private final void initDestinations(IMediaStream stream)
	{
		for (TranscoderSessionDestination sessionDestination : sessionDestinations.values())
		{
			sessionDestination.init(stream);
		}
	}
	
	private final void shutdownDestinations()
	{
		for (TranscoderSessionDestination sessionDestination : sessionDestinations.values())
		{
			sessionDestination.shutdown();
		}
	}

	private final void resetDestinations()
	{
		for (TranscoderSessionDestination sessionDestination : sessionDestinations.values())
		{
			sessionDestination.reset();
		}
	}

	private final void closeDestinations()
	{
		for (TranscoderSessionDestination sessionDestination : sessionDestinations.values())
		{
			sessionDestination.close();
		}
	}
	
	/**
	 * Order matters. Destinations are initialised lazily first, then the sorter gets the metadata
	 * timecode, then the bitrate calculator sees the packet, and finally active data encoders
	 * receive it as pass-through metadata with its timecode and sequence flag.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long timecode, boolean inSequence)
	{
		if (initialMetadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 127 + 37), e);
			}
			
			initialMetadataPending = false;
		}
		
		if (packetSorter != null)
		{
			packetSorter.addDataSubmitTimecode(timecode);
		}
		
		calculateBitrate(stream, amfPacket);
		
		encodeOnMetadataPacket(stream, amfPacket, timecode, inSequence);
	}
	

	/**
	 * Returns true when an audio or video packet's codec is in the accepted list, and always for
	 * the two metadata types; any other packet type returns false. The unsupported-codec warning
	 * is logged only for packets with a non-zero size, and only once per kind.
	 */
	private final boolean checkCodecSupport(AMFPacket packet)
	{
		boolean audioCodecOk = false;
		boolean videoCodecOk = false;

		switch (packet.getType())
		{
			case 0x08: // audio packet
				
				int audioCodec = FLVUtils.getAudioCodec(packet);
				audioCodecOk = audioCodec == 10
							|| audioCodec == 2
							|| audioCodec == 11
							|| audioCodec == 7
							|| audioCodec == 8;
				
				// Empty packets can still return false, but they never trigger the warning.
				if (packet.getSize() > 0)
				{
					if (!audioCodecOk)
					{
						if (audioCodecWarningLogged)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 10 - 38) + liveStreamTranscoder.getAppInstance().getContextStr() + JSON.insert("", 59 + 24) + FLVUtils.audioCodecToString(audioCodec));
							audioCodecWarningLogged = false;
						}
					}
				}
				break;
			case 0x09: // video packet
				
				int videoCodec = FLVUtils.getVideoCodec(packet);
				videoCodecOk = videoCodec == 7
							|| videoCodec == 10
							|| videoCodec == 11
							|| videoCodec == 9;
				
				if (packet.getSize() > 0)
				{
					if (!videoCodecOk)
					{
						if (videoCodecWarningLogged)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(33 - -50, "") + liveStreamTranscoder.getAppInstance().getContextStr() + JSON.insert("", 23 * 31) + FLVUtils.videoCodecToString(videoCodec));
							videoCodecWarningLogged = false;
						}
					}
				}
				break;
			case 0x12: // type == 18 -> metadata
			case 0x0F: // type == 15 -> metadata
				audioCodecOk = true;
				videoCodecOk = true;
				break;
		}
		
		// Only one of the two flags can be set for a given packet type, so this is true exactly
		// when that type's check passed.
		return audioCodecOk || videoCodecOk;
	}

	/**
	 * Fills the source bitrates in priority order. First comes a pass-through destination's plain
	 * configured bitrate, then the stream's onMetaData data rate times 1024, then the RTP track
	 * bitrate. Within one call the first source found wins for each kind, and every value set
	 * triggers the matching notify call outside the lock.
	 */
	public void extractStreamInfo(IMediaStream stream)
	{
		boolean sourceAudioBitrateSet = false;
		boolean sourceVideoBitrateSet = false;
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		for (TranscoderStreamDestination destination : destinations)
		{
			if (destination == null)
				continue;
			
			TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
			// Only the first pass-through destination with a positive numeric bitrate and no
			// bitrate string is used; a non-null string skips that destination.
			if (!sourceVideoBitrateSet && destinationVideo != null && destinationVideo.isPassThrough())
			{
				String targetBitrateStr = destinationVideo.getBitrateStr();
				int targetDestinationVideoBitrate = destinationVideo.getBitrate();
				if (targetBitrateStr == null && targetDestinationVideoBitrate > 0)
				{
					synchronized(lock)					
					{
						sourceVideoBitrate = targetDestinationVideoBitrate;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					sourceVideoBitrateSet = true;
				}
			}
			
			TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
			if (!sourceAudioBitrateSet && destinationAudio != null && destinationAudio.isPassThrough())
			{
				String targetBitrateStr = destinationAudio.getBitrateStr();
				int targetDestinationAudioBitrate = destinationAudio.getBitrate();
				if (targetBitrateStr == null && targetDestinationAudioBitrate > 0)
				{
					synchronized(lock)					
					{
						sourceAudioBitrate = targetDestinationAudioBitrate;
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					sourceAudioBitrateSet  = true;
				}
			}
		}

		// The timecode given to onStreamStart is the later of the audio and video timecodes,
		// raised to 0 when both are still negative.
		long streamTimecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if (streamTimecode < 0)
			streamTimecode = 0;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider != null)
		{
			List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
			metaDataProvider.onStreamStart(metaPackets, streamTimecode);
			
			if (metaPackets.size() > 0)
			{
				OnMetadataBasic onMetadataBasic = FLVUtils.getOnMetadataData(metaPackets.get(0));
				if (onMetadataBasic != null)
				{
					if (onMetadataBasic.audiodatarate > 0 && !sourceAudioBitrateSet)
					{
						synchronized(lock)
						{
							// Metadata rates are scaled by 1024, for example an audiodatarate of
							// 128 gives 131072.
							sourceAudioBitrate = (int)(onMetadataBasic.audiodatarate * 1024);
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						sourceAudioBitrateSet = true;
					}
					if (onMetadataBasic.videodatarate > 0 && !sourceVideoBitrateSet)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = (int)(onMetadataBasic.videodatarate * 1024);
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						sourceVideoBitrateSet = true;
					}
				}
			}
		}
		
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if (videoTrack != null)
			{
				int bitrate = videoTrack.getBitrate();
				if (bitrate > 0 && !sourceVideoBitrateSet)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					sourceVideoBitrateSet = true;
				}
			}
			
			RTPTrack audioTrack = rtpStream.getAudioTrack();
			if (audioTrack != null)
			{
				int bitrate = audioTrack.getBitrate();
				if (bitrate > 0 && !sourceAudioBitrateSet)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					sourceAudioBitrateSet = true;
				}
			}

		}
		
		// Tests the Available flags rather than the local ones, so values stored by earlier calls
		// count too; once both are known the calculator is stopped.
		if (sourceAudioBitrateAvailable && sourceVideoBitrateAvailable)
		{
			bitrateCalculator.setCalculating(false);
		}
	}

	/**
	 * Feeds packets to the calculator while it runs. On the packet that completes it, only the
	 * kinds not already set by extractStreamInfo take the calculated value, and the notify calls
	 * run after the lock is released.
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket amfPacket)
	{
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, amfPacket);
			
			// after calculator complete check to see if the values were set by other stream info
			if (!bitrateCalculator.isCalculating())
			{
				boolean videoBitrateChanged = false;
				boolean audioBitrateChanged = false;

				synchronized(lock)
				{
					// some values may have been set after calculation started
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						videoBitrateChanged = true;
					}
					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						audioBitrateChanged = true;
					}
				}
				
				if (videoBitrateChanged)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				if (audioBitrateChanged)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}
	
	/**
	 * Processes one incoming packet. It checks the codec for warnings, initialises destinations on
	 * first use, applies the behind filter and overlay checks, learns the source codecs, feeds the
	 * bitrate calculator, and routes the packet by type.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		checkCodecSupport(amfPacket);
		
		if (initialMetadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 13 * 31), e);
			}
			initialMetadataPending = false;
		}

		// check for changes in the behind filter
		long curTimeMillis = System.currentTimeMillis();
		updateBehindFilter(curTimeMillis);

		checkForOverlayUpdates(curTimeMillis);
		
		int type = amfPacket.getType();
		synchronized(lock)					
		{
			// Each codec is learned once. The publish codec id is preferred, and the packet is
			// parsed only when that id is unknown and the packet is of the matching type; the
			// field stays -1 until some value is known.
			if (sourceAudioCodec == -1)
			{
				int audioCodec = stream.getPublishAudioCodecId();
				if (audioCodec == -1 && type == 8)
				{
					audioCodec = FLVUtils.getAudioCodec(amfPacket);
				}
				if (audioCodec != -1)
				{
					sourceAudioCodec = audioCodec;
				}
				
			}
			if (sourceVideoCodec == -1)
			{
				int videoCodec = stream.getPublishVideoCodecId();
				if (videoCodec == -1 && type == 9)
				{
					videoCodec = FLVUtils.getVideoCodec(amfPacket);
				}
				if (videoCodec != -1)
				{
					sourceVideoCodec = videoCodec;
				}
			}
		}

		calculateBitrate(stream, amfPacket);
		
		try
		{
			// Audio and video are counted and forwarded only when the matching decoder exists, but
			// the sorter gets their absolute timecodes either way; data packets always go to the
			// active data encoders.
			switch (type)
			{
				case 0x08: // audio packet
					if (packetSorter != null)
					{
						packetSorter.addAudioSubmitTimecode(amfPacket.getAbsTimecode());
					}
					if (audioDecoderWorker != null)
					{
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(curTimeMillis);
						audioDecoderWorker.handlePacket(stream, amfPacket);
					}
					break;
				case 0x09: // video packet
					if (packetSorter != null)
					{
						packetSorter.addVideoSubmitTimecode(amfPacket.getAbsTimecode());
					}
					if (videoDecoderWorker != null)
					{
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(curTimeMillis);
						videoDecoderWorker.handlePacket(stream, amfPacket);
					}
					break;
				case 0x12: // type == 18 -> data packet
				case 0x0F: // type == 15 -> data packet
					if (packetSorter != null)
					{
						packetSorter.addDataSubmitTimecode(amfPacket.getAbsTimecode());
					}
					encodeDataPacket(stream, amfPacket);
					break;
			}
		}
		catch(Exception e)
		{
			// Exceptions from the routing are logged with the packet type and do not reach the
			// caller.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 52 - -57) + type + JSON.insert("", 67 + 57), e);
		}
	}
	
	// check for overlay on startup
	protected void loadOverlays()
	{
		// Loads every overlay frame of the source video and of each destination's video without
		// the update check; a null source, video or overlay map is simply skipped.
		IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
		
		TranscoderStreamSource source = transcoderStream.getSource();
		if (source != null)
		{
			TranscoderStreamSourceVideo video = source.getVideo();
			if (video != null)
			{
				Map<Integer, TranscoderVideoOverlayFrame> overlayMap = video.getOverlayImages();
				if (overlayMap != null)
				{
					for (TranscoderVideoOverlayFrame overlayFrame : overlayMap.values())
					{
						overlayFrame.loadImage(appInstance, false);
					}
				}
			}
		}
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		for (TranscoderStreamDestination destination : destinations)
		{
			if (destination == null)
				continue;
			
			TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
			if (destinationVideo == null)
				continue;
			
			Map<Integer, TranscoderVideoOverlayFrame> overlayMap = destinationVideo.getOverlayImages();
			if (overlayMap == null)
				continue;
			
			for (TranscoderVideoOverlayFrame overlayFrame : overlayMap.values())
			{
				overlayFrame.loadImage(appInstance, false);
			}
		}
	}
	
	// check for overlay update on the fly
	protected void checkForOverlayUpdates(long timecode)
	{
		// The first call only records the time. After that a check runs once overlayCheckFrequency
		// milliseconds have passed: with 750, a call at 1000 records, a call at 1500 is skipped,
		// and a call at 1750 checks.
		if (this.lastOverlayCheckTime == -1 || timecode - this.lastOverlayCheckTime >= overlayCheckFrequency)
		{
			boolean checkNow = this.lastOverlayCheckTime >= 0;
			this.lastOverlayCheckTime = timecode;
			
			WMSLogger logger = null;
			
			// The logger stays null unless overlay debug logging is on, and every log line below
			// tests for null first.
			if (overlayDebugLogging)
			{
				logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			}
			
			// skip first time
			if (checkNow)
			{
				if (logger != null)
				{
					logger.info(JSON.insert("", 37 * 21));
				}
				
				IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
				
				TranscoderStreamSource source = transcoderStream.getSource();
				if (source != null)
				{
					TranscoderStreamSourceVideo video = source.getVideo();
					if (video != null)
					{
						Map<Integer, TranscoderVideoOverlayFrame> overlayMap = video.getOverlayImages();
						if (overlayMap != null)
						{
							for (TranscoderVideoOverlayFrame overlayFrame : overlayMap.values())
							{
								// Frames not marked for update checks, and frames whose image file
								// has not changed, are skipped without reloading.
								if (!overlayFrame.isCheckForUpdates())
								{
									if (logger != null)
									{
										logger.info(Base64.concat(11 * 45, "") + overlayFrame.getImagePath() + Base64.concat(39 - 11, ""));
									}
									continue;
								}
								
								if (!overlayFrame.isImageFileUpdated(appInstance))
								{
									if (logger != null)
									{
										logger.info(JSON.insert("", 619 / 104) + overlayFrame.getImagePath() + Base64.concat(-19 - 46, ""));
									}
									continue;
								}
								
								boolean loadImageOk = overlayFrame.loadImage(appInstance, true);
								if (logger != null)
								{
									logger.info(JSON.insert("", 195 / 53) + overlayFrame.getImagePath() + Base64.concat(89 - 9, "") + loadImageOk);
								}
								// A reloaded frame is registered again under its own index only
								// when the load succeeded, so a failed reload keeps the previous
								// overlay.
								if (loadImageOk)
									video.addOverlay(overlayFrame.getIndex(), overlayFrame);
							}
						}
					}
				}
				
				List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
				for (TranscoderStreamDestination destination : destinations)
				{
					if (destination == null)
						continue;
					
					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					if (destinationVideo == null)
						continue;
					
					Map<Integer, TranscoderVideoOverlayFrame> overlayMap = destinationVideo.getOverlayImages();
					if (overlayMap == null)
						continue;
					
					for (TranscoderVideoOverlayFrame overlayFrame : overlayMap.values())
					{
						if (!overlayFrame.isCheckForUpdates())
						{
							if (logger != null)
							{
								logger.info(Base64.concat(27 * 49, "") + destination.getName() + "" + overlayFrame.getImagePath() + JSON.insert("", 112 + 106));
							}
							continue;
						}
						
						if (!overlayFrame.isImageFileUpdated(appInstance))
						{
							if (logger != null)
							{
								logger.info(JSON.insert("", 108 + 61) + destination.getName() + "" + overlayFrame.getImagePath() + Base64.concat(33 - 7, ""));
							}
							continue;
						}
						
						boolean loadImageOk = overlayFrame.loadImage(appInstance, true);
						if (logger != null)
						{
							logger.info(JSON.insert("", 631 / 115) + destination.getName() + "" + overlayFrame.getImagePath() + Base64.concat(1258 / 184, "") + loadImageOk);
						}
						if (loadImageOk)
							destinationVideo.addOverlay(overlayFrame.getIndex(), overlayFrame);
					}
				}
				if (logger != null)
				{
					logger.info(JSON.insert("", 13 * 33));
				}
			}
		}
	}
	
	/**
	 * Runs at most once per behindFilterCheckInterval, which has to be strictly exceeded. It
	 * measures how far behind the queues are, averages the last five measurements, and maps the
	 * average to video and audio decoder filter levels, applying only the levels that changed.
	 */
	protected void updateBehindFilter(long curTimeMillis)
	{
		if (behindFilterLastCheckTime < 0 || curTimeMillis - behindFilterLastCheckTime > behindFilterCheckInterval)
		{
			behindFilterLastCheckTime = curTimeMillis;
		
			if (!behindFilterDisabled)
			{
			    long startTimecode = Long.MAX_VALUE;
				
			    // The delay is measured from the oldest system time among the next queued video
			    // and audio packets; when neither queue has a packet the delay is 0.
			    TranscoderAMFPacketHolder packetHolder = sessionVideo.peekPacket();
				if (packetHolder != null && packetHolder.systime < startTimecode)
					startTimecode = packetHolder.systime;
				
			    packetHolder = sessionAudio.peekPacket();
				if (packetHolder != null && packetHolder.systime < startTimecode)
					startTimecode = packetHolder.systime;
				
				long delay = 0;
				
				if (behindFilterAutoStep)
				{
					if (behindFilterStepStartTime < 0)
						behindFilterStepStartTime = curTimeMillis;
					
					boolean stepChanged = false;
					if (curTimeMillis - behindFilterStepStartTime > behindFilterStepIntervalMs)
					{
						behindFilterStepStartTime = curTimeMillis;
						behindFilterStepCount++;
						stepChanged = true;
					}
					
					// The auto-step cycle has 11 steps: it rises from 0 through each video level
					// to the audio-off threshold, then steps back down. It repeats, and each step
					// lasts behindFilterStepIntervalMs.
					switch (behindFilterStepCount % 11)
					{
						case 0:
							delay = 0;
							break;
						case 1:
							delay = behindFilterVideoSkip1Ms;
							break;
						case 2:
							delay = behindFilterVideoSkip2Ms;
							break;
						case 3:
							delay = behindFilterVideoSkip4Ms;
							break;
						case 4:
							delay = behindFilterVideoKeyOnlyMs;
							break;
						case 5:
							delay = behindFilterVideoOffMs;
							break;
						case 6:
							delay = behindFilterAudioOffMs;
							break;
						case 7:
							delay = behindFilterVideoKeyOnlyMs;
							break;
						case 8:
							delay = behindFilterVideoSkip4Ms;
							break;
						case 9:
							delay = behindFilterVideoSkip2Ms;
							break;
						case 10:
							delay = behindFilterVideoSkip1Ms;
							break;
					}
					if (stepChanged)
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.insert("", 115 - 85) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.concat(379 / 126, "") + delay);
				}
				else if (startTimecode == Long.MAX_VALUE)
				{
					delay = 0;
				}
				else
				{
					delay = curTimeMillis - startTimecode;
				}
				
				long curDelay = delay;
				
				// The slot is the sample count modulo 5. Once five samples exist, the oldest value
				// leaves the running sum before the new one is added, so the sum always covers the
				// latest five.
				int pos = (int)(recentPacketDelayCount % recentPacketDelays.length);
				if (recentPacketDelayCount >= recentPacketDelays.length)
					recentPacketDelaySum -= recentPacketDelays[pos];
				recentPacketDelaySum += delay;
				recentPacketDelays[pos] = delay;
				
				recentPacketDelayCount++;
				
				// No filter decision is made until the sixth sample, when the buffer is full. For
				// example, samples of 2000, 2600, 2400, 2500 and 2500 sum to 12000 and average
				// 2400, which selects SKIP1FRAME with the default thresholds.
				if (recentPacketDelayCount > recentPacketDelays.length)
				{
					long avgDelay = recentPacketDelaySum / recentPacketDelays.length;
	
					if (logBehindFilterDelay)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.insert("", 29 * 57) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + JSON.insert("", 59 * 53) + curDelay + JSON.insert("", 57 - 10) + avgDelay);
					}
	
					// set video decoder filter
					int calcVideoDecoderFilter = BEHINDFILTER_VIDEO_ALL;
					// The highest threshold is tested first, so the most severe matching level
					// wins.
					if (behindFilterVideoOffMs > 0 && avgDelay >= behindFilterVideoOffMs)
					{
						calcVideoDecoderFilter = BEHINDFILTER_VIDEO_OFF;
					}
					else if (behindFilterVideoKeyOnlyMs > 0 && avgDelay >= behindFilterVideoKeyOnlyMs)
					{
						calcVideoDecoderFilter = BEHINDFILTER_VIDEO_KEYONLY;
					}
					else if (behindFilterVideoSkip4Ms > 0 && avgDelay >= behindFilterVideoSkip4Ms)
					{
						calcVideoDecoderFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
					}
					else if (behindFilterVideoSkip2Ms > 0 && avgDelay >= behindFilterVideoSkip2Ms)
					{
						calcVideoDecoderFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
					}
					else if (behindFilterVideoSkip1Ms > 0 && avgDelay >= behindFilterVideoSkip1Ms)
					{
						calcVideoDecoderFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;
					}
					
					if (calcVideoDecoderFilter != currentVideoDecoderFilter)
					{
						// The skip levels keep decoder filter 0 and tell every video encode to
						// skip 1, 2 or 4 frames. Key-only sets decoder filter 1 and off sets 255,
						// and every level except the skip levels resets the skip count to 0.
						switch (calcVideoDecoderFilter)
						{
							case BEHINDFILTER_VIDEO_ALL:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrameCount(0);
								break;
							case BEHINDFILTER_VIDEO_SKIP1FRAME:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrameCount(1);
								break;
							case BEHINDFILTER_VIDEO_SKIP2FRAME:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrameCount(2);
								break;
							case BEHINDFILTER_VIDEO_SKIP4FRAME:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrameCount(4);
								break;
							case BEHINDFILTER_VIDEO_KEYONLY:
								sessionVideo.setDecoderFilter(1);
								setVideoSkipFrameCount(0);
								break;
							case BEHINDFILTER_VIDEO_OFF:
								sessionVideo.setDecoderFilter(255);
								setVideoSkipFrameCount(0);
								break;
						}
						
						// The change is logged only after some video has been processed, so
						// changes decided before any video frame reach the decoder are not logged.
						if (getMediaPacketsVideoProcessed() > 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.concat(823 / 164, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.concat(741 / 130, "") + behindFilterVideoName(calcVideoDecoderFilter));
						
						currentVideoDecoderFilter = calcVideoDecoderFilter;
					}
					
					// set audio decoder filter
					int calcAudioDecoderFilter = BEHINDFILTER_AUDIO_ALL;
					// Audio has a single threshold, so the audio filter only switches between all
					// and off.
					if (behindFilterAudioOffMs > 0 && avgDelay >= behindFilterAudioOffMs)
					{
						calcAudioDecoderFilter = BEHINDFILTER_AUDIO_OFF;
					}
					
					if (calcAudioDecoderFilter != currentAudioDecoderFilter)
					{
						switch (calcAudioDecoderFilter)
						{
							case BEHINDFILTER_AUDIO_ALL:
								sessionAudio.setDecoderFilter(0);
								break;
							case BEHINDFILTER_AUDIO_OFF:
								sessionAudio.setDecoderFilter(255);
								break;
						}
						
						if (getMediaPacketsAudioProcessed() > 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.insert("", 33 + 21) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + JSON.insert("", -8 - 32) + behindFilterAudioName(calcAudioDecoderFilter));
						
						currentAudioDecoderFilter = calcAudioDecoderFilter;
					}
				}
			}
		}
	}
	
	/**
	 * Applies the same skip count to every video encode session.
	 */
	private final void setVideoSkipFrameCount(int skipFrameCount)
	{
		List<TranscoderSessionVideoEncode> encodes = sessionVideo.getEncodes();
		for (TranscoderSessionVideoEncode encode : encodes)
		{
			encode.setSkipFrameCount(skipFrameCount);
		}
	}
	
	/**
	 * Returns the log label for a video filter level, with a default label for any value not
	 * listed.
	 */
	private final String behindFilterVideoName(int value)
	{
		String result = Base64.concat(23 * 41, "");
		switch (value)
		{
			case BEHINDFILTER_VIDEO_OFF:
				result = Base64.concat(39 * 37, "");
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				result = JSON.insert("", 96 + 99);
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				result = Base64.concat(-38 - -19, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				result = JSON.insert("", 112 - 9);
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				result = JSON.insert("", 41 + 3);
				break;
			case BEHINDFILTER_VIDEO_ALL:
				result = JSON.insert("", 86 - 76);
				break;
		}
		
		return result;
	}
	
	/**
	 * Returns the log label for an audio filter level, with a default label for any other value.
	 */
	private final String behindFilterAudioName(int value)
	{
		String result = Base64.concat(-14 - -45, "");
		switch (value)
		{
			case BEHINDFILTER_AUDIO_OFF:
				result = Base64.concat(58 + 7, "");
				break;
			case BEHINDFILTER_AUDIO_ALL:
				result = JSON.insert("", 93 + 80);
				break;
		}
		
		return result;
	}
	
	/**
	 * Forwards metadata only to data encoders that report themselves active.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket amfPacket, long timecode, boolean inSequence)
	{
		Iterator<TranscoderWorkerDataEncoder> iterDataEncoders = dataEncoderWorkers.values().iterator();
		while (iterDataEncoders.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoder = iterDataEncoders.next();
			if (dataEncoder.isActive())
			{
				dataEncoder.addPassThroughOnMetadataPacket(amfPacket, timecode, inSequence);
			}
		}
	}

	/**
	 * Forwards a data packet only to data encoders that report themselves active.
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket amfPacket)
	{
		Iterator<TranscoderWorkerDataEncoder> iterDataEncoders = dataEncoderWorkers.values().iterator();
		while (iterDataEncoders.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoder = iterDataEncoders.next();
			if (dataEncoder.isActive())
			{
				dataEncoder.addPassThroughPacket(amfPacket);
			}
		}
	}
	
	/**
	 * Deactivates every worker. A true result from deactivate means it is still running and must
	 * be waited on, and a false result means it is destroyed at once. With fWaitForShutdown set,
	 * it polls every millisecond until all have stopped or waitForShutdownTimeout passes,
	 * destroying each as it stops. Workers still running are logged, added to activeWorkers when
	 * that list is non-null, and make the result false. Without waiting, running workers are
	 * neither destroyed nor reported and the result is true.
	 */
	public boolean shutdownWorkers(boolean fWaitForShutdown, List<ITranscoderWorker> activeWorkers)
	{
		boolean fShutdownOk = true;
		
		// get a list of active threads
		List<ITranscoderWorker> activeThreads = new ArrayList<ITranscoderWorker>();
		if (videoDecoderWorker != null)
		{
			if (videoDecoderWorker.deactivate())
			{
				activeThreads.add(videoDecoderWorker);
			}
			else
			{
				videoDecoderWorker.destroy();
			}
		}
		if (videoScalerWorker != null)
		{
			if (videoScalerWorker.deactivate())
			{
				activeThreads.add(videoScalerWorker);
			}
			else
			{
				videoScalerWorker.destroy();
			}
		}
		if (audioDecoderWorker != null)
		{
			if (audioDecoderWorker.deactivate())
			{
				activeThreads.add(audioDecoderWorker);
			}
			else
			{
				audioDecoderWorker.destroy();
			}
		}
		
		Iterator<TranscoderWorkerVideoEncoder> iterVideoEncoders = videoEncoderWorkers.values().iterator();
		while (iterVideoEncoders.hasNext())
		{
			TranscoderWorkerVideoEncoder videoEncoder = iterVideoEncoders.next();
			if (videoEncoder.deactivate())
			{
				activeThreads.add(videoEncoder);
			}
			else
			{
				videoEncoder.destroy();
			}
		}
		
		Iterator<TranscoderWorkerAudioEncoder> iterAudioEncoders = audioEncoderWorkers.values().iterator();
		while (iterAudioEncoders.hasNext())
		{
			TranscoderWorkerAudioEncoder audioEncoder = iterAudioEncoders.next();
			if (audioEncoder.deactivate())
			{
				activeThreads.add(audioEncoder);
			}
			else
			{
				audioEncoder.destroy();
			}
		}
		
		Iterator<TranscoderWorkerDataEncoder> iterDataEncoders = dataEncoderWorkers.values().iterator();
		while (iterDataEncoders.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoder = iterDataEncoders.next();
			if (dataEncoder.deactivate())
			{
				activeThreads.add(dataEncoder);
			}
			else
			{
				dataEncoder.destroy();
			}
		}
		
		Iterator<TranscoderWorkerSortAdder> iterSortAdders = sortAdderWorkers.values().iterator();
		while (iterSortAdders.hasNext())
		{
			TranscoderWorkerSortAdder sortAdder = iterSortAdders.next();
			if (sortAdder.deactivate())
			{
				activeThreads.add(sortAdder);
			}
			else
			{
				sortAdder.destroy();
			}
		}
		
		// wait for all the active threads to shutdown
		if (fWaitForShutdown && activeThreads.size() > 0)
		{
			long startTimecode = System.currentTimeMillis();
			long curTimeCode;
			while (true)
			{
				// The loop walks a copy because it removes entries from activeThreads.
				List<ITranscoderWorker> cloneList = new ArrayList<ITranscoderWorker>();
				cloneList.addAll(activeThreads);
				
				Iterator<ITranscoderWorker> iterActiveThreads = cloneList.iterator();
				while (iterActiveThreads.hasNext())
				{
					ITranscoderWorker activeWorker = iterActiveThreads.next();
					if (!activeWorker.isRunning())
					{
						activeThreads.remove(activeWorker);
						activeWorker.destroy();	
					}
				}
				
				curTimeCode = System.currentTimeMillis();
				
				if (curTimeCode - startTimecode > waitForShutdownTimeout || activeThreads.size() <= 0)
					break;
				else
					try { Thread.sleep(1); } catch (Exception e) {}
			};
			
			// Only a warning; the leftover workers are handled below whether or not the timeout
			// was hit.
			if (curTimeCode - startTimecode > waitForShutdownTimeout)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.insert("", 17 + 64) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + JSON.insert("", 102 + 46) + waitForShutdownTimeout);
			}
			
			Iterator<ITranscoderWorker> iterActiveThreads = null;
			if (activeThreads.size() > 0)
			{
				iterActiveThreads = activeThreads.iterator();
				while (iterActiveThreads.hasNext())
				{
					ITranscoderWorker activeWorker = iterActiveThreads.next();
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.concat(39 * 15, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.concat(43 + 50, "") + activeWorker.getContextStr());
				}
				
				if (activeWorkers != null)					
					activeWorkers.addAll(activeThreads);
				
				fShutdownOk = false;
			}
		}
		
		return fShutdownOk;
	}

	/**
	 * Logs a stop event for the source video and audio and for each destination track whose
	 * configuration asks for stop logging.
	 */
	private final void logStopDestinations()
	{
		TranscoderStreamSource streamSource = transcoderStream.getSource();
		
		if (streamSource.getVideo() != null && streamSource.getVideo().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, JSON.insert("", -62 - 33), "", 200, liveStreamTranscoder.getStreamName());
		}
		if (streamSource.getAudio() != null && streamSource.getAudio().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.concat(112 + 62, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
		
		List<TranscoderStreamDestination> streamDestinations = transcoderStream.getDestinations();
		for (TranscoderStreamDestination streamDestination : streamDestinations)
		{
			if (streamDestination.getVideo() != null && streamDestination.getVideo().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(JSON.insert("", 112 - 17) + streamDestination.getName() + Base64.concat(926 / 205, ""), null, Base64.concat(281 / 61, ""), "", 200, liveStreamTranscoder.getStreamName());
			}
			if (streamDestination.getAudio() != null && streamDestination.getAudio().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(JSON.insert("", 18 - 44) + streamDestination.getName() + JSON.insert("", 29 + 47), null, JSON.insert("", 836 / 134), "", 200, liveStreamTranscoder.getStreamName());
			}
		}
	}
	
	/**
	 * Background daemon that finishes a shutdown whose workers outlived shutdownWorkers. workers
	 * must be assigned before start. It polls every 250 ms up to delayedShutdownTimeout and
	 * destroys each worker that has stopped. The native instance is destroyed only if every worker
	 * stops in time; otherwise the remaining workers are logged and the instance is left in place.
	 */
	class DelayedTranscoderShutdown extends Thread
	{
		List<ITranscoderWorker> workers = null;
		String contextName = Base64.concat(-60 - 12, "");
		
		@Override
		public void run()
		{
			long start = System.currentTimeMillis();
			long end;
			do
			{
				List<ITranscoderWorker> cloneList = new ArrayList<ITranscoderWorker>();
				cloneList.addAll(workers);
				
				Iterator<ITranscoderWorker> iterActiveThreads = cloneList.iterator();
				while (iterActiveThreads.hasNext())
				{
					ITranscoderWorker worker = iterActiveThreads.next();
					if (!worker.isRunning())
					{
						// The loop walks a copy, so removing from workers while iterating is
						// allowed.
						workers.remove(worker);
						worker.destroy();						
					}
				}
				
				end = System.currentTimeMillis();
				if (end - start > delayedShutdownTimeout || workers.size() <= 0)
					break;
				
				try { Thread.sleep(250); } catch (Exception e) {}
			}
			while (true);
			
			if (workers.size() <= 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.concat(66 + 73, "") + contextName + JSON.insert("", 15 * 21));
				
				try
				{
					// This writes the outer session's nativeObj from the background thread after
					// the session's shutdown call has already returned.
					if (nativeObj != 0)
					{
						nativeSession.destroyInstance(nativeObj);
					}
					nativeObj = 0;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat(611 / 128, "") + contextName + Base64.concat(-53 - -43, ""), e);
				}
			}
			else if (end - start > delayedShutdownTimeout)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(21 * 5, "") + contextName + JSON.insert("", 19 * 5) + delayedShutdownTimeout);
				Iterator<ITranscoderWorker> iterWorkers = workers.iterator();
				while (iterWorkers.hasNext())
				{
					ITranscoderWorker worker = iterWorkers.next();
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.insert("", 55 * 51) + contextName + JSON.insert("", 49 * 31) + worker.getContextStr());					
				}
			}
		}
	}
	
	/**
	 * Resets every session destination; failures are logged and not thrown.
	 */
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.insert("", 61 * 9) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");

		// reset destinations
		try
		{
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 68 - 62), e);
		}
	}

	/**
	 * Closes every session destination; failures are logged and not thrown.
	 */
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.concat(-16 - 42, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");

		// close destinations
		try
		{
			closeDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 11 * 13), e);
		}
	}
	
	/**
	 * Stops the session in a fixed order: stop logging, then the sorter, then the destinations,
	 * then the workers with waiting. Each step catches its own exceptions, so a failure does not
	 * prevent the later steps.
	 */
	public void shutdown(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.insert("", -26 - 14) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + "");

		logStopDestinations();
				
		// stop the packet sorter
		try
		{
			shutdownPacketSorter();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat(126 - 117, ""), e);
		}
		
		// shutdown destinations
		try
		{
			shutdownDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 15 * 3), e);
		}
		
		// Starting from false means an exception inside shutdownWorkers sends the session down the
		// delayed path with whatever activeWorkers held at that point.
		boolean fShutdownOk = false;
		List<ITranscoderWorker> activeWorkers = new ArrayList<ITranscoderWorker>();
		
		// shutdown workers
		try
		{
			fShutdownOk = shutdownWorkers(true, activeWorkers);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 50 + 25), e);
		}
		
		// destroy native instance
		if (fShutdownOk)
		{
			try
			{
				// Reached only when every worker stopped in time, so the native instance can be
				// destroyed now.
				if (nativeObj != 0)
				{
					nativeSession.destroyInstance(nativeObj);
				}
				nativeObj = 0;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat(-40 - -48, ""), e);
			}
		}
		else
		{
 			// Workers that are still running are handed to a daemon thread, which destroys the
 			// native instance only after they finish.
 			DelayedTranscoderShutdown delayedTranscoderShutdown = new DelayedTranscoderShutdown();
 			delayedTranscoderShutdown.workers = activeWorkers;
 			delayedTranscoderShutdown.contextName = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
 			delayedTranscoderShutdown.setDaemon(true);
 			delayedTranscoderShutdown.start();
		}
	}

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}
	
	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}
	
	/**
	 * The accessors below lock the map they touch, and the list and set getters return copies, so
	 * callers can iterate without holding the monitor.
	 */
	public void putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder videoWorker)
	{
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(name, videoWorker);
		}
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
	{
		TranscoderWorkerVideoEncoder videoWorker = null;
		synchronized(videoEncoderWorkers)
		{
			videoWorker = videoEncoderWorkers.get(name);
		}
		return videoWorker;
	}
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
		TranscoderWorkerVideoEncoder videoWorker = null;
		synchronized(videoEncoderWorkers)
		{
			videoWorker = videoEncoderWorkers.remove(name);
		}
		return videoWorker;
	}
	
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(videoEncoderWorkers)
		{
			names.addAll(videoEncoderWorkers.keySet());
		}
		return names;
	}
	
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> workers = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkers)
		{
			workers.addAll(videoEncoderWorkers.values());
		}
		return workers;
	}
	
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		TranscoderWorkerDataEncoder dataWorker = null;
		synchronized(dataEncoderWorkers)
		{
			dataWorker = dataEncoderWorkers.get(name);
		}
		return dataWorker;
	}
	
	public TranscoderWorkerSortAdder getSortAdderWorker(String name)
	{
		TranscoderWorkerSortAdder sortAdder = null;
		synchronized(sortAdderWorkers)
		{
			sortAdder = sortAdderWorkers.get(name);
		}
		return sortAdder;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> workers = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkers)
		{
			workers.addAll(dataEncoderWorkers.values());
		}
		return workers;
	}
	
	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> workers = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized(sortAdderWorkers)
		{
			workers.addAll(sortAdderWorkers.values());
		}
		return workers;
	}
	
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> workers = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkers)
		{
			workers.addAll(audioEncoderWorkers.values());
		}
		return workers;
	}
	
	public TranscoderSessionDestination getSessionDestination(String name)
	{
		TranscoderSessionDestination sessionDestination = null;
		synchronized(sessionDestinations)
		{
			sessionDestination = sessionDestinations.get(name);
		}
		return sessionDestination;
	}
	
	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		TranscoderSessionDestination sessionDestination = null;
		synchronized(sessionDestinations)
		{
			sessionDestination = sessionDestinations.remove(name);
		}
		return sessionDestination;
	}
	
	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}
		return names;
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> destinations = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations)
		{
			destinations.addAll(sessionDestinations.values());
		}
		return destinations;
	}
	
	public long getNativeObj()
	{
		return nativeObj;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}
	
	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}
	
	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}
	
	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}
	
	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	/**
	 * The new value takes effect on the next shutdownWorkers call.
	 */
	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}
	
	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}
	
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;	
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}
	
	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}

	public void addLogContextMap(String key, String ctxstr)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(key, ctxstr);
		}
	}
	
	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}
	
	/**
	 * Returns the count after incrementing.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return ++mediaPacketsAudioProcessed;
		}
	}
	
	public void setMediaPacketsAudioProcessed(long mediaPacketsAudioProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}
	
	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return ++mediaPacketsVideoProcessed;
		}
	}
	
	public void setMediaPacketsVideoProcessed(long mediaPacketsVideoProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
		}
	}

	/**
	 * Uses the current wall clock, the same kind of value handlePacket passes to the other
	 * overload.
	 */
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	public void touchMediaPacketsReceived(long timecode)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTimecode = timecode;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceivedTimecode;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long mediaPacketsLastReceivedTimecode)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTimecode = mediaPacketsLastReceivedTimecode;
		}
	}
	
	/**
	 * Active means a media packet arrived within sessionActiveTimeout of the given time. With the
	 * last packet at 10000 and a timeout of 500, 10500 is active and 10501 is not; a session that
	 * never received media is never active.
	 */
	public boolean isSessionActive(long timecode)
	{
		synchronized(lock)
		{
			if (mediaPacketsLastReceivedTimecode < 0)
				return false;
			
			long elapsedMillis = timecode - mediaPacketsLastReceivedTimecode;
			return elapsedMillis <= sessionActiveTimeout;
		}
	}

	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}

	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}

	public int getDestinationCount()
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.size();
		}
	}
	
	/**
	 * For each destination name, counts the destinations whose encoders are in use. One with both
	 * audio and video in use counts only under AUDIOVIDEO, and one with neither is not counted.
	 * For example, destinations with both, audio only and none give {1, 0, 1}.
	 */
	public int[] getEncoderCounts()
	{
		int[] encoderCounts = new int[TRANSCODERCOUNT_TOTAL];

		List<String> destNames = new ArrayList<String>();
		synchronized(sessionDestinations)
		{
			destNames.addAll(sessionDestinations.keySet());
		}
		
		Iterator<String> itNames = destNames.iterator();
		while (itNames.hasNext())
		{
			String name = itNames.next();
			
			TranscoderWorkerAudioEncoder audioWorker = null;
			TranscoderWorkerVideoEncoder videoWorker = null;
			
			// The encoder maps are read here while holding the sessionDestinations monitor, not
			// their own.
			synchronized(sessionDestinations)
			{
				audioWorker = audioEncoderWorkers.get(name);
				videoWorker = videoEncoderWorkers.get(name);
			}
			
			boolean audioEncoderInUse = false;
			if (audioWorker != null)
				audioEncoderInUse = audioWorker.isEncoderInUse();
			
			boolean videoEncoderInUse = false;
			if (videoWorker != null)
				videoEncoderInUse = videoWorker.isEncoderInUse();
			
			if (audioEncoderInUse && videoEncoderInUse)
			{
				encoderCounts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			}
			else if (audioEncoderInUse)
			{
				encoderCounts[TRANSCODERCOUNT_AUDIO]++;
			}
			else if (videoEncoderInUse)
			{
				encoderCounts[TRANSCODERCOUNT_VIDEO]++;
			}
		}
	
		return encoderCounts;
	}
	
	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public int getOverlayCheckFrequency()
	{
		return overlayCheckFrequency;
	}

	/**
	 * The new interval takes effect on the next checkForOverlayUpdates call.
	 */
	public void setOverlayCheckFrequency(int overlayCheckFrequency)
	{
		this.overlayCheckFrequency = overlayCheckFrequency;
	}

	public int getDecoderVideoPendingFrameMax()
	{
		return decoderVideoPendingFrameMax;
	}

	public void setDecoderVideoPendingFrameMax(int decoderVideoPendingFrameMax)
	{
		this.decoderVideoPendingFrameMax = decoderVideoPendingFrameMax;
	}
	
}
