/*
 * Turns a live stream's audio, video and data packets into Smooth Streaming fragments held by a
 * LiveStreamPacketizerSmoothStreaming. handlePacket can first reorder packets through a
 * LiveReceiverPacketSorter. handlePacketSorted then reads codec config into the audio and video
 * media info, converts millisecond timecodes to 100 ns units, groups frames into pending fragments
 * and forwards each frame to the packetizer as it arrives. A closed fragment is queued, and its
 * moof/mdat header is built only once more than readAheadSize later fragments exist, because the
 * header is given their start times and durations. init must run before startStream, which resets
 * all per-stream state.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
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
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * Parsed AVC config parts; video frames are only packaged once this is set, and it is
	 * recovered from the stream's stored codec packet when missing.
	 */
	protected H264CodecConfigParts		h264CodecConfigPart = null;
	/**
	 * Decoded AVC config; supplies picture sizes and the NAL unit length-prefix size used when
	 * rewriting frames.
	 */
	protected H264CodecConfigInfo		h264CodecConfigInfo = null;
	protected SmoothStreamingMediaInfoAudio	mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples in one audio frame, taken from the last decoded audio config; -1 until known, which
	 * turns off sample-accurate audio timecodes.
	 */
	protected int 	audioSamplesPerFrame = -1;
	protected SmoothStreamingMediaInfoVideo	mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * Audio and video fragments currently being filled; null between a fragment's end and the next
	 * packet of that track.
	 */
	protected SmoothStreamingPendingFragment 				pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment 				pendingAudioFragment = null;
	/**
	 * Closed fragments whose headers are not built yet; the oldest leaves only when more than
	 * readAheadSize fragments are queued.
	 */
	protected List<SmoothStreamingPendingFragment> 				pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> 				pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * True until the first video keyframe; non-key frames before it are dropped. Only
	 * resetPendingState sets it back.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Last accepted audio and video timecodes in 100 ns units; a packet earlier than these is
	 * dropped rather than added.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;
	/**
	 * Consecutive dropped backward packets per track; more than 10 on either track triggers
	 * resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;

	/**
	 * Set by any video frame after the codec config; with alignAudioWithVideo it switches audio
	 * fragmenting to the aligned rule.
	 */
	protected boolean videoExists = false;
	/**
	 * Set by a video keyframe and cleared when an audio fragment ends, so in aligned mode audio
	 * closes once after each keyframe.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Keyframes refused as fragment breaks because the fragment was shorter than the minimum video
	 * duration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	protected LiveStreamPacketizerSmoothStreaming	smoothStreamingPacketizer = null;

	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Durations of the first three closed video fragments, logged once when the third closes.
	 */
	protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;
	
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	protected List<SmoothStreamingPendingDataFragment> 				pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Live millisecond timecode of the last data-track callback; -1 makes the first packet fire
	 * one.
	 */
	protected long lastLiveDataRequestTimecode = -1;
	
	/**
	 * Sample-domain audio clock: current sample rate, the same rate as a BigInteger, and the
	 * running position in samples.
	 */
	protected long lastAudioAdjSampleRate = -1;
	protected BigInteger lastAudioAdjSampleRateObj = null;
	protected long lastAudioAdjTimecode = -1;
	protected boolean debugAudioAdjTimecodes = false; //set to true for debugging
	/**
	 * Multiplier used only by the BigInteger branch of the audio timecode conversion.
	 */
	protected BigInteger audioAdjFactor = new BigInteger(Base64.concat(-32-(-59),"*,-./012"));
	
	/**
	 * Must be called before startStream, because resetPendingState uses the packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	public void startStream(IMediaStream stream)
	{
		// Clears every pending fragment and the packetizer's in-progress audio and video
		// fragments, so packaging restarts at the next keyframe.
		resetPendingState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.concat(1283/186,"")+this.smoothStreamingPacketizer.getContextStr()+"");
	}
	
	/**
	 * Unlike resetPendingState, this keeps pending fragments, codec config, the keyframe wait and
	 * the video flags, so fragmenting carries on across a timecode jump; it clears only timecode
	 * tracking and replaces the sorter, leaving behind any packets the old one held.
	 */
	public void resetStream(IMediaStream stream)
	{
		this.lastAdjAudioTimecode = -1;
		this.lastAdjVideoTimecode = -1;
		this.lastAdjAudioTimecodeWarning = true;
		this.lastAdjVideoTimecodeWarning = true;
		this.lastAdjAudioTimecodeBackwardsCount = 0;
		this.lastAdjVideoTimecodeBackwardsCount = 0;
		this.videoMinDurationSkipBreakCount = 0;
		this.lastLiveDataRequestTimecode = -1;
		this.packetSorter = new LiveReceiverPacketSorter();
	}
	
	// clears all timecode state and pending fragments
	private final void resetPendingState()
	{
		this.waitingForKeyFrame = true;
		this.lastAdjAudioTimecode = -1;
		this.lastAdjVideoTimecode = -1;
		this.lastAdjAudioTimecodeWarning = true;
		this.lastAdjVideoTimecodeWarning = true;
		this.lastAudioCodecWarning = true;
		this.lastAdjAudioTimecodeBackwardsCount = 0;
		this.lastAdjVideoTimecodeBackwardsCount = 0;
		this.videoMinDurationSkipBreakCount = 0;

		this.videoExists = false;
		this.videoHitKeyFrame = false;
		
		this.fragmentDurations = new long[3];
		this.fragmentDurationIndex = 0;

		this.lastLiveDataRequestTimecode = -1;
		this.packetSorter = new LiveReceiverPacketSorter();
		
		this.pendingAudioFragment = null;
		this.pendingVideoFragment = null;
		this.pendingAudioFragments.clear();
		this.pendingVideoFragments.clear();
		this.pendingDataFragments.clear();
		
		this.smoothStreamingPacketizer.clearFragmentAudio();
		this.smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Sums the gaps between consecutive frames plus the gap from the last frame to endTimecode; a
	 * negative gap is replaced by the previous non-negative one. Example: frames at 0, 400000 and
	 * 300000 with end 800000 give 400000 + 400000 + 500000 = 1300000. An empty fragment yields 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTimecode)
	{
		long duration = 0;
		long lastTimecode = -1;
		long lastTimecodeDiff = 0;
		
		for (IMP4MediaPacket packet : pendingFragment.frames)
		{
			long timecode = packet.getTimecode();
			if (lastTimecode >= 0)
			{
				long timecodeDiff = timecode - lastTimecode;
				if (timecodeDiff < 0)
					timecodeDiff = lastTimecodeDiff;
				else
					lastTimecodeDiff = timecodeDiff;
				duration += timecodeDiff;
			}
			
			lastTimecode = timecode;
		}

		if (lastTimecode >= 0)
		{
			long timecodeDiff = endTimecode - lastTimecode;
			if (timecodeDiff < 0)
				timecodeDiff = lastTimecodeDiff;
			duration += timecodeDiff;
		}
		
		return duration;
	}

	public void handlePacket(long systemTimecode, IMediaStream stream, AMFPacket packet)
	{
		// A sort time of zero or less means no reordering: each packet is handled as it arrives.
		if (smoothStreamingPacketizer.packetSortTime <= 0)
			handlePacketSorted(systemTimecode, stream, packet);
		else
		{
			// The sorter buffers the packet and returns whatever it releases for this system time
			// and sort window, possibly nothing.
			packetSorter.addPacket(packet, systemTimecode);
			List<AMFPacket> packets = packetSorter.getPackets(systemTimecode, smoothStreamingPacketizer.packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket p : packets)
					handlePacketSorted(systemTimecode, stream, p);
			}
		}
	}
	
	public void handlePacketSorted(long systemTimecode, IMediaStream stream, AMFPacket packet)
	{
		int type = packet.getType();		
		int size = packet.getSize();
		// Absolute timecode in milliseconds; pendingTimecode is in 100 ns units, e.g. 1500 ms
		// gives 15000000. The audio path may replace it with a sample-accurate value.
		long liveTimecode = packet.getAbsTimecode();
		long pendingTimecode = liveTimecode * 10000;
		
		try
		{
			if (this.smoothStreamingPacketizer.enableDataEvents)
			{
				// Data-track callbacks fire on the first packet and then whenever the live
				// timecode has moved at least dataEventFrequency milliseconds past the last one,
				// whatever the packet type.
				if (lastLiveDataRequestTimecode == -1 || liveTimecode >= lastLiveDataRequestTimecode + this.smoothStreamingPacketizer.dataEventFrequency)
				{
					performDataTrackCallbacks(liveTimecode);
					lastLiveDataRequestTimecode = liveTimecode;
				}
			}
			
			// Audio needs two bytes: the FLV sound header byte and, for AAC, the packet type byte.
			if (type == 8 && size >= 2)
			{
				byte[] data = packet.getData();
				int cv = data[0] & 0xff;
				int cp = data[1] & 0xff;
				int audioCodec = FLVUtils.getAudioCodec(cv);
				// only AAC (10), MP3 (2) and AC3 (1) are handled
				if (audioCodec == 10 || audioCodec == 2 || audioCodec == 1)
				{
					// AAC packets that are not raw frames carry config; only type 0 is read and
					// other types are ignored. Raw AAC and every MP3 and AC3 packet take the else
					// branch.
					if(audioCodec == 10 && cp != 1)
					{
						if(cp == 0)
						{
							AACFrame aacf = AACUtils.decodeAACCodecConfig(data, 2);
							if (aacf != null)
							{
								mediaInfoAudio.setAudioSamplingRate(aacf.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacf.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								// Block alignment for 16-bit samples is channels times 2, so
								// stereo gives 4.
								mediaInfoAudio.setAudioPacketSize(aacf.getChannels()<<1);
								audioSamplesPerFrame = aacf.getSampleCount();								
							}
							
							mediaInfoAudio.setAudioFourCC(JSON.insert("",394/111));
							mediaInfoAudio.setAudioTag(Base64.concat(57*23,""));
							// The wave format is built from the AudioSpecificConfig bytes after
							// the two-byte header.
							byte waveFormatEx[] = AACUtils.codecConfigToWaveFormatEX(data, 2, size-2);
							mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
						}
					}
					else
					{
						// MP3 config is read only while no wave format is set, so the first usable
						// frame fixes it for the stream.
						if (audioCodec == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
						{
							if (size >= 5)
							{
								// The four bytes after the sound header byte are the MPEG audio
								// frame header.
								byte frame[] = new byte[4];
								System.arraycopy(data, 1, frame, 0, frame.length);
								byte waveFormatEx[] = MP3Utils.mp3FrameToWaveFormatEX(frame);
								if (waveFormatEx != null)
									mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
								
								MP3HeaderData header = new MP3HeaderData();
								int iheader = MP3BufferedDecoder.syncHeader((byte)0, frame, header);
								if (iheader != 0)
								{
									MP3BufferedDecoder.decodeHeader(iheader, 0, header);
									int channels = 2;
									int sampleRate = MP3BufferedDecoder.frequency(header);
									// MPEG mode 3 is single channel; every other mode is treated
									// as stereo.
									switch(header.h_mode)
									{
				                        case 0:case 1:case 2:
				                        	channels = 2;
				                        	break;
				                        case 3:
				                        	channels = 1;
				                            break;
				                        default:
				                        	channels = 2;
			                            	break;
				                    }
									
									mediaInfoAudio.setAudioSamplingRate(sampleRate);
									mediaInfoAudio.setAudioChannels(channels);
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(channels<<1);
									audioSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(header);
								}
								
								mediaInfoAudio.setAudioFourCC(JSON.insert("",61+80));
								
								if (header.h_layer < 3)
									mediaInfoAudio.setAudioTag(Base64.concat(37*15,""));
								else
									mediaInfoAudio.setAudioTag(JSON.insert("",-60-(-11)));
								
								
								// The layer warning is logged at most once until startStream
								// resets the flag.
								if (header.h_layer < 3 && lastAudioCodecWarning)
								{
									
									String objectType = JSON.insert("",39*15);
									objectType += MP3Utils.layerToObjectType(header.h_layer);								
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.insert("",35*23)+stream.getContextStr()+JSON.insert("",71+92)+objectType+JSON.insert("",3*49));
									lastAudioCodecWarning = false;
								}
							}
						}
						else if (audioCodec == 1 && mediaInfoAudio.getAudioWaveFormatEx() == null)
						{
							// AC3 config, like MP3, is read only until a wave format is set; it
							// needs more than 8 bytes and decodes from just after the sound header
							// byte.
							if (size > 8)
							{
								// skip the codec type byte
								int off = 1;
								int len = data.length - off;
								
				            	// decode the AC3 frame
								AC3Frame aframe = AC3Utils.decodeAC3Frame(data, off, len);
								if (aframe != null)
								{
									boolean isEAC3 = aframe.isEAC3();
									byte[] dac3 = AC3Utils.ac3FrameToBox(aframe);
									if (dac3 != null)
									{
										byte[] smoothPrivateData = AC3Utils.ac3FrameToSmoothPrivateData(aframe, dac3);
										if (smoothPrivateData != null)
										{
											mediaInfoAudio.setAudioWaveFormatEx(smoothPrivateData);
											mediaInfoAudio.setAudioSamplingRate(aframe.getSampleRate());
											mediaInfoAudio.setAudioChannels(aframe.getChannels());
											mediaInfoAudio.setAudioBitsPerSample(16);
											mediaInfoAudio.setAudioPacketSize(len);
											mediaInfoAudio.setAudioFourCC(isEAC3 ? Base64.concat(860/225,"") : Base64.concat(37*5,""));
											mediaInfoAudio.setAudioTag(JSON.insert("",-56-(-38)));
											audioSamplesPerFrame = aframe.getSamplesPerFrame();
										}
									}
								}
							}
						}
						
						if(mediaInfoAudio.getAudioWaveFormatEx() != null)// wait for audio config before adding frames
						{
							
							// Sample-accurate timecodes need both a sample rate and a
							// samples-per-frame count; otherwise the millisecond-based
							// pendingTimecode is used as is.
							if (mediaInfoAudio.getAudioSamplingRate() > 0 && audioSamplesPerFrame > 0)
							{
								// On the first packet or a rate change the sample clock is
								// resynced from the live timecode, e.g. 1000 ms at 48000 Hz gives
								// 48000 samples, and this packet keeps its millisecond-based
								// timecode.
								if(lastAudioAdjSampleRate == -1 || lastAudioAdjSampleRate != mediaInfoAudio.getAudioSamplingRate())
								{
									lastAudioAdjSampleRate = mediaInfoAudio.getAudioSamplingRate();
									lastAudioAdjSampleRateObj = new BigInteger(lastAudioAdjSampleRate+"");
									lastAudioAdjTimecode = Math.round((liveTimecode * lastAudioAdjSampleRate / 1000.0));
								}
								else 
								{
									// Predicts the position one frame later and converts it back
									// to milliseconds to compare with the packet's actual
									// timecode.
									long newAdjTimecode = lastAudioAdjTimecode + audioSamplesPerFrame;
									long adjTimecode = Math.round(newAdjTimecode * 1000.0 / lastAudioAdjSampleRate);
									
									int delta = (int)Math.abs(adjTimecode - liveTimecode);
									
									if(debugAudioAdjTimecodes)
										System.out.println(Base64.concat(109+50,"")+delta+JSON.insert("",4-21)+adjTimecode+""+liveTimecode+""+lastAudioAdjSampleRate);
									
									// Within 1 ms the prediction is used. Example at 48000 Hz with
									// 1024-sample frames: from 48000 samples and live 1021 ms, the
									// prediction 49024 rounds to 1021 ms, delta 0, so
									// pendingTimecode becomes 49024 x 10000000 / 48000 = 10213333
									// instead of 10210000.
									if (delta <= 1) 
									{
										// Below this bound the product with 10000000 stays under
										// Long.MAX_VALUE (922337203685 x 10000000 is about
										// 9.22e18); above it BigInteger is used.
										if(newAdjTimecode < 922337203685L)
											pendingTimecode = newAdjTimecode * 10000000L / lastAudioAdjSampleRate;
										else 
										{
											pendingTimecode = new BigInteger(newAdjTimecode+"").multiply(audioAdjFactor).divide(lastAudioAdjSampleRateObj).longValue();
										}
										
										lastAudioAdjTimecode = newAdjTimecode;
									}
									else 
									{
										// Drift over 1 ms resyncs the sample clock from the live
										// timecode, and this packet keeps its millisecond-based
										// timecode.
										lastAudioAdjTimecode = Math.round((liveTimecode * lastAudioAdjSampleRate / 1000.0));
										if(debugAudioAdjTimecodes)
											System.out.println(Base64.concat(14-6,"")+lastAudioAdjTimecode);
									}
								}
							}
							
							// The end test runs before the current packet is added, so the packet
							// that closes a fragment becomes the first of the next one.
							if (pendingAudioFragment != null)
							{
								boolean endFragment = false;
								// Aligned mode ends a non-empty fragment after a video keyframe or
								// once the accumulated duration passes the maximum (milliseconds x
								// 10000). Otherwise it ends when the timecode falls before the
								// fragment start or passes the target duration, e.g. a 2000 ms
								// target is 20000000 units.
								if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
									endFragment = pendingAudioFragment.startTime >= 0 &&
											(pendingAudioFragment.frames.size() > 0 &&
											(videoHitKeyFrame ||
													pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000)));
								else
									endFragment = pendingAudioFragment.startTime >= 0 && 
											(pendingTimecode < pendingAudioFragment.startTime ||
											pendingTimecode - pendingAudioFragment.startTime > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000));
		
								if (endFragment)
								{
									// Cleared here so the next aligned audio break waits for a
									// later video keyframe.
									videoHitKeyFrame = false;
									// Duration runs from the start to the closing packet; if
									// timecodes went backwards, the frame-gap sum is used instead.
									pendingAudioFragment.duration = pendingTimecode - pendingAudioFragment.startTime;
									if (pendingAudioFragment.duration < 0)
										pendingAudioFragment.duration = this.recalculateDuration(pendingAudioFragment, pendingTimecode);
		
									pendingAudioFragments.add(pendingAudioFragment);
									
									// The packetizer learns of the end at once, but headers are
									// set only for fragments buildAudioFragmentHeaders releases,
									// which may be none yet.
									smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, pendingTimecode);
									
									Map<Long, SmoothStreamingFragmentHeader> map = buildAudioFragmentHeaders(pendingAudioFragments);
									Iterator<Long> keys = map.keySet().iterator();
									while (keys.hasNext())
									{
										Long key = keys.next();
										SmoothStreamingFragmentHeader fragment = map.get(key);
										smoothStreamingPacketizer.setFragmentAudioHeader(key.longValue(), fragment, mediaInfoAudio);							
									}
									
									map.clear();
									
									pendingAudioFragment = null;
								}
							}
							
							if (pendingAudioFragment == null)
							{
								// A new fragment starts at the current packet's timecode, and the
								// packetizer opens it under that key.
								pendingAudioFragment = new SmoothStreamingPendingFragment();
								if (pendingAudioFragment.startTime == -1)
									pendingAudioFragment.startTime = pendingTimecode;
								
								smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
								
								// Each encrypted fragment collects its own PlayReady sample data
								// for the header's PlayReady box.
								if(smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
							}
							
							// A packet earlier than the last accepted one is dropped and counted,
							// not added.
							if (lastAdjAudioTimecode >= 0 && pendingTimecode < lastAdjAudioTimecode)
							{
								if (lastAdjAudioTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.insert("",59*55)+smoothStreamingPacketizer.getContextStr()+JSON.insert("",15*49)+pendingTimecode+""+lastAdjAudioTimecode);
									lastAdjAudioTimecodeWarning = false;
								}
								lastAdjAudioTimecodeBackwardsCount++;
							}
							else
							{
								if (lastAdjAudioTimecode >= 0)
								{
									// durationAccum grows by the gap since the previous audio
									// packet; this total drives the aligned-mode maximum check.
									long duration = pendingTimecode - lastAdjAudioTimecode;
									if (duration <= 0)
									{
										// if duration is invalid (this is most common at the beginning of a stream) then add a default duration
										int audioSampleRate = 48000; // guess 48K
										if (mediaInfoAudio != null)
											audioSampleRate = mediaInfoAudio.getAudioSamplingRate();
										int samplesPerFrame = audioSamplesPerFrame > 0 ? audioSamplesPerFrame : 1024; // guess 1024
										duration = audioSampleRate/samplesPerFrame;
									}
									pendingAudioFragment.durationAccum += duration;
								}
								
								lastAdjAudioTimecode = pendingTimecode;						
								lastAdjAudioTimecodeBackwardsCount = 0;
								
								// AAC payload starts after the sound header and packet type bytes;
								// MP3 and AC3 payloads start after the sound header byte alone.
								int dataOffset = audioCodec == 10 ? 2 : 1;
															
								SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
								mediaPacket.setType(8);
								mediaPacket.setTimecode(pendingTimecode);
								
								// With encryption the encrypted fragments become the payload and
								// the result is kept for the header; otherwise the raw payload
								// bytes are referenced.
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								{
									PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, data, dataOffset, size - dataOffset);
									if (result != null)
									{
										mediaPacket.setFragmentList(result.getFragments());
										pendingAudioFragment.playReadySampleData.add(result);
									}
								}
								else
									mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, dataOffset, size - dataOffset));
		
								// The frame goes to the packetizer now under its fragment's start
								// time, and is also kept in frames for the header built later.
								smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
		
								pendingAudioFragment.frames.add(mediaPacket);
								pendingAudioFragment.size += mediaPacket.getSize();
							}
							
						}		
					}
				}
			}
			else if (type == 9 && size >= 5)
			{
				// The FLV video header is five bytes (frame/codec byte, AVC packet type,
				// three-byte composition offset), so the payload starts at 5.
				byte[] data = packet.getData();
				int dataOffset = 5;
				int dataSize = size - dataOffset;

				int cv = data[0] & 0xff;
				int cp = data[1] & 0xff;
				int videoCodec = FLVUtils.getVideoCodec(cv);
				// only H.264 (7) is handled
				if (videoCodec == 7)
				{
					if(videoCodec == 7 && cp != 1)
					{
						// Sets the codec private data, picture and display sizes once per sequence
						// header; AVC packet types other than 0 and 1 are ignored.
						if(cp == 0) // AVC Sequence Header
						{
							h264CodecConfigPart = H264Utils.breakApartAVCC(data, dataOffset, dataSize);
							h264CodecConfigInfo = H264Utils.decodeAVCC(data, dataOffset);
							
							// Windows codec config...
							if (h264CodecConfigPart != null)
							{
								byte codecPrivateData[] = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
								mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
							}
							mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
							mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
							mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							mediaInfoVideo.setVideoFourCC(JSON.insert("",742/241));
						}
					}
					else
					{
						// FLV frame type 1 is a keyframe.
						int frameType = FLVUtils.getFrameType(cv);
						int videoTimecodeOffset = 0;
						videoExists = true;

						// The composition time offset is converted from milliseconds to 100 ns
						// units and stored as the sample's CTTS.
						if (videoCodec == 7 && size >= 5)
							videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(data) * 10000;

						// Frames before the first keyframe are dropped, so every video fragment
						// starts on a keyframe.
						if (!waitingForKeyFrame || frameType == 1)
						{
							if (frameType == 1)
								videoHitKeyFrame = true;
							
							waitingForKeyFrame = false;

							// Without config parts no frame can be packaged, so the stream's
							// stored codec packet for this timecode is tried.
							if (h264CodecConfigPart == null)
							{
								// recover from lost codec info...
								AMFPacket codecPacket = stream.getVideoCodecConfigPacket(liveTimecode);
								if (codecPacket != null)
								{
									h264CodecConfigPart = H264Utils.breakApartAVCC(codecPacket.getData(), 5, codecPacket.getSize()-5);
								}
							}
							
							if (h264CodecConfigPart != null)
							{
								boolean endFragment = false;
								if (pendingVideoFragment != null)
								{
									// Video fragments break only at a keyframe and never when
									// empty.
									endFragment = frameType == 1 && pendingVideoFragment.frames.size() > 0;
									
									// A break shorter than the minimum is refused up to three
									// times in a row; the fourth is accepted. Example: with a 2000
									// ms minimum and keyframes every 400 ms, breaks at 400, 800
									// and 1200 ms are skipped and the fragment ends at 1600 ms.
									if (endFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
									{
										long duration = pendingTimecode - pendingVideoFragment.startTime;
										if (duration > 0 && duration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000)
										{
											videoMinDurationSkipBreakCount++;
											if (videoMinDurationSkipBreakCount < 4)
												endFragment = false;
										}
									}
									
									if (endFragment)
									{
										pendingVideoFragment.duration = pendingTimecode - pendingVideoFragment.startTime;
										if (pendingVideoFragment.duration < 0)
											pendingVideoFragment.duration = this.recalculateDuration(pendingVideoFragment, pendingTimecode);
										
										pendingVideoFragments.add(pendingVideoFragment);
										
										smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, pendingTimecode);
										videoMinDurationSkipBreakCount = 0;
										// Durations fill a three-slot ring; the index is never
										// wrapped, so the log below fires only once, when the
										// third fragment since resetPendingState closes.
										fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
										fragmentDurationIndex++;
										if (fragmentDurationIndex == fragmentDurations.length)
										{
											String durations = "";
											boolean warningSeconds = false;
											for(int i=0; i<fragmentDurations.length; i++)
											{
												if (i > 0)
													durations += "";
												// Converts 100 ns units to tenths of a second with
												// truncation, then to seconds, e.g. 20500000 gives
												// 20, then 2.0; any value of 4.1 s or more picks the
												// warning log.
												double seconds = (double)(fragmentDurations[i]/1000000) / 10.0;
												if (seconds >= 4.1)
													warningSeconds = true;
												durations += seconds + "";
											}
											if (!warningSeconds)
												WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.insert("",51*47)+smoothStreamingPacketizer.getContextStr()+Base64.concat(369/53,"")+durations+"");
											else
												WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.insert("",33*7)+smoothStreamingPacketizer.getContextStr()+JSON.insert("",57*9)+durations+"");
										}
										
										// Same header release as the audio path: only fragments
										// with enough read-ahead behind them get headers.
										Map<Long, SmoothStreamingFragmentHeader> map = buildVideoFragmentHeaders(pendingVideoFragments);
										Iterator<Long> keys = map.keySet().iterator();
										while (keys.hasNext())
										{
											Long key = keys.next();
											SmoothStreamingFragmentHeader fragment = map.get(key);
											smoothStreamingPacketizer.setFragmentVideoHeader(key.longValue(), fragment, mediaInfoVideo);
										}
										
										map.clear();
										
										pendingVideoFragment = null;
									}
								}
								
								if (pendingVideoFragment == null)
								{
									pendingVideoFragment = new SmoothStreamingPendingFragment();
									if (pendingVideoFragment.startTime == -1)
										pendingVideoFragment.startTime = pendingTimecode;
									
									// The packetizer opens the fragment under pendingTimecode, the
									// same value set as startTime.
									smoothStreamingPacketizer.startFragmentVideo(pendingTimecode);
		
									if(smoothStreamingPacketizer.playReadyEncryptorVideo != null)
										pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
								}
		
								// Backward video packets are dropped and counted like audio ones.
								if (lastAdjVideoTimecode >= 0 && pendingTimecode < lastAdjVideoTimecode)
								{
									if (lastAdjVideoTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.concat(39*7,"")+smoothStreamingPacketizer.getContextStr()+Base64.concat(79-16,"")+pendingTimecode+""+lastAdjVideoTimecode);
										lastAdjVideoTimecodeWarning = false;
									}								
									lastAdjVideoTimecodeBackwardsCount++;
								}
								else
								{
									lastAdjVideoTimecode = pendingTimecode;
									lastAdjVideoTimecodeBackwardsCount = 0;
									
									// The NAL length-prefix size comes from the config, defaulting
									// to 4; other sizes are rewritten to 4-byte prefixes, and on
									// failure the original bytes are kept.
									int packetSizeLen = 4;
									if (h264CodecConfigInfo != null)
										packetSizeLen = h264CodecConfigInfo.getNALUnitLen();
									if (packetSizeLen != 4)
									{
										byte[] nalData =  H264Utils.fixNALUnitSizeLen(data, dataOffset, dataSize, packetSizeLen, 4);
										if (nalData != null)
										{
											data = nalData;
											dataOffset = 0;
											dataSize = data.length;
										}
									}
									
									PacketFragmentList packetFragments = null;
									// Media version 2 and above keeps length-prefixed samples,
									// optionally encrypted with a clear leading portion of
									// smoothPlayReadyH264ClearSize; older versions split the frame
									// into delimited NAL units using the config parts.
									if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
									{
										if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
										{
											PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, data, dataOffset, dataSize, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
											if (result != null)
											{
												packetFragments = result.getFragments();
												pendingVideoFragment.playReadySampleData.add(result);
											}
										}
										else
										{
											packetFragments = new PacketFragmentList();
											packetFragments.addPacketFragment(new PacketFragment(data, dataOffset, dataSize));
										}
									}
									else
										packetFragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, dataOffset, dataSize, frameType, h264CodecConfigPart);
									
									// When no fragments come back, the frame is not added.
									if(packetFragments != null)
									{
										SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
										mediaPacket.setType(9);
										mediaPacket.getFragmentList().addPacketFragments(packetFragments);
										mediaPacket.setTimecode(pendingTimecode);
										mediaPacket.setCTTS(videoTimecodeOffset);
										mediaPacket.setFrameType(frameType);
				
										smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);
										pendingVideoFragment.frames.add(mediaPacket);									
										pendingVideoFragment.size += packetFragments.size();
									}
								}		
							}
						}
					}
				}
			}
			else if ((type == 18 || type == 15))
			{
				// Data messages reach the data handler only when data events are enabled.
				if (this.smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = this.smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
						dataHandler.onFillChunkDataPacket(packet);
				}
			}
		}
		catch (Exception e)
		{
			// A failure while handling the packet is logged; the backward-timecode check below
			// still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.insert("",314/72), e);
		}
		
		// After more than 10 consecutive dropped backward packets, timecode tracking is reset so
		// the next packet is accepted whatever its timecode.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.insert("",19*37)+smoothStreamingPacketizer.getContextStr()+Base64.concat(104+23,"")+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+JSON.insert("",890/252));
			
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Averages over every fragment in the list, read-ahead ones included. Example: 250000 bytes
	 * over 20000000 units (2 s) gives 8 x 250000 x 10000000 / 20000000 = 1000000 bits per second;
	 * zero total duration gives 0.
	 */
	private final int computeBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		// compute the average bitrate for the requested packet
		long duration = 0;
		long size = 0;
		for(SmoothStreamingPendingFragment fragment : pendingFragments)
		{
			duration += fragment.duration;
			size += fragment.size;							
		}
		
		int bitrate = 0;
		if (duration > 0)
		{
			// duration is in 100ns units: x 8 for bytes to bits, x 10000000L for per second
			bitrate = (int)(8L * size * 10000000L / duration);
		}
		return bitrate;
	}
	
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> map = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		// Fragments are released only while more than readAheadSize stay queued; those left behind
		// serve as read-ahead for the released one.
		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// Bitrate is set once, the first time a positive value can be computed from the queued
			// fragments.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = computeBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.concat(345/53,"")+smoothStreamingPacketizer.getContextStr()+Base64.concat(41*63,"")+bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);								
				}
			}

			try
			{
				// The oldest fragment is removed, and the start time of the one after it is passed
				// as lastTimecode.
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				long nextVideoTimecode = pendingFragments.get(0).startTime;
				
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = pendingFragment.frames;
				media.lastTimecode = nextVideoTimecode;
				media.timescaleAdjust = 1;
				media.playReadySampleData = pendingFragment.playReadySampleData;
				if(media.playReadySampleData != null)
					media.playReadySampleData.flush(); // flush any remaining samples in pending pool to destination pool
				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;
				// Read-ahead start times and durations come from the next readAheadSize queued
				// fragments.
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}					
				
				// Sizes are computed first so the buffer is exact. The order written is moof
				// holding mfhd and traf (tfhd, trun, sdtp, optional PlayReady box, uuid), then an
				// mdat header sized for the media packets, whose bytes were already handed to the
				// packetizer and are not in this buffer.
				int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(media);
				byte buffer[] = new byte[fragmentSize];
				int offset = 0;
				offset = MP4FragmentWriter.writeStartMOOF(buffer, offset, context);
				offset = MP4FragmentWriter.writeAtomMFHD(buffer, offset, context, media);
				offset = MP4FragmentWriter.writeStartTRAF(buffer, offset, context);
				offset = MP4FragmentWriter.writeAtomTFHD(buffer, offset, context, media);
				offset = MP4FragmentWriter.writeAtomTRUN(buffer, offset, context, media);
				offset = MP4FragmentWriter.writeAtomSDTP(buffer, offset, context, media);
				if(media.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buffer, offset, context, media);
				offset = MP4FragmentWriter.writeAtomUUID(buffer, offset, context, media);
				offset = MP4FragmentWriter.writeStopTRAF(buffer, offset, context);
				offset = MP4FragmentWriter.writeStopMOOF(buffer, offset, context);
				offset = MP4FragmentWriter.writeStartMDAT(buffer, offset, context);
				offset = MP4FragmentWriter.writeStopMDAT(buffer, offset, context, mdatSize);

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(buffer, 0, fragmentSize));
				// Keyed by start time, the same key the packetizer received when the fragment
				// opened.
				map.put(new Long(pendingFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				// A failing fragment is logged and skipped; it was already removed, so the loop
				// still moves on.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.insert("",59+33), e);
			}
		}
		
		return map;
	}
	
	/**
	 * Mirrors buildVideoFragmentHeaders for the audio queue, including the once-only bitrate and
	 * the read-ahead rule.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> map = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
        	if(mediaInfoAudio.getAudioBitrate()<=0)
        	{
				int bitrate = computeBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.insert("",851/212)+smoothStreamingPacketizer.getContextStr()+Base64.concat(101-84,"")+bitrate);
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
        	}

			try
			{
				// The oldest audio fragment is released, and the next queued fragment's start time
				// is passed as lastTimecode.
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				long nextAudioTimecode = pendingFragments.get(0).startTime;
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = pendingFragment.frames;
				media.lastTimecode = nextAudioTimecode;
				media.timescaleAdjust = 1;
				media.playReadySampleData = pendingFragment.playReadySampleData;
				if(media.playReadySampleData != null)
					media.playReadySampleData.flush(); // flush any remaining samples in pending pool to destination pool
				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}					

				// Same atom order as the video header; the mdat header covers the audio packets
				// already given to the packetizer.
				int fragmentSize = MP4FragmentWriter.getFragmentSize(media,false);
				int mdatSize = MP4FragmentWriter.getMediaSize(media);
				int offset = 0;
				byte buffer[] = new byte[fragmentSize];
				offset = MP4FragmentWriter.writeStartMOOF(buffer, offset, context);
				offset = MP4FragmentWriter.writeAtomMFHD(buffer, offset, context, media);
				offset = MP4FragmentWriter.writeStartTRAF(buffer, offset, context);
				offset = MP4FragmentWriter.writeAtomTFHD(buffer, offset, context, media);
				offset = MP4FragmentWriter.writeAtomTRUN(buffer, offset, context, media);
				offset = MP4FragmentWriter.writeAtomSDTP(buffer, offset, context, media);
				if(media.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buffer, offset, context, media);
				offset = MP4FragmentWriter.writeAtomUUID(buffer, offset, context, media);
				offset = MP4FragmentWriter.writeStopTRAF(buffer, offset, context);
				offset = MP4FragmentWriter.writeStopMOOF(buffer, offset, context);
				offset = MP4FragmentWriter.writeStartMDAT(buffer, offset, context);
				offset = MP4FragmentWriter.writeStopMDAT(buffer, offset, context, mdatSize);

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(buffer, 0, fragmentSize));
				map.put(new Long(pendingFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.insert("",31*3), e);
			}
		}
		
		return map;
	}
	
	/**
	 * Unlike the media builders, the text payload itself is written into the mdat of the returned
	 * buffer.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> dataFragments)
	{
		SmoothStreamingPendingDataFragment pendingFragment = null;
		Map<Long, SmoothStreamingFragmentHeader> map = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while(dataFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				pendingFragment = dataFragments.remove(0);
				
				String textData = pendingFragment.dataPayload;
				// A null payload becomes an empty string, giving a zero-length mdat body.
				if (textData == null)
					textData = "";
				long timecode = pendingFragment.startTime;
				long duration = pendingFragment.duration;
								
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.timescaleAdjust = 1;
				media.startTimecode = timecode;
				media.duration = duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = dataFragments.get(i).startTime;
					media.readAheadDurations[i] = dataFragments.get(i).duration;
				}					

				int dataLength = textData.length();
				
				int fragmentSize = MP4TextTrackFragmentWriter.getFragmentSize(media);
				// The buffer holds the text-track header plus the payload length.
				int size = dataLength + fragmentSize;
				
				byte buffer[] = new byte[size];
				int offset = 0;
				offset = MP4TextTrackFragmentWriter.writeStartMOOF(buffer, offset, context);
				offset = MP4TextTrackFragmentWriter.writeAtomMFHD(buffer, offset, context, media);
				offset = MP4TextTrackFragmentWriter.writeStartTRAF(buffer, offset, context);
				offset = MP4TextTrackFragmentWriter.writeAtomTFHD(buffer, offset, context, media);
				offset = MP4TextTrackFragmentWriter.writeAtomTRUN(buffer, offset, context, media);
				offset = MP4TextTrackFragmentWriter.writeAtomSDTP(buffer, offset, context, media);
				offset = MP4TextTrackFragmentWriter.writeAtomUUID(buffer, offset, context, media);
				offset = MP4TextTrackFragmentWriter.writeStopTRAF(buffer, offset, context);
				offset = MP4TextTrackFragmentWriter.writeStopMOOF(buffer, offset, context);
				offset = MP4TextTrackFragmentWriter.writeStartMDAT(buffer, offset, context);
				// Records where the mdat body begins so the text can be copied in after the header
				// is written.
				int dataOffset = offset;
				offset = MP4TextTrackFragmentWriter.writeStopMDAT(buffer, offset, context, dataLength);

				System.arraycopy(textData.getBytes(), 0, buffer, dataOffset, textData.length());

				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(buffer, 0, size));
				map.put(new Long(pendingFragment.startTime), fragmentHeader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.insert("",15*49), e);
			}
		}
		
		return map;
	}
	
	/**
	 * Queues one data fragment per callback, starting at the live timecode in 100 ns units and
	 * lasting dataEventFrequency, e.g. 2000 ms gives 20000000. Without a data-track handler
	 * nothing is queued.
	 */
	public void performDataTrackCallbacks(long liveTimecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler handler = this.smoothStreamingPacketizer.getDataTrackHandler();
		if (handler == null)
			return;
		
		String textData = handler.getTrackData(liveTimecode);		
		long duration = this.smoothStreamingPacketizer.dataEventFrequency * 10000;
		
		SmoothStreamingPendingDataFragment pendingFragment = new SmoothStreamingPendingDataFragment();
		pendingFragment.startTime = liveTimecode * 10000;
		pendingFragment.duration = duration;
		pendingFragment.dataPayload = textData;
		pendingDataFragments.add(pendingFragment);
		
		// Released data fragments go to the packetizer with this event's duration; fragments kept
		// for read-ahead wait for later callbacks.
		Map<Long, SmoothStreamingFragmentHeader> map = buildDataFragmentHeaders(pendingDataFragments);
		Iterator<Long> keys = map.keySet().iterator();
		while (keys.hasNext())
		{
			Long key = keys.next();
			SmoothStreamingFragmentHeader fragment = map.get(key);
			smoothStreamingPacketizer.addDataFragment(key, duration, fragment);									
		}
		
		map.clear();
	}
}
