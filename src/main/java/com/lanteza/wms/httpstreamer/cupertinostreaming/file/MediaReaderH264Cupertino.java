/*
 * Indexes a QuickTime/MP4 media file into timed segment items, then fills each requested segment
 * with its packets for a LiveStreamPacketizerCupertinoChunker to packetize, optionally splicing
 * CEA-608 captions into H.264 SEI messages. indexFile reads the settings once through
 * applyProperties and builds the items on the index from video key frames, or as fixed-length
 * slices when there are no key frames. It also sets up the caption providers. fillChunk later
 * turns one index item into a MediaReaderH264Chunk, reads its packets and passes them to a lazily
 * created chunker. The chunker copies the settings when it is built, so applyProperties should run
 * before the first fillChunk. Both entry points do their main work while holding the inherited
 * lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	private static final Class<MediaReaderH264Cupertino> loggerClass = MediaReaderH264Cupertino.class;
	
	public static final boolean DEFAULT_USEWEBVTTFORCAPTION = false;
	
	/**
	 * Extra argument for the warning that initTimedTextDelegates logs when no timed-text delegate
	 * can be created; it goes into the format together with the delegate class name.
	 */
	private static final Object captionsDelegateWarnFormat = Base64.concat(388/67,"");
	
	
	public static final boolean DEFAULT_PACKEKTIZEALLSTREAMSASTS = false;
	/**
	 * Milliseconds taken off chunkDurationTarget when deciding where to close an item. With the
	 * defaults (10000 target, 500 slack), an item closes at the first key frame that lies at least
	 * 9500 ms after the item's start.
	 */
	private int chunkDurationSlack = 500;
	private int chunkDurationTarget = 10000;
	/**
	 * Shortest span, in milliseconds, that a key-frame-only index item covers before indexFile
	 * closes it at the next key frame.
	 */
	private int keyFrameChunkDuration = 2000;
	/**
	 * When a segment start is requested, a key frame within this many milliseconds of the start
	 * becomes the first item's start; otherwise the previous key frame is used.
	 */
	private int playStartTolerance = 500;
	/**
	 * Passed to the chunker when it is created; it is not used by this reader's own code.
	 */
	private int audioGroupCount = 3;
	/**
	 * Created on first use by getOrCreateChunker and kept for the life of the reader. It copies
	 * the settings fields once, so later changes to those fields do not reach it.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Makes applyProperties read the property sets only once per reader.
	 */
	private boolean settingsPending = true;
	private boolean placeholderFlag = true;
	private boolean defaultEnabled = true;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKEKTIZEALLSTREAMSASTS;
	private boolean addTSOffset = true;
	/**
	 * Class name handed to VODTimedTextDelegateFactory when captions are enabled; the application
	 * or timed-text properties can override it.
	 */
	protected String captionsDelegateClass = Base64.concat(13*45,"");
	/**
	 * Upper bound on how many CEA-608 commands insertCaptions puts into one video frame. It also
	 * sets how many frames adjustCaptionMap reserves for the last caption set.
	 */
	protected int captionMaxCommandsPerFrame = 31;
	/**
	 * Key of the caption provider chosen in initTimedTextDelegates. It is passed back to the
	 * provider when caption data is requested, and stays null until a provider is found.
	 */
	private String captionLanguageID = null;
	private ITimedTextProviderCEA608 cea608CaptionProvider = null;
	private String pendingString = null;
	private ITimedTextProviderWebVTT webVTTCaptionProvider = null;
	/**
	 * When true, insertCaptions removes the CEA-608 captions already in the stream's SEI messages,
	 * and it keeps walking every packet even when there are no new captions to add.
	 */
	private boolean stripCaptionsFromStream = false;
	private boolean useWebVTTForCaption = DEFAULT_USEWEBVTTFORCAPTION;
	
	/**
	 * Stream identifiers handed to the chunker. The defaults apply unless the application
	 * properties override them.
	 */
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;

	@Override
	public void open(String streamName, String mediaName)
	{
		// The cursor type is set before delegating, so it is already in place when the base open
		// runs.
		setCursorType(0);
		super.open(streamName, mediaName);
	}
	
	private final void applyProperties(IHTTPStreamerCupertinoIndex index)
	{
        // Runs only on the first call. Later index calls reuse the values read here.
        if (settingsPending)
        {
            IHTTPStreamerApplicationContext applicationContext = index.getApplicationContext();
            
            if (applicationContext != null)
            {
            	if (applicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
            	{
            		// These two flags come only from the streamer application context and are not
            		// looked up in any property set.
            		enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isEnableDataEvents();
            		onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isOnChunkStartResetCounter();
            	}
            	
                // Settings come from three property sets. Each read passes the current value as
                // its default, so a key missing from a set keeps the earlier value, and the last
                // read in the sequence that finds its key decides the result.
                WMSProperties properties = applicationContext.getProperties();
                WMSProperties httpStreamerProperties = applicationContext.getAppInstance().getHTTPStreamerProperties();
                WMSProperties timedTextProperties = applicationContext.getAppInstance().getTimedTextProperties();
                
                // Four reads alternate between the application and HTTP-streamer properties, so a
                // value in the HTTP-streamer set takes precedence over one in the application set.
                chunkDurationSlack = properties.getPropertyInt(JSON.insert("",94+58), chunkDurationSlack);
                chunkDurationSlack = httpStreamerProperties.getPropertyInt(JSON.insert("",-32), chunkDurationSlack);
                chunkDurationSlack = properties.getPropertyInt(JSON.insert("",237/44), chunkDurationSlack);
                chunkDurationSlack = httpStreamerProperties.getPropertyInt(Base64.concat(114,""), chunkDurationSlack);

                keyFrameChunkDuration = properties.getPropertyInt(JSON.insert("",19*11), keyFrameChunkDuration);
                keyFrameChunkDuration = httpStreamerProperties.getPropertyInt(Base64.concat(64,""), keyFrameChunkDuration);

                playStartTolerance = properties.getPropertyInt(JSON.insert("",957), playStartTolerance);
                playStartTolerance = httpStreamerProperties.getPropertyInt(Base64.concat(69,""), playStartTolerance);

                chunkDurationTarget = properties.getPropertyInt(Base64.concat(5,""), chunkDurationTarget);
                chunkDurationTarget = httpStreamerProperties.getPropertyInt(Base64.concat(6,""), chunkDurationTarget);
                chunkDurationTarget = properties.getPropertyInt(JSON.insert("",127), chunkDurationTarget);
                chunkDurationTarget = httpStreamerProperties.getPropertyInt(JSON.insert("",175), chunkDurationTarget);

                /* Cupertino live streaming audio -- start */
                
                audioGroupCount = properties.getPropertyInt(Base64.concat(793/146,""), audioGroupCount);
                audioGroupCount = httpStreamerProperties.getPropertyInt(JSON.insert("",49), audioGroupCount);
                audioGroupCount = properties.getPropertyInt(JSON.insert("",41), audioGroupCount);
                audioGroupCount = httpStreamerProperties.getPropertyInt(Base64.concat(1129/164,""), audioGroupCount);
                
                /* Cupertino live streaming audio -- end */

                forceH264BaselineProfile = properties.getPropertyBoolean(Base64.concat(85,""), forceH264BaselineProfile);
                forceH264BaselineProfile = properties.getPropertyBoolean(Base64.concat(-18,""), forceH264BaselineProfile);
                forceH264BaselineProfile = httpStreamerProperties.getPropertyBoolean(JSON.insert("",4), forceH264BaselineProfile);
                forceH264BaselineProfile = httpStreamerProperties.getPropertyBoolean(Base64.concat(55,""), forceH264BaselineProfile);
                
                super.debugAACTimecodes =(properties.getPropertyBoolean(Base64.concat(80,""), super.debugAACTimecodes));
                super.debugAACTimecodes = httpStreamerProperties.getPropertyBoolean(JSON.insert("",117), super.debugAACTimecodes);
                super.debugMP3Timecodes = (properties.getPropertyBoolean(JSON.insert("",65), super.debugMP3Timecodes));
                super.debugMP3Timecodes = httpStreamerProperties.getPropertyBoolean(Base64.concat(-48,""), super.debugMP3Timecodes);
                super.optimizeFileReads = (properties.getPropertyBoolean(JSON.insert("",32), super.optimizeFileReads));
                super.optimizeFileReads = httpStreamerProperties.getPropertyBoolean(JSON.insert("",3), super.optimizeFileReads);
                super.optimizeFileReads = (properties.getPropertyBoolean(Base64.concat(-19,""), super.optimizeFileReads));
                super.optimizeFileReads = httpStreamerProperties.getPropertyBoolean(Base64.concat(172,""), super.optimizeFileReads);
                super.optimizeFileReadsBufferSize = (properties.getPropertyInt(JSON.insert("",507), super.optimizeFileReadsBufferSize));
                super.optimizeFileReadsBufferSize = httpStreamerProperties.getPropertyInt(Base64.concat(1845,""), super.optimizeFileReadsBufferSize);
                // Read only from the application properties. When true, the audio-only path of
                // indexFile and fillChunk forces stream mode 1.
                packetizeAllStreamsAsTS = properties.getPropertyBoolean(JSON.insert("",-32), packetizeAllStreamsAsTS);

                // The caption settings may also come from the application instance's timed-text
                // properties, which are read after the application properties and therefore take
                // precedence.
                captionsEnabled = properties.getPropertyBoolean(Base64.concat(-98,""), captionsEnabled);
                captionsEnabled = timedTextProperties.getPropertyBoolean(Base64.concat(4,""), captionsEnabled);
                captionsEnabled = properties.getPropertyBoolean(JSON.insert("",1646/236), captionsEnabled);
                captionsEnabled = timedTextProperties.getPropertyBoolean(JSON.insert("",-26-19), captionsEnabled);
                captionsDelegateClass = properties.getPropertyStr(JSON.insert("",83), captionsDelegateClass);
                captionsDelegateClass = timedTextProperties.getPropertyStr(Base64.concat(6,""), captionsDelegateClass);
                stripCaptionsFromStream = properties.getPropertyBoolean(Base64.concat(55,""), stripCaptionsFromStream);
                stripCaptionsFromStream = timedTextProperties.getPropertyBoolean(JSON.insert("",4), stripCaptionsFromStream);
                useWebVTTForCaption = properties.getPropertyBoolean(JSON.insert("",86), useWebVTTForCaption);
                useWebVTTForCaption = timedTextProperties.getPropertyBoolean(JSON.insert("",173), useWebVTTForCaption);
                addTSOffset = properties.getPropertyBoolean(JSON.insert("",-21), addTSOffset);

                // Read only from the timed-text properties. insertCaptions and adjustCaptionMap
                // divide by this value and cap commands per frame with it.
                captionMaxCommandsPerFrame = timedTextProperties.getPropertyInt(Base64.concat(915,""), captionMaxCommandsPerFrame);

                // The stream identifiers are read only from the application properties.
                videoPID = properties.getPropertyInt(Base64.concat(1164/203,""), videoPID);
                audioPID = properties.getPropertyInt(Base64.concat(4,""), audioPID);
                dataPID = properties.getPropertyInt(Base64.concat(-35,""), dataPID);
            }
            // Cleared even when there is no application context, in which case the field defaults
            // stay in force for the life of the reader.
            settingsPending = false;
        }
	}
	
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		// Runs only while no delegate exists. If the factory returns null, the field stays null,
		// so the next index call tries again.
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, captionRequest), captionsDelegateClass);
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("",-20), captionsDelegateWarnFormat, captionsDelegateClass ));
				return;
			}
			
			// The delegate indexes its timed text before it is asked which caption languages are
			// available.
			captionsDelegate.indexTimedText();

			// The provider type follows useWebVTTForCaption. Only providers of that type are
			// accepted from the delegate's map.
			Class<? extends IVODTimedTextProvider> vodProviderClass = ITimedTextProviderWebVTT.class;
			if(!useWebVTTForCaption) {
				vodProviderClass = ITimedTextProviderCEA608.class;
			}
 
			Map<String, IVODTimedTextProvider> captionProviders = captionsDelegate.determineCaptionLanguages(captionRequest, vodProviderClass);

			IVODTimedTextProvider captionProvider = null;
			if (captionProviders != null && !captionProviders.isEmpty())
			{
				// Takes the first entry, in the map's iteration order, whose provider is of the
				// wanted type. The provider and captionLanguageID always come from the same entry.
				for(String key : captionProviders.keySet()) {
					IVODTimedTextProvider timedTextProvider = captionProviders.get(key);
					if(vodProviderClass.isInstance(timedTextProvider)) {
						captionProvider = timedTextProvider;
						captionLanguageID = key;
						break;
					}
				}
			}			
			
			// Only the field matching the current mode is set. In WebVTT mode
			// cea608CaptionProvider stays null, so insertCaptions returns without touching the
			// packets.
			if (captionProvider != null)
			{
				if(useWebVTTForCaption) {
					webVTTCaptionProvider = (ITimedTextProviderWebVTT)captionProvider;
				} else {
					cea608CaptionProvider = (ITimedTextProviderCEA608)captionProvider;
				}
			}
		}
	}
	
	public String getCaptionLanguageID()
	{
		// Null until initTimedTextDelegates finds a matching provider.
		return captionLanguageID;
	}
	
	/**
	 * Builds the index items (and the key frame only index items) for this file.
	 * 
	 * @param index	The index to fill. 
	 */
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		// The settings are applied before the lock is taken. Chunk durations, slack and tolerance
		// must be known before any item boundaries are computed below.
		applyProperties(index);
		synchronized(lock)
		{
			try 
			{
				index.setAudioCodec(audioCodec);
				
				QTAtommoov moovAtom = container.getMoovAtom();
	
				QTAtomtrak trackAtom = null;
	
				// Durations here are in seconds, while item timecodes below are in milliseconds.
				double trackDuration = 0.0;          	// duration (in seconds) of the current track
				double videoTrackDuration = 0.0;        // duration (in seconds) of the video track 
				double audioTrackDuration = 0.0;    	// duration (in seconds) of the audio track      
				long trackTimescale = 0;				// track timescale
				long trackSize = 0;						// track size (in bytes)
				long trackBitrate = 0;					// track bitrate
				
				// get the audio track
				trackAtom = moovAtom.getAudioTrack(trackIndexAudio);
				if (trackAtom != null)
				{
					trackTimescale = trackAtom.getMdiaAtom().getTimescale();
					// Media duration is divided by the track timescale to give seconds. For
					// example, 2,646,000 units at a timescale of 44100 gives 60.0 s.
					trackDuration = (double) trackAtom.getMdiaAtom().getDuration() / trackTimescale;
					
					trackSize = cursor.audioGetTotalTrackSize();  
					if (trackDuration >= 0)
					{
						// Bits per second is total bytes times 8 over seconds. For example,
						// 1,200,000 bytes over 60 s gives 9,600,000 / 60 = 160,000.
						trackBitrate = Math.round((double) (trackSize * 8) / trackDuration);
						
						index.setAudioBitrate((int) trackBitrate);
						audioTrackDuration = trackDuration;
					}
					
					isPlayReadyEncryptedAudio = trackAtom.isPlayReadySampleInfo();
	
					// get codec info from the current track
					
					QTAtomstbl stblAtom = trackAtom == null ? null : trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
						extractCodecInfoAudio(trackAtom, codecInfoAudio);
						String rfc6381Codecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						// The channel-count and sample-rate test only chooses which of two info
						// messages is logged. The codec info and codecs string are the same either
						// way.
						if (codecInfoAudio.getAudioChannels() <= 2 && codecInfoAudio.getAudioSampleFrequency() <= 48000)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("",39) + stream.getContextStr() + Base64.concat(59,"") + rfc6381Codecs  + Base64.concat(1323,"") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) +
									JSON.insert("",80) + codecInfoAudio.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.concat(42,"") + stream.getContextStr() + JSON.insert("",12) + rfc6381Codecs  + JSON.insert("",1043/167) + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) +
									Base64.concat(79,"") + codecInfoAudio.toString());											
						}
					}
				}
	
				// get the video track
				trackAtom = moovAtom.getVideoTrack(trackIndexVideo);
				if (trackAtom != null)
				{
					trackTimescale = trackAtom.getMdiaAtom().getTimescale();
					trackDuration = (double) trackAtom.getMdiaAtom().getDuration() / trackTimescale;
					
					trackSize = cursor.videoGetTotalTrackSize();  
					if (trackDuration >= 0)
					{
						trackBitrate = (int) Math.round((double) (trackSize * 8) / trackDuration);
						index.setVideoBitrate((int) trackBitrate);
						videoTrackDuration = trackDuration;
					}
					
					isPlayReadyEncryptedVideo = trackAtom.isPlayReadySampleInfo();
	
					QTAtomstbl stblAtom = trackAtom == null ? null : trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					// Video codec info is extracted only when the sample table carries AVC
					// configuration data.
					if (stblAtom != null && stblAtom.getAVCCData() != null)
					{
						MediaCodecInfoVideo codecInfoVideo = index.getCodecInfoVideo();
						extractCodecInfoVideo(trackAtom, codecInfoVideo);
						String rfc6381Codecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
						// The profile and level test only chooses which of two info messages is
						// logged.
						if (codecInfoVideo.getVideoProfile() <= 77 && codecInfoVideo.getVideoLevel() <= 31)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("",9) + stream.getContextStr() + JSON.insert("",315) + rfc6381Codecs + JSON.insert("",62) + codecInfoVideo.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.concat(87,"") + stream.getContextStr() + Base64.concat(117,"") + rfc6381Codecs + Base64.concat(47,"") + codecInfoVideo.toString());											
						}
	
					}
				}
	
				
				// The index duration, in seconds, is the longer of the two tracks. A missing track
				// contributes 0.
				index.setDuration(Math.max(audioTrackDuration, videoTrackDuration));
				
				// The play window is in milliseconds. A start of 0 or less means from the
				// beginning, and a duration of 0 or less means no end limit.
				long segmentStart = index.getPlayStart();
				long segmentDuration = index.getPlayDuration();
				index.getPlaySeek(); 
										
				// trackAtom now refers to the video track. The warning is logged only when a video
				// track exists but reports no key frames.
				int keyFrameCount = cursor.getVideoKeyFrameCount();
				if (keyFrameCount <= 0 && trackAtom != null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("",1285/197) + stream.getContextStr() + Base64.concat(208/44,""));
				}
				
				// With key frames, items are cut at key frame boundaries. Without them (for
				// example an audio-only file), the else branch slices time into fixed-length
				// items.
				if (keyFrameCount > 0)
				{
					boolean preLastItem = false;			// set once the first item start has been found
					boolean addLastItem = true;				// false when the segment window ended the loop
					long timecode = 0;
					long prevTimecode = 0;					// start (in milliseconds) of the current item
					long sample = 0;
					long prevSample = 0;					// start sample of the current item
					long keyFramePrevTimecode = 0;			// start (in milliseconds) of the current key frame item
					long keyFramePrevSample = 0;			// start sample of the current key frame item
					long keyFrameChunkSize = 0;
					long beforeStartTimecode = 0;			// last key frame before the segment start
					long beforeStartSample = 0;
					long sampleSize = 0;
					long timeMillis = 0;
					int itemIndex = 0;
					int keyFrameItemIndex = 0;
					long totalSize = 0;
	
					int i;
					
					// When the index wants a key-frame-only playlist, a second list of items is
					// built in the same pass, with its own shorter span and size tally.
					boolean writeKeyFrames = index.isCreateKeyFrameOnlyPlaylist();
					
					for (i = 0; i < keyFrameCount; i++)
					{
						// get key frame sample number
						sample = cursor.getVideoKeyFrameSample(i);
						// Key frames with a negative sample number are skipped and never become
						// item boundaries.
						if (sample < 0)
						{
							continue;
						}
						
						timecode = cursor.videoSampleToTimecode(sample);
						timeMillis = cursor.videoTimecodeToTimeMillis(timecode);
						
						sampleSize = 0;
						if (writeKeyFrames)
						{
							// Sizes are measured only for the key-frame-only playlist. They feed
							// keyFrameChunkSize, and through it the totalSize used for that
							// playlist's bitrate.
							sampleSize = cursor.getSize();
						}
						
						// Until the first item start is found, key frames before the requested
						// start are only remembered. Example: start 30000, key frames at 28000 and
						// 32000. At 32000 the gap is 2000, which is not under the 500 ms
						// tolerance, so the first item begins at 28000.
						if( preLastItem == false && segmentStart > 0)
						{
							if(timeMillis < segmentStart)
							{
								beforeStartTimecode = timeMillis;
								beforeStartSample = sample;
								continue;
							}
							else
							{
								if( Math.abs((timeMillis - segmentStart)) < playStartTolerance)
								{
									// start at the current key frame
									prevTimecode = timeMillis;
									prevSample = sample;
									keyFramePrevTimecode = timeMillis;
									keyFramePrevSample = sample;
									keyFrameChunkSize = sampleSize;
								}
								else
								{
									// start at the previous key frame
									prevTimecode = beforeStartTimecode;
									prevSample = beforeStartSample;
									keyFramePrevTimecode = beforeStartTimecode;
									keyFramePrevSample = beforeStartSample;
									keyFrameChunkSize = sampleSize;
								}
							}
						}
						
						// From here on the start search is over, and every remaining key frame is
						// tested against the window end and the item boundaries.
						preLastItem = true;
						
						// The first key frame at or past the window end closes the index. The
						// final item stops at the window end, capped by the reader's duration, and
						// is marked with last sample -2 instead of the -1 used by the trailing
						// item below.
						if (segmentDuration > 0 && timeMillis >= (segmentStart + segmentDuration))
						{
							// index creation is finished because this item is beyond the segment window
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(itemIndex++);
							indexItem.setStartTimecode(prevTimecode);
							indexItem.setStopTimecode(Math.min(segmentStart+segmentDuration,duration));
							indexItem.setStartVideoSample(prevSample);
							indexItem.setLastVideoSample(-2);
							index.addIndexItem(indexItem);
							
							if (writeKeyFrames)
							{
								HTTPStreamerCupertinoIndexItemH264 keyIndexItem = new HTTPStreamerCupertinoIndexItemH264();
								keyIndexItem.setIndex(keyFrameItemIndex++);
								keyIndexItem.setStartTimecode(keyFramePrevTimecode);
								keyIndexItem.setStopTimecode(Math.min(segmentStart+segmentDuration,duration));
								keyIndexItem.setStartVideoSample(keyFramePrevSample);
								keyIndexItem.setLastVideoSample(-2);
								index.addIndexKeyFrameItem(keyIndexItem);
								
								totalSize += keyFrameChunkSize;
							}
							
							addLastItem = false;
							break;
						}
	
						boolean addItemFlag = false;
						
						// Example with the defaults: key frames at 0, 4000, 8000 and 12000 ms.
						// Only at 12000 is the gap (12000) at least 9500, so the item spans 0 to
						// 12000 and the next item starts at 12000.
						if ((timeMillis - prevTimecode) >= (chunkDurationTarget - chunkDurationSlack))
						{
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(itemIndex++);
							indexItem.setStartTimecode(prevTimecode);
							indexItem.setStopTimecode(timeMillis);
							indexItem.setStartVideoSample(prevSample);
							indexItem.setLastVideoSample(sample);
							index.addIndexItem(indexItem);
							
							prevTimecode = timeMillis;
							prevSample = sample;
							addItemFlag = true;
						}
	
						// Key-frame-only items close on their own shorter span. With the default
						// 2000 ms, each key frame at least 2 s after the last boundary closes one.
						if (writeKeyFrames && (timeMillis - keyFramePrevTimecode) >= keyFrameChunkDuration)
						{
							HTTPStreamerCupertinoIndexItemH264 keyIndexItem = new HTTPStreamerCupertinoIndexItemH264();
							keyIndexItem.setIndex(keyFrameItemIndex++);
							keyIndexItem.setStartTimecode(keyFramePrevTimecode);
							keyIndexItem.setStopTimecode(timeMillis);
							keyIndexItem.setStartVideoSample(keyFramePrevSample);
							keyIndexItem.setLastVideoSample(sample);
							index.addIndexKeyFrameItem(keyIndexItem);
							
							// The size added is the one captured at the item's start key frame,
							// and the current frame's size becomes the next item's tally.
							totalSize += keyFrameChunkSize;
							
							keyFramePrevTimecode = timeMillis;
							keyFramePrevSample = sample;
							keyFrameChunkSize = sampleSize;
						}
					}
	
					// Runs when the loop reached the last key frame without hitting the window
					// end. The remainder becomes one trailing item that stops at the window end or
					// the full duration and has last sample -1.
					if (addLastItem && keyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(itemIndex++);
						indexItem.setStartTimecode(prevTimecode);
						if (segmentDuration > 0)
							indexItem.setStopTimecode(Math.min(segmentStart + segmentDuration, duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(prevSample);
						indexItem.setLastVideoSample(-1);						
						index.addIndexItem(indexItem);
						
						if (writeKeyFrames)
						{
							HTTPStreamerCupertinoIndexItemH264 keyIndexItem = new HTTPStreamerCupertinoIndexItemH264();
							keyIndexItem.setIndex(keyFrameItemIndex++);
							keyIndexItem.setStartTimecode(keyFramePrevTimecode);
							if (segmentDuration > 0)
								keyIndexItem.setStopTimecode(Math.min(segmentStart + segmentDuration, duration));
							else
								keyIndexItem.setStopTimecode(duration);
							keyIndexItem.setStartVideoSample(keyFramePrevSample);
							keyIndexItem.setLastVideoSample(-1);
							
							totalSize += keyFrameChunkSize;
							
							index.addIndexKeyFrameItem(keyIndexItem);
						}
					}
					
					// The key-frame-only bitrate is total bytes times 8 over the video track
					// duration in seconds. For example, 3,000,000 bytes over 60 s gives 400,000.
					if (writeKeyFrames && totalSize > 0)
					{
						long keyFrameOnlyBitrate =  Math.round((double) (totalSize * 8) / videoTrackDuration);
						index.setKeyFrameOnlyBitrate((int) keyFrameOnlyBitrate);
					}
					
				}
				else
				{
					// The stream mode is chosen from the audio codec ID. Codec IDs not listed keep
					// the default of 3, and packetizeAllStreamsAsTS overrides all of them with 1.
					int streamMode = 3;
					switch (audioCodec)
					{
						case 1:
							streamMode = 4;
							break;
						case 2:
							streamMode = 2;
							break;
						case 10:
							streamMode = 3;
							break;
					}
					
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
	
					index.setStreamMode(streamMode);
	
					int itemIndex = 0;
					long itemStartTimecode = 0;
					
					if (segmentStart > 0)
					{
						// Items begin at the requested start rather than at 0 when a window start
						// was given.
						itemStartTimecode = segmentStart;
					}
					
					long itemStopTimecode = 0;
					
					long streamEndTimecode = duration;
					if (segmentDuration > 0)
					{
						streamEndTimecode = Math.min(duration, segmentStart + segmentDuration);
					}
					
					// Slices time into chunkDurationTarget pieces, with the last piece shortened
					// to fit. Example: a 25000 ms stream with a 10000 ms target gives 0–10000,
					// 10000–20000 and 20000–25000.
					while (true)
					{
						long timecodeIncrement = chunkDurationTarget;
						
						if (itemStartTimecode + timecodeIncrement > streamEndTimecode)
							timecodeIncrement = streamEndTimecode - itemStartTimecode;
						
						// Stops without adding an item when the start is already at or past the
						// end, for example when the window start lies beyond the duration.
						if (timecodeIncrement <= 0)
							break;
						
						itemStopTimecode = itemStartTimecode + timecodeIncrement;
						
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(itemIndex++);
						indexItem.setStartTimecode(itemStartTimecode);
						
						indexItem.setStopTimecode(itemStopTimecode);
	
						// -1 for both samples marks these items as having no video sample range.
						// fillChunk checks for this and takes its audio-only path.
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);						
						index.addIndexItem(indexItem);
						
						itemStartTimecode = itemStopTimecode;
						
						if (itemStartTimecode >= streamEndTimecode)
							break;
					}
				}
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// The file info records the reader's length and its duration converted from
					// milliseconds to seconds, keyed by the index's stream name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, (duration/1000.0));
					httpSession.putFileInfo(index.getStreamName(), fileInfo);
				}
			} 
			catch (Exception e)
			{
				// Failures are only logged. The items added so far remain on the index, and the
				// caption setup below still runs.
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("",35+97), e);
			}
		}
		// Caption setup runs outside the lock, after indexing. The request is also kept in the
		// inherited captionRequest field.
		if (captionsEnabled)
		{
			captionRequest = index.getCaptionRequest();
			initTimedTextDelegates(index.getCaptionRequest());
			if(useWebVTTForCaption) {
				index.setWebVTTCaptionProvider(webVTTCaptionProvider);
			} else {
				index.setCEA608CaptionProvider(cea608CaptionProvider);
			}
		}
	}
	
	private final LiveStreamPacketizerCupertinoChunker getOrCreateChunker()
	{
		// Built once from the settings fields. If indexFile has not run yet, the chunker gets the
		// field defaults and keeps them.
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
	        chunker.setEnableDataEvents(enableDataEvents);
	        chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
	        chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			chunker.setAddTSOffset(addTSOffset);
			chunker.setVideoPID(videoPID);
			chunker.setAudioPID(audioPID);
			chunker.setDataPID(dataPID);
			
			if (forceH264BaselineProfile)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("",213/46) + appInstance.getContextStr() + "" + mediaName + JSON.insert("",1104/199));
			}
		}
		return chunker;
	}
	
	/**
	 * Fills the chunk with the media of the given index item.
	 */
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpstreamerAppContext,
			IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem cupIndexItem, LiveStreamPacketizerCupertinoChunk chunk,
			CupertinoStreamingRendition rendition, long bitrate, ID3Frames primaryId3Frames, ID3Frames secondaryId3Frames, ICupertinoEncryptor encryptor, boolean stripSID3)
	{
		synchronized(lock)
		{
			try
			{
				// The index item's timecodes and video sample range fix what the inherited
				// fillChunk reads. The rendition decides which tracks are included.
				LiveStreamPacketizerCupertinoChunker streamer = getOrCreateChunker();
				
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				MediaReaderH264Chunk mediaReaderChunk = new MediaReaderH264Chunk();
				
				mediaReaderChunk.timecodeStart = cupIndexItem.getStartTimecode();
				// The chunk duration is stop minus start in milliseconds. For example, an item
				// from 10000 to 20000 gives 10000.
				mediaReaderChunk.timecodeDuration = cupIndexItem.getStopTimecode() - mediaReaderChunk.timecodeStart;
				mediaReaderChunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)cupIndexItem).getStartVideoSample();
				mediaReaderChunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264)cupIndexItem).getLastVideoSample();

				// An audio-only rendition drops video and a video-only one drops audio. A
				// key-frame-only rendition keeps just video key frames.
				if (rendition.isAudioOnly())
					mediaReaderChunk.includeVideo = false;
				else if (rendition.isVideoOnly())
					mediaReaderChunk.includeAudio = false;
				else if (rendition.isKeyFrameOnly())
				{
					mediaReaderChunk.includeVideo = true;
					mediaReaderChunk.includeAudio = false;
					mediaReaderChunk.keyFrameOnly = true;
				}
				
				mediaReaderChunk.chunkDurationTarget = chunkDurationTarget;
				mediaReaderChunk.bitrate = (int)bitrate;
				
				// The inherited fillChunk reads the media into mediaReaderChunk.packets and sets
				// its successful flag.
				fillChunk(httpSession, mediaReaderChunk);
				
				// A failed read marks the output chunk as failed, but the packets that were read
				// are still passed on to the chunker.
				if (!mediaReaderChunk.successful)
					chunk.setFillSuccessful(false);
				
				List<CupertinoPacketHolder> cupertinoPackets = new ArrayList<CupertinoPacketHolder>();
				long firstAbsTimecode = -1;
				// Each packet is wrapped with its alternate timecode, keeping the packet order
				// from the read.
				for (MediaReaderH264Packet packet : (List<MediaReaderH264Packet>)(List)mediaReaderChunk.packets)
				{
					long timecodeAlt = packet.getTimecodeAlt();
					if (firstAbsTimecode < 0)
						firstAbsTimecode = timecodeAlt;
					
					cupertinoPackets.add(new CupertinoPacketHolder(packet.getPacket(), timecodeAlt));
				}
				
				chunk.setStartTimecode(mediaReaderChunk.timecodeStart);
				chunk.setDuration(mediaReaderChunk.timecodeDuration);
				
				// Key-frame-only renditions pass -1 as the audio codec, so the chunker gets no
				// audio codec for them.
				int audioCodec2 = rendition.isKeyFrameOnly() ? -1 : this.audioCodec;
				
				// The video path needs a non-audio-only rendition and a real start sample. Items
				// built without key frames carry -1 and fall through to the audio-only path.
				if (!rendition.isAudioOnly() && mediaReaderChunk.sampleVideoStart >= 0)
				{
					streamer.fillChunk(httpstreamerAppContext, index, cupIndexItem, rendition, chunk, cupertinoPackets, videoCodec, audioCodec2, primaryId3Frames, secondaryId3Frames, encryptor, stripSID3);
				}
				else
				{
					// Same codec-to-mode choice as in indexFile. In this path the video codec is
					// passed as -1.
					int streamMode = 3;
					
					switch (audioCodec)
					{
					case 1:
						streamMode = 4;
						break;
					case 2:
						streamMode = 2;
						break;
					case 10:
						streamMode = 3;
						break;
					}
					
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
						
					chunk.setStreamMode(streamMode);
					streamer.fillChunk(httpstreamerAppContext, index, cupIndexItem, rendition, chunk, cupertinoPackets, -1, audioCodec2, primaryId3Frames, secondaryId3Frames, encryptor, stripSID3);
				}
			}
			catch (Exception e)
			{
				// On any exception the error is logged and the chunk is marked as failed.
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(124+119,""), e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		// Changes only this reader's field. A chunker that already exists keeps the value it was
		// built with.
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * Splices CEA-608 caption data for the chunk's time range into the SEI messages of its H.264
	 * video packets. It also removes existing captions when stripCaptionsFromStream is set. It
	 * does nothing unless a delegate exists and a CEA-608 provider was chosen.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
		final int SEI_MESSAGE_TYPE = 0x4;
		
		if (captionsDelegate == null)
			return;
		
		if(cea608CaptionProvider == null) {
			return;
		}
		
		long startTimecode = chunk.timecodeStart;
		long endTimecode = chunk.timecodeStart+chunk.timecodeDuration;
		
		TreeMap<Long, TimedTextCEA608> cea608SegmentMap = new TreeMap<Long, TimedTextCEA608>();
		// Caption sets are fetched for the chunk's start to end time and copied into a map sorted
		// by timecode, which the loop consumes from the front.
		TimedTextCEA608Set cea608Set = cea608CaptionProvider.getCEA608Data(captionLanguageID, startTimecode, endTimecode);
		if(cea608Set != null) {
			cea608SegmentMap.putAll(cea608Set.getCEA608TimedText());
		}
		
		// With nothing to insert and nothing to strip, the packets are left as they are.
		if(stripCaptionsFromStream == false && cea608SegmentMap.isEmpty()) {
			return;
		}
		
		// Moves the last caption set earlier if needed, so that all of its commands fit into the
		// video frames left in this chunk.
		adjustCaptionMap(packets, captionMaxCommandsPerFrame, cea608SegmentMap);
		
		TimedTextCEA608 currentCea608 = null;
		int commandOffset = 0;
		for(MediaReaderH264Packet mrPacket : packets) {
			
			// When not stripping, the walk stops as soon as no caption set is in progress and none
			// remain.
			if(stripCaptionsFromStream == false) {
				if(currentCea608 == null && cea608SegmentMap.isEmpty()) {
					break;
				}
			}
			
			AMFPacket packet = mrPacket.getPacket();
			if(packet == null || packet.getSize() < 2) {
				continue;
			}
			
			int packetType = packet.getType();
			int videoInfo = packet.getSecondByte();
	        // Only video packets of codec 7 whose second byte is non-zero are considered; all
	        // other packets are left alone.
	        if (packetType != 9 || videoCodec != 7 || videoInfo == 0) {
	        	continue;
	        }
	        
	        int frameType = resolveFrameType(packet);
	        
			H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet, nalUnitLen);
			if (seiMessages == null) {
				continue;
			}
			
			if(stripCaptionsFromStream) {
				CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);
			}

			// no captions are inserted into B frames
			if(frameType != 3) {

				// Insert captions
				
				long packetTimecode = packet.getAbsTimecode();				
				
				// A caption set starts at the first frame whose timecode is strictly greater than
				// the set's key. Its command offset restarts at 0.
				if (currentCea608 == null && cea608SegmentMap.size() > 0)
				{
					Long firstKey = cea608SegmentMap.firstKey(); 
					if(packetTimecode > firstKey) {
						currentCea608 = cea608SegmentMap.remove(firstKey);
						commandOffset = 0;
					}
				}
				
				if(currentCea608 != null) {
					// Get remaining captions in current CEA608 packet 
					int commandCount = currentCea608.getCEA608Commands().length - commandOffset;
					// Limit commands to captionMaxCommandsPerFrame
					if(commandCount > captionMaxCommandsPerFrame) {
						// Commands are spread across frames. Example: 70 commands with a cap of 31
						// put 31, 31 and then 8 into three successive non-B frames, leaving the
						// offset at 70, which ends the set.
						commandCount = captionMaxCommandsPerFrame;
					}
					
					byte[] sei = buildCEA608SEIBytes(currentCea608.getCEA608Commands(), commandOffset, commandCount);
					if(sei != null) {
						commandOffset += commandCount;
						// Modify existing SEI messages
						seiMessages.setModified(true);
						// The caption payload is added as a new SEI message with type 4, and the
						// message set is marked as modified.
						seiMessages.addMessage(new H264SEIMessage(SEI_MESSAGE_TYPE, sei, 0, sei.length));
					}
					
					if(commandOffset >= currentCea608.getCEA608Commands().length) {
						// Done with current CEA608 packet
						commandOffset = 0;
						currentCea608 = null;
					}
				}
				
			}
			
			// SEI messages are written back into the packet only when a change was flagged.
			if(seiMessages.isModified()) {
				seiMessages.injectSEIMessages(packet, nalUnitLen);
			}
		}

	}
		 
	// Verify the CEA608 packets will fit in the video
	private final void adjustCaptionMap(List<MediaReaderH264Packet> packets, int captionMaxCommandsPerFrame, TreeMap<Long, TimedTextCEA608> cea608SegmentMap) {
		// The packets are walked from the end, counting non-B H.264 frames until the last caption
		// set has one frame per batch of commands. Example: 70 commands with a cap of 31 need
		// ceil(70/31) = 3 frames.
		if(cea608SegmentMap.isEmpty()) {
			return;
		}
		
        Long lastKey = cea608SegmentMap.lastKey();
        TimedTextCEA608 tt608 = cea608SegmentMap.get(lastKey);
        int videoFramesNeeded = (int) Math.ceil(1.0d * tt608.getCEA608Commands().length/captionMaxCommandsPerFrame);
        
        long frameTimecode = lastKey;
        for(int i=packets.size(); --i>=0; ) {
        	AMFPacket reversePacket = packets.get(i).getPacket();
			
			if(reversePacket.getSize() >= 2) {
				int reversePacketType = reversePacket.getType();
				int reverseVideoInfo = reversePacket.getSecondByte();
				
				if(reversePacket != null && reversePacketType == 9) {
					if(videoCodec == 7 && reverseVideoInfo != 0) {
						int reverseFrameType = resolveFrameType(reversePacket);
						if(reverseFrameType != 3) {
				        	videoFramesNeeded--;
				        }
					}
				}
			}
			
			// When the count reaches zero, the current packet's absolute timecode becomes the
			// latest moment the last set can start and still fit.
			if(videoFramesNeeded == 0) {
				frameTimecode = reversePacket.getAbsTimecode();
				break;
			}
        }
        
        // If that moment is earlier than the set's key, every entry keyed from it to the last key
        // (inclusive) is removed. The last set is then re-inserted at the earlier timecode, so any
        // other set keyed in that range is dropped.
        if(frameTimecode < lastKey) {
	        Map<Long, TimedTextCEA608> subMap = TreeMapUtils.subMapCopy(cea608SegmentMap, frameTimecode, true, lastKey, true);
	        for(Long key : subMap.keySet()) {
	        	cea608SegmentMap.remove(key);
	        }
	        cea608SegmentMap.put(frameTimecode, tt608);
        }
	}
	
	/**
	 * Returns the frame type from FLVUtils. When that type is 2 and the payload extends past its
	 * first five bytes, it is refined from the H.264 NAL units starting at offset 5, using
	 * nalUnitLen.
	 */
	private final int resolveFrameType(AMFPacket packet) {

        int frameType = FLVUtils.getVideoFrameType(packet);
        if(frameType == 2) {
	        if(packet.getSize() > 5) {
	        	byte[] buffer = packet.getData();
	        	int startIdx = 5;
	        	frameType = H264Utils.extractFrameType(buffer, startIdx, buffer.length-startIdx, nalUnitLen);
	        }
        }

        return frameType;
	}
	
	/**
	 * Builds one SEI payload: the start code, a type byte, a byte holding captionLen in its low
	 * bits, and a fixed byte. Then come three bytes per command (a fixed prefix plus the command's
	 * high and low bytes, each passed through calcParity), and a closing byte. With captionLen 31
	 * the array is the start code length plus 97 bytes.
	 */
	private final byte[] buildCEA608SEIBytes(CEA608Command[] captions, int startIdx, int captionLen) {
		byte[] captionBytes = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + captionLen*3 + 1];
		
		int idx = 0;
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, captionBytes, idx, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		idx += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		
		captionBytes[idx++] = 3;
		// With the default cap of 31, the count fits within the low five bits left free by 0xc0.
		captionBytes[idx++] = (byte)(0xc0 | captionLen);                 // 0xc0 | cc_count
		captionBytes[idx++] = -1;
		
		for(int i=0; i<captionLen; i++) {
			captionBytes[idx++] = -4;
			captionBytes[idx++] = ClosedCaptionCEA608Utils.calcParity((byte)(captions[startIdx+i].command>>8 & 0xff));
			captionBytes[idx++] = ClosedCaptionCEA608Utils.calcParity((byte)(captions[startIdx+i].command&0xff));
		}
		
		captionBytes[idx++] = -1;

		return captionBytes;
	}
	
}
