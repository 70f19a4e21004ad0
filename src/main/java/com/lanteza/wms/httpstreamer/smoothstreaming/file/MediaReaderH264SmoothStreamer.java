/*
 * Builds a time-keyed fragment index for one media file and later serves single audio or video
 * fragments from it as fragmented-MP4 byte lists. indexEntry walks the audio samples and the video
 * key frames, storing fragment start points in sorted maps on the index entry together with
 * bitrate, duration and codec private data. getAudioFragment and getVideoFragment take a requested
 * time and find the next fragment in those maps. They read its packets with fillChunkAudio or
 * fillChunkVideo, may encrypt them in place, and pass them to createAudioFragment or
 * createVideoFragment, which write the moof and mdat boxes. Cursor and file access happen inside
 * synchronized(lock), so indexEntry must have filled the maps before any fragment request. The
 * audio pass reads the video start timecode stored on the shared streamer index, and it runs
 * before the video pass of the same call.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.stream.MediaReaderEncInfo;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	/**
	 * Crypto holder that also carries the sample description index, whether the sample is a key
	 * frame, and the media packet the bytes belong to; the file location, size and data range go
	 * to HTTPCryptoHolder.
	 */
	class HTTPCryptoHolderSmooth extends HTTPCryptoHolder{
		/**
		 * Stays -1 until the constructor assigns the caller's sample description.
		 */
		public long sampleDesc = -1;
		public SmoothStreamingMediaPacket pendingFrame = null;
		public boolean isKey = false;

		public HTTPCryptoHolderSmooth(long fileLoc,long _sampleDesc,boolean _isKey,int size,byte[] data,int offset,int len,SmoothStreamingMediaPacket _pendingFrame)
		{
			super(fileLoc,size,data, offset, len);
			sampleDesc = _sampleDesc;
			isKey = _isKey;
			pendingFrame = _pendingFrame;
		}
		
	}
	

	/**
	 * Timecode units here are the 100 ns units used elsewhere in this class, so 10000 is one
	 * millisecond's worth only if read as 100 ns steps; the value is a default and is copied into
	 * minChunkDuration below.
	 */
	public static final int MINCHUNKDURATION = 10000; // minimum length of a chunk in timecode

	public static final int SORTBUFFERDURATION = 500;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int TARGETDURATION = 10000;
	public static final int ENCODINGSLOP = 100;
	public static final int BITRATESAMPLES = 1000;
	
	public static final int PLAYREADY_BUFFERSIZE = 2048;

	/**
	 * Per-instance copies of the class defaults, so one reader can be tuned without touching the
	 * constants.
	 */
	private int minChunkDuration = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int targetDuration = TARGETDURATION;
	private int playlistWindowChunks = PLAYLISTCHUNKCOUNT;
	
	/**
	 * getVideoFragment reads this for each packet; any value below 2 makes it rewrite H.264
	 * payloads into delimited NAL units before they are packaged.
	 */
	protected int smoothStreamingMediaMajorVersion = 2; // 1 or 2
	protected int smoothStreamingMediaMinorVersion = 0;

	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * Used by the video pass of indexEntry: when the first key frame at or after the play start
	 * lies more than this many milliseconds past it, the key frame before the start is indexed as
	 * well, so playback can begin before the requested point.
	 */
	protected int playStartTolerance = 500;	// 500 milliseconds.
	/**
	 * Cleared only after properties were actually read; if the application context is null the
	 * flag stays true, so a later init call tries again.
	 */
	protected boolean init = true;

	/**
	 * The smooth audio/video flags decide which tracks get opened, so they must be set before open
	 * is called; they are copied into the base reader's track flags before super.open runs.
	 */
	@Override
	public void open(String filePath, String streamName)
	{
		openVideoTrack = isSmoothVideo;
		openAudioTrack = isSmoothAudio;
		
		setCursorType(0);
		
		super.open(filePath, streamName);
	
	}
	
	/**
	 * Loads file-read tuning once per reader. Each property lookup uses the current field value as
	 * its default, so the order is significant: the streamer-level value overrides the built-in
	 * default, and the application-instance value read after it overrides both.
	 */
	public void init(HTTPStreamerSmoothStreamerIndexEntry indexEntry) 
	{
		if (init)
		{
			IHTTPStreamerApplicationContext appCtx = indexEntry.getStreamerIndex().getAppContext();
				
	 		if (appCtx != null)
			{
				WMSProperties streamerProps = appCtx.getProperties();
				WMSProperties appStreamerProps = appCtx.getAppInstance().getHTTPStreamerProperties();

				// Two separate property names feed optimizeFileReads, each read from both property
				// sets; the last lookup that finds a value wins.
				optimizeFileReads = streamerProps.getPropertyBoolean(Base64.concat(94 + 35, ""),optimizeFileReads);
				optimizeFileReads = appStreamerProps.getPropertyBoolean(JSON.insert("", 33 * 39),optimizeFileReads);

				optimizeFileReads = streamerProps.getPropertyBoolean(JSON.insert("", 761 / 126),optimizeFileReads);
				optimizeFileReads = appStreamerProps.getPropertyBoolean(Base64.concat(57 * 27, ""),optimizeFileReads);

				// Buffer size follows the same rule: a streamer-level setting first, then an
				// application-instance override.
				optimizeFileReadsBufferSize = streamerProps.getPropertyInt(Base64.concat(17 * 33, ""),optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = appStreamerProps.getPropertyInt(JSON.insert("", 127 + 41),optimizeFileReadsBufferSize);
			
				init = false;
			}
		}
	}
	
	/**
	 * Fills the index entry for the requested play window: audio fragment map and audio media info
	 * first, then video fragment map and video media info, then file info on the session. The
	 * whole pass holds the reader lock because it moves the shared cursor and reads the file.
	 */
	@Override
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry) 
	{
		init(indexEntry);
		synchronized (lock)
		{
			try
			{
				// Play start and duration are in milliseconds; a play start of 0 means index from
				// the beginning, and a duration of 0 or less means no end cap.
				long lowerBound = indexEntry.getPlayStart();
				long playDuration = indexEntry.getPlayDuration();
				indexEntry.getPlaySeek();
				
				QTAtommoov moov = container.getMoovAtom();
				// DRM header info from the moov atom is stored on the entry whether or not any
				// track is later indexed.
				indexEntry.setPlayReadyMediaInfo(moov.getPlayReadyInfo());

				QTAtomtrak trackAudio = moov.getAudioTrack(trackIndexAudio);
				if (trackAudio != null && indexEntry.isAudio())
				{
					SmoothStreamingMediaInfoAudio mediaInfoAudio = indexEntry.getMediaInfoAudio();
	
					// Compute audio bitrate
					
					double trackDuration=0;
					long sr = trackAudio.getMdiaAtom().getTimescale();
					long adur = trackAudio.getMdiaAtom().getDuration();

					// Track duration in seconds, derived from the media duration divided by its
					// timescale. For example, 5,292,000 units at 44,100 per second give 120.0 s.
					trackDuration = ((double) adur / sr);

					if (trackDuration >= 0)
					{
				        // Bytes are turned into bits before dividing. For example, 3,000,000 bytes
				        // over 120 s give 24,000,000 / 120 = 200,000 bits per second, stored on
				        // both the media info and the entry.
				        long trackSize = cursor.audioGetTotalTrackSize();			// total bytes in track
						trackSize = trackSize * 8;
						long audioBitrate = Math.round(trackSize/(trackDuration));
						mediaInfoAudio.setAudioBitrate((int)audioBitrate);
						indexEntry.setEntryBitrateAudio((int)audioBitrate);
					}

					isPlayReadyEncryptedAudio = trackAudio.isPlayReadySampleInfo();
					// Records whether the reader's encryption info asks for decryption;
					// getAudioFragment and getVideoFragment check the same condition to decide
					// whether a track encrypted in the file gets re-encrypted.
					indexEntry.setPlayReadyDecrypt(needsPlayReadyDecrypt());
					
					extractCodecInfoAudio(trackAudio, indexEntry.getCodecInfoAudio());
					
					mediaInfoAudio.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(adur));

					// Keys are offsets in 100 ns units from the first indexed fragment, and values
					// hold the fragment's absolute timecode and starting sample; the entry keeps
					// this same map, so the puts below fill what the fragment requests will read.
					SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
					indexEntry.setAudioFrags(audioFrags);
					
					long audioTrackDuration = cursor.getAudioSampleCount();
					long startTime = -1;
					if (audioTrackDuration >= 0)
					{
						long lastAddedFrameTime = 0;
						long baseTime = 0;
						
						// With a nonzero play start, audio fragments are aligned to the video
						// start timecode (in ms) already stored on the streamer index. Otherwise
						// an initial fragment at offset 0 and sample 0 is added at once.
						if (lowerBound > 0)
						{
							baseTime = indexEntry.getStreamerIndex().getIndexVideoStartTimecode();		// lock frames to video
						}
						else
						{
							startTime = 0;
							SmoothStreamerIndexAudioFrag frag = new SmoothStreamerIndexAudioFrag(0,0);
							audioFrags.put(new Long(0), frag);
						}
						boolean findAudioStart = false;

						long deltaSampleTime = -1;
						
						long lastSample = 0;
						long lastSampleTime = 0;
						long lastSampleTimeMs = 0;
						
						// Track timescale; AAC timing is corrected below when the codec config
						// reports a different sample rate.
						long sampleRate = cursor.getAudioTimescale();
						long audioSamplingRate = -1;		// sample rate of the AACAudioSpecificConfig
						long currentSampleDesc = -1;
						long sdAudioSamplingRate = -1;		// sample rate of the AACAudioSpecificConfig
						long sdAudioFrameSampleCount = -1;	// samples per AAC frame
						for (long sample = 0; sample < audioTrackDuration-1; sample++)
						{
							long sampleTime = cursor.audioSampleToTimecode(sample);
							long sampleTimeMs = cursor.audioTimecodeToTimeMillis(sampleTime);
							long sampleTimeSl = cursor.audioTimecodeToTimeSL(sampleTime);

							long sampleDesc = cursor.getSampleDesc();							
					
							// For AAC, the codec config is decoded only when the sample
							// description changes, caching its sample rate and samples per frame
							// for the timing correction that follows.
							if (audioCodec == 10)
							{
								if (currentSampleDesc != sampleDesc)
								{
									byte[] codecConfig = getAudioCodecConfig(sampleDesc);
									if (codecConfig != null)
									{
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig,0);
										if (aacFrame != null)
										{
											sdAudioSamplingRate = aacFrame.getSampleRate();
											sdAudioFrameSampleCount = aacFrame.getSampleCount();
										}
									}
									currentSampleDesc =  sampleDesc;
								}
							}

							// Correct incoming timecode based on more accurate representation
							// provided by m4a sample rate 
							if (audioCodec==10)
							{
								if ((sdAudioSamplingRate > 0) && sampleRate != sdAudioSamplingRate)
								{
									if (audioSamplingRate != -1 && audioSamplingRate == sdAudioSamplingRate)
									{
										long checkAudioFrameSampleCount = deltaSampleTime + sdAudioFrameSampleCount;
										
										long checkAudioFrameSampleTimecodeMs = Math.round((checkAudioFrameSampleCount * 1000.0) / audioSamplingRate);
			
										int diff = (int)Math.abs(checkAudioFrameSampleTimecodeMs-sampleTimeMs);
		
										if (diff <= 1)
										{
											deltaSampleTime = checkAudioFrameSampleCount;
											sampleTimeSl = (deltaSampleTime * 10000000) / audioSamplingRate;
										}
										else
											deltaSampleTime = Math.round((sampleTimeMs * audioSamplingRate) / 1000.0);
									}
									else
									{
										// The first AAC sample only seeds the frame counter from
										// its millisecond time; its timecode is left unchanged.
										audioSamplingRate = sdAudioSamplingRate;
										deltaSampleTime = Math.round((sampleTimeMs * audioSamplingRate) / 1000.0);
									}
								}
							}

							
							// Runs once, when a play start is set. Samples before the
							// video-aligned base time are skipped while the last one is
							// remembered. At the first sample at or past the base, whichever of it
							// and the previous sample is closer wins. Example: with base 5000 ms,
							// previous 4990 and current 5013, the distances are 10 and 13, so the
							// previous sample is chosen and the loop index moves back to it.
							if (!findAudioStart && lowerBound > 0)
							{
								if (sampleTimeMs < baseTime)
								{
									lastSample = sample;
									lastSampleTime = sampleTime;
									lastSampleTimeMs = sampleTimeMs;
									continue;
								}

								long fragTimeThis = Math.abs(sampleTimeMs-baseTime);
								long fragTimeBase = Math.abs(lastSampleTimeMs-baseTime);
								if (fragTimeBase < fragTimeThis)
								{
									sample = lastSample;
									sampleTime = lastSampleTime;
									sampleTimeMs = lastSampleTimeMs;
								}
								
								// The first indexed fragment fixes startTime, so its map key is 0
								// and later keys count from it.
								if (startTime < 0)
									startTime = sampleTimeSl;
								lastAddedFrameTime = sampleTimeMs;
								
								SmoothStreamerIndexAudioFrag frag = new SmoothStreamerIndexAudioFrag(sampleTimeSl, sample);
								audioFrags.put(new Long(sampleTimeSl-startTime), frag);
							}
							findAudioStart = true;
	
							// At or past the end of the play window, the last fragment's end is
							// capped at (start + duration) ms × 10000, which turns milliseconds
							// into 100 ns units. For example, 10,000 + 30,000 ms give 400,000,000.
							// Indexing then stops.
							if (playDuration > 0 && sampleTimeMs >= lowerBound+playDuration)
							{
								if (audioFrags.size() > 0)
								{
									SmoothStreamerIndexBaseFrag prevFrag = audioFrags.get(audioFrags.lastKey());
									prevFrag.endTimecode = (lowerBound+playDuration)*10000;
								}
								break;
							}
							
							// A new fragment starts each time audioChunkDuration (2000 ms by
							// default) has passed since the last one was added. From 0 ms, the
							// next fragment is the first sample at or past 2000 ms.
							if ((sampleTimeMs-lastAddedFrameTime) >= audioChunkDuration)
							{
								if (startTime < 0)
									startTime = sampleTimeSl;
								lastAddedFrameTime = sampleTimeMs;
								
								SmoothStreamerIndexAudioFrag frag = new SmoothStreamerIndexAudioFrag(sampleTimeSl, sample);
								audioFrags.put(new Long(sampleTimeSl-startTime), frag);
							}
							
						}
						
					}
					
					// Builds the codec private data and audio properties for the codec found;
					// codec values other than 10, 1 and 2 leave it null.
					byte[] waveFormatEx = null;
					// AAC: sample description 0 supplies the config; bits per sample are fixed at
					// 16, and packet size is channels × 2, so stereo gives 4.
					if (audioCodec == 10)
					{
						byte[] codecConfig = getAudioCodecConfig(0);
						if (codecConfig != null)
						{
							waveFormatEx = AACUtils.codecConfigToWaveFormatEX(codecConfig,0,codecConfig.length);
							
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig,0);
							if (aacFrame != null)
							{
								mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels()*2);
							}
							
							mediaInfoAudio.setAudioFourCC(JSON.insert("", 35 * 27));  
							mediaInfoAudio.setAudioTag(Base64.concat(25 - 32, ""));
						}
					}
					else if (audioCodec == 1)
					{
						QTAtomstbl atblScale = null;

						if (trackAudio != null)
							atblScale = trackAudio.getMdiaAtom().getMinfAtom().getStblAtom();

						if (atblScale != null)
						{
							// An AC-3 style config is looked up first; if it is absent, the
							// extended-variant config is tried and dec3 marks that choice, which
							// also picks the FourCC.
							boolean dec3 = false;
							byte[] codecConfig = atblScale.getDAC3Data();
							
							if (codecConfig == null)
							{
								codecConfig = atblScale.getDEC3Data();
								dec3 = true;
							}
							
							if (codecConfig != null)
							{
								AC3Frame ac3Frame = AC3Utils.boxToAC3Frame(codecConfig,0,codecConfig.length,dec3);
								if (ac3Frame != null)
								{
									waveFormatEx = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame,codecConfig);
		
									// A new cursor on the audio track supplies the packet size
									// from its current sample, so the shared cursor is not moved.
									QTMediaCursor aCursor = new QTMediaCursor(trackAudio);
									mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
									mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize((int)aCursor.getSize());
									mediaInfoAudio.setAudioFourCC(dec3? Base64.concat(-51 - 40, ""):JSON.insert("", 53 * 51));  
									mediaInfoAudio.setAudioTag(Base64.concat(-56 - -11, ""));
								}
							}
						}
					}
					else if (audioCodec == 2)
					{
						
						boolean gotMp3Frame = false;
						int sampleDesc=0;
						
						// MP3: steps through samples until the first one of type 8 whose bytes are
						// fully read; the loop also ends when the cursor reaches the end.
						while (true)
						{
							sampleDesc = cursor.getCurrentType();
							cursor.getSample();
							
							if (sampleDesc == 8)
							{
								byte[] mp3Data = null;
								long fileLoc = cursor.getFileLoc();
								int size = (int)cursor.getSize();
								
								// At least 4 bytes are needed because the MP3 frame header taken
								// below is 4 bytes. If fewer bytes come back than requested, the
								// sample is ignored.
								if (size >= 4)
								{
									mp3Data = new byte[size];
									int read = 0;
									
									// The file stream is shared with other readers of this object,
									// so the seek and the read happen together under its monitor.
									synchronized (videoFileStream)
									{
										videoFileStream.seek(fileLoc);
										read = videoFileStream.read(mp3Data, 0, size);		
									}
									
									if (read != size)
										mp3Data = null;
								}
								
								if (mp3Data != null)
								{
									byte[] firstFrame = new byte[4];
									System.arraycopy(mp3Data, 0, firstFrame, 0, firstFrame.length);			
		
									waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(firstFrame);
									
									int channels = 2;
									MP3HeaderData mp3Header = new MP3HeaderData();
									int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, firstFrame, mp3Header);
									// A zero sync header leaves the sample rate and channels
									// unset, but the FourCC, tag and wave format are still stored.
									if (syncHeader != 0)
									{
										MP3BufferedDecoder.decodeHeader( syncHeader, 0, mp3Header );
										int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
		
										// Header mode 3 means a single channel; modes 0 to 2 all
										// give 2 channels, which is also the default.
										switch (mp3Header.h_mode)
						        		{
						        			case 0: // STEREO
						        			case 1: // JOINT_STEREO
						        			case 2: channels = 2; break; // DUAL_CHANNEL
						        			case 3: channels = 1; break; // SINGLE_CHANNEL
						        		}
										
										mediaInfoAudio.setAudioSamplingRate(sampleRate);
										mediaInfoAudio.setAudioChannels(channels);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(channels*2);
									}
									
									mediaInfoAudio.setAudioFourCC(Base64.concat(4 - 17, ""));
									mediaInfoAudio.setAudioTag(mp3Header.h_layer < 3 ? JSON.insert("", 58 - -1) : JSON.insert("", -48 - -32));
									
									gotMp3Frame = true;
								}
							}
							
							cursor.moveNextSample();
							
							if (gotMp3Frame || cursor.isAtEnd())
								break;
						}
						
						// The MP3 scan moved the shared cursor, so it is rewound before any later
						// access.
						rewind();
					}
					
					mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
				}
				else
				{
					// No audio track, or the entry did not ask for audio, so the entry is marked
					// audio-free.
					indexEntry.setAudio(false);
				}
				
				// The video pass indexes key frames only, so every video fragment begins on a key
				// frame.
				QTAtomtrak trackVideo = moov.getVideoTrack(trackIndexVideo);
				if (trackVideo != null && indexEntry.isVideo())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideo = indexEntry.getMediaInfoVideo();
					
					QTAtomstbl atblVideo = null;
					if (trackVideo == null)
						atblVideo = null;
					else
						atblVideo = trackVideo.getMdiaAtom().getMinfAtom().getStblAtom();

					isPlayReadyEncryptedVideo = trackVideo.isPlayReadySampleInfo();
					indexEntry.setPlayReadyDecrypt(needsPlayReadyDecrypt());

					extractCodecInfoVideo(trackVideo, indexEntry.getCodecInfoVideo());

					SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
					indexEntry.setVideoFrags(videoFrags);
					
					long startTime = -1;
					long lastSample = 0;
					long lastSampleTime = 0;
					long lastSampleTimeMs = 0;
					boolean findVideoStart = false;
					boolean setIndexStartTime = true;
					int numVideoKeyFrames = cursor.getVideoKeyFrameCount();
					if (numVideoKeyFrames <= 0 && trackVideo != null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).warn(JSON.insert("", 7 * 57) + stream.getContextStr() + JSON.insert("", 158 / 41));
					}
					if (numVideoKeyFrames > 0)
					{
						for (int sampleIndex=0; sampleIndex<numVideoKeyFrames; sampleIndex++)
						{
							// Key frame slots that map to a negative sample are skipped.
							long sample = cursor.getVideoKeyFrameSample(sampleIndex);
							if (sample < 0)
								continue;

							long videoSampleTime = cursor.videoSampleToTimecode(sample);
							long videoSampleTimeMs = cursor.videoTimecodeToTimeMillis(videoSampleTime);
							long videoSampleTimeSl = cursor.videoTimecodeToTimeSL(videoSampleTime);
							
							// Runs once, when a play start is set. Key frames before the start are
							// skipped, and the last one is remembered with its timecode in 100 ns
							// units. If the first key frame at or after the start is more than
							// playStartTolerance past it, the remembered frame is indexed first
							// and becomes the stored video start. Example: start 10,000 ms,
							// previous key frame 8000, this one 12,500; the distance of 2500
							// exceeds 500, so the 8000 ms frame starts the map.
							if (!findVideoStart && lowerBound > 0)
							{
								if (videoSampleTimeMs < lowerBound)
								{
									lastSample = sample;
									lastSampleTime = videoSampleTimeSl;	
									lastSampleTimeMs = videoSampleTimeMs;
									continue;
								}

								double fragTime = Math.abs(videoSampleTimeMs - lowerBound);
								if (fragTime > playStartTolerance)
								{
									if (setIndexStartTime)
									{
										indexEntry.getStreamerIndex().setIndexVideoStartTimecode(lastSampleTimeMs);				// lock frames to video 
										setIndexStartTime = false;
									}
									if (startTime < 0)
										startTime = lastSampleTime;	
									SmoothStreamerIndexVideoFrag frag = new SmoothStreamerIndexVideoFrag(lastSampleTime, lastSample);
									videoFrags.put(new Long(lastSampleTime - startTime), frag);								
								}
							}
							findVideoStart = true;
							
							// Unlike the audio pass, the cutoff is strictly greater than the end
							// of the window, so a key frame exactly at the end is still indexed.
							if (playDuration > 0 && videoSampleTimeMs > lowerBound+playDuration)
							{
								if (videoFrags.size() > 0)
								{
									SmoothStreamerIndexBaseFrag prevFrag = videoFrags.get(videoFrags.lastKey());
									prevFrag.endTimecode = (lowerBound+playDuration)*10000;
								}
								break;
							}
							
							// If no earlier key frame was indexed, this key frame's millisecond
							// time becomes the video start timecode that later audio indexing
							// aligns to.
							if (setIndexStartTime)
							{
								indexEntry.getStreamerIndex().setIndexVideoStartTimecode(videoSampleTimeMs);				// lock frames to video 
								setIndexStartTime = false;
							}
							if (startTime < 0)
								startTime = videoSampleTimeSl;	
							SmoothStreamerIndexVideoFrag frag = new SmoothStreamerIndexVideoFrag(videoSampleTimeSl, sample);
							videoFrags.put(new Long(videoSampleTimeSl - startTime), frag);								
						}
	
					}

					// Same bitrate formula as audio: total bytes × 8 divided by the track duration
					// in seconds.
					double trackDuration=0;
					long sr = trackVideo.getMdiaAtom().getTimescale();
					long adur = trackVideo.getMdiaAtom().getDuration();

					trackDuration = ((double) adur / sr);

					if (trackDuration >= 0)
					{
				        long trackSize = cursor.videoGetTotalTrackSize();			// total bytes in track
						trackSize = trackSize * 8;
						long videoBitrate = Math.round(trackSize/(trackDuration));
						mediaInfoVideo.setVideoBitrate((int)videoBitrate);
						indexEntry.setEntryBitrateVideo((int)videoBitrate);
					}
					
					mediaInfoVideo.setVideoTrackDuration(cursor.videoTimecodeToTimeSL(adur));

					String fourCC = JSON.insert("", 9 * 51);

					mediaInfoVideo.setVideoFourCC(fourCC);
					
					if (atblVideo != null)
					{
						mediaInfoVideo.setVideoWidth(atblVideo.getFrameWidth());
						mediaInfoVideo.setVideoHeight(atblVideo.getFrameHeight());
						mediaInfoVideo.setDisplayWidth(atblVideo.getDisplayWidth());
						mediaInfoVideo.setDisplayHeight(atblVideo.getDisplayHeight());
					}
					
					// The AVC config of sample description 0 is split into its parts and turned
					// into the codec private data for the video media info; the data stays unset
					// if the config is missing or cannot be split.
					byte[] codecConfig = getVideoCodecConfig(0);
					if (codecConfig != null)
					{
						H264CodecConfigParts configParts = H264Utils.breakApartAVCC( codecConfig, 0, codecConfig.length);
						if(configParts != null )
						{
							mediaInfoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(configParts));
						}
					}		
		            
				}
				else
				{
					indexEntry.setVideo(false);
				}
				
				// File info is stored only when a session was set on this reader; the duration
				// field is in milliseconds and is converted to seconds here.
				if (httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexEntry.getStreamName(), length, (double)duration/1000.0D);
					httpStreamerSession.putFileInfo(indexEntry.getStreamName(), fileInfo);
				}	
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.concat(43 - 38, ""),e);
			}
		}
	}

	/**
	 * getTime must be an offset key in the same 100 ns units as the fragment map. tailMap picks
	 * the first fragment at or after it, so a time between two keys returns the later fragment.
	 * Returns null when no fragment is found or no packets were collected.
	 */
	@Override
	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry,long getTime,int bitrate)
	{
		PacketFragmentList fragments = null;
		
		boolean isSuccessful = true;

		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerSmoothStreamerIndex streamerIndex = indexEntry.getStreamerIndex();
		if (streamerIndex != null)
			httpStreamerSession = streamerIndex.getHttpStreamerSession();
		
		MediaReaderH264Chunk audioChunk = new MediaReaderH264Chunk();
		
		SmoothStreamingPendingFragment pendingFragment = null;
		
		PlayReadySampleData sampleData = null;

		synchronized(lock)
		{
			try
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> playAudioFrags = indexEntry.getAudioFrags();
				if (playAudioFrags != null)
				{				
					SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = playAudioFrags.tailMap(new Long(getTime));
					
					if (audioFrags.size() > 0)
					{
						SmoothStreamerIndexBaseFrag audioFrag = audioFrags.get(audioFrags.firstKey());
	
						audioChunk.startSample = audioFrag.sample;
						audioChunk.startTimecode = audioFrag.timecode;
						audioChunk.bitrate = bitrate;
						
						// For the last fragment, the end is its capped endTimecode when set, and
						// otherwise the track duration. For any other fragment, reading stops at
						// the next fragment's sample and timecode.
						if (audioFrags.size() <= 1)
						{
							if (audioFrag.endTimecode > 0)
								audioChunk.lastTimecode = audioFrag.endTimecode;
							else
								audioChunk.lastTimecode = indexEntry.getMediaInfoAudio().getAudioTrackDuration();
						}
						else
						{
							Iterator<SmoothStreamerIndexBaseFrag> frags = audioFrags.values().iterator();
							frags.next();
							SmoothStreamerIndexBaseFrag nextFrag = frags.next();
							audioChunk.endSample = nextFrag.sample;
							audioChunk.lastTimecode = nextFrag.timecode;
						}
						
						audioChunk.endTimecode = audioFrag.endTimecode;
						
						QTAtomtrak trackAudio = getTrackAudioAtom(trackIndexAudio);
						
						// If the file's track is already encrypted and no decryption is requested,
						// its existing per-sample info is copied from the metadata. Otherwise the
						// index's key info and encryptor, if any, encrypt the payload here. A
						// sample-data holder exists only when one of these applies.
						boolean isPlayReadyEncryptedAudio = trackAudio.isPlayReadySampleInfo();
						
						if (needsPlayReadyDecrypt())
							isPlayReadyEncryptedAudio = false;
						
						PlayReadyKeyInfo playReadyKeyInfo = null;
						PlayReadyEncryptor playReadyEncryptor = null;
						if (!isPlayReadyEncryptedAudio)
						{
							playReadyKeyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
							playReadyEncryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorAudio();
						}

						if (isPlayReadyEncryptedAudio || playReadyKeyInfo != null)
						{
							sampleData = new PlayReadySampleData();
						}
						
						// Reads the packets from startSample up to endSample into
						// audioChunk.packets; a partial read marks the result unsuccessful but
						// still returns what was read.
						fillChunkAudio(httpStreamerSession, audioChunk);
						
						if (!audioChunk.successful)
							isSuccessful = false;

						
						ListIterator<MediaReaderH264Packet> module = audioChunk.packets.listIterator();
						MediaReaderH264Packet mediaPacket = null;

						while (module.hasNext())
						{
							mediaPacket = module.next();
							long packetTime = mediaPacket.getTimecodeAlt();
							AMFPacket amfPacket =  mediaPacket.getPacket();
							long sample = mediaPacket.getSample();
							
							// Codec config packets carry no media payload, so they are not
							// packaged into the fragment.
							if (FLVUtils.isAudioCodecConfig(amfPacket))
								continue;
							
							byte[] pbuf = amfPacket.getData();
							int ptr = mediaPacket.getDataOffset();
							int len = pbuf.length - ptr;
							
							// Encryption rewrites pbuf in place, so the fragment built below
							// points at the encrypted bytes.
							if (playReadyKeyInfo != null)
							{
								PlayReadyEncryptionResult sampleInfo = PlayReadyUtils.encryptAudioInPlace(playReadyEncryptor, pbuf, ptr, len);
								if (sampleInfo != null)
									sampleData.add(sampleInfo);
							}
								
							// Type 8 marks audio; all audio frames use frame type 0.
							SmoothStreamingMediaPacket smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
							smoothStreamingMediaPacket.setType(8);
							smoothStreamingMediaPacket.setTimecode(packetTime);
							smoothStreamingMediaPacket.setFrameType(0);

							PacketFragmentList amfFragList = smoothStreamingMediaPacket.getFragmentList();
							amfFragList.addPacketFragment(new PacketFragment(pbuf, ptr, len));
							
						
							// All packets of the chunk go into one pending fragment: its start
							// time is the first packet's timecode, and its size is the sum of the
							// payload lengths.
							if (pendingFragment == null)
							{
								pendingFragment = new SmoothStreamingPendingFragment();
							}
							pendingFragment.frames.add(smoothStreamingMediaPacket);

							if (pendingFragment.startTime == -1)
								pendingFragment.startTime = packetTime;
							pendingFragment.size += len;
							
							if (sampleData != null && playReadyKeyInfo == null)						// get sample info if not yet encrypted
								sampleData.add(metaFileStream, trackAudio, sample);
						}
					}	
				}
			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.concat(9 * 29, "") + getTime ,e);
			}
		}
		
		// Runs after the lock is released, since it only works on packets already held in memory.
		try
		{
			if (sampleData != null)
				sampleData.flush();

			if (pendingFragment != null)
			{
				fragments = createAudioFragment(indexEntry, pendingFragment, sampleData, audioChunk.lastTimecode, getTime);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.concat(93 - 44, ""),e);
			isSuccessful = false;
		}

		// Start time and duration come from the chunk, with duration equal to the end timecode
		// minus the start timecode; fillSuccessful tells the caller whether the packet read was
		// complete.
		SmoothStreamerFileFragmentList fragList = null;
		if (fragments != null)
		{
			fragList = new SmoothStreamerFileFragmentList(fragments);
			fragList.fillSuccessful = isSuccessful;
			fragments.setStartTime(audioChunk.startTimecode);
			fragments.setDuration(audioChunk.lastTimecode-audioChunk.startTimecode);
		}
		return fragList;
	}
	
	
	/**
	 * Same lookup and packaging as getAudioFragment, but the video payloads get the extra NAL
	 * handling described below.
	 */
	@Override
	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry,long getTime,int bitrate)
	{
		PacketFragmentList fragments = null;
		
	 	boolean isSuccessful = true;
		
		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerSmoothStreamerIndex streamerIndex = indexEntry.getStreamerIndex();
		if (streamerIndex != null)
			httpStreamerSession = streamerIndex.getHttpStreamerSession();
		
		MediaReaderH264Chunk videoChunk = new MediaReaderH264Chunk();

		SmoothStreamingPendingFragment pendingFragment = null;
		
		PlayReadySampleData sampleData = null;

		synchronized(lock)
		{
			try
			{

				SortedMap<Long, SmoothStreamerIndexBaseFrag> playVideoFrags = indexEntry.getVideoFrags();
				if (playVideoFrags != null)
				{
					SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = playVideoFrags.tailMap(new Long(getTime));

					if (videoFrags.size() > 0)
					{
						SmoothStreamerIndexBaseFrag videoFrag = videoFrags.get(videoFrags.firstKey());
	
						videoChunk.startSample = videoFrag.sample;
						videoChunk.startTimecode = videoFrag.timecode;
						videoChunk.bitrate = bitrate;
						
						if (videoFrags.size() <= 1)
						{
							if (videoFrag.endTimecode > 0)
								videoChunk.lastTimecode = videoFrag.endTimecode;
							else
								videoChunk.lastTimecode = indexEntry.getMediaInfoVideo().getVideoTrackDuration();
						}
						else
						{
							Iterator<SmoothStreamerIndexBaseFrag> frags = videoFrags.values().iterator();
							frags.next();
							SmoothStreamerIndexBaseFrag nextFrag = frags.next();
	
							videoChunk.endSample = nextFrag.sample;
							videoChunk.lastTimecode = nextFrag.timecode;
						}
						videoChunk.endTimecode = videoFrag.endTimecode;
						
						QTAtomtrak trackVideo = getTrackVideoAtom(trackIndexVideo);
						
						boolean isPlayReadyEncryptedVideo = trackVideo.isPlayReadySampleInfo();

						if (needsPlayReadyDecrypt())
							isPlayReadyEncryptedVideo = false;

						PlayReadyKeyInfo playReadyKeyInfo = null;
						PlayReadyEncryptor playReadyEncryptor = null;
						if (!isPlayReadyEncryptedVideo)
						{
							playReadyKeyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
							playReadyEncryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorVideo();
						}

						if (isPlayReadyEncryptedVideo || playReadyKeyInfo != null)
						{
							sampleData = new PlayReadySampleData();
						}

						fillChunkVideo(httpStreamerSession, videoChunk);
						
						if (!videoChunk.successful)
							isSuccessful = false;

						
						H264CodecConfigParts configParts=null;
						long currentSampleDesc = -1;
						H264CodecConfigInfo codecConfigInfo = null;

						ListIterator<MediaReaderH264Packet> module = videoChunk.packets.listIterator();
						MediaReaderH264Packet mediaPacket = null;

						while (module.hasNext()) 
						{
							mediaPacket = module.next();
							long packetTime = mediaPacket.getTimecodeAlt();
							AMFPacket amfPacket =  mediaPacket.getPacket();
							// The composition time offset is read in milliseconds and multiplied
							// by 10000 to match the 100 ns units of the packet timecodes.
							int ctsOffset = FLVUtils.getVideoTimecodeOffset(amfPacket)*10000; 
							int packetFrameType = FLVUtils.getVideoFrameType(amfPacket);
							long sample = mediaPacket.getSample();
							long sampleDesc = mediaPacket.getSampleDesc();

							if (FLVUtils.isVideoCodecConfig(amfPacket))
								continue;
							
							byte[] pbuf = amfPacket.getData();
	
							int ptr = mediaPacket.getDataOffset();
							int len = pbuf.length - ptr;
							
							// The codec config is split and decoded again only when the sample
							// description changes; a missing config leaves configParts null but
							// keeps the last decoded config info.
							if (currentSampleDesc != sampleDesc)
							{
								byte[] codecConfig = getVideoCodecConfig(sampleDesc);
								if (codecConfig != null)
								{
									configParts = H264Utils.breakApartAVCC( codecConfig, 0, codecConfig.length);
									codecConfigInfo = H264Utils.decodeAVCC(codecConfig,0);
		
								}
								else
									configParts = null;
								currentSampleDesc =  sampleDesc;
							}

							// Payloads are sent with 4-byte NAL length prefixes. A config that
							// declares another length, such as 2, has its prefixes rewritten; if
							// the rewrite returns null, the original bytes are kept.
							int nalLenSize = 4;
							if (codecConfigInfo != null)
								nalLenSize = codecConfigInfo.getNALUnitLen();
							if (nalLenSize != 4)			// change if necessary
							{
								byte[] newPacket = H264Utils.fixNALUnitSizeLen(pbuf, ptr, len, nalLenSize,4);
								if (newPacket != null)
								{
									pbuf = newPacket;
									ptr = 0;
									len = pbuf.length;
								}
							}

							// For major version 1, each packet is rebuilt as delimited NAL units
							// using the frame type and the current config parts, and the rebuilt
							// buffer replaces the payload.
							if (smoothStreamingMediaMajorVersion < 2)
							{
								pbuf = H264Utils.breakH264PacketIntoDelimitedNALUnits(pbuf,ptr, len, packetFrameType,configParts).toByteArray(false);
								ptr = 0;
								len = pbuf.length;
							}

							SmoothStreamingMediaPacket smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
							smoothStreamingMediaPacket.setType(9);
							smoothStreamingMediaPacket.setTimecode(packetTime);
							smoothStreamingMediaPacket.setCTTS(ctsOffset);
							smoothStreamingMediaPacket.setFrameType(packetFrameType);

							// Encryption runs after the NAL rewriting, so the bytes encrypted are
							// exactly the bytes placed in the fragment.
							if (playReadyKeyInfo != null)
							{
								PlayReadyEncryptionResult sampleInfo = PlayReadyUtils.encryptVideoInPlace(playReadyEncryptor, pbuf, ptr, len, 5);
								if (sampleInfo != null)
									sampleData.add(sampleInfo);
							}						
							
							PacketFragmentList amfFragList = smoothStreamingMediaPacket.getFragmentList();
							amfFragList.addPacketFragment(new PacketFragment(pbuf, ptr, len));		
							
							if (sampleData != null && playReadyKeyInfo == null)						// get sample info if not yet encrypted
								sampleData.add(metaFileStream, trackVideo, sample);
							
							if (pendingFragment == null)
							{
								pendingFragment = new SmoothStreamingPendingFragment();
							}
	
							pendingFragment.frames.add(smoothStreamingMediaPacket);
							
							if (pendingFragment.startTime == -1)
								pendingFragment.startTime = packetTime;
							pendingFragment.size += len;
							
						}

					}		
				}
			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.concat(-5 - 28, "") + getTime ,e);
				isSuccessful = false;
			}
		}
		
		try
		{
			if (sampleData != null)
				sampleData.flush();

			if (pendingFragment != null)
			{
				fragments = createVideoFragment(indexEntry, pendingFragment, sampleData, videoChunk.lastTimecode, getTime);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.concat(39 - 3, ""),e);
		}

		SmoothStreamerFileFragmentList fragList = null;
		if (fragments != null)
		{
			fragList = new SmoothStreamerFileFragmentList(fragments);
			fragList.fillSuccessful = isSuccessful;
			fragments.setStartTime(videoChunk.startTimecode);
			fragments.setDuration(videoChunk.lastTimecode-videoChunk.startTimecode);
		}
		return fragList;

	}

	/**
	 * Writes the fragment header boxes in nesting order: moof opens, mfhd, traf, tfhd, trun, sdtp
	 * and the optional uuid boxes follow, then traf and moof close, and mdat opens. The media
	 * payload is appended after that. The sequence number is the entry index plus 1, so entry 0
	 * produces fragment 1.
	 */
	public PacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFragment,PlayReadySampleData sampleData,long endTime, long startTime)
	{
		PacketFragmentList fragVideo = null;
		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = pendingFragment.frames;
			media.lastTimecode = endTime;
			media.writeUUID = false;
			media.timescaleAdjust = 1;
			media.sequenceNumber = indexEntry.getIndex() + 1;
			media.playReadySampleData = sampleData;
			
			media.startTimecode = pendingFragment.startTime;
			media.duration = pendingFragment.duration;
			
			boolean riseMovie = true;
			
			// If the payload exceeds 500 KiB it is not copied. The buffer then holds only the
			// headers, and each packet buffer is added to the list as its own fragment. For
			// example, 600 KiB of media yields one header fragment plus one fragment per packet
			// piece.
			int bufferSize = MP4FragmentWriter.getFragmentSize(media, false);
			
			int mediaSize = MP4FragmentWriter.getMediaSize(media);
			
			// large media data is passed on as separate fragments instead of being copied into the buffer
			if (mediaSize > 500 * 1024)
			{
				riseMovie = false;
			}
			else
			{
				bufferSize += mediaSize;
			}
			
			byte[] outputBuffer = new byte[bufferSize];
			int outputOffset = 0;

			outputOffset = MP4FragmentWriter.writeStartMOOF(outputBuffer, outputOffset, context);
			outputOffset = MP4FragmentWriter.writeAtomMFHD(outputBuffer, outputOffset, context, media);
			outputOffset = MP4FragmentWriter.writeStartTRAF(outputBuffer, outputOffset, context);
			outputOffset = MP4FragmentWriter.writeAtomTFHD(outputBuffer, outputOffset, context, media);
			outputOffset = MP4FragmentWriter.writeAtomTRUN(outputBuffer, outputOffset, context, media);
			outputOffset = MP4FragmentWriter.writeAtomSDTP(outputBuffer, outputOffset, context, media);
			
			if (media.writeUUID)
				outputOffset = MP4FragmentWriter.writeAtomUUID(outputBuffer, outputOffset, context, media);
			if (media.playReadySampleData != null)
				outputOffset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(outputBuffer, outputOffset, context, media);
			
			outputOffset = MP4FragmentWriter.writeStopTRAF(outputBuffer, outputOffset, context);
			outputOffset = MP4FragmentWriter.writeStopMOOF(outputBuffer, outputOffset, context);
			
			outputOffset = MP4FragmentWriter.writeStartMDAT(outputBuffer, outputOffset, context);
			
			fragVideo = new PacketFragmentList();
			
			fragVideo.addPacketFragment(new PacketFragment(outputBuffer, 0, outputBuffer.length));

			int size = media.packets.size();
			for (int i=0; i<size; i++)
			{
				IMP4MediaPacket media4PacketData=media.packets.get(i);

				PacketFragmentList fragList = media4PacketData.getFragmentList();
				List<IPacketFragment>	fragments = fragList.getFragments();
				for (IPacketFragment f : fragments)
				{
					if (riseMovie)
						System.arraycopy(f.getBuffer(), f.getOffset(), outputBuffer, outputOffset, f.getLen());
					else
						fragVideo.addPacketFragment(new PacketFragment(f.getBuffer(), f.getOffset(), f.getLen()));
					
					// The offset advances in both branches, so writeStopMDAT receives the full
					// payload end even when nothing was copied.
					outputOffset += f.getLen();
				}
			}

			MP4FragmentWriter.writeStopMDAT(outputBuffer, outputOffset, context);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.insert("", 59 * 55) ,e);
		}
		return fragVideo;
	}

	
	/**
	 * Writes the same box sequence as createVideoFragment, but always copies every audio payload
	 * into one buffer sized by getFragmentSize and returns it as a single fragment.
	 */
	public PacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFragment,PlayReadySampleData sampleData,long endTime, long startTime)
	{
		PacketFragmentList fragAudio = null;
		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = pendingFragment.frames;
			media.lastTimecode = endTime;
			media.writeUUID = false;
			media.timescaleAdjust = 1;
			media.sequenceNumber = indexEntry.getIndex() + 1;
			media.playReadySampleData = sampleData;
			
			media.startTimecode = pendingFragment.startTime;
			media.duration = pendingFragment.duration;
			
			byte[] outputBuffer = new byte[MP4FragmentWriter.getFragmentSize(media)];
			int outputOffset = 0;
			outputOffset = MP4FragmentWriter.writeStartMOOF(outputBuffer, outputOffset, context);
			outputOffset = MP4FragmentWriter.writeAtomMFHD(outputBuffer, outputOffset, context, media);
			outputOffset = MP4FragmentWriter.writeStartTRAF(outputBuffer, outputOffset, context);
			outputOffset = MP4FragmentWriter.writeAtomTFHD(outputBuffer, outputOffset, context, media);
			outputOffset = MP4FragmentWriter.writeAtomTRUN(outputBuffer, outputOffset, context, media);
			outputOffset = MP4FragmentWriter.writeAtomSDTP(outputBuffer, outputOffset, context, media);
			
			if (media.writeUUID)
				outputOffset = MP4FragmentWriter.writeAtomUUID(outputBuffer, outputOffset, context, media);
			if (media.playReadySampleData != null)
				outputOffset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(outputBuffer, outputOffset, context, media);
			
			outputOffset = MP4FragmentWriter.writeStopTRAF(outputBuffer, outputOffset, context);
			outputOffset = MP4FragmentWriter.writeStopMOOF(outputBuffer, outputOffset, context);
			
			outputOffset = MP4FragmentWriter.writeStartMDAT(outputBuffer, outputOffset, context);
			

			int size = media.packets.size();
			for (int i=0; i<size; i++)
			{
				IMP4MediaPacket media4PacketData=media.packets.get(i);

				PacketFragmentList fragList = media4PacketData.getFragmentList();

				List<IPacketFragment>	fragments = fragList.getFragments();
				for (IPacketFragment f : fragments)
				{
					System.arraycopy(f.getBuffer(), f.getOffset(), outputBuffer, outputOffset, f.getLen());
					outputOffset += f.getLen();
				}
			}

			MP4FragmentWriter.writeStopMDAT(outputBuffer, outputOffset, context);

			fragAudio = new PacketFragmentList();
			fragAudio.addPacketFragment(new PacketFragment(outputBuffer, 0, outputBuffer.length));
				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.concat(28 - 3, "") ,e);
		}
		return fragAudio;
	}

    // Getter/Setter
 	
	@Override
	public int getSmoothStreamingMediaMajorVersion() {
		return smoothStreamingMediaMajorVersion;
	}
	@Override
	public void setSmoothStreamingMediaMajorVersion(
			int smoothStreamingMediaMajorVersion) {
		// getVideoFragment reads this value for each packet, so changing it affects the payload
		// format of later fragment requests.
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}

	@Override
	public int getSmoothStreamingMediaMinorVersion() {
		return smoothStreamingMediaMinorVersion;
	}
	@Override
	public void setSmoothStreamingMediaMinorVersion(
			int smoothStreamingMediaMinorVersion) {
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

	@Override
	public boolean isSmoothVideo() {
		return isSmoothVideo;
	}
	@Override
	public void setSmoothVideo(boolean isSmoothVideo) {
		// open reads this flag when choosing which tracks to open, so it has to be set before
		// open.
		this.isSmoothVideo = isSmoothVideo;
	}
	
	@Override
	public boolean isSmoothAudio() {
		return isSmoothAudio;
	}
	@Override
	public void setSmoothAudio(boolean isSmoothAudio) {
		this.isSmoothAudio = isSmoothAudio;
	}
	
	@Override
	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	@Override
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession) {
		// When set, indexEntry stores file info on it; the fragment getters use the session from
		// the streamer index instead of this field.
		this.httpStreamerSession = httpStreamerSession;
	}
	
	/**
	 * True only when the reader's encryption method is 1 and a decrypt key is present. In that
	 * case tracks encrypted in the file are encrypted again with the index's key instead of
	 * passing their stored sample info through.
	 */
	private final boolean needsPlayReadyDecrypt()
	{
		MediaReaderEncInfo encInfo = getEncInfo();
		PlayReadyKeyInfo decryptKeyInfo = encInfo.getPlayReadyDecryptorKey();

		if ((encInfo.getEncMethod() == 1) && (decryptKeyInfo != null))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Spacing in milliseconds between audio fragment starts in indexEntry; keeping it close to the
	 * video key frame spacing gives audio and video fragments of similar length.
	 */
	public static final int AUDIODURATIONTARGET = 2000; // minimum length of an audio chunk in milliseconds
	private int audioChunkDuration = AUDIODURATIONTARGET;
	
}
