/*
 * Sets up a Speex track config. A frame accepted by SpeexUtils.validatePacket marks the track as
 * one channel at 16000 Hz, and nothing else is read from the frame.
 * extractSpeexCodecInfoFromPacket drops the packet's first byte, validates the rest and adds the
 * config to the track with sample type 5 even when validation failed.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio
{
	/**
	 * The values are fixed rather than read from the frame; an invalid frame leaves the base
	 * defaults, and exceptions are logged, not thrown.
	 */
	public void extractAudioDataFromSpeexFrame(byte dataFrame[])
	{
		try
		{
			boolean isValidFrame = SpeexUtils.validatePacket(dataFrame, 0, dataFrame.length);
			if (isValidFrame)
			{
				super.setAudioChannelCount(1);
				super.setAudioSampleRate(16000);
				
				WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).debug(JSON.insert("", 27 * 7) + this.getAudioChannelCount() + JSON.insert("", 586 / 90) + this.getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).error(JSON.insert("", 125 / 36), e);
		}
	}
	
	/**
	 * An empty or null packet throws while copying and is only logged, so the track gets no
	 * config.
	 */
	static public void extractSpeexCodecInfoFromPacket(byte dataPacket[], QTWriterContextTrack track)
	{
		try
		{
			byte dataFrame[] = new byte[dataPacket.length-1];
			System.arraycopy(dataPacket, 1, dataFrame, 0, dataFrame.length);
			
			QTWriterCodecConfigSpeex config = new QTWriterCodecConfigSpeex();
			config.extractAudioDataFromSpeexFrame(dataFrame);
			
			track.addCodecConfig(config, true);
			track.setSampleType(5);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(-49 - -53, "") + config.getAudioSampleRate() + Base64.concat(8 + 114, "") + config.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(23 - 2, "") + track.getContext().getOutPath() + Base64.concat(233 / 51, ""), e);
		}
	}
	
}
