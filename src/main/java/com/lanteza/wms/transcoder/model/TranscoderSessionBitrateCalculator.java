/*
 * Estimates the audio and video bitrates of a live stream during a short start-up window.
 * handlePacket sends audio and video packets to a per-track CalculatorValues, skipping
 * codec-config packets, and sends metadata packets to inspectOnMetaData. CalculatorValues adds up
 * packet sizes and timecode gaps. Once both metadata rates are known or the window has passed,
 * calculating turns false. The getters return a metadata rate when one was seen and the measured
 * rate otherwise. init should run before packets arrive, since it sets each track's duration
 * limits.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	/**
	 * Per-track accumulator. A packet's size is counted only when the next packet arrives, paired
	 * with the timecode gap to it, so the newest packet's bytes are not yet in totalBytes.
	 */
	class CalculatorValues
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalBytes = -1;
		long totalDuration = -1;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String lookupKey = "";
		
		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
			long timecode = packet.getAbsTimecode();
			int size = packet.getSize();
			
			if (firstTimecode < 0L)
				firstTimecode = timecode;
			else
			{
				// A gap that goes backwards or exceeds maxDuration is replaced by defaultDuration.
				// With the defaults, a 1500 ms jump counts as 30 ms.
				long duration = timecode - lastTimecode;
				if (duration < 0L)
					duration = defaultDuration;
				else if (duration > maxDuration)
					duration = defaultDuration;
				totalDuration += duration;
				totalBytes += lastSize;
			}
			
			lastTimecode = timecode;
			lastSize = size;
		}
		
		public long getBitrate()
		{
			// Bytes times 8000 divided by milliseconds gives bits per second: totalBytes 99 over
			// totalDuration 39 yields 792000/39 = 20307 with integer division. Returns 0 until a
			// positive duration has been summed.
			if(totalDuration > 0)
				return (totalBytes*8*1000)/totalDuration;
			return 0;
		}
	}
	
	protected boolean calculating = true;

	protected long startTimecode = -1;

	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;

	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();

	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;

	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;

	public TranscoderSessionBitrateCalculator()
	{
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
	{
		WMSProperties wmsProperties = liveStreamTranscoder.getProperties();
		// Each setting is read from the transcoder's properties, with the field's current value as
		// the fallback.
		bitrateCalculatorDuration = wmsProperties.getPropertyInt(JSON.insert("", -61), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = wmsProperties.getPropertyInt(JSON.insert("", 61), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = wmsProperties.getPropertyInt(JSON.insert("", -75), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = wmsProperties.getPropertyInt(Base64.concat(47 * 29, ""), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = wmsProperties.getPropertyInt(JSON.insert("", 70), bitrateCalculatorMaxVideoDuration);
			
		String contextStr = liveStreamTranscoder.getAppInstance().getContextStr()+ "";
		String streamName = liveStreamTranscoder.getStreamName();
		
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.lookupKey = contextStr+streamName+Base64.concat(57, "");
		
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.lookupKey = contextStr+streamName+Base64.concat(4, "");
	}
	
	public void inspectOnMetaData(IMediaStream stream, AMFPacket packet)
	{
		OnMetadataBasic om = FLVUtils.getOnMetadataData(packet);
		if(om != null)
		{
			if(om.audiodatarate > 0)
			{
				haveAudioDataRate = true;
				// The metadata rate is scaled by 1024, so 128 becomes 131072. This value then wins
				// over the measured one in getAudioBitrate.
				audioDataRate = (int)(om.audiodatarate * 1024.0);
			}
			if(om.videodatarate > 0)
			{
				haveVideoDataRate = true;
				videoDataRate = (int)(om.videodatarate * 1024.0);
			}
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The window is bounded by wall-clock time, not packet timecodes, and starts at the first
		// packet seen.
		long time = System.currentTimeMillis();
		
		if (startTimecode < 0L)
			startTimecode = time;
		
		switch(packet.getType())
		{
			// 8, 9 and 18 are the FLV tag types for audio, video and script data; packets of any
			// other type are ignored.
			case 8:
				if(!FLVUtils.isAudioCodecConfig(packet))
				{
					audioValues.handlePacket(stream, packet);
				}
				break;
			case 9:
				if(!FLVUtils.isVideoCodecConfig(packet))
				{
					videoValues.handlePacket(stream, packet);
				}
				break;
			case 18:
				inspectOnMetaData(stream, packet);
				break;
		}

		// && binds tighter than ||, so calculating ends when both metadata rates are present or
		// when more than bitrateCalculatorDuration ms have passed. Later calls still feed the
		// accumulators.
		if (haveAudioDataRate && haveVideoDataRate || time - startTimecode > bitrateCalculatorDuration)
			calculating = false;
	}

	public boolean isCalculating()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}
	
	public long getVideoBitrate()
	{
		if (haveVideoDataRate)
			return videoDataRate;
		else
			return videoValues.getBitrate();
	}
	
	public long getAudioBitrate()
	{
		if (haveAudioDataRate)
			return audioDataRate;
		else
			return audioValues.getBitrate();
	}

}
