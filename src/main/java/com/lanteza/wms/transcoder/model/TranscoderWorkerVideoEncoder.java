/*
 * Encodes video for one transcoding destination and sends the result on as FLV-style video tags.
 * It can also pass untouched source packets straight through. init reads the destination's
 * settings and registers its frame size with the session video, and setupEncoder creates and
 * configures the native encoder whose handle and buffer index run uses for every frame. run takes
 * queued work under the session video lock, applies the key-frame-only and frame-skip rules, feeds
 * each kept frame to the native encoder and collects the encoded packets. After a codec-config
 * request, the next packets go to a per-codec config sender that fills the session codec info;
 * later packets go to a per-codec frame sender. A sender adds a tag header and hands the tag to
 * the packet sorter when one exists, or straight to the destination publisher. Source frame info,
 * looked up by timecode, supplies each tag's extra data and, for codec id 7, the caption SEI
 * messages.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The fields lock, active, isRunning, maxCycleCount, nativeSession, nativeObj, transcodingSession
 * and liveStreamTranscoder are not declared here and come from the superclass chain.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase {
	
	private String destinationName = null;
	private TranscoderStreamDestinationVideo streamDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Stays -1 until setupEncoder finds the frame size holder registered by init. After that it is
	 * the buffer index passed with every native buffer call and every frame add.
	 */
	private long encoderFrameIndex = -1;
	/**
	 * Stays -1 for pass-through and disabled destinations and when videoEncoderAdd fails.
	 * Otherwise it holds the handle written by videoEncoderAdd.
	 */
	private long nativeEncoderHandle = -1;
	/**
	 * Nothing in this class changes it, so videoEncoderSetDefaults always receives 0 from here.
	 */
	private long encoderDefaultsFlags = 0;
	private long videoProfileId = 0;
	/**
	 * FIFO of pending work, read and written only while holding lock. Each holder wraps either a
	 * decoded frame or a pass-through AMF packet.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Fixed per-destination skip count. It divides the reported frame rate, and run adds it to the
	 * session encode's runtime skip count.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	private long lastFrameTimecode = -1;
	/**
	 * When false, run forces key frames itself every keyFrameInterval frames instead of letting
	 * the encoder follow the source.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameInterval = 60;
	private ITranscoderWorkerSorterSender sortSender = null;
	/**
	 * Starts at 4 and is replaced by the NAL length decoded in sendH264CodecConfig or
	 * sendH265CodecConfig. The caption SEI rewrite in sendH264Frame uses it to walk the encoded
	 * buffer.
	 */
	private int nalUnitLength = 4;
	private TranscoderStreamSourceVideo sourceVideo = null;
	/**
	 * Lets the warning about captions and frame skipping go out once per worker rather than once
	 * per frame.
	 */
	private boolean cea608WarningPending=true;
	/**
	 * This flag and the next one log only the first failure in a run of failed native add or get
	 * calls. The flag is set back to true on the next success.
	 */
	private boolean frameAddErrorFlag = true;
	private boolean frameGetErrorFlag = true;

	public void init(LiveStreamTranscoder liveStreamPacketizer, TranscoderStreamDestinationVideo streamDestination) {
		// The context string joins the transcoder context with the destination name, so log lines
		// from different destinations of one stream can be told apart.
		contextStr = liveStreamPacketizer.getContextStr() + "" + streamDestination.getDestination().getName();
		super.init(liveStreamPacketizer);
		destinationName = streamDestination.getDestination().getName();
		TranscoderStream transcoderStream = liveStreamPacketizer.getTranscodingStream();
		TranscoderStreamSource streamSource = transcoderStream.getSource();
		sessionVideo = transcodingSession.getSessionVideo();
		sourceVideo = streamSource.getVideo();
		// Both the session destination and the sort sender are looked up by destination name.
		// setName later does not repeat these lookups.
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sortSender = transcodingSession.getSortAdderWorker(destinationName);
		// Uses the session video's lock rather than a private one. Queue access, decoder parameter
		// updates and frame-skip bookkeeping therefore serialize with anything else that holds
		// that lock.
		lock = sessionVideo.getLock();

		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();

		// Only destinations that actually encode register a frame size. For pass-through or
		// disabled ones frameSize stays null, and setupEncoder stops before using it.
		if (!passThrough && !disabled) {
			// The dimension rounding multiple depends on the destination codec and is handed to
			// the frame size, which then rounds its encode width and height.
			int encodeReSizeDimensionMultiple = TranscoderStreamUtils
					.codecIdToFrameSizeRound(streamDestination.getCodec());
			frameSize = new TranscoderVideoFrameSize(streamDestination.getFrameSizeWidth(),
					streamDestination.getFrameSizeHeight(), streamDestination.getFrameSizeFitMode(),
					streamDestination.getCrop(), streamDestination.getSrcRect(), streamDestination.getFourcc(),
					encodeReSizeDimensionMultiple);
			sessionVideo.addEncoderFrameSize(frameSize);
		}

		this.streamDestination = streamDestination;
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
		// The profile string becomes a numeric id here, and setupEncoder passes that id to
		// videoEncoderSetDefaults.
		videoProfileId = TranscoderStreamUtils.videoProfileToId(streamDestination.getProfile());
		codecId = streamDestination.getCodec();
		skipFrameCount = streamDestination.getSkipFrameCount();
		// An encode entry must exist for this destination name, because setupEncoder and run call
		// methods on it without a null check.
		sessionVideoEncode = sessionVideo.getEncode(destinationName);
		keyFrameIntervalFollowSource = streamDestination.isKeyFrameIntervalFollowSource();
		keyFrameInterval = streamDestination.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough() {
		return passThrough;
	}

	/**
	 * Stores the decoded source size and rate under the shared lock. setupEncoder and
	 * sendVP8CodecConfig read the frame rate back from the session video.
	 */
	public void setSourceVideoParams(int frameWidth, int frameHeight, double frameRate) {
		synchronized (lock) {
			sessionVideo.setDecoderWidth(frameWidth);
			sessionVideo.setDecoderHeight(frameHeight);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}

	/**
	 * Creates the native encoder in a fixed order: add, defaults, frame rate, bitrate, frame size,
	 * key frame follow, GPU id, optional parameters, apply, optional read-back and initialize.
	 * Most failures log the result and leave the labeled block; two do not: a failed optional
	 * parameter write and a failed read-back.
	 */
	public void setupEncoder() {
		Object EncodeIndexObj = null;
		long result = 0;
		try {
			// leaving this block early still marks the encode as set up below
			setup: {
				if (streamDestination.isPassThrough() || streamDestination.isDisable()) {
					break setup;
				}
				// Finds the holder that init registered with the same frameSize. If it is missing,
				// the encoder is never added and nativeEncoderHandle stays -1.
				EncodeIndexObj = sessionVideo.getEncoderFrameSize(frameSize);
				if (EncodeIndexObj == null) {
					WMSLoggerFactory.getLogger(TranscoderSession.class)
							.warn(JSON.insert("", 36 - 18) + getContextStr()
									+ Base64.concat(94 - 75, "") + frameSize.toString());
					break setup;
				}
				TranscoderVideoFrameSizeHolder encodeIndexHolder = (TranscoderVideoFrameSizeHolder) EncodeIndexObj;
				encoderFrameIndex = encodeIndexHolder.getFrameIndex();
				streamDestination.setFrameSizeIndex(encoderFrameIndex);
				int[] crop = streamDestination.getCrop();
				int[] srcRect = streamDestination.getSrcRect();
				double sourceFrameRate = sessionVideo.getDecoderFrameRate();
				// The encoder is told the rate of frames it will actually receive. For example, 30
				// fps with skipFrameCount 2 gives 30 / 3 = 10 fps.
				if (skipFrameCount > 0) {
					sourceFrameRate = sourceFrameRate / (skipFrameCount + 1);
				}
				// Crop takes precedence: a source rectangle is applied only when no crop is set.
				// Each array is widened to four longs, so an array shorter than four throws and
				// lands in the catch below.
				if (crop != null) {
					long _crop[] = new long[4];
					for (int i = 0; i < 4; i++)
						_crop[i] = crop[i];
					nativeSession.videoEncoderBufferSetCrop(nativeObj, encoderFrameIndex, _crop);
				} else if (srcRect != null) {
					long _srcRect[] = new long[4];
					for (int i = 0; i < 4; i++)
						_srcRect[i] = srcRect[i];
					nativeSession.videoEncoderBufferSetSourceRect(nativeObj, encoderFrameIndex, _srcRect);
				}
				// The handle comes back through this out-parameter, and only a zero result makes
				// it valid.
				TranscoderLongByReference handleRef = new TranscoderLongByReference();
				result = nativeSession.videoEncoderAdd(nativeObj, streamDestination.getCodec(),
						streamDestination.getImplementation(), handleRef);
				if (result != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class)
							.warn(Base64.concat(31 * 49, "") + getContextStr()
									+ JSON.insert("", 1284 / 185) + FLVUtils.videoCodecToString(streamDestination.getCodec()));
					break setup;
				}
				nativeEncoderHandle = handleRef.value;

				// Registers the new handle against the destination name in the session's log
				// context map before the first doNativeLogging call for this encoder.
				transcodingSession.addLogContextMap(Base64.concat(592 / 109, "") + nativeEncoderHandle, destinationName);
				doNativeLogging();

				result = nativeSession.videoEncoderSetDefaults(nativeObj, nativeEncoderHandle, videoProfileId, encoderDefaultsFlags);
				doNativeLogging();
				if (result != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class)
							.warn(Base64.concat(914 / 159, "")
									+ getContextStr() + Base64.concat(45 + 94, "") + FLVUtils.videoCodecToString(streamDestination.getCodec())
									+ JSON.insert("", 17 * 37) + result);
					break setup;
				}

				// The rate set here is the skip-adjusted rate worked out above, not the raw
				// decoder rate.
				result = nativeSession.videoEncoderSetFrameRate(nativeObj, nativeEncoderHandle, sourceFrameRate);
				doNativeLogging();
				if (result != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class)
							.warn(JSON.insert("", 11 - 55)
									+ getContextStr() + Base64.concat(338 / 62, "")
									+ FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.concat(95 + 83, "") + result);
					break setup;
				}
				result = nativeSession.videoEncoderSetBitrate(nativeObj, nativeEncoderHandle,
						streamDestination.getBitrate());
				doNativeLogging();
				if (result != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
							Base64.concat(-42 - 59, "")
									+ getContextStr() + Base64.concat(97 - 96, "")
									+ FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.insert("", 92 + 76) + result);
					break setup;
				}

				// The actual width and height come from the frame size holder, after any rounding,
				// not from the destination's requested size.
				result = nativeSession.videoEncoderSetFrameSize(nativeObj, nativeEncoderHandle,
						encodeIndexHolder.getActualWidth(), encodeIndexHolder.getActualHeight());
				doNativeLogging();
				if (result != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
							JSON.insert("", -63 - 13)
									+ getContextStr() + JSON.insert("", 85 + 56)
									+ FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.concat(425 / 134, "") + result);
					break setup;
				}
				// The boolean is sent to the native call as 1 or 0.
				result = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, nativeEncoderHandle,
						streamDestination.isKeyFrameIntervalFollowSource() ? 1 : 0);
				doNativeLogging();
				if (result != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
							Base64.concat(35 * 59, "")
									+ getContextStr() + JSON.insert("", 898 / 158)
									+ FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.concat(1152 / 179, "") + result);
					break setup;
				}

				result = nativeSession.videoEncoderSetGPUID(nativeObj, nativeEncoderHandle, streamDestination.getGPUID());
				doNativeLogging();
				if (result != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
							JSON.insert("", 3 * 41)
									+ getContextStr() + JSON.insert("", 55 * 59)
									+ FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.concat(85 - 38, "") + result);
					break setup;
				}

				// The user parameters are resolved against codec and implementation first. A
				// failed write is only logged and setup continues; a failed apply below still
				// aborts.
				Map<String, String> encodingParameters = streamDestination.getEncodingParameters();
				if ((encodingParameters != null) && (encodingParameters.size() > 0)) {
					List<TranscoderNativeParameterValue> nativeParameters = TranscoderNativeParameterInfo
							.resolveVideoEncodeParameters(encodingParameters, streamDestination.getCodec(),
									streamDestination.getImplementation());
					if ((nativeParameters != null) && (nativeParameters.size() > 0)) {
						int paramSize = nativeParameters.size();
						TranscoderNativeParameterValue[] settings = nativeParameters
								.toArray(new TranscoderNativeParameterValue[paramSize]);
						result = nativeSession.videoEncoderSetParameterValues(nativeObj, nativeEncoderHandle, settings);
						doNativeLogging();
						if (result != 0) {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
									JSON.insert("", 45 - -50)
											+ getContextStr() + JSON.insert("", 675 / 119)
											+ FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.insert("", 122 + 91) + result);
						}
					}
				}

				result = nativeSession.videoEncoderApplyParameters(nativeObj, nativeEncoderHandle);
				doNativeLogging();
				if (result != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
							JSON.insert("", 112 - 111)
									+ getContextStr() + Base64.concat(17 * 51, "")
									+ FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.concat(26 - 36, "") + result);
					break setup;
				}

				// Reads every parameter of this codec and implementation back from the encoder.
				// The entries are cast to holders, so the list must contain holder objects.
				if (streamDestination.isLogEncodingParameters()) {
					List<TranscoderNativeParameterHolder> videoEncoderParameterList = TranscoderNativeParameterInfo
							.getVideoEncodeParameterListByImplementation(streamDestination.getCodec(),
									streamDestination.getImplementation(), true);
					if ((videoEncoderParameterList != null) && (videoEncoderParameterList.size() > 0)) {
						int paramSize = videoEncoderParameterList.size();
						TranscoderNativeParameterValue[] settings = videoEncoderParameterList
								.toArray(new TranscoderNativeParameterValue[paramSize]);
						result = nativeSession.videoEncoderGetParameterValues(nativeObj, nativeEncoderHandle, settings);
						doNativeLogging();
						if (result != 0) {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
									JSON.insert("", 126 - 18)
											+ getContextStr() + Base64.concat(-48 - -39, "")
											+ FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.concat(45 * 5, "") + result);
						} else {
							// sort the reported settings by their index before logging them
							TreeMap<Integer, TranscoderNativeParameterValue> sortedSettings = new TreeMap<Integer, TranscoderNativeParameterValue>();
							for (int idx = 0; idx < settings.length; idx++) {
								TranscoderNativeParameterHolder paramHolder = (TranscoderNativeParameterHolder) settings[idx];
								// Keys come from settingIndex. Two settings with the same index
								// keep only the later one, so the log shows each index once.
								sortedSettings.put(new Integer(paramHolder.settingIndex), paramHolder);
							}
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(Base64.concat(-48 - 33, "")
									+ getContextStr() + Base64.concat(61 + 13, ""));
							Iterator<Integer> keyIterator = sortedSettings.keySet().iterator();
							while (keyIterator.hasNext()) {
								int settingIndex = keyIterator.next().intValue();
								TranscoderNativeParameterHolder nativeParameter = (TranscoderNativeParameterHolder) sortedSettings.get(settingIndex);
								logger.info(JSON.insert("", 89 - 82) + nativeParameter.dataTypeToString() + Base64.concat(237 / 78, "")
										+ nativeParameter.getDescription());
								logger.info(nativeParameter.getGroupName() + "" + nativeParameter.getVariableName() + JSON.insert("", 39 * 59)
										+ nativeParameter.valueToString());
							}
						}
					}
				}

				// Initialize runs last, after every setting has been pushed and applied. An
				// encoder that fails here keeps its handle, but its width, height and rate are not
				// recorded.
				result = nativeSession.videoEncoderInitialize(nativeObj, nativeEncoderHandle);
				doNativeLogging();
				if (result != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class)
							.warn(Base64.concat(510 / 121, "")
									+ getContextStr() + JSON.insert("", -22 - -12)
									+ FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.insert("", 4 - 23) + result);
					break setup;
				}

				// Locks are taken in order: first the session video lock, then the encode's own
				// lock. Other code taking both should use the same order.
				synchronized (lock) {
					TranscoderSessionVideoEncode videoEncode = sessionVideo.getEncode(destinationName);
					if (videoEncode != null) {
						synchronized (videoEncode.getLock()) {
							videoEncode.setEncoderWidth((int) encodeIndexHolder.getActualWidth());
							videoEncode.setEncoderHeight((int) encodeIndexHolder.getActualHeight());
							videoEncode.setEncoderFrameRate(sourceFrameRate);
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class)
					.warn(JSON.insert("", -42 - 46) + getContextStr() + Base64.concat(70 - 49, "")
							+ result);
		}
		// This runs on every path, including pass-through, disabled and failed setups, so
		// listeners are always told setup finished.
		sessionVideoEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}

	/**
	 * Builds one summary line from the codec info that a config sender has just stored. The line
	 * is logged only when getAndSetLogStop returns false.
	 */
	private final void logEncoderSettings() {
		MediaCodecInfoVideo videoInfo = sessionVideoEncode.getCodecInfo();
		StringBuffer settingsStr = new StringBuffer();
		// Destination name and configured bitrate are always included. The codec details follow
		// only when codec info has been set.
		settingsStr.append(JSON.insert("", 13 * 51) + destinationName + Base64.concat(-32 - 24, ""));
		settingsStr.append(JSON.insert("", 27 * 11) + streamDestination.getBitrate() + Base64.concat(20 + 111, ""));
		if (videoInfo != null) {
			settingsStr.append(Base64.concat(36 - 4, "") + FLVUtils.videoCodecToString(videoInfo.getCodecId()) + JSON.insert("", 328 / 50));
			// codec ids 7 and 12 report profile and level as IDC values
			if (videoInfo.getCodecId() == 7 || videoInfo.getCodecId() == 12)
				settingsStr.append(Base64.concat(980 / 185, "") + H264Utils.profileIDCToString(videoInfo.getVideoProfile()) + Base64.concat(57 * 3, ""));
			else
				settingsStr.append(Base64.concat(980 / 185, "") + videoInfo.getVideoProfile() + Base64.concat(57 * 3, ""));
			if (videoInfo.getCodecId() == 7 || videoInfo.getCodecId() == 12)
				settingsStr.append(JSON.insert("", 98 - 68) + H264Utils.levelIDCToString(videoInfo.getVideoLevel()) + Base64.concat(1009 / 175, ""));
			else
				settingsStr.append(JSON.insert("", 98 - 68) + videoInfo.getVideoLevel() + Base64.concat(1009 / 175, ""));
			settingsStr.append(JSON.insert("", 11 * 17) + videoInfo.getVideoWidth() + "" + videoInfo.getVideoHeight() + Base64.concat(17 - 49, ""));
			settingsStr.append(JSON.insert("", 65 + 71) + videoInfo.getDisplayWidth() + "" + videoInfo.getDisplayHeight() + Base64.concat(47 * 21, ""));
			settingsStr.append(Base64.concat(1237 / 224, "") + videoInfo.getFrameRate());
		}
		if (streamDestination.getAndSetLogStop() == false)
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(
					settingsStr.toString(), null,
					JSON.insert("", -42 - -62), "", 200, liveStreamTranscoder.getStreamName());
	}

	/**
	 * Queues an untouched source packet behind any pending frames, so pass-through and encoded
	 * output keep arrival order.
	 */
	public void addPassThroughPacket(AMFPacket amfPacket) {
		synchronized (lock) {
			frameQueue.add(new TranscoderEncodeFrameHolder(amfPacket));
			runIfNeeded();
		}
	}

	/**
	 * Queues a decoded frame under the shared lock, then asks the base class to schedule run if
	 * needed.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame nextFrame) {
		synchronized (lock) {
			frameQueue.add(new TranscoderEncodeFrameHolder(nextFrame));
			runIfNeeded();
		}
	}

	/**
	 * Runs the native preprocess step on the frame's buffer slot. The running frame number is
	 * folded into 0 to total-1, so 10 with 4 encoder frames gives slot 2. A failure is logged but
	 * the frame is still usable by callers.
	 */
	public void preprocessEncoderFrame(TranscoderDecodedFrame nextFrame) {
		try {
			long framePreprocessResult;
			framePreprocessResult = nativeSession.videoEncoderPreprocessFrame(nativeObj, nativeEncoderHandle,
					nextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), encoderFrameIndex);
			doNativeLogging();
			if (framePreprocessResult != 0) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class)
						.warn(JSON.insert("", 53 * 37) + destinationName + JSON.insert("", 95 - 52) + framePreprocessResult);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(
					Base64.concat(61 * 43, "") + getContextStr() + Base64.concat(60 - 41, ""), e);
		}
	}

	@Override
	protected boolean isWorkWaiting() {
		synchronized (lock) {
			if (!active)
				return false;
			if (frameQueue.size() > 0)
				return true;
		}
		return false;
	}

	public String getName() {
		return destinationName;
	}

	/**
	 * Changes only the name used for logging and as the sorter key. The session destination, sort
	 * sender and encode entry found in init stay the same.
	 */
	public void setName(String name) {
		destinationName = name;
	}

	/**
	 * Finds the source frame info at a presentation timecode and passes its extra data map through
	 * extraDataClone instead of sharing it. The result is null when there is no frame info or no
	 * extra data.
	 */
	private final Map<String, IAMFPacketExtraData> getFrameExtraData(long timecode) {
		Map<String, IAMFPacketExtraData> extraData = null;
		TranscoderVideoFrameInfo videoFrameInfo = sourceVideo.getFrameInfo(timecode);
		if (videoFrameInfo != null) {
			extraData = videoFrameInfo.getExtraData();
			if (extraData != null)
				extraData = AMFPacket.extraDataClone(extraData);
		}
		return extraData;
	}

	/**
	 * Sends one encoded packet with codec id 7 and optionally first swaps in the source frame's
	 * caption SEI. It returns false only for an empty packet or an exception outside the send
	 * step.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder nextFrame, TranscoderPacket localNextPkt) {
		boolean result = false;
		try {
			if ((localNextPkt.buffer != null) && (localNextPkt.len > 0)) {
				long pktTimecodeOffset = localNextPkt.timecodeOffset;
				// Captions are matched by source frame timecode. With frame skipping on, encoded
				// frames no longer line up one-to-one with source frames, so copying is turned off
				// and a single warning is logged.
				if (streamDestination.isCopyCEA608CaptionsFromSourceStream()) {
					if (skipFrameCount > 0) {
						if (cea608WarningPending) {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
									Base64.concat(31 - -34, "") + getContextStr() + Base64.concat(50 + 37, ""));
							cea608WarningPending = false;
						}

					} else {
						// The lookup uses the presentation time, timecode plus composition offset,
						// to match the source frame that produced this output frame.
						TranscoderVideoFrameInfo srcFrameInfo = sourceVideo
								.getFrameInfo(localNextPkt.timecode + localNextPkt.timecodeOffset);
						if (srcFrameInfo != null) {
							List<IPacketFragment> seiUnits = srcFrameInfo.getSEINALUnits();
							if (seiUnits != null) {
								// find the caption SEI message (payload type 4) in the source frame
								H264SEIMessage cc608SEIMsg = null;
								Iterator<IPacketFragment> frameFragments = seiUnits.iterator();
								while (frameFragments.hasNext()) {
									IPacketFragment seiUnit = frameFragments.next();
									int initialSeiUnitOffset = 0;
									H264SEIMessages h264SEIMessages = new H264SEIMessages();
									H264SEIMessages.extractSEIMessagesFromSEIUnit(h264SEIMessages,
											initialSeiUnitOffset, seiUnit.getBuffer(), seiUnit.getOffset(),
											seiUnit.getLen());
									// An SEI unit that yields no messages ends the whole scan, so
									// units after it are not examined.
									if (h264SEIMessages.isEmpty()) {
										break;
									}
									int seiMessageCount = h264SEIMessages.getMessageCount();
									for (int seiIdx = 0; seiIdx < seiMessageCount; seiIdx++) {
										H264SEIMessage seiMessage = h264SEIMessages.getMessage(seiIdx);
										if (seiMessage.getPayloadType() == 4) {
											cc608SEIMsg = seiMessage;
											break;
										}
									}
									if (cc608SEIMsg != null) {
										break;
									}
								}
								if (cc608SEIMsg != null) {
									// replace any caption message in the encoded frame with the source one
									H264SEIMessages h264SEIMessages = H264SEIMessages.extractSEIMessages(
											localNextPkt.buffer, 0, (int) localNextPkt.len, nalUnitLength);
									if (h264SEIMessages != null) {
										int seiMessageCount = h264SEIMessages.getMessageCount();
										for (int seiIdx = 0; seiIdx < seiMessageCount; seiIdx++) {
											H264SEIMessage seiMessage = h264SEIMessages.getMessage(seiIdx);
											if (seiMessage.getPayloadType() == 4) {
												h264SEIMessages.removeMessage(seiIdx);
												break;
											}
										}
									} else {
										h264SEIMessages = new H264SEIMessages();
									}

									cc608SEIMsg.setSEIUnitID(-1);
									h264SEIMessages.addMessage(cc608SEIMsg);
									h264SEIMessages.setModified(true);
									// Injection rebuilds the whole frame buffer, so len is reset
									// from the new array. The tag size computed below then
									// matches.
									localNextPkt.buffer = h264SEIMessages.injectSEIMessages(
											localNextPkt.buffer, 0, (int) localNextPkt.len, nalUnitLength).toByteArray(true);
									localNextPkt.len = localNextPkt.buffer.length;
								}
							}
						}

					}
				}

				// video tag header: frame type and codec id, packet type, 24-bit composition time offset
				byte firstByte = (byte) (codecId + (localNextPkt.frameType << 4));
				// Packet type 1 marks a coded frame. The codec-config senders write 0 in this
				// position.
				byte secondByte = 1;
				byte[] tcNum = new byte[3];
				// The composition offset is written as 24 bits, high byte first. For example, 40
				// ms gives 0x00 0x00 0x28, and -1 keeps its low 24 bits as 0xFF 0xFF 0xFF.
				tcNum[0] = (byte) ((pktTimecodeOffset >> 16) & 0xff);
				tcNum[1] = (byte) ((pktTimecodeOffset >> 8) & 0xff);
				tcNum[2] = (byte) ((pktTimecodeOffset) & 0xff);
				byte byteTag[] = new byte[5];
				byteTag[0] = firstByte;
				byteTag[1] = secondByte;
				byteTag[2] = tcNum[0];
				byteTag[3] = tcNum[1];
				byteTag[4] = tcNum[2];
				try {
					// Extra data is looked up at the presentation time, but the tag itself is
					// stamped with the decode timecode.
					Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(
							localNextPkt.timecode + localNextPkt.timecodeOffset);
					// With a packet sorter, the tag goes out through the sorter under this
					// destination's name. Without one, it is written straight to the publisher.
					TranscoderPacketSorterSession psSession = transcodingSession.getPacketSorter();
					if (psSession != null) {
						TranscoderPacketSorterHolder tsHolder = new TranscoderPacketSorterHolder(sortSender,
								9, localNextPkt.timecode, extraData);
						tsHolder.addFragment(byteTag, 0, byteTag.length);
						tsHolder.addFragment(localNextPkt.buffer, 0, (int) localNextPkt.len);
						psSession.addVideoPacket(destinationName, tsHolder);
					} else {
						synchronized (sessionDestination.getLock()) {
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null) {
								// startVideoData is given the full tag length up front, header
								// plus payload, before the two pieces are appended in that order.
								publisher.startVideoData((int) (byteTag.length + localNextPkt.len),
										localNextPkt.timecode, extraData);
								publisher.addVideoDataInc(byteTag, 0, byteTag.length);
								publisher.addVideoDataInc(localNextPkt.buffer, 0, (int) localNextPkt.len);
							}
						}
					}
				} catch (Exception e1) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(
							Base64.concat(43 * 59, "") + getContextStr() + JSON.insert("", 1315 / 204), e1);
				}
				result = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class)
					.error(Base64.concat(-1 - 28, "") + getContextStr() + JSON.insert("", 7 * 47), e);
		}
		return result;
	}

	/**
	 * Same tag layout and delivery as sendH264Frame, without the caption handling. The frame
	 * holder argument is not read.
	 */
	public boolean sendH265Frame(TranscoderEncodeFrameHolder nextFrame, TranscoderPacket localNextPkt) {
		boolean result = false;
		try {
			if ((localNextPkt.buffer != null) && (localNextPkt.len > 0)) {
				long pktTimecodeOffset = localNextPkt.timecodeOffset;
				byte firstByte = (byte) (codecId + (localNextPkt.frameType << 4));
				byte secondByte = 1;
				byte[] tcNum = new byte[3];
				tcNum[0] = (byte) ((pktTimecodeOffset >> 16) & 0xff);
				tcNum[1] = (byte) ((pktTimecodeOffset >> 8) & 0xff);
				tcNum[2] = (byte) ((pktTimecodeOffset) & 0xff);
				byte byteTag[] = new byte[5];
				byteTag[0] = firstByte;
				byteTag[1] = secondByte;
				byteTag[2] = tcNum[0];
				byteTag[3] = tcNum[1];
				byteTag[4] = tcNum[2];
				try {
					Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(
							localNextPkt.timecode + localNextPkt.timecodeOffset);
					TranscoderPacketSorterSession psSession = transcodingSession.getPacketSorter();
					if (psSession != null) {
						TranscoderPacketSorterHolder tsHolder = new TranscoderPacketSorterHolder(sortSender,
								9, localNextPkt.timecode, extraData);
						tsHolder.addFragment(byteTag, 0, byteTag.length);
						tsHolder.addFragment(localNextPkt.buffer, 0, (int) localNextPkt.len);
						psSession.addVideoPacket(destinationName, tsHolder);
					} else {
						synchronized (sessionDestination.getLock()) {
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null) {
								publisher.startVideoData((int) (byteTag.length + localNextPkt.len),
										localNextPkt.timecode, extraData);
								publisher.addVideoDataInc(byteTag, 0, byteTag.length);
								publisher.addVideoDataInc(localNextPkt.buffer, 0, (int) localNextPkt.len);
							}
						}
					}
				} catch (Exception e1) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(
							JSON.insert("", 20 - -37) + getContextStr() + JSON.insert("", 27 * 47), e1);
				}
				result = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class)
					.error(JSON.insert("", 1030 / 173) + getContextStr() + JSON.insert("", 27 - 49), e);
		}
		return result;
	}

	/**
	 * VP8 tags carry a zero composition offset, whatever the packet's timecodeOffset holds.
	 */
	public boolean sendVP8Frame(TranscoderPacket localNextPkt) {
		boolean result = false;
		try {
			if ((localNextPkt.buffer != null) && (localNextPkt.len > 0)) {
				byte firstByte = (byte) (codecId + (localNextPkt.frameType << 4));
				byte secondByte = 1;
				byte[] tcNum = new byte[3];
				tcNum[0] = 0;
				tcNum[1] = 0;
				tcNum[2] = 0;
				byte byteTag[] = new byte[5];
				byteTag[0] = firstByte;
				byteTag[1] = secondByte;
				byteTag[2] = tcNum[0];
				byteTag[3] = tcNum[1];
				byteTag[4] = tcNum[2];
				try {
					// The packet's offset is still added when looking up extra data, even though
					// the header ignores it.
					Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(
							localNextPkt.timecode + localNextPkt.timecodeOffset);
					TranscoderPacketSorterSession psSession = transcodingSession.getPacketSorter();
					if (psSession != null) {
						TranscoderPacketSorterHolder tsHolder = new TranscoderPacketSorterHolder(sortSender,
								9, localNextPkt.timecode, extraData);
						tsHolder.addFragment(byteTag, 0, byteTag.length);
						tsHolder.addFragment(localNextPkt.buffer, 0, (int) localNextPkt.len);
						psSession.addVideoPacket(destinationName, tsHolder);
					} else {
						synchronized (sessionDestination.getLock()) {
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null) {
								publisher.startVideoData((int) (localNextPkt.len + byteTag.length),
										localNextPkt.timecode, extraData);
								publisher.addVideoDataInc(byteTag, 0, byteTag.length);
								publisher.addVideoDataInc(localNextPkt.buffer, 0, (int) localNextPkt.len);
							}
						}
					}
				} catch (Exception e1) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(
							Base64.concat(-16 - 48, "") + getContextStr() + Base64.concat(430 / 100, ""), e1);
				}
				result = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class)
					.error(Base64.concat(366 / 60, "") + getContextStr() + JSON.insert("", 98 - 24), e);
		}
		return result;
	}

	/**
	 * The header is a single byte, frame type in the high nibble plus codec id, with no packet
	 * type or offset. For example, frame type 2 and codec id 9 give 0x29.
	 */
	public boolean sendH263Frame(TranscoderPacket localNextPkt) {
		boolean result = false;
		try {
			if ((localNextPkt.buffer != null) && (localNextPkt.len > 0)) {
				byte firstByte = (byte) (codecId + (localNextPkt.frameType << 4));
				byte byteTag[] = new byte[1];
				byteTag[0] = firstByte;
				try {
					Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(
							localNextPkt.timecode + localNextPkt.timecodeOffset);
					TranscoderPacketSorterSession psSession = transcodingSession.getPacketSorter();
					if (psSession != null) {
						TranscoderPacketSorterHolder tsHolder = new TranscoderPacketSorterHolder(sortSender,
								9, localNextPkt.timecode, extraData);
						tsHolder.addFragment(byteTag, 0, byteTag.length);
						tsHolder.addFragment(localNextPkt.buffer, 0, (int) localNextPkt.len);
						psSession.addVideoPacket(destinationName, tsHolder);
					} else {
						synchronized (sessionDestination.getLock()) {
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null) {
								publisher.startVideoData((int) (localNextPkt.len + byteTag.length),
										localNextPkt.timecode, extraData);
								publisher.addVideoDataInc(byteTag, 0, byteTag.length);
								publisher.addVideoDataInc(localNextPkt.buffer, 0, (int) localNextPkt.len);
							}
						}
					}
				} catch (Exception e1) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(
							Base64.concat(-6 - -62, "") + getContextStr() + JSON.insert("", 1140 / 220), e1);
				}
				result = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class)
					.error(Base64.concat(41 * 11, "") + getContextStr() + JSON.insert("", 660 / 151), e);
		}
		return result;
	}

	/**
	 * Forwards the source tag bytes exactly as received, adding no header. Extra data is looked up
	 * at absolute timecode plus the video timecode offset that FLVUtils reads from the packet.
	 */
	public boolean sendPassThroughPacket(AMFPacket amfPacket) {
		boolean success = false;
		try {
			Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(
					amfPacket.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(amfPacket));
			TranscoderPacketSorterSession psSession = transcodingSession.getPacketSorter();
			if (psSession != null) {
				TranscoderPacketSorterHolder tsHolder = new TranscoderPacketSorterHolder(sortSender,
						9, amfPacket.getAbsTimecode(), extraData);
				tsHolder.addFragment(amfPacket.getData(), 0, amfPacket.getSize());
				psSession.addVideoPacket(destinationName, tsHolder);
			} else {
				// Unlike the encoded senders, this uses addVideoData in a single call, because the
				// whole tag is already one buffer.
				synchronized (sessionDestination.getLock()) {
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addVideoData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
				}
			}
			success = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(
					JSON.insert("", 49 * 47) + getContextStr() + Base64.concat(27 + 83, ""), e);
		}
		return success;
	}

	/**
	 * Reports success without sending anything. For codec id 9 the config flag therefore clears on
	 * the first packet, and that packet goes out as a frame.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket localNextPkt) {
		boolean success = true;
		return(success);
	}


	/**
	 * Builds codec info from the encoder's actual frame size and skip-adjusted rate, publishes it,
	 * then sends a track config tag. A missing frame size holder throws and returns false.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket destPkt) {

		boolean success=false;
		try {
			MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo
					.getEncoderFrameSize(frameSize);
			videoCodecInfo.setCodecId(8);
			videoCodecInfo.setVideoWidth((int) frameSizeHolder.getActualWidth());
			videoCodecInfo.setVideoHeight((int) frameSizeHolder.getActualHeight());
			videoCodecInfo.setDisplayWidth((int) frameSizeHolder.getActualWidth());
			videoCodecInfo.setDisplayHeight((int) frameSizeHolder.getActualHeight());
			double actualFrameRate = sessionVideo.getDecoderFrameRate();
			if (skipFrameCount > 0) {
				actualFrameRate = actualFrameRate / (skipFrameCount + 1);
			}
			// A rate of zero or below, for example before setSourceVideoParams has run, leaves the
			// codec info frame rate unset.
			if (actualFrameRate > 0)
				videoCodecInfo.setFrameRate(actualFrameRate);
			sessionVideoEncode.setCodecInfo(videoCodecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(destPkt.timecode, videoCodecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodecInfo);
			logEncoderSettings();
			// the track data leaves room for the 5-byte video tag header at its start
			byte[] codecConfig = WebMUtils.videoCodecConfigToWebMTrack(videoCodecInfo, 0, 5);
			byte firstByte = 24; // frame type 1 in the high nibble, codec id 8 in the low nibble
			// Zero in the second byte marks this tag as configuration rather than a frame.
			byte secondByte = 0;
			byte[] tcNum = new byte[3];
			tcNum[0] = 0;
			tcNum[1] = 0;
			tcNum[2] = 0;
			codecConfig[0] = firstByte;
			codecConfig[1] = secondByte;
			codecConfig[2] = tcNum[0];
			codecConfig[3] = tcNum[1];
			codecConfig[4] = tcNum[2];

			try {
				Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(destPkt.timecode + destPkt.timecodeOffset);
				TranscoderPacketSorterSession psSession = transcodingSession.getPacketSorter();
				if (psSession != null) {
					TranscoderPacketSorterHolder tsHolder = new TranscoderPacketSorterHolder(sortSender,
							9, destPkt.timecode, extraData);
					tsHolder.addFragment(codecConfig, 0, codecConfig.length);
					psSession.addVideoPacket(destinationName, tsHolder);
				} else {
					synchronized (sessionDestination.getLock()) {
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null) {
							publisher.startVideoData(codecConfig.length, destPkt.timecode, extraData);
							publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
						}
					}
				}
			} catch (Exception e1) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(
						Base64.concat(103 + 34, "") + getContextStr() + Base64.concat(88 - 82, ""), e1);
			}
			success = true;

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(
					Base64.concat(121 - 11, "") + getContextStr() + Base64.concat(923 / 163, ""), e);
		}
		return(success);
	}

	/**
	 * Pulls the parameter sets out of an encoded frame, turns them into an AVCC record and decodes
	 * that record to fill codec info. It returns false when the frame carries no config, so run
	 * tries again with the next packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket localNextPkt) {

		boolean success = false;
		try {
			if ((localNextPkt.buffer != null) && (localNextPkt.len > 0)) {

				RTPPacketCodecConfigInfo cci = H264Utils.extractCodecConfigFromFrame(localNextPkt.buffer, 0, (int)localNextPkt.len);
				if(cci!=null) {
					byte[] tempCodecConfig = H264Utils.codecConfigInfoToAVCC(cci);

					if(tempCodecConfig!=null) {
						H264CodecConfigInfo c = H264Utils.decodeAVCC(tempCodecConfig, 0);
						if (c != null) {

							MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
							videoCodecInfo.setCodecId(7);
							videoCodecInfo.setVideoLevel(c.levelIDC);
							videoCodecInfo.setVideoProfile(c.profileIDC);
							videoCodecInfo.setVideoWidth(c.width);
							videoCodecInfo.setVideoHeight(c.height);
							videoCodecInfo.setDisplayWidth(c.displayWidth);
							videoCodecInfo.setDisplayHeight(c.displayHeight);
							videoCodecInfo.setFrameRate(c.frameRate);
							videoCodecInfo.setCodecConfig(tempCodecConfig);
							// Later caption rewrites in sendH264Frame depend on this NAL length,
							// so config must be processed before frames for them to parse
							// correctly.
							nalUnitLength = c.getNALUnitLen();
							// Codec info is stored on the encode entry and the destination before
							// listeners are notified and the settings are logged, so both see the
							// new values.
							sessionVideoEncode.setCodecInfo(videoCodecInfo);
							sessionDestination.updateEncodeCodecInfoVideo(localNextPkt.timecode, videoCodecInfo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodecInfo);
							logEncoderSettings();

							int pktTimecodeOffset = 0;
							// Adding 16 sets frame type 1 in the high nibble. For codec id 7 the
							// byte becomes 0x17.
							byte firstByte = (byte) (codecId + 16);
							byte secondByte = 0;
							byte[] tcNum = new byte[3];
							tcNum[0] = (byte) ((pktTimecodeOffset >> 16) & 0xff);
							tcNum[1] = (byte) ((pktTimecodeOffset >> 8) & 0xff);
							tcNum[2] = (byte) ((pktTimecodeOffset) & 0xff);
							byte byteTag[] = new byte[5];
							byteTag[0] = firstByte;
							byteTag[1] = secondByte;
							byteTag[2] = tcNum[0];
							byteTag[3] = tcNum[1];
							byteTag[4] = tcNum[2];

							try {
								Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(
										localNextPkt.timecode + localNextPkt.timecodeOffset);
								TranscoderPacketSorterSession psSession = transcodingSession.getPacketSorter();
								if (psSession != null) {
									TranscoderPacketSorterHolder tsHolder = new TranscoderPacketSorterHolder(sortSender,
											9, localNextPkt.timecode, extraData);
									tsHolder.addFragment(byteTag, 0, byteTag.length);
									// The payload is the AVCC record itself, not the frame it was
									// taken from.
									tsHolder.addFragment(tempCodecConfig, 0, tempCodecConfig.length);
									psSession.addVideoPacket(destinationName, tsHolder);
								} else {
									synchronized (sessionDestination.getLock()) {
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null) {
											publisher.startVideoData(byteTag.length + tempCodecConfig.length,
													localNextPkt.timecode, extraData);
											publisher.addVideoDataInc(byteTag, 0, byteTag.length);
											publisher.addVideoDataInc(tempCodecConfig, 0, tempCodecConfig.length);
										}
									}
								}
							} catch (Exception e1) {
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(
										Base64.concat(85 + 57, "") + getContextStr() + JSON.insert("", 29 * 37), e1);
							}
							success = true;
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(
					Base64.concat(102 - 92, "") + getContextStr() + Base64.concat(-34 - 40, ""), e);
		}
		return(success);

	}

	/**
	 * Same flow as sendH264CodecConfig, using an HVCC record and codec id 12. The decoded values
	 * come from getters instead of fields.
	 */
	public boolean sendH265CodecConfig(TranscoderPacket localNextPkt) {

		boolean success = false;
		try {
			if ((localNextPkt.buffer != null) && (localNextPkt.len > 0)) {

				RTPPacketCodecConfigInfo cci = H265Utils.extractCodecConfigFromFrame(localNextPkt.buffer, 0, (int)localNextPkt.len);
				if(cci!=null) {
					byte[] tempCodecConfig = H265Utils.codecConfigInfoToHVCC(cci);

					if(tempCodecConfig!=null) {
						H265CodecConfigInfo c = H265Utils.decodeHVCC(tempCodecConfig, 0);
						if (c != null) {

							MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
							videoCodecInfo.setCodecId(12);
							videoCodecInfo.setVideoLevel(c.getLevel());
							videoCodecInfo.setVideoProfile(c.getProfile());
							videoCodecInfo.setVideoWidth(c.getFrameWidth());
							videoCodecInfo.setVideoHeight(c.getFrameHeight());
							videoCodecInfo.setDisplayWidth(c.getDisplayWidth());
							videoCodecInfo.setDisplayHeight(c.getDisplayHeight());
							videoCodecInfo.setFrameRate(c.getFrameRate());
							videoCodecInfo.setCodecConfig(tempCodecConfig);
							nalUnitLength = c.getNALUnitLen();
							sessionVideoEncode.setCodecInfo(videoCodecInfo);
							sessionDestination.updateEncodeCodecInfoVideo(localNextPkt.timecode, videoCodecInfo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodecInfo);
							logEncoderSettings();

							int pktTimecodeOffset = 0;
							// For codec id 12 this header byte is 12 + 16 = 28, which is 0x1C.
							byte firstByte = (byte) (codecId + 16);
							byte secondByte = 0;
							byte[] tcNum = new byte[3];
							tcNum[0] = (byte) ((pktTimecodeOffset >> 16) & 0xff);
							tcNum[1] = (byte) ((pktTimecodeOffset >> 8) & 0xff);
							tcNum[2] = (byte) ((pktTimecodeOffset) & 0xff);
							byte byteTag[] = new byte[5];
							byteTag[0] = firstByte;
							byteTag[1] = secondByte;
							byteTag[2] = tcNum[0];
							byteTag[3] = tcNum[1];
							byteTag[4] = tcNum[2];

							try {
								Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(
										localNextPkt.timecode + localNextPkt.timecodeOffset);
								TranscoderPacketSorterSession psSession = transcodingSession.getPacketSorter();
								if (psSession != null) {
									TranscoderPacketSorterHolder tsHolder = new TranscoderPacketSorterHolder(sortSender,
											9, localNextPkt.timecode, extraData);
									tsHolder.addFragment(byteTag, 0, byteTag.length);
									tsHolder.addFragment(tempCodecConfig, 0, tempCodecConfig.length);
									psSession.addVideoPacket(destinationName, tsHolder);
								} else {
									synchronized (sessionDestination.getLock()) {
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null) {
											publisher.startVideoData(byteTag.length + tempCodecConfig.length,
													localNextPkt.timecode, extraData);
											publisher.addVideoDataInc(byteTag, 0, byteTag.length);
											publisher.addVideoDataInc(tempCodecConfig, 0, tempCodecConfig.length);
										}
									}
								}
							} catch (Exception e1) {
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(
										Base64.concat(17 + 34, "") + getContextStr() + Base64.concat(996 / 192, ""), e1);
							}
							success = true;
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(
					Base64.concat(-56 - -19, "") + getContextStr() + Base64.concat(33 + 118, ""), e);
		}
		return(success);
	}

	/**
	 * Sets the codec id on the publisher's stream under the destination lock. When no publisher is
	 * attached, nothing happens.
	 */
	public void setPublishCodec(int codecId) {

		synchronized(sessionDestination.getLock()) {
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null) {
				publisher.getStream().setPublishVideoCodecId(codecId);

			}
		}

	}

	/**
	 * Drains the queue one item per pass, stopping when it is empty, when the worker is inactive
	 * or after more than maxCycleCount items. Exceptions from one item are logged, and the loop
	 * goes on to the next item.
	 */
	@Override
	public void run() {
		int cycleCount = 0;
		while (true) {
			try {
				TranscoderEncodeFrameHolder nextFrame = null;
				synchronized (lock) {
					boolean stopRunning = false;
					// The cycle cap keeps one run from holding the worker indefinitely when frames
					// keep arriving.
					if (!active || cycleCount > maxCycleCount)
						stopRunning = true;
					else {
						if (frameQueue.size() == 0)
							stopRunning = true;
						else {
							nextFrame = frameQueue.remove(0);
							cycleCount++;
						}
					}
					// isRunning is cleared and runIfNeeded is called while still holding the lock
					// that the add methods also take.
					if (stopRunning) {
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				if (nextFrame.encoderNextFrame != null) {
					boolean encodeFrame = true;
					synchronized (lock) {
						// The static destination skip count and the session's runtime count are
						// added together. The session stores how many frames have been skipped
						// since the last encoded frame.
						int encoderSkipFrameCount = skipFrameCount + sessionVideoEncode.getSkipFrameCount();
						boolean keyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
						int localFramesSkipped = sessionVideoEncode.getFramesSkipped();
						// frame type 1 is a key frame
						if (keyFramesOnly) {
							// In key-frame-only mode, every non-key frame is dropped and the skip
							// counter is held at 0.
							if (nextFrame.encoderNextFrame.frameType != 1)
								encodeFrame = false;
							localFramesSkipped = 0;
						} else if (encoderSkipFrameCount > 0) {
							// Example with a combined count of 2: a key frame is encoded and the
							// counter resets, the next two non-key frames are skipped (counter 1,
							// 2), and the third is encoded because 2 >= 2. A key frame always
							// resets the count early.
							if ((nextFrame.encoderNextFrame.frameType == 1)
									|| (localFramesSkipped >= encoderSkipFrameCount))
								localFramesSkipped = 0;
							else {
								encodeFrame = false;
								localFramesSkipped++;
							}
						} else
							localFramesSkipped = 0;
						// A disabled destination still runs the skip bookkeeping, but it never
						// encodes. Its frames are still marked done below.
						if (disabled) {
							encodeFrame = false;
						}
						sessionVideoEncode.setFramesSkipped(localFramesSkipped);
					}
					if (encodeFrame) {
						try {
							List<TranscoderPacket> encodedPkts = new ArrayList<TranscoderPacket>();
							long frameResult;
							// The counter advances only for frames that are actually encoded, so
							// skipped frames do not shift forced key frame positions.
							long frameCount = incFrameCount();
							// 0 lets the encoder follow the source, 1 forces a key frame, 2 forces none
							long forceKeyFrameValue = 0;
							if (!keyFrameIntervalFollowSource)
								forceKeyFrameValue = (frameCount % keyFrameInterval) == 0 ? 1 : 2;
							// The before and after notifications bracket the native add, the
							// retrieval of encoded packets and any frame grabs.
							sessionVideoEncode.notifyOnBeforeEncodeFrame(streamDestination, frameCount);
							frameResult = nativeSession.videoEncoderAddFrame(nativeObj, nativeEncoderHandle,
									nextFrame.encoderNextFrame.encoderNextFrame
											% sessionVideo.getEncoderTotalFrames(),
									encoderFrameIndex, forceKeyFrameValue);
							doNativeLogging();
							if (frameResult != 0) {
								// Only the first failure in a row is logged. Packet retrieval
								// below is still attempted after a failed add.
								if (frameAddErrorFlag)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class)
											.warn(JSON.insert("", 39 * 31) + destinationName + JSON.insert("", 3 - 17)
													+ frameResult);
								frameAddErrorFlag = false;
							} else
								frameAddErrorFlag = true;
							// The native call fills the list with as many packets as are ready,
							// possibly none, and each is sent in order below.
							frameResult = nativeSession.videoEncoderGetEncodedFrames(nativeObj, nativeEncoderHandle,
									encodedPkts);
							doNativeLogging();
							if (frameResult != 0) {
								if (frameGetErrorFlag)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class)
											.warn(Base64.concat(3 * 43, "") + destinationName + Base64.concat(105 + 29, "")
													+ frameResult);
								frameGetErrorFlag = false;
							} else {
								frameGetErrorFlag = true;
							}
							// Pending grab requests are taken and cleared together. Each one
							// copies the current buffer slot at the requested size and hands the
							// copy to the virtual host's handler thread pool when bytes came back.
							if (streamDestination.isFrameGrabAvailable()) {
								List<TranscoderFrameGrabHolder> grabHolders = streamDestination
										.getAndClearPendingFrameGrabs();
								Iterator<TranscoderFrameGrabHolder> grabItr = grabHolders.iterator();
								while (grabItr.hasNext()) {
									TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
									TranscoderFrameGrabHolder grabHolder = grabItr.next();
									videoFrame.setWidth(grabHolder.width);
									videoFrame.setHeight(grabHolder.height);
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj,
											nextFrame.encoderNextFrame.encoderNextFrame
													% sessionVideo.getEncoderTotalFrames(),
											encoderFrameIndex, videoFrame);
									if (videoFrame.bytes != null) {
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(
												grabHolder, videoFrame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool()
												.execute(frameGrabRunner);
									}
								}
							}
							sessionVideoEncode.notifyOnAfterEncodeFrame(streamDestination, frameCount);
							Iterator<TranscoderPacket> pktItr = encodedPkts.iterator();
							while (pktItr.hasNext()) {
								TranscoderPacket localNextPkt = pktItr.next();
								boolean sendPublisherCodecConfigVideo = sessionDestination
										.isSendPublisherCodecConfigVideo();
								// While config is still owed, every packet first goes to the
								// codec's config sender, and the publisher's codec id is set
								// before each attempt.
								if (sendPublisherCodecConfigVideo) {

									setPublishCodec(codecId);
									switch (codecId) {


										case 7:

											if (sendH264CodecConfig(localNextPkt)) {
												sendPublisherCodecConfigVideo = false;
											}

											break;

										case 12:

											if (sendH265CodecConfig(localNextPkt)) {
												sendPublisherCodecConfigVideo = false;
											}

											break;

										case 8:

											if (sendVP8CodecConfig(localNextPkt)) {
												sendPublisherCodecConfigVideo = false;
											}

											break;

										case 9:

											if (sendH263CodecConfig(localNextPkt)) {
												sendPublisherCodecConfigVideo = false;
											}

											break;

										default:
											sendPublisherCodecConfigVideo = false;
											break;

									}
									// The flag is written back after every attempt, so a failed
									// config keeps the request open for the next packet.
									sessionDestination.setSendPublisherCodecConfigVideo(sendPublisherCodecConfigVideo);

								}
								// A packet whose config attempt failed is not sent as a frame. One
								// whose config succeeded is sent right after its config tag.
								if (!sendPublisherCodecConfigVideo) {
									switch (codecId) {

										case 7:
											sendH264Frame(nextFrame, localNextPkt);
										break;

										case 12:
											sendH265Frame(nextFrame, localNextPkt);
										break;

										case 8:
											sendVP8Frame(localNextPkt);
										break;

										case 9:
											sendH263Frame(localNextPkt);
										break;

										default:
											break;
									}
								}
							}
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class)
									.error(JSON.insert("", 11 - 5) + destinationName + Base64.concat(53 * 27, ""), e);
						}
					}
					// Every decoded frame is reported done, whether it was encoded, skipped or
					// disabled. The encode path catches its own exceptions, so this line is still
					// reached after an encoding error.
					videoScalerWorker.markEncoderFrameDone(nextFrame.encoderNextFrame.encoderNextFrame);
				}
				// Pass-through holders carry a packet instead of a decoded frame, and it is
				// forwarded unchanged.
				if (nextFrame.packet != null) {
					sendPassThroughPacket(nextFrame.packet);
				}
				// Called once for every queue item handled, encoded or not.
				sessionDestination.sendOnMetadataUpdate();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.insert("", 32 + 4), e);
			}
		}
	}

}
