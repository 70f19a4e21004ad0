/*
 * Indexes an H.264 MP4 file for SanJose HTTP streaming and later fills the chunks that the index
 * describes. indexFile reads its tunables once from the application and streamer properties, works
 * out bitrates and frame sizes from the moov atom, and cuts the video at key frames into index
 * items of about chunkDuration minus bufferMargin milliseconds, within any play start and
 * duration. Files with no key frames are cut into fixed time slices instead. fillChunk turns one
 * index item into a reader chunk, has the base class read its packets and writes each one into the
 * packetizer chunk. When captions are enabled, indexFile sets up a timed-text delegate and
 * insertCaptions places AMF caption packets among the media packets by cue time; the indexing and
 * filling work runs under the shared lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{

	private static final Class<MediaReaderH264SanJose>	loggerClass		= MediaReaderH264SanJose.class;

	/**
	 * Passed as the first format argument of the warning logged when no caption delegate can be
	 * created.
	 */
	private static final Object captionsWarnLabel		= JSON.insert("", 13 - -33);

	private int									bufferMargin			= 150;			// subtracted from the chunk duration when splitting at key frames

	/**
	 * Target chunk length in milliseconds; it is also the slice length used when the file has no
	 * key frames.
	 */
	private int									chunkDuration			= 10000;

	private int 								seekTolerance			= 500;		// tolerance between seek time and actual I frame time 

	/**
	 * Cleared after the first loadProperties call, so later calls skip the lookups even when no
	 * application context was found.
	 */
	private boolean								propertiesLoaded		= true;		// true until the properties have been read

	/**
	 * Class name handed to the timed-text delegate factory; timed-text properties can override it.
	 */
	protected String							captionsDelegateClass	= JSON.insert("", -26 - 17);

	private String 								captionLanguage			= null;

	/**
	 * Set together with captionLanguage by initTimedTextDelegates; while it stays null,
	 * insertCaptions adds nothing.
	 */
	private ITimedTextProviderAMF 				amfCaptionProvider 		= null;

	@Override
	public void open(String inFile, String mode)
	{
		// The cursor type is set before the base open call so that it is already in place when the
		// file is opened.
		setCursorType(0);
		
		super.open(inFile, mode);
	}
	
	

	/**
	 * Each setting is read first from the application properties and then from the streamer or
	 * timed-text properties, each lookup using the current value as its default, so the last
	 * source that defines a key wins and missing keys keep the field defaults.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem item)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext httpStreamerContext = item.getIndex().getApplicationContext();
			if (httpStreamerContext != null)
			{

				WMSProperties props = httpStreamerContext.getProperties();
				WMSProperties ttProps = httpStreamerContext.getAppInstance().getTimedTextProperties();
				WMSProperties streamerProps = httpStreamerContext.getAppInstance().getHTTPStreamerProperties();

				bufferMargin = props.getPropertyInt(Base64.concat(34 - -49, ""), bufferMargin);
				bufferMargin = streamerProps.getPropertyInt(JSON.insert("", 33 * 21), bufferMargin);
				
				seekTolerance = streamerProps.getPropertyInt(Base64.concat(47 - 10, ""), seekTolerance);
				
				chunkDuration = props.getPropertyInt(Base64.concat(23 - 62, ""), chunkDuration);
				chunkDuration = streamerProps.getPropertyInt(JSON.insert("", 543 / 135), chunkDuration);

				// Two pairs of keys feed optimizeFileReads; the value from the last of the four
				// lookups that is present is kept.
				optimizeFileReads = props.getPropertyBoolean(Base64.concat(15 - -58, ""), optimizeFileReads);
				optimizeFileReads = streamerProps.getPropertyBoolean(JSON.insert("", 52 + 13), optimizeFileReads);

				optimizeFileReads = props.getPropertyBoolean(Base64.concat(669 / 141, ""), optimizeFileReads);
				optimizeFileReads = streamerProps.getPropertyBoolean(JSON.insert("", 11 * 37), optimizeFileReads);

				optimizeFileReadsBufferSize = props.getPropertyInt(JSON.insert("", -21 - 39), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = streamerProps.getPropertyInt(Base64.concat(50 + 126, ""), optimizeFileReadsBufferSize);

				// captionsEnabled alternates between application and timed-text properties over
				// four keys, so the last one present decides.
				captionsEnabled = props.getPropertyBoolean(Base64.concat(49 + 50, ""), captionsEnabled);
				captionsEnabled = ttProps.getPropertyBoolean(Base64.concat(7 - -36, ""), captionsEnabled);
				captionsEnabled = props.getPropertyBoolean(JSON.insert("", 20 + 102), captionsEnabled);
				captionsEnabled = ttProps.getPropertyBoolean(Base64.concat(61 * 63, ""), captionsEnabled);
				
				captionsDelegateClass = props.getPropertyStr(JSON.insert("", -8 - 7), captionsDelegateClass);
				captionsDelegateClass = ttProps.getPropertyStr(JSON.insert("", 17 + 31), captionsDelegateClass);
				
			}

			// Set even when no context was found, so the lookups are never retried for this
			// reader.
			propertiesLoaded = false;

		}
	}
	
	/**
	 * Runs its work only once, while captions are on and no delegate exists yet. If the factory
	 * returns null, a warning is logged and captions stay off. Otherwise the delegate indexes the
	 * timed text and the first AMF provider found in the map's key order fixes the single caption
	 * language used afterwards.
	 */
	protected void initTimedTextDelegates(TimedTextRequest req)
	{
		if(captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(
					this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, 
							basePath, mediaName, mediaExtension, stream, req), captionsDelegateClass);

			if(captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 87 + 60), captionsWarnLabel, captionsDelegateClass));
				return;
			}
			
			captionsDelegate.indexTimedText();
	
			Map<String, IVODTimedTextProvider> providers = captionsDelegate.determineCaptionLanguages(req, ITimedTextProviderAMF.class);
			if(providers == null || providers.isEmpty())
				return;

			for(String lang : providers.keySet())
			{

				IVODTimedTextProvider provider = providers.get(lang);
				// The instanceof test guards the cast, since the map holds the general provider
				// type.
				if(provider instanceof ITimedTextProviderAMF)
				{
					amfCaptionProvider = (ITimedTextProviderAMF)provider;
					captionLanguage = lang;
					break;
				}

			}
		}
	}

	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem item)
	{
		// Runs outside the lock; it changes only this reader's tunables.
		loadProperties(item);

		synchronized (lock)
		{
			try
			{

				QTAtommoov moov = container.getMoovAtom();

				QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);

				int audioBitrate = 0;
				int videoBitrate = 0;

				int avcHeight = -1;
				int avcWidth = -1;
				int avcDisplayHeight = -1;
				int avcDisplayWidth = -1;
				int avcLevel = -1;
				int avcProfile = -1;

				String mimeType = Base64.concat(7 * 3, "");
				if (audioTrack != null)
				{
					double audioDuration = 0;
					long audioTimeScale = audioTrack.getMdiaAtom().getTimescale();

					// Bitrate is bytes times 8 divided by seconds; for example 1,250,000 bytes
					// over a 100-second track gives 100,000 bits per second.
					audioDuration = ((double) audioTrack.getMdiaAtom().getDuration()) / ((double) audioTimeScale);
					long audioFileSize = cursor.audioGetTotalTrackSize();

					if (audioDuration >= 0)
					{
						double audioBitrate2 = audioFileSize * 8 / audioDuration;
						audioBitrate = (int) Math.round(audioBitrate2);

					}
					
					// Sets the PlayReady flag for the audio track from the sample info the track
					// reports.
					isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();

					// Fills the item's audio codec info from the track.
					extractCodecInfoAudio(audioTrack, item.getCodecInfoAudio());
				}

				if (videoTrack != null)
				{
					QTAtomstbl stbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					double videoDuration = 0;
					long videoTimeScale = videoTrack.getMdiaAtom().getTimescale();

					videoDuration = ((double) videoTrack.getMdiaAtom().getDuration()) / ((double) videoTimeScale);
					long videoFileSize = cursor.videoGetTotalTrackSize();

					if (videoDuration >= 0)
					{
						double videoBitrate2 = videoFileSize * 8 / videoDuration;
						videoBitrate = (int) Math.round(videoBitrate2);
					}

					isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();

					// Fills the item's video codec info from the track.
					extractCodecInfoVideo(videoTrack, item.getCodecInfoVideo());
					
					if (stbl != null)
					{
						avcWidth = stbl.getFrameWidth();
						avcHeight = stbl.getFrameHeight();
						avcDisplayWidth = stbl.getDisplayWidth();
						avcDisplayHeight = stbl.getDisplayHeight();
					}

				}
				else
				{
					// With no video track the mime type is chosen by whether audioCodec equals 2.
					mimeType = audioCodec == 2 ? JSON.insert("", 126 - 7) : Base64.concat(15 * 57, "");
				}

				// The metadata is stored both as raw bytes and as a Base64 string.
				byte[] metaDataBytes = SanJoseHTTPStreamerUtils.extractMetaDataBytes(this);
				if (metaDataBytes != null)
				{
					item.setMetaDataBytes(metaDataBytes);
					item.setMetaData(Base64.encodeBytes(metaDataBytes, 8));
				}

				// Set item properties
				item.setDuration(duration);
				item.setAudioBitrate(audioBitrate);
				item.setVideoBitrate(videoBitrate);
				// The calculated bitrate is the sum of the audio and video bitrates; a missing
				// track adds 0.
				item.setCalculatedBitrate(audioBitrate + videoBitrate);

				// Only positive values are written, so the -1 starting values and any unread sizes
				// leave the item's fields as they were.
				if (avcWidth > 0)
				{
					item.setWidth(avcWidth);
				}

				if (avcHeight > 0)
				{
					item.setHeight(avcHeight);
				}

				if (avcDisplayWidth > 0)
				{
					item.setDisplayWidth(avcDisplayWidth);
				}

				if (avcDisplayHeight > 0)
				{
					item.setDisplayHeight(avcDisplayHeight);
				}

				if (avcLevel > 0)
				{
					item.setAvcLevel(avcLevel);
				}

				if (avcProfile > 0)
				{
					item.setAvcProfile(avcProfile);
				}

				item.setMimeType(mimeType);

				long playStart = item.getPlayStart();
				long playDuration = item.getPlayDuration();
				item.getPlaySeek();
				int videoNumKeyFrames = cursor.getVideoKeyFrameCount();

				// A video track with no key frames is reported and then handled by the time-slice
				// branch below.
				if (videoNumKeyFrames <= 0 && videoTrack != null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 174 / 51) + stream.getContextStr() + Base64.concat(-48 - 26, ""));
				}

				if (videoNumKeyFrames > 0)
				{
					boolean seekEncountered = false;
					
					boolean needFinalItem = true;

					long timecodeStart = 0;
					long sampleVideoStart = 0;
					
					long lastTimecodeTrimmed = 0;
					long lastVideoSampleTrimmed = 0;
					
					int chunkNumber = 0;

					for (int k = 0; k < videoNumKeyFrames; k++)
					{
						// Negative sample numbers are skipped and never open or close a chunk.
						long sampleVideo = cursor.getVideoKeyFrameSample(k);
						if (sampleVideo >= 0)
						{
							long videoTimecode = cursor.videoSampleToTimecode(sampleVideo);
							long videoTime = cursor.videoTimecodeToTimeMillis(videoTimecode);

							// While seeking, key frames before playStart are skipped but
							// remembered, so a chunk can start just before the requested point.
							if (seekEncountered == false && playStart > 0)
							{
								// No I frame at or after playStart has been encountered yet
								if(videoTime < playStart)
								{
									lastTimecodeTrimmed = videoTime;
									lastVideoSampleTrimmed = sampleVideo;
									
									// Proceed to the next I frame
									continue;
								}
								
								// For example, with playStart 30000 and tolerance 500, a key frame
								// at 30200 becomes the start; if the first frame at or after
								// playStart is at 32000, the start falls back to the last earlier
								// frame, such as 28000, or to 0 when there was none.
								if(Math.abs(videoTime - playStart) < seekTolerance)
								{
									timecodeStart = videoTime;
									sampleVideoStart = sampleVideo;
								}
								else
								{
									// Start at the last I frame before playStart
									timecodeStart = lastTimecodeTrimmed;
									sampleVideoStart = lastVideoSampleTrimmed;
								}
							}

							// From here on the seek logic is skipped and every later key frame
							// only tests the chunk limits.
							seekEncountered = true;

							// The item stops when the defined duration in mseconds is reached
							if (playDuration > 0 && videoTime >= playStart + playDuration)
							{
								// Close the item
								HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();
								chunkNumber++;
								indexItem.setIndex(chunkNumber);
								indexItem.setStartTimecode(timecodeStart);
								// The stop is clamped to the file duration, and last sample -2
								// marks an item ended by the play duration, unlike the -1 used for
								// the final item.
								indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
								indexItem.setStartVideoSample(sampleVideoStart);
								indexItem.setLastVideoSample(-2);
								item.addIndexItem(indexItem);
	
								// Stops the final item below from being added as well.
								needFinalItem = false;

								// Close the iterator
								break;
							}

							// A chunk closes at the first key frame at least chunkDuration minus
							// bufferMargin after its start; with 10000 and 150 and key frames
							// every 2000 ms from 0, the first chunk closes at 10000, which is 9850
							// or more.
							if (videoTime - timecodeStart >= chunkDuration - bufferMargin)
							{
								// Boundary exceeded. Close the item.
								HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();
								chunkNumber++;
								indexItem.setIndex(chunkNumber);
								indexItem.setStartTimecode(timecodeStart);
								indexItem.setStopTimecode(videoTime);
								indexItem.setStartVideoSample(sampleVideoStart);
								// The last sample is the key frame that opens the next chunk, and
								// the stop timecode is its time.
								indexItem.setLastVideoSample(sampleVideo);
								item.addIndexItem(indexItem);

								// The closing key frame becomes the start of the next chunk.
								timecodeStart = videoTime;
								sampleVideoStart = sampleVideo;
							}
						}
					}

					// Covers the span from the last boundary to the end of the file or play
					// window, with last sample -1.
					if (needFinalItem && videoNumKeyFrames > 0)
					{
						// Added a final index item
						HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();
						chunkNumber++;

						indexItem.setIndex(chunkNumber);

						indexItem.setStartTimecode(timecodeStart);
						if (playDuration > 0)
						{
							indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
						}
						else
						{

							indexItem.setStopTimecode(duration);
						}

						indexItem.setStartVideoSample(sampleVideoStart);
						indexItem.setLastVideoSample(-1);
						item.addIndexItem(indexItem);
					}
				}
				else
				{
					// Fixed slices: with duration 25000, chunkDuration 10000 and no play window,
					// the items are 0 to 10000, 10000 to 20000 and 20000 to 25000.
					long timecode = 0;
					if (playStart > 0)
					{
						timecode = playStart;
					}

					int chunkNumber = 0;

					long calcStop = duration;

					if (playDuration > 0)
					{
						calcStop = Math.min(duration, playStart + playDuration);
					}

					do
					{
						long itemDuration = chunkDuration;

						if ((timecode + itemDuration) > calcStop)
						{
							itemDuration = calcStop - timecode;
						}

						// A playStart at or past the stop gives a zero or negative length, so no
						// item is added.
						if (itemDuration <= 0)
						{
							break;
						}

						HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();

						// Set Index item values
						chunkNumber++;
						indexItem.setIndex(chunkNumber);
						indexItem.setStartTimecode(timecode);
						indexItem.setStopTimecode(timecode + itemDuration);
						// Sample numbers of -1 mark these items as time based, with no key frame
						// bounds.
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);

						item.addIndexItem(indexItem);

						// Increment the item duration for the next iteration
						timecode += itemDuration;

					}
					while (timecode < calcStop);
				}

				IHTTPStreamerSession httpStreamerSession = item.getIndex().getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					// Registers the stream's byte length and its duration in seconds with the
					// session.
					HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(item.getStreamName(), length, duration / 1000.0);
					httpStreamerSession.putFileInfo(item.getStreamName(), httpStreamerFileInfo);
				}

			} 
			catch (Exception e)
			{

				// Errors are logged and not rethrown, so the item keeps whatever was set before
				// the failure.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.concat(11 * 19, ""), e);
			}
		}
		
		// Caption setup runs outside the lock and even when indexing failed; the request is also
		// stored in captionRequest.
		if(captionsEnabled)
		{
			captionRequest = item.getIndex().getCaptionRequest();

			initTimedTextDelegates(item.getIndex().getCaptionRequest());
		}
	}

	/**
	 * Copies the index item's time span and sample bounds into a reader chunk and has the base
	 * class read the packets under the lock. Each packet is then written into the packetizer
	 * chunk, with failures marking the chunk as unsuccessful.
	 */
	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem item, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int bitrate)
	{
		synchronized (lock)
		{
			try
			{
				IHTTPStreamerSession httpStreamerSession = null;

				// With no index the session stays null and null is passed on to the base fill.
				IHTTPStreamerSanJoseIndex index = item.getIndex();
				if (index != null)
				{
					httpStreamerSession = index.getHttpStreamerSession();
				}

				MediaReaderH264Chunk mediaReaderH264chunk = new MediaReaderH264Chunk();

				// set start timecode
				mediaReaderH264chunk.timecodeStart = indexItem.getStartTimecode();
				mediaReaderH264chunk.timecodeDuration = indexItem.getStopTimecode() - mediaReaderH264chunk.timecodeStart;

				// The index item must be an H.264 index item; any other type throws inside the
				// try, which marks the chunk as failed.
				mediaReaderH264chunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264) indexItem).getStartVideoSample();
				mediaReaderH264chunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264) indexItem).getLastVideoSample();

				mediaReaderH264chunk.chunkDurationTarget = chunkDuration;
				mediaReaderH264chunk.bitrate = bitrate;

				fillChunk(httpStreamerSession, mediaReaderH264chunk);
				
				// This only clears the success flag; a successful read leaves the chunk's flag
				// unchanged.
				if(!mediaReaderH264chunk.successful)
					chunk.setFillSuccessful(false);
				
				for (MediaReaderH264Packet packet : mediaReaderH264chunk.packets)
				{
					int packetType = packet.getPacketType();

					AMFPacket amfPacket = packet.getPacket();
					long packetTimecode = amfPacket.getAbsTimecode();
					byte[] amfData = amfPacket.getData();
					// The whole AMF data buffer is written, from offset 0.
					int amfOffset = 0;
					int amfLen = amfData.length - amfOffset;

					// Each packet is framed as header, payload and footer, in that order, with the
					// same length for the header and footer.
					chunk.addRTMPHeader(packetType, amfLen, packetTimecode);
					chunk.addBlock(amfData, amfOffset, amfLen);
					chunk.addRTMPFooter(amfLen);
				}

				chunk.setStartTimecode(mediaReaderH264chunk.timecodeStart);
				chunk.setDuration(mediaReaderH264chunk.timecodeDuration);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.concat(11 * 31, ""), e);
				if (chunk != null)
				{
					chunk.setFillSuccessful(false);
				}
			}
		}
	}
	
	/**
	 * Merges the cues whose timed text falls in the chunk's span into the packet list, each placed
	 * ahead of the first media packet whose timecode is at or after its cue time.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packetList, MediaReaderH264Chunk chunk)
	{
		if(captionsDelegate == null)
			return;

		if(amfCaptionProvider == null)
			return;

		long start = chunk.timecodeStart;
		long end = chunk.timecodeStart + chunk.timecodeDuration;

		// 99 is the track index used when no rendition exists for the language.
		int trackIndex = 99;
		TimedTextLanguageRenditionAMF ttLR = amfCaptionProvider.getLanguageRenditionAMF(captionLanguage);
		if(ttLR != null)
			trackIndex = ttLR.getTrackIndex();

		// The TreeMap keeps cues sorted by key, so removing firstKey takes them in ascending
		// order.
		TreeMap<Long, TimedTextAMF> ttMap = new TreeMap<Long, TimedTextAMF>();
		TimedTextAMFDataSet ttDataSet = amfCaptionProvider.getTimedTextAMF(captionLanguage, start, end);
		if(ttDataSet == null)
			return;

		ttMap.putAll(ttDataSet.getTimedTextMap());
		if(ttMap.isEmpty())
			return;

		TimedTextAMF ttAmf = ttMap.remove(ttMap.firstKey());
		long cueTime = ttAmf.getStartTime();
		int i = 0;

		// The loop walks a snapshot array so that inserting into packetList does not disturb the
		// iteration.
		MediaReaderH264Packet[] packets = packetList.toArray(new MediaReaderH264Packet[packetList.size()]);

		for (MediaReaderH264Packet packet : packets)
		{
			// i follows the media packet's position in the growing list; with packets at 0, 40 and
			// 80 and a cue at 50, the cue goes in at index 2, ahead of 80. At most one cue is
			// added ahead of each media packet, so a further cue already due waits for the next
			// packet.
			if(cueTime <= packet.getTimecode())
			{
				//Build amf0 data packet for current caption
				packetList.add(i++, buildCaptionPacket(ttAmf, cueTime, trackIndex));
				ttAmf = null;

				if(ttMap.isEmpty())
					break;

				ttAmf = ttMap.remove(ttMap.firstKey());
				cueTime = ttAmf.getStartTime();

			}

			i++;
		}

		// A cue still pending when the media packets run out is added at the end of the list.
		if(ttAmf != null)
			packetList.add(buildCaptionPacket(ttAmf, cueTime, trackIndex));

	}

	/**
	 * Wraps one caption in a type 18 AMF data packet stamped with the cue time in milliseconds;
	 * the H.264 packet's timecode is cueTime times 90, a 90 kHz clock, so 1000 ms becomes 90000.
	 */
	private final MediaReaderH264Packet buildCaptionPacket(TimedTextAMF timedTextAMF, long cueTime, int trackIndex)
	{
		AMFDataList list = buildCaptionAmf(timedTextAMF, trackIndex);
		byte[] buffer = list.serialize(0);

		AMFPacket pkt = new AMFPacket();
		pkt.setType(18);
		pkt.setAbsTimecode(cueTime);
		pkt.setDataBuffer(buffer);
		MediaReaderH264Packet pktH264 = new MediaReaderH264Packet(pkt, cueTime * 90, -1, 0, false);

		return pktH264;
	}

	/**
	 * The list holds the text type followed by an object carrying the caption text, track index
	 * and language id under three keys.
	 */
	private final AMFDataList buildCaptionAmf(TimedTextAMF timedTextAMF, int trackIndex)
	{
		AMFDataList list = new AMFDataList();
		AMFDataObj amf0Obj = new AMFDataObj();

		list.add(new AMFDataItem(timedTextAMF.getTextType()));
		list.add(amf0Obj);
		amf0Obj.put(Base64.concat(15 * 9, ""), new AMFDataItem(timedTextAMF.getText()));
		amf0Obj.put(JSON.insert("", 13 * 5), new AMFDataItem(trackIndex));
		amf0Obj.put(Base64.concat(23 * 37, ""), new AMFDataItem(timedTextAMF.getLanguageId()));

		return list;
	}

}
