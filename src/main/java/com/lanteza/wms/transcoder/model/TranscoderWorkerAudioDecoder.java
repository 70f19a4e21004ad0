/*
 * Decodes a live stream's audio packets on a worker that drains the shared audio session queue and
 * hands decoded frames to encoder workers. handlePacket queues packets under the session lock, and
 * run pulls them while the session reports a non-negative next decoder frame, stopping after a
 * bounded number per pass. processPacket first forwards raw packets to pass-through encoders. It
 * then builds codec info from config packets or the first media packet and sets up the native
 * decoder and the encoders once. After that it decodes a first frame to learn the rate and
 * channels, allocates buffers, and decodes each later packet into a ring slot. Session queue and
 * counter changes are made while holding the session lock; native decoding runs outside it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase {
	/**
	 * Source whose log stop flag is set once initDecoder completes its native setup.
	 */
	private TranscoderStreamSourceAudio streamSourceAudio = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	/**
	 * Shared per-session audio state: packet queue, frame ring counters, codec info and the lock
	 * that every synchronized block here uses.
	 */
	private TranscoderSessionAudio sessionAudio = null;

	/**
	 * Cleared after initDecoder has been called while at least one encoder exists; until then no
	 * media frame is decoded.
	 */
	private boolean needsDecoderSetup = true;
	/**
	 * Cleared after setupEncoder has run on every encoder worker; both setup flags must be false
	 * before media packets are decoded.
	 */
	private boolean encodersNeedSetup = true;

	/**
	 * Turned off when an MP3 layer 3 stream has a sample rate isSupportedSampleRate rejects; after
	 * that no frame is decoded.
	 */
	private boolean decodeEnabled = true;

	/**
	 * Layer and sample rate from the last parsed MP3 header; initDecoder uses the layer as the
	 * implementation id and checks the rate, and -1 fails that check.
	 */
	private int mp3Layer = 3;
	private int mp3SampleRate = -1;

	/**
	 * Counts packets rejected by validateAudioPacket; a warning is logged at counts 0, 250, 500
	 * and so on, showing 1, 251, 501.
	 */
	private long skippedFrameCount = 0;

	/**
	 * The session's lock replaces this worker's lock, so queueing, counters and run state all
	 * share one monitor with the session.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSourceAudio) {
		this.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		this.sessionAudio = this.transcodingSession.getSessionAudio();
		this.lock = sessionAudio.getLock();
		this.streamSourceAudio = streamSourceAudio;
	}

	/**
	 * Creates native buffers for the session's decoder frame count, then allocates them with a
	 * per-codec frame size. Each native call returns 0 on success; a non-zero result is logged and
	 * ends the method before later steps, and exceptions are logged rather than thrown.
	 */
	private final void allocateDecoderBuffers(int codecId, int channels, int sampleRate) {
		try {
			long ret = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (ret != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(-6 - -34, "") + getContextStr() + JSON.insert("", 57 * 63) + ret);
				return;
			}

			// 1024 stays for AAC and any codec not listed; MP3, G.711, Speex and AC3 use 2048.
			long frameSize = 1024;
			switch (codecId) {
			/* Audio codec (FLV/RTMP) */
			case 2: // MP3
				frameSize = 2048;
				break;
			case 10: // AAC
				frameSize = 1024;
				break;
			case 7: // PCMA/ALAW
			case 8: // PCMU/ULAW
			case 11: // Speex
				frameSize = 2048;
				break;
			case 1: // AC3
				frameSize = 2048;
				break;
			default:
				break;
			}

			ret = nativeSession.audioDecoderBuffersAllocate(nativeObj, frameSize, channels, sampleRate);
			doNativeLogging();
			if (ret != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(91 + 126, "") + getContextStr() + Base64.concat(-28 - 30, "") + ret);
				return;
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.concat(63 * 63, "") + getContextStr() + JSON.insert("", 45 - 12), e);
		}

	}

	/**
	 * Only 32000, 44100 and 48000 pass; any other value, including the -1 default of
	 * mp3SampleRate, returns false.
	 */
	final boolean isSupportedSampleRate(int sampleRate) {
		boolean ret = false;

		switch (sampleRate) {
		case 32000:
		case 44100:
		case 48000:
			ret = true;
			break;
		}

		return ret;
	}

	/**
	 * Creates, configures and initializes the native decoder for codecId, stopping at the first
	 * non-zero native result. On success it logs codec info from the session and sets the source's
	 * log stop flag.
	 */
	private final void initDecoder(int codecId) {
		try {
			long ret = 0;
			int audioImplementation = liveStreamTranscoder.getDecoderAudioImplementation(codecId);

			// MP3: the implementation is chosen by the layer
			if (codecId == 2) {
				// For MP3 the parsed layer is used directly as the implementation id, replacing
				// the transcoder's per-codec choice.
				audioImplementation = mp3Layer;
				// Layer 3 at a rate such as 22050 disables decoding and skips native decoder
				// creation entirely.
				if (mp3Layer == 3 && !isSupportedSampleRate(mp3SampleRate)) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(758 / 235, "") + getContextStr() + JSON.insert("", 57 * 37) + mp3SampleRate + Base64.concat(68 - 65, ""));
					decodeEnabled = false;
					return;
				}
			}

			ret = nativeSession.audioDecoderCreate(nativeObj, codecId, audioImplementation);
			doNativeLogging();
			if (ret != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 926 / 209) + getContextStr() + Base64.concat(-11 - 15, "") + ret);
				return;
			}

			ret = nativeSession.audioDecoderApplyParameters(nativeObj);
			doNativeLogging();
			if (ret != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 70 - 14) + getContextStr() + JSON.insert("", 37 * 39) + ret);
				return;
			}

			ret = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();
			if (ret != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 21 - 19) + getContextStr() + JSON.insert("", -60 - -61) + ret);
				return;
			}

			MediaCodecInfoAudio audioCodecInfo = sessionAudio.getCodecInfo();
			StringBuffer sbCodecLog = new StringBuffer();
			// Codec info may be absent, in which case the logged line is empty.
			if (audioCodecInfo != null) {
				sbCodecLog.append(Base64.concat(-25 - -50, "") + FLVUtils.audioCodecToString(audioCodecInfo.getCodecId()) + JSON.insert("", 710 / 211));
				// For AAC and MP3 the object type is logged as a profile name, for other codecs as
				// its number.
				sbCodecLog.append(Base64.concat(64 + 32, "") + (audioCodecInfo.getCodecId() == 10 || audioCodecInfo.getCodecId() == 2 ? AACUtils.profileObjectTypeToString(audioCodecInfo.getAudioObjectType()) : audioCodecInfo.getAudioObjectType() + "") + JSON.insert("", 687 / 135));
				sbCodecLog.append(Base64.concat(6 + 120, "") + audioCodecInfo.getAudioSampleFrequency() + JSON.insert("", 80 + 105));
				sbCodecLog.append(Base64.concat(50 - 39, "") + audioCodecInfo.getAudioChannels());
			}

			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sbCodecLog.toString(), null, Base64.concat(42 - 30, ""), "", 200, liveStreamTranscoder.getStreamName());
			streamSourceAudio.setLogStop(true);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.concat(19 * 3, "") + getContextStr() + Base64.concat(622 / 192, ""), e);
		}
	}

	@Override
	protected boolean isWorkWaiting() {
		// An inactive worker never reports waiting work, whatever the session queue holds.
		synchronized (lock) {
			if (active)
				return sessionAudio.isDecoderWorkWaiting();

			return false;
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		synchronized (lock) {
			// The packet is queued and runIfNeeded is called while the lock is still held.
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long frameNumber) {
		synchronized (lock) {
			// An encoder completing a frame changes the ring counters, so the decoder is asked to
			// run again.
			sessionAudio.markEncoderFrameDone(frameNumber);
			runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame() {
		synchronized (lock) {
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	@Override
	public void run() {
		TranscoderAMFPacketHolder packetHolder = null;
		AMFPacket inPacket = null;
		// Counts packets processed in this call; the loop exits once it exceeds maxCycleCount, so
		// one call handles at most maxCycleCount + 1 packets, e.g. 11 when the limit is 10.
		int processesThisRun = 0;

		long decoderNextFrame = -1;

		while (true) {
			try {
				packetHolder = null;
				inPacket = null;
				decoderNextFrame = -1;

				boolean discardPacket = false;
				boolean stopDecoder = false;

				// Queue and counter reads happen under the lock, while processPacket runs outside
				// it.
				synchronized (lock) {
					if (!active || processesThisRun > maxCycleCount) {
						stopDecoder = true;
					} else {
						decoderNextFrame = sessionAudio.getDecoderNextFrame();
						// A negative next frame index ends the run; markEncoderFrameDone and
						// incDecoderCurrentFrame call runIfNeeded again.
						if (decoderNextFrame < 0) {
							stopDecoder = true;
						} else {
							packetHolder = sessionAudio.popPacket();
							if (packetHolder != null) {
								inPacket = packetHolder.packet;
								// With decoder filter 255, every packet except codec config is
								// dropped without counting toward the cycle limit; a null packet
								// is not discarded here and passes to processPacket, which ignores
								// it.
								if (inPacket != null && (!FLVUtils.isAudioCodecConfig(inPacket) && sessionAudio.getDecoderFilter() == 255))
									discardPacket = true;

								if (!discardPacket)
									processesThisRun++;

							} else {
								stopDecoder = true;
							}
						}
					}

					// isRunning is cleared before runIfNeeded so that a new run can be scheduled
					// if work remains.
					if (stopDecoder) {
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				if (!discardPacket) {
					processPacket(inPacket, decoderNextFrame);
				}

			} catch (Exception e) {
				// An exception is logged and the loop moves on to the next packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.insert("", 49 * 61) + getContextStr() + Base64.concat(-28 - 25, ""), e);
			}
		}
	}

	/**
	 * Only Speex packets are checked, through SpeexUtils; every other codec is accepted.
	 */
	private final boolean validateAudioPacket(int codecId, byte[] data, int offset, int size, long timecode) {
		boolean ret = true;

		switch (codecId) {
		case 11: // Speex
			ret = SpeexUtils.validatePacket(data, offset, size);
			break;
		}

		return ret;
	}

	private final void processPacket(AMFPacket inPacket, long decoderNextFrame) {
		try {
			long rc = 0;

			// Decoded frames go into a ring of totalFrames slots picked by decoderNextFrame %
			// totalFrames, e.g. frame 37 with 32 slots lands in slot 5.
			long totalFrames = sessionAudio.getDecoderTotalFrames();
			List<TranscoderWorkerAudioEncoder> encoders = transcodingSession.getAudioEncoderWorkers();

			boolean processPacket = true;
			// packet type 8 is audio data
			if (inPacket != null && inPacket.getType() == 8) {
				// check and handle pass through encoders
				if (sessionAudio.getPassThroughCount() > 0) {
					int likeSourceCount = 0;
					Iterator<TranscoderWorkerAudioEncoder> workerEntries = encoders.iterator();
					while (workerEntries.hasNext()) {
						TranscoderWorkerAudioEncoder worker = workerEntries.next();
						if (worker.isPassThrough()) {
							worker.addPassThroughPacket(inPacket);
						} else
							likeSourceCount++;
					}

					// if no encoder needs decoded frames, skip decoding this packet
					if (likeSourceCount == 0) {
						processPacket = false;

						// let the encoders know that the decoding is done
						synchronized (lock) {
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
						}
					}
				}

				boolean isConfigPacket = FLVUtils.isAudioCodecConfig(inPacket);
				byte[] data = inPacket.getData();
				int size = inPacket.getSize();

				// Packets of size 2 or less are ignored.
				if (size > 2) {
					long timecode = inPacket.getAbsTimecode();

					// Get the flvData offset to audio object type
					int audioCodecId = FLVUtils.getAudioCodec(data[0]);
					int offset = 1;
					boolean packetHandled = false;

					// AAC
					if (audioCodecId == 10) {
						offset = 2;
					}

					// Update Codec Configuration data. This can happen at
					// any point in the stream
					if (isConfigPacket) {
						if (audioCodecId == 10) {
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, offset);
							if (aacFrame != null) {
								// Config bytes run from offset to the end of the packet, e.g. a
								// 4-byte AAC config packet yields 2 bytes.
								byte[] audioCodecConfig = new byte[inPacket.getSize() - offset];
								System.arraycopy(data, offset, audioCodecConfig, 0, audioCodecConfig.length);

								// set up new audio codec info
								MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								audioCodecInfo.setAudioChannels(aacFrame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								audioCodecInfo.setCodecConfig(audioCodecConfig);

								sessionAudio.setCodecInfo(audioCodecInfo);

								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
							}
						}

						packetHandled = true;
					} // look for embedded config
					else if (needsDecoderSetup || encodersNeedSetup) {
						switch (audioCodecId) {
						case 1: { // AC3
							// AC3 needs at least 9 bytes including the header byte; the frame is
							// parsed from the byte after it.
							if (inPacket.getSize() < 9)
								break;

							offset = 1;
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(inPacket.getData(), offset, inPacket.getSize() - offset);
							if (ac3Frame == null)
								break;

							MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(1);
							audioCodecInfo.setAudioObjectType(0);
							audioCodecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
							audioCodecInfo.setAudioChannels(ac3Frame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
							audioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));

							sessionAudio.setCodecInfo(audioCodecInfo);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);

							packetHandled = true;
							break;
						}
						case 11: { // Speex
							// Speex codec info is fixed at mono, 16000 Hz, 320 samples per frame
							// and object type 1; nothing is read from the packet.
							MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(11);
							audioCodecInfo.setAudioObjectType(1);
							audioCodecInfo.setAudioSamplesPerFrame(320);
							audioCodecInfo.setAudioChannels(1);
							audioCodecInfo.setAudioSampleFrequency(16000);

							sessionAudio.setCodecInfo(audioCodecInfo);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
							packetHandled = true;
							break;
						}
						case 2: { // MP3
							if (inPacket.getSize() < 5)
								break;

							// The 4 bytes after the FLV header byte are treated as the MP3 frame
							// header; syncHeader returning 0 leaves the packet unhandled.
							byte[] headerBuf = new byte[4];
							MP3HeaderData mp3Header = new MP3HeaderData();
							System.arraycopy(inPacket.getData(), 1, headerBuf, 0, 4);
							int headerData = MP3BufferedDecoder.syncHeader((byte) 0, headerBuf, mp3Header);
							if (headerData == 0)
								break;

							MP3BufferedDecoder.decodeHeader(headerData, 0, mp3Header);

							int maxChannels = 2;
							// Mode 3 is single channel in MPEG audio; modes 0 to 2 give 2
							// channels.
							switch (mp3Header.h_mode) {
							case 0:
								maxChannels = 2;
								break;
							case 1:
								maxChannels = 2;
								break;
							case 2:
								maxChannels = 2;
								break;
							case 3:
								maxChannels = 1;
								break;
							}

							MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
							audioCodecInfo.setAudioChannels(maxChannels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));

							// Layer and rate are kept for the layer 3 sample rate check in
							// initDecoder.
							mp3Layer = mp3Header.h_layer;
							mp3SampleRate = MP3BufferedDecoder.frequency(mp3Header);

							sessionAudio.setCodecInfo(audioCodecInfo);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);

							packetHandled = true;
							break;
						}
						case 7: // PCMA/ALAW
						case 8: { // PCMU/ULAW
							// Read sample rate from the RTP audio track, if any
							int channels = 1;
							int sampleRate = 8000;
							String streamName = liveStreamTranscoder.getStreamName();
							if (streamName != null) {
								IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
								if (stream != null) {
									RTPStream rtpStream = stream.getRTPStream();
									if (rtpStream != null) {
										RTPTrack audioTrack = rtpStream.getAudioTrack();
										if (audioTrack != null) {
											sampleRate = audioTrack.getTimescale();
										}
									}
								}

							}

							MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(audioCodecId);
							audioCodecInfo.setAudioObjectType(0);
							audioCodecInfo.setAudioSamplesPerFrame(1024);
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(sampleRate);

							sessionAudio.setCodecInfo(audioCodecInfo);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);

							packetHandled = true;
							break;
						}
						}
					}

					if (processPacket) {
						if (packetHandled) {
							// The native decoder is created only when encoders exist. A config
							// packet is also fed to it, and a failure there returns before
							// needsDecoderSetup is cleared, so setup is attempted again on the
							// next handled packet.
							if (sessionAudio.getEncoderCount() > 0 && needsDecoderSetup) {
								initDecoder(audioCodecId);

								if (isConfigPacket) {
									rc = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, offset, size - offset);
									doNativeLogging();
									if (rc != 0) {
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 329 / 51) + getContextStr() + JSON.insert("", 11 * 5) + rc);
										return;
									}
								}

								needsDecoderSetup = false;
							}

							if (encodersNeedSetup) {
								// Each encoder's setupEncoder runs once, on the first handled
								// packet, after the decoder step.
								Iterator<TranscoderWorkerAudioEncoder> workerEntries = encoders.iterator();
								while (workerEntries.hasNext()) {
									TranscoderWorkerAudioEncoder worker = workerEntries.next();
									worker.setupEncoder();
								}

								encodersNeedSetup = false;
							}
						}

						// Media packets are decoded only after both setups are done, so packets
						// before the first handled one are dropped.
						if (!isConfigPacket && !needsDecoderSetup && !encodersNeedSetup) {
							if (decodeEnabled && sessionAudio.getEncoderCount() > 0) {
								// Zero means the native decoder has not yet decoded its first
								// frame.
								long firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								doNativeLogging();
								if (firstFrameDecoded == 0) {
									// G.711 gets a built 9-byte config for the first-frame call
									// instead of packet data.
									if (audioCodecId == 7 || audioCodecId == 8) {
										byte[] audioCodecConfig = new byte[9];
										int sampleRate = 8000;
										int channels = 1;

										String streamName = liveStreamTranscoder.getStreamName();
										if (streamName != null) {
											IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
											if (stream != null) {
												RTPStream rtpStream = stream.getRTPStream();
												if (rtpStream != null) {
													RTPTrack audioTrack = rtpStream.getAudioTrack();
													if (audioTrack != null) {
														sampleRate = audioTrack.getTimescale();
													}
												}
											}

										}

										// Create custom audio config for G711
										// Format is 1 byte with value 1, 4 bytes sample rate, 4 bytes channels
										int pos = 0;
										audioCodecConfig[pos++] = 1;
										BufferUtils.intToByteArray(sampleRate, audioCodecConfig, pos, 4);
										pos += 4;
										BufferUtils.intToByteArray(channels, audioCodecConfig, pos, 4);

										rc = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, audioCodecConfig, 0L, audioCodecConfig.length);

									} else {
										rc = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, offset, size - offset);
									}
									doNativeLogging();
									if (rc != 0) {
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 901 / 170) + getContextStr() + Base64.concat(31 + 90, "") + rc);
										return;
									}

									// If the first frame still is not decoded, this packet is
									// dropped and the next one retries the first-frame decode.
									firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
									if (firstFrameDecoded == 0) {
										return;
									}

									// Rate and channels come from the native decoder, not from the
									// parsed codec info, and are used for encoder initialization,
									// buffer allocation and the session's decoder info.
									TranscoderLongByReference sampleRateRef = new TranscoderLongByReference();
									nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRateRef);
									doNativeLogging();
									int sampleRate = (int) sampleRateRef.value;

									TranscoderLongByReference channelsRef = new TranscoderLongByReference();
									nativeSession.audioDecoderGetChannels(nativeObj, channelsRef);
									doNativeLogging();
									int channels = (int) channelsRef.value;

									Iterator<TranscoderWorkerAudioEncoder> encoderWorkers = encoders.iterator();
									while (encoderWorkers.hasNext()) {
										TranscoderWorkerAudioEncoder worker = encoderWorkers.next();
										worker.initializeEncoder(channels, sampleRate);
									}

									// Buffers are allocated only after every encoder has been
									// initialized with the decoder's rate and channels.
									allocateDecoderBuffers(audioCodecId, channels, sampleRate);

									sessionAudio.setDecoderAudioInfo(channels, sampleRate);
								}

								// This also runs for the packet that just completed the
								// first-frame decode, so that same packet is passed to
								// audioDecoderDecodeFrame as well.
								if (firstFrameDecoded != 0) {
									rc = 0;
									if (validateAudioPacket(audioCodecId, data, offset, size - offset, timecode)) {
										rc = nativeSession.audioDecoderDecodeFrame(nativeObj, data, offset, size - offset, timecode, decoderNextFrame % totalFrames);
									} else {
										if ((skippedFrameCount % 250) == 0) {
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(-23 + 88, "") + getContextStr() + "" + FLVUtils.audioCodecToString(audioCodecId) + Base64.concat(47 - 20, "") + (skippedFrameCount + 1));

										}
										skippedFrameCount++;
									}
									doNativeLogging();

									// A failed decode returns without counting a sent frame or
									// notifying any encoder.
									if (rc != 0) {
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(1127 / 213, "") + getContextStr() + JSON.insert("", 1026 / 230) + rc);
										return;
									} else {
										// hand the decoded frame to each encoder that is not passing through
										synchronized (lock) {
											sessionAudio.incDecoderSentFrames();
											Iterator<TranscoderWorkerAudioEncoder> workerEntries = encoders.iterator();
											int encodersCounter = 0;
											while (workerEntries.hasNext()) {
												TranscoderWorkerAudioEncoder worker = workerEntries.next();
												if (worker.isPassThrough())
													continue;

												encodersCounter++;

												TranscoderDecodedFrame frameData = new TranscoderDecodedFrame();
												frameData.decoderNextFrame = decoderNextFrame;
												worker.addEncoderFrame(frameData);
											}

											if (encodersCounter > 0) {
												sessionAudio.addEncoderFrameCounter(decoderNextFrame, encodersCounter);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception is logged and the packet is abandoned; the setup flags keep whatever
			// values they reached.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 695 / 116) + getContextStr() + JSON.insert("", 29 * 15), e);
		}
	}
}
