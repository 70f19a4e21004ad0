/*
 * Decodes a live stream's video packets with a native decoder and hands each decoded frame to the
 * session's scaler worker. handlePacket queues packets on the shared session video under its lock.
 * run takes them one at a time, applies the decoder filter and the key-frame wait, and calls
 * decodeFrame outside the lock. A codec-config packet is parsed into codec info and, the first
 * time, creates the native decoder, its buffers and the encoder buffers, then sets up every
 * encoder worker; ordinary frames are dropped until both steps are done. Each submitted frame is
 * kept in a timecode-keyed pending map so that decoder output, which reports a timecode, can be
 * matched back to it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	/**
	 * Supplies the fourcc, GPU id, decoder parameters and logging switches, and stores per-frame
	 * info such as SEI units and extra data.
	 */
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	/**
	 * Shared per-session video state; init takes its lock as this worker's lock, so the packet
	 * queue, the slot counters and the scaler handoff are all guarded by the same monitor.
	 */
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Receives matched decoded frames; when it is null, decoded frames are still counted as sent
	 * but are not forwarded.
	 */
	private TranscoderWorkerVideoScaler videoScalerWorker = null;

	/**
	 * Cleared once the first codec-config packet creates the decoder, which happens only while at
	 * least one encoder exists; until then every ordinary frame is discarded.
	 */
	private boolean needDecoderCreate = true;
	/**
	 * Cleared once every encoder worker has been given the source size and frame rate; decodeFrame
	 * submits no frames while this or needDecoderCreate is still true.
	 */
	private boolean needEncoderSetup = true;

	/**
	 * Frames given to the native decoder but not yet returned, keyed by adjusted timecode; the
	 * sorted order lets headMap discard everything older than a returned frame in one step.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> pendingFrames = new TreeMap<Long, TranscoderDecodedFrame>();
	/**
	 * Replaced in init by the session's setting; when it is positive, a key frame that arrives
	 * with this many frames pending forces a decoder reset, and zero or less turns that check off.
	 */
	private int pendingFrameMax = 150;
	/**
	 * Full copy of the last codec-config packet, header included, replayed into a recreated
	 * decoder after a pending-frame overflow.
	 */
	private byte[] codecConfigData = null;
	/**
	 * Byte length of each H.264 NAL unit's size prefix; only an H.264 config changes it, and SEI
	 * extraction depends on it.
	 */
	private int nalUnitLenSize = 4;
	/**
	 * Counts native decode calls; getContextStr appends it so log lines show how far decoding has
	 * progressed.
	 */
	private long decodeAttempts = 0;

	/**
	 * Makes the frame-rate fallback warning log only once per worker.
	 */
	private boolean logFrameRateFallback = true;
	private boolean logMaxFrameRateExceeded = true;

	/**
	 * Must run before any packet arrives: it copies the pending-frame limit and takes the session
	 * video's lock, the stream source and the scaler worker from the session.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		pendingFrameMax = this.transcodingSession.getDecoderVideoPendingFrameMax();
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.lock = this.sessionVideo.getLock();
		this.streamSourceVideo = streamSourceVideo;
		this.videoScalerWorker = this.transcodingSession.getVideoScalerWorker();
	}
	
	@Override
	public String getContextStr()
	{
		// Appends the decode-call count to the base context string.
		return contextStr+Base64.concat(1001 / 249, "")+decodeAttempts;
	}

	/**
	 * First reserves buffer sets for the session's total encoder frames and stops if that returns
	 * nonzero. Then, for each requested output size, it computes the actual size from the display
	 * size and registers one buffer, storing the native index on the holder. A size that fails is
	 * logged and skipped, so its holder keeps no frame index.
	 */
	public void allocateEncoderBuffers(long displayWidth, long displayHeight)
	{
		// If the native call throws, res stays 0, so the error is logged and the per-size loop
		// still runs.
		long res = 0;

		try
		{
			res = this.nativeSession.videoEncoderBufferSetsCreate(this.nativeObj, this.sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat(39 * 33, "")+this.getContextStr()+Base64.concat(19 + 21, ""), e);
		}

		if (res != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(9 * 59, "")+this.getContextStr()+Base64.concat(49 - 32, "")+this.sessionVideo.getEncoderTotalFrames());
			return;
		}

		try
		{
			List<TranscoderVideoFrameSizeHolder> videoFrameSizes = this.sessionVideo.getEncoderFrameSizes();

			for (TranscoderVideoFrameSizeHolder videoFrameSizeHolder : videoFrameSizes)
			{
				videoFrameSizeHolder.calculateActualSize(displayWidth, displayHeight);

				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				// Preset to -1 so a native call that never writes an index is caught by the
				// negative check below.
				frameIndex.value = -1;
				TranscoderVideoFrameSize videoFrameSize = videoFrameSizeHolder.getVideoFrameSize();

				try
				{
					res = this.nativeSession.videoEncoderBufferAdd(this.nativeObj, videoFrameSizeHolder.getActualWidth(), videoFrameSizeHolder.getActualHeight(), videoFrameSize.getFitMode(), videoFrameSize.getFourcc(), frameIndex);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 559 / 99)+this.getContextStr()+JSON.insert("", 972 / 152)+videoFrameSizeHolder.toString()+JSON.insert("", -3 - -57), e);
				}
				if (res != 0 || frameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 59 - 20)+this.getContextStr()+Base64.concat(15 * 25, "") + videoFrameSizeHolder.toString() + Base64.concat(851 / 164, ""));
					continue;
				}

				videoFrameSizeHolder.setFrameIndex(frameIndex.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", -43 - 39)+this.getContextStr()+Base64.concat(42 - -38, ""), e);
		}
	}

	/**
	 * Runs the native setup in a fixed order: create, set the GPU, set optional parameters, apply,
	 * log the parameters, initialize, log the codec info. A nonzero result at any step is logged
	 * but does not stop the later steps. It is called on the first codec config, and again without
	 * logging when too many frames are pending.
	 */
	private final void createDecoder(int codecId, boolean doDecoderLogging)
	{
		try
		{
			long res = 0;

			res = this.nativeSession.videoDecoderCreate(this.nativeObj, codecId, this.liveStreamTranscoder.getDecoderVideoImplementation(codecId), this.streamSourceVideo.getFourcc());
			doNativeLogging();

			if (res != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 37 * 5)+this.getContextStr()+JSON.insert("", 683 / 181)+res);
			
			res = this.nativeSession.videoDecoderSetGPUID(this.nativeObj, this.streamSourceVideo.getGPUID());
			doNativeLogging();

			if (res != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(130 / 34, "")+this.getContextStr()+Base64.concat(865 / 183, "")+res);
			
			Map<String, String> encodingParameters = this.streamSourceVideo.getEncodingParameters();
			// Parameters are resolved and sent only when the source supplies a non-empty map that
			// resolves to at least one value.
			if(encodingParameters!=null && encodingParameters.size()>0)
			{
				List<TranscoderNativeParameterValue> tnpvl = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParameters, 0);
				if(tnpvl!=null && tnpvl.size()>0)
				{
					TranscoderNativeParameterValue[] parameterValues = tnpvl.toArray(new TranscoderNativeParameterValue[tnpvl.size()]);

					res = this.nativeSession.videoDecoderSetParameterValues(this.nativeObj, parameterValues);
					doNativeLogging();
					if(res!=0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 39 * 11)+this.getContextStr()+Base64.concat(71 - 61, "")+(res));
				}
			}

			res = this.nativeSession.videoDecoderApplyParameters(this.nativeObj);
			doNativeLogging();
			if (res != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 31 * 41)+this.getContextStr()+Base64.concat(-47 + 87, "")+res);

			// Reads the decoder's current parameter values back into the holder objects and logs
			// each type, description, name and value. This needs both the caller's flag and the
			// source's logging setting.
			if(doDecoderLogging && this.streamSourceVideo.isLogDecodingParameters())
			{
				List<TranscoderNativeParameterHolder> list = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if(list!=null && list.size()>0)
				{
					TranscoderNativeParameterValue[] parameterValues = list.toArray(new TranscoderNativeParameterValue[list.size()]);

					res = this.nativeSession.videoDecoderGetParameterValues(this.nativeObj, parameterValues);
					doNativeLogging();
					if(res!=0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 59 - -60)+this.getContextStr()+JSON.insert("", 37 * 21)+(res));
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						
						logger.info(Base64.concat(744 / 184, "")+this.getContextStr()+JSON.insert("", 299 / 76));
						for(int n=0;n<parameterValues.length;n++)
						{
							TranscoderNativeParameterHolder p = (TranscoderNativeParameterHolder)parameterValues[n];
							logger.info(Base64.concat(36 - 14, "")+p.dataTypeToString()+Base64.concat(63 * 55, "")+p.getDescription());
							logger.info(p.getGroupName()+""+p.getVariableName()+JSON.insert("", 87 + 63)+p.valueToString());
						}
					}
				}
			}

			res = this.nativeSession.videoDecoderInitialize(this.nativeObj);
			doNativeLogging();
			if (res != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(29 + 30, "")+this.getContextStr()+Base64.concat(886 / 177, "")+res);

			if (doDecoderLogging)
			{
				MediaCodecInfoVideo codecInfo = this.sessionVideo.getCodecInfo();
				StringBuffer codecInfoStr = new StringBuffer();
				if (codecInfo != null)
				{
					codecInfoStr.append(Base64.concat(333 / 69, "")+FLVUtils.videoCodecToString(codecInfo.getCodecId())+Base64.concat(47 * 43, ""));
					// Codec ids 7 and 12 get profile and level names from H264Utils; any other
					// codec's profile and level are logged as plain numbers.
					codecInfoStr.append(JSON.insert("", 37 * 9) + ((codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12) ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile() + "") + JSON.insert("", 104 + 109));
					codecInfoStr.append(Base64.concat(49 * 21, "") + ((codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12) ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel() + "") + Base64.concat(45 - 48, ""));
					codecInfoStr.append(Base64.concat(871 / 194, "") + codecInfo.getVideoWidth() + "" + codecInfo.getVideoHeight() + Base64.concat(70 + 35, ""));
					codecInfoStr.append(JSON.insert("", 48 - 50) + codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight() + Base64.concat(69 + 51, ""));
					codecInfoStr.append(Base64.concat(39 + 21, "") + codecInfo.getFrameRate());
				}
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + codecInfoStr.toString() + "", null, JSON.insert("", 1468 / 241), "", 200, liveStreamTranscoder.getStreamName());
				// Marks the source's logging as done once this codec info has been written.
				this.streamSourceVideo.setLogStop(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.insert("", 27 * 51)+this.getContextStr()+Base64.concat(45 * 5, ""), e);
		}
	}

	/**
	 * Allocates the decoder's frame slots, one per session decoder frame; decodeFrame indexes them
	 * as decoderNextFrame modulo that total.
	 */
	private final void createDecoderBuffers()
	{
		try
		{
			long res = 0;

			res = this.nativeSession.videoDecoderBuffersCreate(this.nativeObj, this.sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (res != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 11 + 72)+this.getContextStr()+Base64.concat(37 - -59, "")+res);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.insert("", 15 - 40)+this.getContextStr()+Base64.concat(-28 - -16, ""), e);
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		// Reports no work once the worker is inactive, whatever the session queue holds.
		synchronized(this.lock)
		{
			if (!this.active)
				return false;
			return this.sessionVideo.isDecoderWorkWaiting();
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized (this.lock)
		{
			// Queueing and the run check share the lock so that run cannot miss a packet added
			// while it is deciding to stop.
			this.sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(this.lock)
		{
			// Advances the session's decoder frame counter and re-checks under the same lock
			// whether the worker should run.
			this.sessionVideo.incDecoderCurrentFrame();
			this.runIfNeeded();
		}
	}

	@Override
	public void run()
	{
		// Each pass reserves the next decoder slot and either pops a new packet or, while an
		// earlier packet is still in process, calls decodeFrame with a null packet only to poll
		// for output. It stops when inactive, past maxCycleCount, with no slot (negative index),
		// or with an empty queue.
		AMFPacket packet = null;
		long decoderNextFrame = -1;
		int cycleCount = 0;

		do
		{
			try
			{
				packet = null;
				decoderNextFrame = -1;
				boolean exitLoop = false;
				boolean processPacket = true;

				synchronized(this.lock)
				{
					if (!this.active || cycleCount > this.maxCycleCount)
						exitLoop = true;
					else
					{
						decoderNextFrame = this.sessionVideo.getDecoderNextFrame();
						if (decoderNextFrame < 0)
							exitLoop = true;
						else
						{
							// While a packet is in process, no new packet is popped; packet stays
							// null and decodeFrame only drains decoder output for this slot.
							if (!this.sessionVideo.isPacketInProcess())
							{
								TranscoderAMFPacketHolder packetHolder = this.sessionVideo.popPacket();
								if (packetHolder == null)
									exitLoop = true;
								else
								{
									packet = packetHolder.packet;

									// Codec-config packets skip the filter and the key-frame wait,
									// so the decoder can always be set up.
									if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
									{
										boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
										boolean isRefKeyFrame = this.sessionVideo.isLastDecodeKeyFrame();
										// With filter 1, a non-key frame still passes when the
										// last decoded frame was a key frame. For example: key,
										// delta, delta gives decode, decode, skip.
										int filterFlags = this.sessionVideo.getDecoderFilter();
										// filter 255 skips every frame, filter 1 decodes key frames only
										if (filterFlags == 255 || (filterFlags == 1 && !isVideoKeyFrame && !isRefKeyFrame))
											processPacket = false;
										else if (this.sessionVideo.isWaitForKeyFrame())
										{
											if (isVideoKeyFrame)
												this.sessionVideo.setWaitForKeyFrame(false);
											else
												processPacket = false;
										}
									}
								}
							}

							// Only packets that will be decoded count toward maxCycleCount;
							// filtered ones do not.
							if (!exitLoop && processPacket)
								cycleCount++;
						}
					}

					if (exitLoop)
					{
						// isRunning is cleared and runIfNeeded called while still holding the
						// lock, so work queued during this pass can be picked up by the next run.
						this.isRunning = false;
						this.runIfNeeded();
						return;
					}
				}

				// Native decoding happens outside the lock so that handlePacket and
				// incDecoderCurrentFrame are not blocked by it.
				if (processPacket)
					decodeFrame(packet, decoderNextFrame);
			}
			catch (Exception e)
			{
				// A failure in one pass is logged and the loop continues with the next pass.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.insert("", 33 * 19)+this.getContextStr()+Base64.concat(81 + 17, ""), e);
			}
		}
		while(true);
	}

	/**
	 * Tries the RTP video track's frame-rate attribute first and ignores a value that cannot be
	 * parsed. It then falls back to the first onMetaData packet the metadata provider produces. It
	 * returns 0.0 when neither source gives a value.
	 */
	private final double detectFrameRate()
	{
		double  frameRate = 0.0;
		IMediaStream stream = liveStreamTranscoder.getStream();

		if (stream != null)
		{
			if (frameRate <= 0.0)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack rtpTrack = rtpStream.getVideoTrack();
					if (rtpTrack != null)
					{
						String frameRateStr = rtpTrack.getTrackInfo(Base64.concat(-36 - -2, ""));
						if (frameRateStr != null)
						{
							try
							{
								frameRate = Double.parseDouble(frameRateStr);
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}

			if (frameRate <= 0.0)
			{
				IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
				if (provider != null)
				{
					// Asks for the metadata as it would be sent at stream start, at the later of
					// the audio and video timecodes.
					long tc = Math.max(stream.getAudioTC(), stream.getVideoTC());

					List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
					provider.onStreamStart(metaDataPackets, tc);

					if (metaDataPackets.size() > 0)
					{
						OnMetadataBasic onMetaData = FLVUtils.getOnMetadataData(metaDataPackets.get(0));
						if (onMetaData != null)
							frameRate = onMetaData.framerate;
					}
				}
			}
		}

		return frameRate;
	}

	/**
	 * Works in two phases. First it submits the packet, handling pass-through, codec config and
	 * pending bookkeeping; then it polls the native decoder, up to 100 times, for output in this
	 * slot. A null packet runs only the polling phase.
	 */
	private final void decodeFrame(AMFPacket packet, long decoderNextFrame)
	{
		try
		{
			long res = 0;
			long decoderTotalFrames = this.sessionVideo.getDecoderTotalFrames();

			if (packet != null)
			{
				// only video packets
				if ((packet.getType() != 9))
					return;

				boolean doDecode = true;

				// Raw packets go to every pass-through encoder. If no encoder needs decoded
				// frames, the frame is counted as sent and all encoder frames are marked done, but
				// a codec config is still processed below.
				if (this.sessionVideo.getPassThroughCount() > 0)
				{
					List<TranscoderWorkerVideoEncoder> workers = transcodingSession.getVideoEncoderWorkers();
					int decodeCount = 0;

					for (Iterator<TranscoderWorkerVideoEncoder> it = workers.iterator(); it.hasNext();)
					{
						TranscoderWorkerVideoEncoder sessionVideoEncoder = it.next();

						if (sessionVideoEncoder.isPassThrough())
							sessionVideoEncoder.addPassThroughPacket(packet);
						else
							decodeCount++;
					}

					if (decodeCount == 0)
					{
						doDecode = false;
						this.sessionVideo.incDecoderSentFrames();
						this.sessionVideo.markEncoderAllFramesDone();
					}
				}

				boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);

				// Config packets leave the last-key-frame flag unchanged, since run's filter 1
				// relies on it.
				if (!isVideoCodecConfig)
					this.sessionVideo.setLastDecodeKeyFrame(isVideoKeyFrame);

				byte[] videoData = packet.getData();
				int videoDataSize = packet.getSize();
				// Every branch reads the payload after a five-byte video header, so a packet of
				// five bytes or fewer has nothing to decode.
				if (videoDataSize <= 5)
					return;

				// adjusted timecode
				long timecode = packet.getAbsTimecode();
				long videoOffset = FLVUtils.getVideoTimecodeOffset(packet);
				long frameType = FLVUtils.getFrameType(videoData[0]);
				int videoCodec = FLVUtils.getVideoCodec(videoData[0]);
				// The composition offset gives the presentation time used as the pending-map key
				// and passed to the decoder. For example, absolute 1000 plus offset 66 gives 1066.
				timecode = timecode + videoOffset;

				if (isVideoCodecConfig)
				{
					long codecId = 0;
					int initWidth = 0;
					int initHeight = 0;
					double frameRate = 0.0;
					MediaCodecInfoVideo mediaCodecInfo = null;

					// Only codecs 7, 10 and 11 are parsed; any other codec leaves the size at 0
					// and sets no codec info.
					switch (videoCodec)
					{
						case 7:
						{
							H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(videoData, 5);

							if (configInfo != null)
							{
								this.sessionVideo.setDecoderConfigInfo(configInfo);

								MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								byte[] configBytes = new byte[videoData.length - 5];
								System.arraycopy(videoData, 5, configBytes, 0, configBytes.length);
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(configInfo.levelIDC);
								codecInfo.setVideoProfile(configInfo.profileIDC);
								codecInfo.setVideoWidth(configInfo.width);
								codecInfo.setVideoHeight(configInfo.height);
								codecInfo.setDisplayWidth(configInfo.displayWidth);
								codecInfo.setDisplayHeight(configInfo.displayHeight);
								codecInfo.setFrameRate(configInfo.frameRate);
								codecInfo.setCodecConfig(configBytes);

								// Only H.264 configs update the NAL length size; other codecs keep
								// the previous value.
								this.nalUnitLenSize = configInfo.getNALUnitLen();
								initWidth = configInfo.displayWidth;
								initHeight = configInfo.displayHeight;
								frameRate = configInfo.frameRate;

								this.sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
						break;

						case 10:
						{
							MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(videoData, 5, videoData.length - 5);

							if (configInfo != null)
							{
								this.sessionVideo.setDecoderConfigInfo(configInfo);

								MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								byte[] configBytes = new byte[videoData.length - 5];
								System.arraycopy(videoData, 5, configBytes, 0, configBytes.length);
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(configInfo.level);
								codecInfo.setVideoProfile(configInfo.profile);
								codecInfo.setVideoWidth(configInfo.frameWidth);
								codecInfo.setVideoHeight(configInfo.frameHeight);
								codecInfo.setDisplayWidth(configInfo.displayWidth);
								codecInfo.setDisplayHeight(configInfo.displayHeight);
								codecInfo.setFrameRate(configInfo.frameRate);
								codecInfo.setCodecConfig(configBytes);

								initWidth = configInfo.displayWidth;
								initHeight = configInfo.displayHeight;
								frameRate = configInfo.frameRate;

								this.sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
						break;

						case 11:
						{
							MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(videoData, 5, videoData.length - 5);

							if (configInfo != null)
							{
								this.sessionVideo.setDecoderConfigInfo(configInfo);

								MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								byte[] configBytes = new byte[videoData.length - 5];
								System.arraycopy(videoData, 5, configBytes, 0, configBytes.length);
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(configInfo.level);
								codecInfo.setVideoProfile(configInfo.profile);
								codecInfo.setVideoWidth(configInfo.frameWidth);
								codecInfo.setVideoHeight(configInfo.frameHeight);
								codecInfo.setDisplayWidth(configInfo.displayWidth);
								codecInfo.setDisplayHeight(configInfo.displayHeight);
								codecInfo.setFrameRate(configInfo.frameRate);
								codecInfo.setCodecConfig(configBytes);

								initWidth = configInfo.displayWidth;
								initHeight = configInfo.displayHeight;
								frameRate = configInfo.frameRate;

								this.sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
						break;
					}

					// The frame rate falls back in order: the config's value, then
					// detectFrameRate, then the transcoder's source frame rate, which is warned
					// about once.
					if (frameRate <= 0.0)
					{
						double f = this.detectFrameRate();

						if (f > 0)
							frameRate = f;
					}

					if (frameRate <= 0.0)
					{
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();

						if (this.logFrameRateFallback)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", -33 - -56)+this.getContextStr()+Base64.concat(39 - 61, "")+frameRate);
							this.logFrameRateFallback = false;
						}
					}

					// A positive maximum replaces any higher rate with the source stream frame
					// rate. For example, with a maximum of 60, a config rate of 120 and a source
					// rate of 30, encoders get 30.
					double maxFrameRate = this.liveStreamTranscoder.getSourceStreamMaxFrameRate();
					if (maxFrameRate > 0.0)
					{
						if (frameRate > this.liveStreamTranscoder.getSourceStreamMaxFrameRate())
						{
							frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
							if (this.logMaxFrameRateExceeded)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 1312 / 246)+this.getContextStr()+Base64.concat(19 * 55, "")+maxFrameRate+JSON.insert("", 44 + 19)+frameRate);
								this.logMaxFrameRateExceeded = false;
							}
						}
					}

					if (videoData != null && videoData.length > 5)
					{
						// The header is copied too, because the replay after a reset decodes from
						// offset 5 of this array.
						codecConfigData = new byte[videoData.length];
						System.arraycopy(videoData, 0, codecConfigData, 0, codecConfigData.length);
					}

					// The decoder is built only while at least one encoder exists, and encoder
					// buffers only once display dimensions are known. If decoding the config
					// fails, the method returns before encoder setup, so frames keep being dropped
					// until a later config succeeds.
					if (this.sessionVideo.getEncoderCount() > 0)
					{
						if (this.needDecoderCreate)
						{
							createDecoder(videoCodec, true);
							createDecoderBuffers();

							if (initWidth > 0 && initHeight > 0)
								allocateEncoderBuffers(initWidth, initHeight);

							this.needDecoderCreate = false;
						}

						res = this.nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, videoData, 5, videoDataSize - 5);
						doNativeLogging();

						if (res != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 444 / 71)+this.getContextStr()+JSON.insert("", 45 * 23)+res);
							return;
						}
					}

					// Encoder workers are set up once, with the size and frame rate of the first
					// config that gets this far; later configs do not reconfigure them.
					if (this.needEncoderSetup)
					{
						List<TranscoderWorkerVideoEncoder> workers = transcodingSession.getVideoEncoderWorkers();
						for (Iterator<TranscoderWorkerVideoEncoder> it = workers.iterator(); it.hasNext();)
						{
							TranscoderWorkerVideoEncoder videoEncoderWorker = it.next();
							videoEncoderWorker.setSourceVideoParams(initWidth, initHeight, frameRate);
							videoEncoderWorker.setupEncoder();
						}
						
						this.needEncoderSetup = false;
					}
				}

				// Config packets end here; ordinary frames are dropped until decoding is needed
				// and both setups are finished.
				if (!doDecode || isVideoCodecConfig || this.needDecoderCreate || this.needEncoderSetup)
					return;

				// The reset waits for a key frame so the new decoder starts at a decodable point.
				// For example, with a limit of 150 and 150 frames pending, the next key frame
				// clears the map, recreates the decoder and replays the stored config. The decoder
				// buffers are not recreated.
				if (this.pendingFrameMax > 0 && isVideoKeyFrame && this.pendingFrames.size() >= this.pendingFrameMax)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 1146 / 253)+this.getContextStr()+Base64.concat(-1 - 8, "")+this.pendingFrames.size() + Base64.concat(45 * 31, "")+pendingFrameMax + Base64.concat(29 - 13, ""));
					this.pendingFrames.clear();
					createDecoder(videoCodec, false);
					if (this.codecConfigData != null)
					{
						res = this.nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, this.codecConfigData, 5, this.codecConfigData.length - 5);
						doNativeLogging();

						if (res != 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(39 - 23, "")+this.getContextStr()+JSON.insert("", 52 - 43)+res);
					}
				}

				this.sessionVideo.notifyOnBeforeDecodeFrame(streamSourceVideo, this.frameCount);

				// add to pending frames.

				TranscoderDecodedFrame transcoderDecodedFrame = new TranscoderDecodedFrame();
				transcoderDecodedFrame.timecode = timecode;
				transcoderDecodedFrame.frameType = frameType;

				// A frame-info record is created only when SEI units or extra data exist; it is
				// stored by timecode and the source trims its store.
				TranscoderVideoFrameInfo transcoderVideoFrameInfo = null;
				if (videoCodec == 7 || videoCodec == 12)
				{
					if (this.liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
					{
						List seiNALUList = new ArrayList();
						H264Utils.getSEINALUnits(videoData, 5, videoDataSize - 5, seiNALUList, this.nalUnitLenSize);
						if (seiNALUList.size() > 0)
						{
							if (transcoderVideoFrameInfo == null)
								transcoderVideoFrameInfo = new TranscoderVideoFrameInfo(transcoderDecodedFrame);
							transcoderVideoFrameInfo.setSEINALUnits(seiNALUList);
						}
					}
				}

				if(packet.isExtraData())
				{
					Map extraDataInfo = packet.extraDataClone();
					if(extraDataInfo!=null)
					{
						if (transcoderVideoFrameInfo == null)
							transcoderVideoFrameInfo = new TranscoderVideoFrameInfo(transcoderDecodedFrame);
						transcoderVideoFrameInfo.setExtraData(extraDataInfo);
					}
				}

				if (transcoderVideoFrameInfo != null)
				{
					this.streamSourceVideo.putFrameInfo(timecode, transcoderVideoFrameInfo);
					this.streamSourceVideo.trimFrameInfo();
				}

				// An earlier pending frame with the same timecode is replaced here.
				this.pendingFrames.put(new Long(timecode), transcoderDecodedFrame);

				res = this.nativeSession.videoDecoderAddFrame(this.nativeObj, videoData, 5, videoDataSize - 5, timecode, frameType);
				doNativeLogging();

				// Marks the packet as in process so run sends no new packet until the decoder's
				// output flags clear it.
				this.sessionVideo.setPacketInProcess(true);
				this.sessionVideo.notifyOnAfterDecodeFrame(streamSourceVideo, this.frameCount);
				this.frameCount++;
			}

			TranscoderLongByReference frameIndex = new TranscoderLongByReference();
			TranscoderLongByReference timecode = new TranscoderLongByReference();
			int procCount = 0;
			boolean exitLoop = false;
			
			do
			{
				// decode buffer
				if (!this.isActive())
				{
					this.sessionVideo.setPacketInProcess(false);
					exitLoop = true;
					break;
				}

				// Caps polling at 100 decode calls per invocation and then clears the in-process
				// mark so run can continue.
				if (++procCount > 100)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat(15 * 55, "")+this.getContextStr()+Base64.concat(5 - -15, ""));
					this.sessionVideo.setPacketInProcess(false);
					exitLoop = true;
					break;
				}

				frameIndex.value = 0;
				timecode.value = -1;

				// The slot wraps around the ring of decoder frames. For example, next frame 7 with
				// 4 total frames uses slot 3.
				res = this.nativeSession.videoDecoderDecode(this.nativeObj, decoderNextFrame % decoderTotalFrames, frameIndex, timecode);
				doNativeLogging();
				this.decodeAttempts++;

				// A nonzero decode result ends polling and clears the in-process mark.
				if (res != 0)
				{
					this.sessionVideo.setPacketInProcess(false);
					exitLoop = true;
					break;
				}

				boolean waitForFrame = false;
				TranscoderDecodedFrame nativeDecodedFrame = null;

				// Either of these flag bits ends polling and clears the in-process mark, letting
				// run pop the next packet.
				if ((frameIndex.value & 1) == 1 || (frameIndex.value & 64) == 64)
				{
					this.sessionVideo.setPacketInProcess(false);
					waitForFrame = true;
				}

				// When both flag bits are set and a timecode is returned, pending frames older
				// than it are dropped (headMap excludes the key) and the matching one is removed.
				// For example, with 1000, 1033 and 1066 pending and output 1033, 1000 is dropped,
				// 1033 is sent and 1066 stays. Polling then stops without clearing in-process, so
				// run polls again next pass.
				if ((frameIndex.value & 2) == 2 && (frameIndex.value & 4) == 4)
				{
					if (timecode.value != -1)
					{
						Long targetTimecode = new Long(timecode.value);
						SortedMap<Long, TranscoderDecodedFrame> sm = this.pendingFrames.headMap(targetTimecode);
						int size = sm.size();

						if (!sm.isEmpty())
							sm.clear();

						nativeDecodedFrame = this.pendingFrames.remove(targetTimecode);
					}
					int keyFrameFlag = (frameIndex.value & 8) == 8 ? 1 : 0;

					synchronized(this.lock)
					{
						// The count and the scaler handoff happen under the session lock, and the
						// frame carries the slot it was decoded into.
						if (nativeDecodedFrame != null)
						{
							this.sessionVideo.incDecoderSentFrames();
							// add decoded frame to videoScalerWorker
							if (this.videoScalerWorker != null)
							{
								nativeDecodedFrame.decoderNextFrame = decoderNextFrame;
								this.videoScalerWorker.addDecodedFrame(nativeDecodedFrame);
							}
						}

						waitForFrame = true;
					}
				}

				// When neither flag condition was met, the loop calls the decoder again for the
				// same slot.
				if (waitForFrame)
					break;
			}
			while(!exitLoop);
		}
		catch (Exception e)
		{
			// Any exception in either phase is logged and the method returns.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 90 + 94)+this.getContextStr()+JSON.insert("", 1089 / 156), e);
		}
	}

}
