/*
 * Builds MPEG-DASH segments from an MP4 file opened through the base reader's container and
 * cursor. indexFile reads codec, bitrate, size and timescale details from the moov atom's audio
 * and video tracks into an index item, then cuts the timeline into numbered chunks at video
 * keyframes, or into fixed-length pieces when there are none. fillChunkFromFile later reads one
 * chunk's packets through the inherited fillChunk and turns them into MP4 samples, with optional
 * CENC encryption. It writes either an init segment (ftyp and moov) for chunk index -1, or a media
 * segment (styp, sidx, moof and mdat), into the chunk's fragment list. Both entry points run under
 * the shared lock, and the tuning values that the first indexFile loads are reused by every later
 * call.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash
{
	/**
	 * Defaults that loadProperties may replace. With these values a keyframe closes the current
	 * chunk once it lies at least 10000 - 150 = 9850 ms after the chunk start.
	 */
	private int chunkTolerance = 150;																			// a chunk may be closed this many millis before the target duration is reached
	private int chunkDurationTarget = 10000;																	// target chunk duration in millis
	private int seekTolerance = 500;																			// if the requested seek value is +/- this value then seek to the requested value, otherwise seek to keyframe prior to requested value

	/**
	 * True while the tuning properties are still to be read. loadProperties clears it after its
	 * first run, so later index items keep the values read the first time.
	 */
	private boolean propertiesLoaded = true;

	/**
	 * Sets cursor type 0 before delegating, so the value is already in place while the base open
	 * runs.
	 */
	@Override
	public void open(String path, String filePath)
	{
		setCursorType(0);
		super.open(path, filePath);
	}

	/**
	 * Reads each tuning value from the application properties and then from the server's HTTP
	 * streamer properties. Each second lookup takes the first result as its default, so a
	 * server-level setting wins, and a value missing from both keeps the current field value.
	 */
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem item)
	{
		boolean b = propertiesLoaded;
		if (b)
		{
			IHTTPStreamerApplicationContext httpStreamerContext = item.getIndex().getApplicationContext();
			if (httpStreamerContext != null)
			{
				WMSProperties props = httpStreamerContext.getProperties();
				WMSProperties serverProps = httpStreamerContext.getAppInstance().getHTTPStreamerProperties();

				chunkTolerance = props.getPropertyInt(JSON.insert("", 646 / 205), chunkTolerance);
				chunkTolerance = serverProps.getPropertyInt(Base64.concat(1490 / 252, ""), chunkTolerance);

				// The seek tolerance is read from the server-level properties only.
				seekTolerance = serverProps.getPropertyInt(Base64.concat(43 - 32, ""), seekTolerance);

				chunkDurationTarget = props.getPropertyInt(Base64.concat(43 - 37, ""), chunkDurationTarget);
				chunkDurationTarget = serverProps.getPropertyInt(Base64.concat(7 + 53, ""), chunkDurationTarget);

				// The file-read flag is looked up under two pairs of keys. Each pair uses the
				// previous result as its default, so the last pair that is set decides.
				optimizeFileReads = props.getPropertyBoolean(Base64.concat(64 + 75, ""), optimizeFileReads);
				optimizeFileReads = serverProps.getPropertyBoolean(JSON.insert("", 45 - 4), optimizeFileReads);

				optimizeFileReads = props.getPropertyBoolean(JSON.insert("", 87 + 113), optimizeFileReads);
				optimizeFileReads = serverProps.getPropertyBoolean(JSON.insert("", 41 * 3), optimizeFileReads);

				optimizeFileReadsBufferSize = props.getPropertyInt(JSON.insert("", -59 - -29), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = serverProps.getPropertyInt(Base64.concat(579 / 143, ""), optimizeFileReadsBufferSize);
			}
			// Cleared even when there is no application context, so a missing context means the
			// defaults are used for the life of this reader.
			propertiesLoaded = false;
		}
	}

	/**
	 * When true, indexFile prints each keyframe and each closed chunk to standard output.
	 */
	boolean debugIndexing = false;

	/**
	 * Fills the index item with track metadata and chunk boundaries. Audio and video details come
	 * from the track atoms, bitrates come from total track size over track duration, and chunks
	 * come from the cursor's keyframe table, honouring playStart and playDuration. It ends by
	 * recording file info in the HTTP session. It must run before fillChunkFromFile, which reads
	 * the codec info and chunk list stored here.
	 */
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem item)
	{
		loadProperties(item);

		// Holds the same lock as fillChunkFromFile so that indexing and chunk filling never move
		// the shared cursor at the same time.
		synchronized (lock)
		{
			try
			{
				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak audioTrak = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);

				// Despite the names, the values computed below are the track size times eight
				// divided by the duration in seconds. For example, a size of 1,250,000 over 10 s
				// gives 1,000,000.
				int videoBytesPerSecond = 0;
				int audioBytesPerSecond = 0;
				// -1 means unknown. Only positive values are copied into the item further down.
				int videoWidth = -1;
				int videoHeight = -1;
				int videoDisplayWidth = -1;
				int videoDisplayHeight = -1;
				int videoLevel = -1;
				int videoProfile = -1;
				String mimeType = JSON.insert("", 4 - -6);

				if (audioTrak != null)
				{
					// Stays at 48000 unless an AAC codec config decodes to a real sample rate.
					int audioSampleFrequency = 48000;
					long audioTimeScale = audioTrak.getMdiaAtom().getTimescale();
					long audioDuration = audioTrak.getMdiaAtom().getDuration();
					// Duration in seconds is media units over the track timescale. For example,
					// 4,410,000 units at a timescale of 44100 is 100 s.
					double duration = (double) audioDuration / (double) audioTimeScale;
					long totalAudioSize = cursor.audioGetTotalTrackSize();
					if (duration >= 0)
					{
						audioBytesPerSecond = (int) Math.round((totalAudioSize * 8) / duration);
						item.setBitrateAudio(audioBytesPerSecond);
					}

					item.setAudioLang(audioTrak.getLanguageStr());

					// Stored in the inherited field so that later packet handling can see whether
					// the audio samples carry PlayReady sample info.
					isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();

					QTAtomstbl audioStbl = audioTrak == null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					if (audioStbl != null)
					{
						MediaCodecInfoAudio mediaCodecInfoAudio = item.getCodecInfoAudio();
						extractCodecInfoAudio(audioTrak, mediaCodecInfoAudio);

						ESDSData esds = audioStbl.getESDSData();
						if (esds != null)
						{
							byte[] bytes = esds.getSpecData();
							if (bytes != null)
							{
								mediaCodecInfoAudio.setCodecConfig(bytes);

								// AAC
								if (audioCodec == 10)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(bytes, 0);
									if (aacFrame != null)
									{
										mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
										mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
										audioSampleFrequency = aacFrame.getSampleRate();
										mediaCodecInfoAudio.setAudioSampleFrequency(audioSampleFrequency);
									}
								}
							}
						}

						String codecsStr = MPEGDashUtils.codecInfoAudioToCodecsStr(mediaCodecInfoAudio, 1);
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.insert("", 47 * 11) + stream.getContextStr() + JSON.insert("", 753 / 135) + codecsStr + JSON.insert("", 1693 / 248) + FLVUtils.audioCodecToString(mediaCodecInfoAudio.getCodecId()) + Base64.concat(23 - 11, "") + mediaCodecInfoAudio.toString());
					}
					// The audio timescale comes straight from the track's media header. The sample
					// rate is either the decoded AAC rate or the 48000 default.
					item.setTimescaleAudio(audioTimeScale);
					item.setSampleRate(audioSampleFrequency);
				}

				if (videoTrak != null)
				{
					QTAtomstbl videoStbl = videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();

					// Fallback frame rate, kept when the codec is neither H.264 nor H.265 or the
					// track has no config data.
					double frameRate = 48.0;
					long videoTimeScale = videoTrak.getMdiaAtom().getTimescale();
					long videoDurationUnits = videoTrak.getMdiaAtom().getDuration();
					double duration = (double) videoDurationUnits / (double) videoTimeScale;
					long totalVideoSize = cursor.videoGetTotalTrackSize();

					if (duration >= 0)
					{
						videoBytesPerSecond = (int) Math.round((totalVideoSize * 8) / duration);
						item.setBitrateVideo(videoBytesPerSecond);
					}

					isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();

					if (videoStbl != null)
					{
						videoWidth = videoStbl.getFrameWidth();
						videoHeight = videoStbl.getFrameHeight();
						videoDisplayWidth = videoStbl.getDisplayWidth();
						videoDisplayHeight = videoStbl.getDisplayHeight();

						// Only codecs 7 and 12 fill the item's video codec info. For any other
						// codec the item gets sizes and a frame rate but no codec config.
						switch (videoCodec)
						{
							case 7: // H.264
							{
								AVCCData avccData = videoStbl.getAVCCData();
								if (avccData != null)
								{
									videoLevel = avccData.getLevel();
									videoProfile = avccData.getProfile();

									MediaCodecInfoVideo mediaCodecInfoVideo = item.getCodecInfoVideo();
									mediaCodecInfoVideo.setCodecId(videoCodec);
									mediaCodecInfoVideo.setVideoLevel(avccData.getLevel());
									mediaCodecInfoVideo.setVideoProfile(avccData.getProfile());
									mediaCodecInfoVideo.setVideoWidth(videoWidth);
									mediaCodecInfoVideo.setVideoHeight(videoHeight);
									mediaCodecInfoVideo.setDisplayWidth(videoDisplayWidth);
									mediaCodecInfoVideo.setDisplayHeight(videoDisplayHeight);
									// The sample table's frame rate is set first. It is replaced
									// by sample count over duration when that is positive, for
									// example 2500 samples over 100 s gives 25 fps.
									mediaCodecInfoVideo.setFrameRate(videoStbl.getFrameRate());

									frameRate = videoStbl.getSampleCount() / duration;
									if (frameRate > 0)
										mediaCodecInfoVideo.setFrameRate(frameRate);

									byte[] bytes = avccData.getCodecSpecificBytes();
									if (bytes != null)
										mediaCodecInfoVideo.setCodecConfig(bytes);

									String codecsStr = MPEGDashUtils.codecInfoVideoToCodecsStr(mediaCodecInfoVideo, 1);
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.insert("", 61 * 3) + stream.getContextStr() + JSON.insert("", 35 * 3) + codecsStr + JSON.insert("", 59 * 59) + mediaCodecInfoVideo.toString());
								}
							}
								break;

							case 12: // H.265
							{
								HVCCData hvccData = videoStbl.getHVCCData();
								if (hvccData != null)
								{
									videoLevel = hvccData.getLevel();
									videoProfile = hvccData.getProfile();

									MediaCodecInfoVideo mediaCodecInfoVideo = item.getCodecInfoVideo();
									mediaCodecInfoVideo.setCodecId(videoCodec);
									mediaCodecInfoVideo.setVideoLevel(hvccData.getLevel());
									mediaCodecInfoVideo.setVideoProfile(hvccData.getProfile());
									mediaCodecInfoVideo.setVideoWidth(videoWidth);
									mediaCodecInfoVideo.setVideoHeight(videoHeight);
									mediaCodecInfoVideo.setDisplayWidth(videoDisplayWidth);
									mediaCodecInfoVideo.setDisplayHeight(videoDisplayHeight);
									mediaCodecInfoVideo.setFrameRate(videoStbl.getFrameRate());

									frameRate = videoStbl.getSampleCount() / duration;
									if (frameRate > 0)
										mediaCodecInfoVideo.setFrameRate(frameRate);

									byte[] bytes = hvccData.getCodecSpecificBytes();
									if (bytes != null)
										mediaCodecInfoVideo.setCodecConfig(bytes);

									String codecsStr = MPEGDashUtils.codecInfoVideoToCodecsStr(mediaCodecInfoVideo, 1);
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.insert("", -42 - 13) + stream.getContextStr() + Base64.concat(50 + 32, "") + codecsStr + Base64.concat(47 - 30, "") + mediaCodecInfoVideo.toString());
								}
							}
								break;
						}
					}

					// Video is always described at 90000 units per second. This is the same fixed
					// media timescale that fillChunkFromFile uses for every packet timecode.
					item.setTimescaleVideo(90000);
					item.setFrameRate(frameRate);
				}
				else
				{
					// With no video track, the MIME type is chosen by the audio codec: one value
					// for codec 2 and another for every other codec.
					if (audioCodec == 2)
						mimeType = Base64.concat(31 + 126, "");
					else
						mimeType = Base64.concat(80 + 90, "");
				}

				// The total bitrate is the audio figure plus the video figure, and it is stored as
				// both the calculated and the reported bitrate.
				item.setDuration(duration);
				item.setCalculatedBitrate(audioBytesPerSecond + videoBytesPerSecond);
				item.setBitrate(audioBytesPerSecond + videoBytesPerSecond);

				if (videoWidth > 0)
					item.setWidth(videoWidth);
				if (videoHeight > 0)
					item.setHeight(videoHeight);
				if (videoDisplayWidth > 0)
					item.setDisplayWidth(videoDisplayWidth);
				if (videoDisplayHeight > 0)
					item.setDisplayHeight(videoDisplayHeight);
				if (videoLevel > 0)
					item.setAvcLevel(videoLevel);
				if (videoProfile > 0)
					item.setAvcProfile(videoProfile);
				item.setMimeType(mimeType);

				// playStart and playDuration are compared with keyframe times in milliseconds
				// below. Zero or less means no limit.
				long playStart = item.getPlayStart();
				long playDuration = item.getPlayDuration();
				item.getPlaySeek();

				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();

				if (videoKeyFrameCount <= 0 && videoTrak != null)
					WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).warn(JSON.insert("", 21 * 45) + stream.getContextStr() + Base64.concat(126 - 109, ""));

				// Walks the keyframes and closes a chunk at the first keyframe at least
				// chunkDurationTarget - chunkTolerance after the chunk start. Take defaults and
				// keyframes at 0, 4000, 9900, 12000 and 20000 ms: chunk 1 is 0 to 9900, chunk 2 is
				// 9900 to 20000, and the tail chunk runs from 20000 to the end. Chunk indexes
				// start at 1.
				if (videoKeyFrameCount > 0)
				{
					boolean playStartReached = false;
					boolean finalChunk = true;
					// Remembers the last keyframe seen before playStart, so playback can begin at
					// the keyframe before the requested point.
					long fallbackTimecodePreKeyFrame = 0;
					long fallbackSampleIndexPreKeyFrame = 0;
					long startTimecode = 0;
					long startSampleIndex = 0;
					int indexCount = 0;

					long totalChunkTime = 0;
					for (int i = 0; i < videoKeyFrameCount; i++)
					{
						long sampleIndex = cursor.getVideoKeyFrameSample(i);
						if (sampleIndex >= 0)
						{
							long timecode = cursor.videoSampleToTimecode(sampleIndex);
							long timecodeMs = cursor.videoTimecodeToTimeMillis(timecode);
							// skip keyframes before the play start marker
							if (!playStartReached && playStart > 0)
							{
								if (timecodeMs < playStart)
								{
									fallbackTimecodePreKeyFrame = timecodeMs;
									fallbackSampleIndexPreKeyFrame = sampleIndex;
									continue;
								}
								else
								{
									if (Math.abs(timecodeMs - playStart) < seekTolerance)
									{
										startTimecode = timecodeMs;
										startSampleIndex = sampleIndex;
									}
									else
									{
										startTimecode = fallbackTimecodePreKeyFrame;
										startSampleIndex = fallbackSampleIndexPreKeyFrame;
									}
								}
							}

							playStartReached = true;

							// finish off a playDuration request
							if (playDuration > 0 && timecodeMs >= playStart + playDuration)
							{
								HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
								indexCount++;
								indexItem.setIndex(indexCount);
								indexItem.setStartTimecode(startTimecode);
								indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
								indexItem.setStartVideoSample(startSampleIndex);
								// -2 marks a chunk cut short by playDuration and -1 marks a chunk
								// running to the end. Either value reaches the base reader as the
								// chunk's sampleVideoStop.
								indexItem.setLastVideoSample(-2L);

								item.addIndexItem(indexItem);
								finalChunk = false;
								break;
							}

							if (debugIndexing)
								System.out.println(JSON.insert("", 114 + 107) + timecodeMs + Base64.concat(28 - 6, "") + i + JSON.insert("", 126 - 66));

							// close the current chunk once it has reached the target duration
							if (timecodeMs - startTimecode >= chunkDurationTarget - chunkTolerance)
							{
								// The closing keyframe is both this chunk's stop and the next
								// chunk's start, so adjacent chunks share the boundary time and
								// sample index.
								HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
								indexCount++;
								indexItem.setIndex(indexCount);
								indexItem.setStartTimecode(startTimecode);
								indexItem.setStopTimecode(timecodeMs);
								indexItem.setStartVideoSample(startSampleIndex);
								indexItem.setLastVideoSample(sampleIndex);
								item.addIndexItem(indexItem);

								if (debugIndexing)
								{
									long t = timecodeMs - startTimecode;
									totalChunkTime += t;
									System.out.println(JSON.insert("", 23 * 33) + indexCount + JSON.insert("", 930 / 134) + startTimecode + JSON.insert("", -24 - -31) + timecodeMs + JSON.insert("", 1042 / 157) + t + Base64.concat(47 * 25, "") + startSampleIndex + JSON.insert("", 119 + 6) + sampleIndex);
								}

								startTimecode = timecodeMs;
								startSampleIndex = sampleIndex;
							}
						}
					}

					// The tail chunk runs from the last boundary to the file duration, or to the
					// playDuration end when that is set.
					if (finalChunk && videoKeyFrameCount > 0)
					{
						HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
						indexCount++;
						indexItem.setIndex(indexCount);
						indexItem.setStartTimecode(startTimecode);
						if (playDuration > 0)
						{
							indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
						}
						else
						{
							indexItem.setStopTimecode(duration);
						}
						indexItem.setStartVideoSample(startSampleIndex);
						indexItem.setLastVideoSample(-1L);
						item.addIndexItem(indexItem);

						if (debugIndexing)
						{
							long t = duration - startTimecode;
							totalChunkTime += t;
							System.out.println(JSON.insert("", 16 + 7) + indexCount + Base64.concat(47 - 62, "") + startTimecode + JSON.insert("", 737 / 115) + duration + JSON.insert("", 25 - 20) + t + JSON.insert("", -40 - 57) + startSampleIndex + JSON.insert("", 102 + 72));
						}
					}

					if (debugIndexing)
					{
						System.out.println(JSON.insert("", 90 + 78) + duration + JSON.insert("", 57 * 19) + totalChunkTime);
					}

				}
				else
				{
					// no video keyframes: split the file into fixed length chunks
					long timecode = 0;
					if (playStart > 0)
						timecode = playStart;

					int indexItemCount = 0;
					long maxTC = duration;
					if (playDuration > 0)
						maxTC = Math.min(duration, playStart + playDuration);

					while (true)
					{
						long chunkDuration = chunkDurationTarget;
						if (timecode + chunkDuration > maxTC)
							chunkDuration = maxTC - timecode;

						// Stops at once when the start is already at or past the limit, so a
						// playStart beyond the duration yields no chunks.
						if (chunkDuration <= 0)
							break;

						HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
						indexItemCount++;
						indexItem.setIndex(indexItemCount);
						indexItem.setStartTimecode(timecode);
						indexItem.setStopTimecode(timecode + chunkDuration);
						indexItem.setStartVideoSample(-1L);
						indexItem.setLastVideoSample(-1L);
						item.addIndexItem(indexItem);

						timecode += chunkDuration;
						if (timecode >= maxTC)
							break;
					}
				}

				// Records the file length and duration in the session under the stream name,
				// dividing the duration by 1000.
				IHTTPStreamerSession session = item.getIndex().getHttpStreamerSession();
				if (session != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(), length, ((double) duration / 1000));
					session.putFileInfo(item.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Any failure is only logged, so the item may be left with partial metadata and
				// chunks.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.insert("", 1566 / 235), e);
			}
		}

	}

	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem mpegDashIndexItem, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk)
	{
		Object packetizer = null;

		if (packetizer != null)
			fillChunkTranscode(mpegDashIndexItem, indexItem, chunk);
		else
			fillChunkFromFile(mpegDashIndexItem, indexItem, chunk);
	}

	public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem mpegDashIndexItem, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk)
	{
	}

	/**
	 * These fields persist across calls. aacFrame holds the AAC config decoded for the current
	 * chunk. lastAudioSampleRate and lastAudioSampleTime carry a running AAC sample count from
	 * packet to packet, and from one chunk to the next; -1 means the count has not started.
	 */
	private AACFrame aacFrame = null;
	private int lastAudioSampleRate = -1;
	private long lastAudioSampleTime = -1;
	private boolean debugAudio = false;

	/**
	 * Produces one DASH segment. It reads the chunk's packets through the inherited fillChunk and
	 * splits them into video and audio MP4 samples, encrypting them when the index item has CENC
	 * info. It then fills one writer description per track and writes either the init segment
	 * (chunk index -1) or a media segment into the chunk's fragment list. Track ids, brands and
	 * atom order must agree between the two kinds of segment.
	 */
	public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem mpegDashIndexItem, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				// A new encryptor is made for each chunk, but only when the index item carries
				// CENC info. Without it every sample is written in the clear.
				ICencEncryptor encryptor = null;
				CencInfo encInfo = indexItem.getEncInfo();
				if (encInfo != null)
					encryptor = CencEncryptorFactory.createEncryptor(encInfo);

				MediaCodecInfoAudio mediaCodecInfoAudio = mpegDashIndexItem.codecInfoAudio;
				MediaCodecInfoVideo mediaCodecInfoVideo = mpegDashIndexItem.codecInfoVideo;

				// indexFile numbers chunks from 1, so the chunk whose index equals the item count
				// is the last one. That chunk gets an extra compatible brand.
				boolean lastIndexItem = false;
				if (mpegDashIndexItem.items.size() == chunk.getChunkIndex())
					lastIndexItem = true;
				long duration = mpegDashIndexItem.getDuration();

				IHTTPStreamerSession httpSession = null;
				IHTTPStreamerMPEGDashIndex mpegDashIndex = mpegDashIndexItem.getIndex();
				if (mpegDashIndex != null)
					httpSession = mpegDashIndex.getHttpStreamerSession();

				MediaReaderH264Chunk chunkInfo = new MediaReaderH264Chunk();

				chunkInfo.timecodeStart = chunkInfo.startTimecode = indexItem.getStartTimecode();
				// Chunk duration in milliseconds, for example a start of 9900 and a stop of 20000
				// gives 10100.
				chunkInfo.timecodeDuration = indexItem.getStopTimecode() - chunkInfo.timecodeStart;
				chunkInfo.sampleVideoStart = chunkInfo.startSample = ((HTTPStreamerMPEGDashIndexItemH264) indexItem).getStartVideoSample();
				chunkInfo.sampleVideoStop = chunkInfo.endSample = ((HTTPStreamerMPEGDashIndexItemH264) indexItem).getLastVideoSample();

				chunkInfo.chunkDurationTarget = chunkDurationTarget;
				chunkInfo.startTimecode = chunkInfo.timecodeStart;
				chunkInfo.endTimecode = indexItem.getStopTimecode();
				chunkInfo.startSample = chunkInfo.sampleVideoStart;
				chunkInfo.endSample = chunkInfo.sampleVideoStop;

				long chunkIndex = chunk.getChunkIndex();
				int chunkMode = chunk.getChunkType();
				// chunk type: 0 = audio and video, 1 = video only, 2 = audio only
				switch (chunkMode)
				{
					case 0:
						chunkInfo.includeVideo = true;
						chunkInfo.includeAudio = true;
						break;
					case 1:
						chunkInfo.includeVideo = true;
						chunkInfo.includeAudio = false;
						break;
					case 2:
						chunkInfo.includeVideo = false;
						chunkInfo.includeAudio = true;
						break;
				}
				chunkInfo.includeData = false;

				// The inherited reader collects the chunk's packets into chunkInfo.packets and
				// reports the outcome in chunkInfo.successful. Even when it fails, the packets
				// that were gathered are still written out below.
				fillChunk(httpSession, chunkInfo);

				if (!chunkInfo.successful)
					chunk.setFillSuccessful(false);

				HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
				HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();

				// -1 means no sample of that kind has been seen yet in this chunk.
				long videoLastSampleTC = -1;
				long videoMaxSampleDelta = -1;
				long audioLastSampleTC = -1;
				long audioMaxSampleDelta = -1;

				// Video is timed at 90000 units per second. Audio switches to its own sample
				// frequency once audio codec info is present.
				long mediaTimeScale = 90000;
				long videoTimeScale = mediaTimeScale;
				long audioTimeScale = mediaTimeScale;

				int keyFramesPerChunk = 0;
				int audioSamplesPerChunk = 0;
				int videoSamplesPerChunk = 0;
				// Local codec id. It stays -1 when there is no audio codec config, in which case
				// the audio track codec defaults to 10.
				int audioCodec = -1;

				if (mediaCodecInfoAudio != null)
				{
					audioTimeScale = mediaCodecInfoAudio.getAudioSampleFrequency();

					byte[] codecConfigBytes = mediaCodecInfoAudio.getCodecConfig();
					if (codecConfigBytes != null)
					{
						audioCodec = mediaCodecInfoAudio.getCodecId();
						// AAC
						if (audioCodec == 10)
						{
							// Re-decoded on every chunk, so the AAC sample counting below always
							// uses the current item's config.
							aacFrame = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
						}
					}
				}

				Iterator<MediaReaderH264Packet> packetList = chunkInfo.packets.iterator();

				List<MPEGDashSampleAuxiliaryData> audioSampleAuxDataList = new ArrayList<MPEGDashSampleAuxiliaryData>();
				List<MPEGDashSampleAuxiliaryData> videoSampleAuxDataList = new ArrayList<MPEGDashSampleAuxiliaryData>();

				while (packetList.hasNext())
				{
					MediaReaderH264Packet packet = packetList.next();

					int type = packet.getPacketType();
					AMFPacket amfPacket = packet.getPacket();
					int amfPacketSize = amfPacket.getSize();
					byte[] amfPacketData = amfPacket.getData();
					long packetTC = amfPacket.getAbsTimecode(); // in millis

					// Millisecond timecodes are scaled to each timescale. For example, 2000 ms is
					// 180000 at 90 kHz and 96000 at 48000 Hz.
					long mediaPacketTimecode = packetTC * mediaTimeScale / 1000; // in time units
					long videoPacketTimecode = packetTC * videoTimeScale / 1000; // in time units
					long audioPacketTimecode = packetTC * audioTimeScale / 1000; // in time units

					// type 8 = audio, 9 = video
					if (type == 8)
					{
						// keep AAC timecodes continuous by counting samples
						if (FLVUtils.getAudioCodec(amfPacket) == 10 && !FLVUtils.isAudioCodecConfig(amfPacket) && aacFrame != null)
						{
							if (lastAudioSampleRate != -1 && lastAudioSampleRate == aacFrame.getSampleRate())
							{
								long newSampleTime = lastAudioSampleTime + aacFrame.getSampleCount();

								long calcSampleTimeMillis = Math.round(newSampleTime * 1000.0 / lastAudioSampleRate);
								int delta = (int) Math.abs(calcSampleTimeMillis - mediaPacketTimecode);
								if (debugAudio)
									System.out.println(JSON.insert("", 35 * 61) + delta + Base64.concat(23 * 41, "") + calcSampleTimeMillis + "" + mediaPacketTimecode + "" + lastAudioSampleRate);

								if (delta <= 1)
								{
									audioPacketTimecode = Math.round((double) (newSampleTime * audioTimeScale) / lastAudioSampleRate);
									lastAudioSampleTime = newSampleTime;
								}
								else
								{
									lastAudioSampleTime = Math.round((double) (mediaPacketTimecode * lastAudioSampleRate) / 1000.0);
									if (debugAudio)
										System.out.println(Base64.concat(798 / 116, "") + lastAudioSampleTime);
								}
							}
							else
							{
								// On the first AAC packet, or after a change of sample rate, the
								// count is seeded from the packet time instead.
								lastAudioSampleRate = aacFrame.getSampleRate();
								lastAudioSampleTime = Math.round((double) (mediaPacketTimecode * lastAudioSampleRate) / 1000.0);
							}
						}
					}

					else if (type == 9)
					{
						// Video packets are used only when the chunk type includes video. Codec
						// config packets are dropped because the init segment's sample description
						// carries that configuration.
						if (chunkMode == 0 || chunkMode == 1)
						{
							if (FLVUtils.isVideoCodecConfig(amfPacket))
								continue;

							// The composition time offset is converted from milliseconds to 90
							// kHz, so 40 ms becomes 3600.
							int cto = FLVUtils.getVideoTimecodeOffset(amfPacket) * (int) mediaTimeScale / 1000;
							int frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
							// Skips the five-byte FLV video header: a frame type and codec byte, a
							// packet type byte and three composition time bytes. What remains is
							// the length-prefixed NAL units.
							int srcOffset = 5;
							PacketFragmentList fragList = new PacketFragmentList();

							// CENC subsample encryption walks NAL units whose length prefix is
							// nalUnitLen bytes. Slice NAL units (types 1 and 5) keep a clear lead
							// and encrypt whole cipher blocks after it, while every other NAL unit
							// stays clear. The IV from startEncryption is kept per sample in the
							// auxiliary data.
							if (encryptor != null)
							{
								MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
								sampleAuxData.iv = encryptor.startEncryption();
								int nlen = nalUnitLen;
								int encryptorBlockSize = encryptor.getBlockSize();

								int encLeadBytes = 12;

								while (srcOffset < amfPacketSize)
								{
									// When fewer than nlen bytes remain, the loop ends without a
									// subsample for those trailing bytes.
									if (srcOffset + nlen > amfPacketSize)
										break;

									int nalSize = BufferUtils.byteArrayToInt(amfPacketData, srcOffset, nlen);
									MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = sampleAuxData.new MPEGDashSubSample();
									// A zero or negative length, or a NAL unit running past the
									// packet end, makes the rest of the packet one clear subsample
									// and stops the walk.
									if (nalSize <= 0 || srcOffset + nlen + nalSize > amfPacketSize)
									{
										subSample.clearDataSize = amfPacketSize - srcOffset;
										subSample.encryptedDataSize = 0;

										sampleAuxData.subSamples.add(subSample);
										srcOffset += subSample.clearDataSize;
										break;
									}

									// The low five bits of the first NAL byte are the H.264 NAL
									// unit type.
									int nalType = amfPacketData[srcOffset + nlen] & 0x1F;
									switch (nalType)
									{
										case 1:
										case 5:

											// fits in the clear lead bytes plus one block; leave it unencrypted
											if (nlen + nalSize <= encLeadBytes + encryptorBlockSize)
											{
												subSample.clearDataSize = nlen + nalSize;
												subSample.encryptedDataSize = 0;
												fragList.addPacketFragment(new PacketFragment(amfPacketData, srcOffset, subSample.clearDataSize));
												srcOffset += subSample.clearDataSize;
											}
											// encrypt whole blocks after the clear lead bytes
											else
											{
												// Example with nlen 4, block size 16 and a NAL size
												// of 100: the unit is 104 bytes, which is more than
												// 12 + 16. The encrypted part is (104 - 12) / 16 ×
												// 16 = 80 and the clear part is 24.
												subSample.encryptedDataSize = (nlen + nalSize - encLeadBytes) / encryptorBlockSize * encryptorBlockSize;
												subSample.clearDataSize = (nlen + nalSize) - subSample.encryptedDataSize;

												fragList.addPacketFragment(new PacketFragment(amfPacketData, srcOffset, subSample.clearDataSize));
												srcOffset += subSample.clearDataSize;

												// The encrypted bytes come back in a new buffer, so
												// the fragment refers to that buffer while the clear
												// fragments still point into the packet data.
												byte[] encData = encryptor.encryptData(amfPacketData, srcOffset, subSample.encryptedDataSize);
												fragList.addPacketFragment(new PacketFragment(encData, 0, subSample.encryptedDataSize));
												srcOffset += subSample.encryptedDataSize;
											}
											break;
										default:
											subSample.clearDataSize = nlen + nalSize;
											subSample.encryptedDataSize = 0;
											fragList.addPacketFragment(new PacketFragment(amfPacketData, srcOffset, subSample.clearDataSize));
											srcOffset += subSample.clearDataSize;
											break;
									}
									sampleAuxData.subSamples.add(subSample);
								}
								// One auxiliary entry is added per video sample, in packet order,
								// matching the order of the samples written to the track.
								videoSampleAuxDataList.add(sampleAuxData);
							}
							else
							{
								fragList.addPacketFragment(new PacketFragment(amfPacketData, srcOffset, amfPacketSize - srcOffset));
							}

							MP4MediaPacket mp4Packet = new MP4MediaPacket();
							mp4Packet.setType(9);
							mp4Packet.getFragmentList().addPacketFragments(fragList);
							mp4Packet.setTimecode(videoPacketTimecode);
							mp4Packet.setCTTS(cto);
							mp4Packet.setFrameType(frameType);
							// Frame type 1 marks a keyframe, and keyframes are counted only for
							// the init segment log line.
							if (frameType == 1)
								keyFramesPerChunk++;
							videoFragment.frames.add(mp4Packet);

							videoFragment.size += fragList.size();

							if (videoFragment.startTime == -1)
								videoFragment.startTime = videoPacketTimecode;

							// Keeps the last sample time and a gap between samples. After the loop
							// that gap is added to the last timecode, so the fragment duration
							// covers the final sample.
							if (videoLastSampleTC >= 0 && videoPacketTimecode > videoMaxSampleDelta)
								videoMaxSampleDelta = videoPacketTimecode - videoLastSampleTC;
							videoLastSampleTC = videoPacketTimecode;
							videoSamplesPerChunk++;
						}
					}

					if (type == 8)
					{
						if (chunkMode == 0 || chunkMode == 2)
						{
							// Audio codec config packets are dropped for the same reason as the
							// video ones.
							if (FLVUtils.isAudioCodecConfig(amfPacket))
								continue;

							// Skips the FLV audio header: one byte for codecs 1 and 2, and two
							// bytes otherwise, the second being the AAC packet type.
							int srcOffset = 2;

							if (FLVUtils.getAudioCodec(amfPacket) == 2 || FLVUtils.getAudioCodec(amfPacket) == 1)
								srcOffset = 1;

							MP4MediaPacket mp4Packet = new MP4MediaPacket();
							mp4Packet.setType(8);
							mp4Packet.setTimecode(audioPacketTimecode);
							mp4Packet.setFrameType(0);

							// Audio samples are encrypted whole, with no subsamples, so their
							// auxiliary entry carries only the IV.
							if (encryptor != null)
							{
								MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
								sampleAuxData.iv = encryptor.startEncryption();
								byte[] encData = encryptor.encryptData(amfPacketData, srcOffset, amfPacketSize - srcOffset);
								if (encData != null)
									audioSampleAuxDataList.add(sampleAuxData);
								mp4Packet.getFragmentList().addPacketFragment(new PacketFragment(encData, 0, encData.length));
							}
							else
							{
								mp4Packet.getFragmentList().addPacketFragment(new PacketFragment(amfPacketData, srcOffset, amfPacketSize - srcOffset));
							}

							audioFragment.frames.add(mp4Packet);
							audioFragment.size += mp4Packet.getSize();
							if (audioFragment.startTime == -1)
								audioFragment.startTime = audioPacketTimecode;

							if (audioLastSampleTC >= 0 && audioPacketTimecode > audioLastSampleTC)
								audioMaxSampleDelta = audioPacketTimecode - audioLastSampleTC;
							audioLastSampleTC = audioPacketTimecode;
							audioSamplesPerChunk++;

						}
					}
				}

				// Track ids are handed out video first and then audio, but both segment writers
				// reassign them by chunk type below.
				int mediaTrackId = 1;

				MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = null;

				if (chunkMode == 0 || chunkMode == 1)
				{
					// Example: a start of 0, a last sample at 86400 and a gap of 3600 give a
					// fragment duration of 90000, which is one second at 90 kHz.
					if (videoMaxSampleDelta >= 0)
						videoLastSampleTC += videoMaxSampleDelta;

					videoFragment.duration = videoLastSampleTC - videoFragment.startTime;

					media = new MP4FragmentWriterMedia();

					media.sampleAuxData = videoSampleAuxDataList;

					media.packets = videoFragment.frames;
					media.writeUUID = false;
					media.timescaleAdjust = 1;
					media.timescale = mediaTimeScale;
					media.sequenceNumber = (int) chunkIndex;

					media.playReadySampleData = null;
					// Both timescales are 90000 for video, so this conversion leaves the duration
					// unchanged.
					media.duration = videoFragment.duration * mediaTimeScale / videoTimeScale;

					// trun: data offset, first sample flags, sample duration, sample size, composition time offsets
					media.trunFlags = 2821;
					media.startTimecode = videoFragment.startTime;
					media.lastTimecode = videoLastSampleTC;
					media.trackId = mediaTrackId++;
					media.trackType = 9;
					media.trackCodec = videoCodec;
					media.trackTimescale = videoTimeScale;
					media.trackDuration = videoFragment.duration;
					media.trackWidth = 0;
					media.trackHeight = 0;

					media.trackAVCCBytes = null;
					media.trackHVCCBytes = null;

					// tfhd: sample description index and default sample duration, size and flags
					media.tfhdFlags = 58;
					if (encInfo != null && encInfo.isValid())
						media.tfhdFlags |= 0x20000; // default-base-is-moof
					media.tfhdSampleDescriptionIndex = 1;
					media.tfhdDefaultSampleDuration = 0;
					media.tfhdDefaultSampleSize = 0;
					media.tfhdDefaultSampleFlags = 0;

					media.mediaSize = videoFragment.size;

					media.cencInfo = encInfo;

					// Rebuilds the track's avcC or hvcC from the SPS, PPS (and VPS for H.265)
					// split out of the stored config. It then decodes the result for the track
					// width and height. A null at any step stops there, leaving the dimensions at
					// 0 and possibly no config bytes.
					if (mediaCodecInfoVideo != null)
					{
						byte[] bytes = null;
						switch (videoCodec)
						{
							case 7: // H.264
								bytes = mediaCodecInfoVideo.getCodecConfig();
								if (bytes == null)
									break;

								H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(bytes, 0, bytes.length);
								if (h264CodecConfigParts == null)
									break;

								RTPPacketCodecConfigInfo configInfo = new RTPPacketCodecConfigInfo();
								configInfo.sps = h264CodecConfigParts.sps;
								configInfo.ppss = new ArrayList<byte[]>();
								configInfo.ppss.addAll(h264CodecConfigParts.ppss);

								bytes = H264Utils.codecConfigInfoToAVCC(configInfo, h264CodecConfigParts.profileLevel);
								if (bytes == null)
									break;

								media.trackAVCCBytes = bytes;

								H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(media.trackAVCCBytes);
								if (h264CodecConfigInfo == null)
									break;

								media.trackWidth = h264CodecConfigInfo.getDisplayWidth();
								media.trackHeight = h264CodecConfigInfo.getDisplayHeight();
								break;

							case 12: // H.265
								bytes = mediaCodecInfoVideo.getCodecConfig();
								if (bytes == null)
									break;

								H265CodecConfigParts h265CodecConfigParts = H265Utils.breakApartHVCC(bytes, 0, bytes.length);
								if (h265CodecConfigParts == null)
									break;

								configInfo = new RTPPacketCodecConfigInfo();
								configInfo.vps = h265CodecConfigParts.vps;
								configInfo.sps = h265CodecConfigParts.sps;
								configInfo.ppss = new ArrayList<byte[]>();
								configInfo.ppss.addAll(h265CodecConfigParts.ppss);

								bytes = H265Utils.codecConfigInfoToHVCC(configInfo);
								if (bytes == null)
									break;

								media.trackHVCCBytes = bytes;

								H265CodecConfigInfo h265CodecConfigInfo = H265Utils.decodeHVCC(media.trackHVCCBytes);
								if (h265CodecConfigInfo == null)
									break;

								media.trackWidth = h265CodecConfigInfo.getDisplayWidth();
								media.trackHeight = h265CodecConfigInfo.getDisplayHeight();

								break;

						}
					}
				}

				MP4FragmentWriterMedia mediaAudio = null;

				if (chunkMode == 0 || chunkMode == 2)
				{
					if (audioMaxSampleDelta >= 0)
						audioLastSampleTC += audioMaxSampleDelta;

					audioFragment.duration = audioLastSampleTC - audioFragment.startTime;

					mediaAudio = new MP4FragmentWriterMedia();

					mediaAudio.sampleAuxData = audioSampleAuxDataList;

					mediaAudio.packets = audioFragment.frames;
					mediaAudio.writeUUID = false;
					mediaAudio.timescaleAdjust = 1;
					mediaAudio.timescale = mediaTimeScale;
					mediaAudio.sequenceNumber = (int) chunkIndex;

					mediaAudio.playReadySampleData = null;
					// Converts the audio duration to the 90 kHz media timescale. For example,
					// 480000 units at 48000 Hz becomes 480000 × 90000 / 48000 = 900000.
					mediaAudio.duration = audioFragment.duration * mediaTimeScale / audioTimeScale;

					// trun: data offset, sample duration, sample size
					mediaAudio.trunFlags = 769;
					mediaAudio.startTimecode = audioFragment.startTime;
					mediaAudio.lastTimecode = audioLastSampleTC;
					mediaAudio.trackId = mediaTrackId++;
					mediaAudio.trackType = 8;
					// Falls back to codec 10 when no audio codec config was found.
					mediaAudio.trackCodec = (audioCodec != -1) ? audioCodec : 10;
					mediaAudio.trackTimescale = audioTimeScale;
					mediaAudio.trackDuration = audioFragment.duration;
					mediaAudio.trackWidth = 0;
					mediaAudio.trackHeight = 0;

					mediaAudio.trackAVCCBytes = null;
					mediaAudio.trackHVCCBytes = null;

					mediaAudio.tfhdFlags = 58;
					if (encInfo != null && encInfo.isValid())
						mediaAudio.tfhdFlags |= 0x20000;
					mediaAudio.tfhdSampleDescriptionIndex = 1;
					mediaAudio.tfhdDefaultSampleDuration = 0;
					mediaAudio.tfhdDefaultSampleSize = 0;
					mediaAudio.tfhdDefaultSampleFlags = 0;

					mediaAudio.mediaSize = audioFragment.size;

					mediaAudio.cencInfo = encInfo;

					if (mediaCodecInfoAudio != null)
					{
						mediaAudio.trackAudioChannelCount = mediaCodecInfoAudio.getAudioChannels();
						mediaAudio.trackAudioSampleRate = mediaCodecInfoAudio.getAudioSampleFrequency();
						byte[] bytes = mediaCodecInfoAudio.getCodecConfig();
						if (bytes != null)
							mediaAudio.trackAudioCodecConfigBytes = bytes;
					}

				}

				// chunk index -1 is the init segment
				if (chunkIndex == -1L)
				{
					if (mediaAudio != null)
					{
						// Init segment brands depend on whether valid CENC info is present and,
						// for audio, on the codec.
						mediaAudio.majorBrand = Base64.concat(124 - 24, "");
						mediaAudio.compatibleBrands = new String[4];

						mediaAudio.compatibleBrands[0] = (encInfo != null && encInfo.isValid()) ? Base64.concat(416 / 78, "") : Base64.concat(61 * 21, "");
						if (audioCodec == 10)
							mediaAudio.compatibleBrands[1] = Base64.concat(13 - -54, "");
						else if (audioCodec == 1)
							mediaAudio.compatibleBrands[1] = JSON.insert("", 7 * 37);
						mediaAudio.compatibleBrands[2] = JSON.insert("", 118 + 40);
						mediaAudio.compatibleBrands[3] = Base64.concat(57 * 19, "");

						mediaAudio.componentName = Base64.concat(27 - -18, "");
					}

					if (media != null)
					{
						media.majorBrand = Base64.concat(11 - -22, "");
						media.compatibleBrands = new String[4];

						media.compatibleBrands[0] = (encInfo != null && encInfo.isValid()) ? JSON.insert("", 807 / 122) : Base64.concat(11 * 35, "");
						media.compatibleBrands[1] = Base64.concat(35 * 51, "");
						media.compatibleBrands[2] = Base64.concat(41 + 71, "");
						media.compatibleBrands[3] = JSON.insert("", 9 * 29);

						media.componentName = JSON.insert("", 25 * 45);
					}

					// offset first holds the total init segment size, which sizes the buffer. It
					// is then reset and reused as the write position.
					int offset = 0;
					PacketFragmentList mdatList = chunk.getFragments();

					List<MP4FragmentWriterMedia> writerMediaList = new ArrayList<MP4FragmentWriterMedia>();
					String contentType = "";
					// Passed to the movie header as the next free track id, one above the highest
					// id assigned below.
					int trackId = 2;
					long mehdDuration = 0;
					switch (chunkMode)
					{
						case 0:
							offset = MP4FragmentWriter.getDashInitFileSize(mediaAudio, media, true, false);
							// With both tracks present, audio is track 1 and video is track 2;
							// media segments must use the same ids. The movie extends duration is
							// in the audio timescale here, so 60000 ms at 48000 Hz is 2,880,000.
							if (media != null && mediaAudio != null)
							{
								media.trackId = 2;
								mediaAudio.trackId = 1;

								trackId = 3;

								writerMediaList.add(media);
								writerMediaList.add(mediaAudio);

								mehdDuration = duration * audioTimeScale / 1000;
							}
							else if (media != null)
							{
								media.trackId = 1;

								trackId = 2;
								writerMediaList.add(media);

								mehdDuration = duration * videoTimeScale / 1000;
							}
							else if (mediaAudio != null)
							{
								mediaAudio.trackId = 1;

								trackId = 2;
								writerMediaList.add(mediaAudio);

								mehdDuration = duration * audioTimeScale / 1000;
							}
							contentType = JSON.insert("", 1006 / 197);
							break;
						case 1:
							if (media != null)
							{
								offset = MP4FragmentWriter.getDashInitFileSize(null, media, true, false);

								media.trackId = 1;
								trackId = 2;
								writerMediaList.add(media);
							}
							// In video-only mode the movie duration is computed whether or not a
							// video writer exists.
							mehdDuration = duration * videoTimeScale / 1000;
							contentType = JSON.insert("", 31 * 41);
							break;
						case 2:
							if (mediaAudio != null)
							{
								offset = MP4FragmentWriter.getDashInitFileSize(mediaAudio, null, true, false);

								// Audio-only segments replace the second compatible brand chosen
								// earlier by codec.
								mediaAudio.compatibleBrands[1] = JSON.insert("", 17 * 47);

								mediaAudio.trackId = 1;
								trackId = 2;
								writerMediaList.add(mediaAudio);
							}

							mehdDuration = duration * audioTimeScale / 1000;
							contentType = JSON.insert("", -65 - 1);
							break;
					}

					// With no track to describe, the error is logged and no init data is added to
					// the chunk.
					if (media == null && mediaAudio == null)
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.insert("", 84 + 50));
					else
					{
						byte[] sb = new byte[offset];

						// When video is present, its description supplies ftyp, mvhd and the PSSH
						// boxes; otherwise the audio one does.
						MP4FragmentWriterMedia trackMediaWriter = media;
						if (trackMediaWriter == null)
							trackMediaWriter = mediaAudio;

						offset = 0;
						// Each write returns the next offset. Start and Stop calls bracket
						// container atoms and must stay paired in this nesting order, or the box
						// structure will not match the size computed above.
						offset = MP4FragmentWriter.writeAtomFTYP(sb, offset, writerContext, trackMediaWriter);
						offset = MP4FragmentWriter.writeStartMOOV(sb, offset, writerContext);
						offset = MP4FragmentWriter.writeAtomMVHD(sb, offset, writerContext, trackMediaWriter, trackId);

						// One PSSH box is written into moov for each DRM system in the CENC info,
						// but only when that info is valid.
						if (trackMediaWriter.cencInfo != null && trackMediaWriter.cencInfo.isValid())
						{
							Iterator<CencDRMInfo> drms = trackMediaWriter.cencInfo.getDRMs().values().iterator();
							while (drms.hasNext())
							{
								CencDRMInfo cencDRMInfo = drms.next();
								offset = MP4FragmentWriter.writeAtomPSSH(sb, offset, writerContext, trackMediaWriter.cencInfo, cencDRMInfo, false);
							}
						}

						offset = MP4FragmentWriter.writeAtomIODS(sb, offset, writerContext, mediaAudio, media);
						offset = MP4FragmentWriter.writeStartMVEX(sb, offset, writerContext);

						Iterator<MP4FragmentWriterMedia> mediaWriterList = writerMediaList.iterator();
						while (mediaWriterList.hasNext())
						{
							MP4FragmentWriterMedia trackWriterMedia = mediaWriterList.next();
							offset = MP4FragmentWriter.writeAtomMEHD(sb, offset, writerContext, mehdDuration);
							offset = MP4FragmentWriter.writeAtomTREX(sb, offset, writerContext, trackWriterMedia);
						}

						offset = MP4FragmentWriter.writeStopMVEX(sb, offset, writerContext);

						mediaWriterList = writerMediaList.iterator();

						// Each trak gets empty sample tables, because every sample is carried in
						// the media segments' fragments.
						while (mediaWriterList.hasNext())
						{
							MP4FragmentWriterMedia trackWriterMedia = mediaWriterList.next();
							offset = MP4FragmentWriter.writeStartTRAK(sb, offset, writerContext);
							offset = MP4FragmentWriter.writeAtomTKHD(sb, offset, writerContext, trackWriterMedia);
							offset = MP4FragmentWriter.writeStartMDIA(sb, offset, writerContext);
							offset = MP4FragmentWriter.writeAtomMDHD(sb, offset, writerContext, trackWriterMedia);
							offset = MP4FragmentWriter.writeAtomHDLR(sb, offset, writerContext, trackWriterMedia);
							offset = MP4FragmentWriter.writeStartMINF(sb, offset, writerContext);
							offset = MP4FragmentWriter.writeAtomVMHDSMHD(sb, offset, writerContext, trackWriterMedia);
							offset = MP4FragmentWriter.writeStartDINF(sb, offset, writerContext);
							offset = MP4FragmentWriter.writeAtomDREF(sb, offset, writerContext, trackWriterMedia);
							offset = MP4FragmentWriter.writeStopDINF(sb, offset, writerContext);
							offset = MP4FragmentWriter.writeStartSTBL(sb, offset, writerContext);
							offset = MP4FragmentWriter.writeAtomSTSD(sb, offset, writerContext, trackWriterMedia);
							offset = MP4FragmentWriter.writeAtomSTSZEmpty(sb, offset, writerContext, trackWriterMedia);
							offset = MP4FragmentWriter.writeAtomSTSCEmpty(sb, offset, writerContext, trackWriterMedia);
							offset = MP4FragmentWriter.writeAtomSTTSEmpty(sb, offset, writerContext, trackWriterMedia);
							offset = MP4FragmentWriter.writeAtomSTCOEmpty(sb, offset, writerContext, trackWriterMedia);
							offset = MP4FragmentWriter.writeStopSTBL(sb, offset, writerContext);
							offset = MP4FragmentWriter.writeStopMINF(sb, offset, writerContext);
							offset = MP4FragmentWriter.writeStopMDIA(sb, offset, writerContext);
							offset = MP4FragmentWriter.writeStopTRAK(sb, offset, writerContext);
						}
						offset = MP4FragmentWriter.writeStopMOOV(sb, offset, writerContext);

						// The whole init segment is added to the chunk as a single fragment.
						mdatList.addPacketFragment(new PacketFragment(sb, 0, sb.length));

						// Converts the video fragment duration back to milliseconds for the log,
						// for example 900000 × 1000 / 90000 = 10000.
						long mt = videoFragment.duration;
						if (mt > 0)
							mt = mt * 1000 / mediaTimeScale;

						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.insert("", 95 - 64) + stream.getContextStr() + Base64.concat(37 * 53, "") + contentType + Base64.concat(11 * 29, "") + chunkIndex + Base64.concat(33 * 37, "") + audioSamplesPerChunk + "" + videoSamplesPerChunk + "" + keyFramesPerChunk + JSON.insert("", -8 - -42) + mt);
					}
				}
				else
				{
					if (mediaAudio != null)
					{
						mediaAudio.majorBrand = Base64.concat(33 * 13, "");
						// Media segment brands. Only the last chunk's segment gets a third brand.
						mediaAudio.compatibleBrands = lastIndexItem ? new String[3] : new String[2];

						mediaAudio.compatibleBrands[0] = JSON.insert("", 25 * 9);
						mediaAudio.compatibleBrands[1] = Base64.concat(13 * 45, "");
						if (lastIndexItem)
							mediaAudio.compatibleBrands[2] = JSON.insert("", 27 + 50);
					}

					if (media != null)
					{
						media.majorBrand = Base64.concat(704 / 103, "");
						media.compatibleBrands = lastIndexItem ? new String[3] : new String[2];

						media.compatibleBrands[0] = Base64.concat(31 * 21, "");
						media.compatibleBrands[1] = JSON.insert("", -2 - -31);
						if (lastIndexItem)
							media.compatibleBrands[2] = Base64.concat(36 + 36, "");
					}

					PacketFragmentList mdatList = chunk.getFragments();

					List<MP4FragmentWriterMedia> writerMediaList = new ArrayList<MP4FragmentWriterMedia>();
					MP4FragmentWriterMedia mediaWriter = null;
					MP4FragmentWriterMedia mediaWriterAudio = null;
					// Track ids must match the init segment: audio 1 and video 2 when both are
					// present, otherwise the single track is 1.
					switch (chunkMode)
					{
						case 0:
							mediaWriter = media;
							mediaWriterAudio = mediaAudio;

							if (media != null && mediaAudio != null)
							{
								media.trackId = 2;
								mediaAudio.trackId = 1;
								writerMediaList.add(media);
								writerMediaList.add(mediaAudio);
							}
							else if (media != null)
							{
								media.trackId = 1;
								writerMediaList.add(media);
							}
							else if (mediaAudio != null)
							{
								mediaAudio.trackId = 1;
								writerMediaList.add(mediaAudio);
							}
							break;
						case 1:
							mediaWriter = media;
							mediaWriterAudio = null;
							if (media != null)
							{
								media.trackId = 1;
								writerMediaList.add(media);
							}
							break;
						case 2:
							mediaWriter = null;
							mediaWriterAudio = mediaAudio;
							if (mediaAudio != null)
							{
								mediaAudio.trackId = 1;
								writerMediaList.add(mediaAudio);
							}
							break;
					}

					if (mediaWriter == null && mediaWriterAudio == null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.insert("", 22 - 49));
					}
					else
					{
						MP4FragmentWriterMedia metaMediaWriter = mediaWriter;
						if (metaMediaWriter == null)
							metaMediaWriter = mediaWriterAudio;

						// The buffer is sized for the styp and sidx header plus the moof. The moof
						// size is also passed to sidx as the length it references.
						int metadataSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(mediaWriterAudio, mediaWriter);
						boolean rotatingKeys = metaMediaWriter.cencInfo != null && metaMediaWriter.cencInfo.getIsRotatingKeys();
						int moofSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(mediaWriterAudio, mediaWriter, rotatingKeys);
						byte[] sb = new byte[metadataSize + moofSize];

						int offset = 0;

						int moofOffset = 0;

						offset = MP4FragmentWriter.writeAtomSTYP(sb, offset, writerContext, mediaWriterAudio, mediaWriter);
						offset = MP4FragmentWriter.writeAtomSIDX(sb, offset, writerContext, mediaWriterAudio, mediaWriter, moofSize);
						// The position where moof begins, passed to saio as the base for the
						// auxiliary data offsets.
						moofOffset = offset;
						offset = MP4FragmentWriter.writeStartMOOF(sb, offset, writerContext);
						offset = MP4FragmentWriter.writeAtomMFHD(sb, offset, writerContext, metaMediaWriter);

						if (metaMediaWriter.cencInfo != null && metaMediaWriter.cencInfo.isValid())
						{
							Iterator<CencDRMInfo> drms = metaMediaWriter.cencInfo.getDRMs().values().iterator();
							while (drms.hasNext())
							{
								CencDRMInfo cencDRMInfo = drms.next();
								offset = MP4FragmentWriter.writeAtomPSSH(sb, offset, writerContext, metaMediaWriter.cencInfo, cencDRMInfo, rotatingKeys);
							}
						}

						// Each trun gets a running data offset. The first track starts at
						// moofSize, and each following track adds the previous track's mediaSize:
						// with a moofSize of 1200 and audio mediaSize of 5000, video starts at
						// 6200. This relies on samples being appended to mdat below in this same
						// track order.
						long firstTrackOffset = moofSize;

						Iterator<MP4FragmentWriterMedia> mediaWriterList = writerMediaList.iterator();
						while (mediaWriterList.hasNext())
						{
							MP4FragmentWriterMedia trackWriterMedia = mediaWriterList.next();
							offset = MP4FragmentWriter.writeStartTRAF(sb, offset, writerContext);
							offset = MP4FragmentWriter.writeAtomTFHD(sb, offset, writerContext, trackWriterMedia);
							offset = MP4FragmentWriter.writeAtomTFDT(sb, offset, writerContext, trackWriterMedia);
							offset = MP4FragmentWriter.writeAtomTRUNDASH(sb, offset, writerContext, trackWriterMedia, firstTrackOffset);
							if (trackWriterMedia.writeUUID)
							{
								offset = MP4FragmentWriter.writeAtomUUID(sb, offset, writerContext, trackWriterMedia);
							}

							// Tracks with CENC info get saiz for the auxiliary data sizes, saio
							// for their location and senc for the IVs and subsamples. With
							// rotating keys they also get sbgp and sgpd, which group samples by
							// key.
							if (trackWriterMedia.cencInfo != null)
							{
								offset = MP4FragmentWriter.writeAtomSAIZ(sb, offset, writerContext, trackWriterMedia);
								// the sample auxiliary data follows directly after the saio atom
								offset = MP4FragmentWriter.writeAtomSAIO(sb, offset, writerContext, trackWriterMedia, moofOffset, offset + MP4FragmentWriter.getSAIOSize(trackWriterMedia));
								offset = MP4FragmentWriter.writeAtomSENC(sb, offset, writerContext, trackWriterMedia);

								if (trackWriterMedia.cencInfo.getIsRotatingKeys())
								{
									offset = MP4FragmentWriter.writeAtomSBGP(sb, offset, writerContext, trackWriterMedia);
									offset = MP4FragmentWriter.writeAtomSGPD(sb, offset, writerContext, trackWriterMedia);
								}
							}

							offset = MP4FragmentWriter.writeStopTRAF(sb, offset, writerContext);
							firstTrackOffset += trackWriterMedia.mediaSize;
						}

						offset = MP4FragmentWriter.writeStopMOOF(sb, offset, writerContext);
						offset = MP4FragmentWriter.writeStartMDAT(sb, offset, writerContext);

						// The header buffer goes in first. The samples follow as fragments that
						// refer to their source or encrypted buffers, without copying them into
						// the header buffer.
						mdatList.addPacketFragment(new PacketFragment(sb, 0, sb.length));

						mediaWriterList = writerMediaList.iterator();
						// Samples must be appended in the same track order as the traf loop, or
						// the trun data offsets will point at the wrong bytes.
						while (mediaWriterList.hasNext())
						{
							MP4FragmentWriterMedia trackWriterMedia = mediaWriterList.next();
							for (int i4 = 0; i4 < trackWriterMedia.packets.size(); i4++)
							{
								IMP4MediaPacket mp4MediaPacket = trackWriterMedia.packets.get(i4);
								Iterator<IPacketFragment> packetFragmentIter = mp4MediaPacket.getFragmentList().getFragments().iterator();
								while (packetFragmentIter.hasNext())
								{
									IPacketFragment frag = packetFragmentIter.next();
									mdatList.addPacketFragment(new PacketFragment(frag.getBuffer(), frag.getOffset(), frag.getLen()));
									// offset advances by every sample fragment's length so that
									// writeStopMDAT receives the position past the last sample.
									offset += frag.getLen();
								}
							}
						}
						MP4FragmentWriter.writeStopMDAT(sb, offset, writerContext);
					}
				}

				// The chunk duration is the index item's millisecond span, not a value measured
				// from the packets.
				chunk.setDuration(chunkInfo.timecodeDuration);
			}
			catch (Exception e)
			{
				// Any exception is logged and the chunk is marked as failed; fragments already
				// added stay in the chunk.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.concat(72 + 116, ""), e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}

}
