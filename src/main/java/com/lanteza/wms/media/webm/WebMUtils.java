/*
 * Builds WebM header bytes and single track entries from codec information, and turns codec
 * configuration packets into MediaCodecInfo objects. A packet goes from getWebMHeader to
 * webmTrackToAudioCodecConfig or webmTrackToVideoCodecConfig. These drop a fixed packet prefix and
 * run WebMReaderParser over the rest, and a listener copies the reported track values into the
 * codec object. The MediaCodecInfo overload of getWebMHeader then writes nested elements through
 * WebMWriterUtils into a WebMWriterOutputStream. The two ToWebMTrack methods write one track entry
 * each in the same way. Errors are logged, never thrown.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	/**
	 * Create a WebM header based on the IMediaStream information and the codec configuration packets
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioCodecConfig, int audioTrackNumber, AMFPacket videoCodecConfig, int videoTrackNumber)
	{
		// A null packet leaves these null, so channels, sample rate and width stay zero and the
		// matching track is left out below.
		MediaCodecInfoAudio audioCodec = null;
		MediaCodecInfoVideo videoCodec = null;
		
		if (audioCodecConfig != null)
		{
			audioCodec = WebMUtils.webmTrackToAudioCodecConfig(audioCodecConfig);
		}
		
		if (videoCodecConfig != null)
		{
			videoCodec = WebMUtils.webmTrackToVideoCodecConfig(videoCodecConfig);
		}
		
		return WebMUtils.getWebMHeader(stream, audioCodec, audioTrackNumber, videoCodec, videoTrackNumber);
	}
	
	/**
	 * Create a WebM header based on the IMediaStream information and the codec information
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodec, int audioTrackNumber, MediaCodecInfoVideo videoCodec, int videoTrackNumber)
	{
		byte[] metaData = null;
		
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();
		
		int videoDisplayWidth = 0;
		int videoDisplayHeight = 0;
		double videoFrameRate = 0.000;
		int channels = 0;
		int sampleRate = 0;
		// Fixed at 16, so the bitDepth test on the audio track always passes.
		int bitDepth = 16;
		
		byte[] audioCodecConfig = null;
		
		if (audioCodec != null)
		{
			channels = audioCodec.getAudioChannels();
			sampleRate = audioCodec.getAudioSampleFrequency();
			audioCodecConfig = audioCodec.getCodecConfig();
		}
		
		if (videoCodec != null)
		{
			videoDisplayWidth = videoCodec.getDisplayWidth();
			videoDisplayHeight = videoCodec.getDisplayHeight();
			videoFrameRate = videoCodec.getFrameRate();
		}
		
		try
		{
			WebMWriterOutputStream os = new WebMWriterOutputStream(8192);
			
			// EBML header
			
			WebMWriterGroupItem ebmlHeaderGroup = WebMWriterUtils.pushGroupStart(os, 440786851L);
			WebMWriterUtils.writeString(os, 17026L, Base64.concat(184,""));
			WebMWriterUtils.writeUnsignedInt(os, 17031L, 2);
			WebMWriterUtils.writeUnsignedInt(os, 17029L, 2);
			// Each popGroupStart gets the item its pushGroupStart returned, and inner groups are
			// closed before outer ones.
			WebMWriterUtils.popGroupStart(os, ebmlHeaderGroup);
			
			// Segment, written with unknown size
			WebMWriterUtils.writeGroupStart(os, 408125543L, 72057594037927935L);
			
			// Segment Info
			
			WebMWriterGroupItem segmentInfoGroup = WebMWriterUtils.pushGroupStart(os, 357149030L);
			WebMWriterUtils.writeBytes(os, 29604L, WebMWriterUtils.generateUUID(16));
			WebMWriterUtils.writeUnsignedInt(os, 2807729L, 1000000);
			WebMWriterUtils.writeString(os, 19840L, Base64.concat(230,""));
			WebMWriterUtils.writeString(os, 22337L, Base64.concat(51,""));
			// Current time in milliseconds, so two headers built for the same stream differ here.
			WebMWriterUtils.writeUnsignedLong(os, 17505L, new Date().getTime());
			WebMWriterUtils.writeDouble(os, 17545L, 100000000000.0);
			WebMWriterUtils.popGroupStart(os, segmentInfoGroup);
			
			// Opened and closed around both optional tracks, so this group is written even when
			// both are skipped.
			WebMWriterGroupItem tracksGroup = WebMWriterUtils.pushGroupStart(os, 374648427L);
			
			// Audio Track
			if (audioCodecId == 9 && channels > 0 && sampleRate > 0 && bitDepth > 0)
			{
				WebMWriterGroupItem trackGroup = WebMWriterUtils.pushGroupStart(os, 174L);
				
				WebMWriterUtils.writeUnsignedInt(os, 215L, audioTrackNumber);
				// The same element takes 2 for audio tracks and 1 for video tracks.
				WebMWriterUtils.writeUnsignedInt(os, 131L, 2);
				WebMWriterUtils.writeBytes(os, 29637L, WebMWriterUtils.generateUUID());
				
				WebMWriterGroupItem audioGroup = WebMWriterUtils.pushGroupStart(os, 225L);
				WebMWriterUtils.writeUnsignedInt(os, 159L, channels);
				// The integer rate is written as a double: 44100 becomes 44100.0.
				WebMWriterUtils.writeDouble(os, 181L, sampleRate);
				WebMWriterUtils.popGroupStart(os, audioGroup);
				WebMWriterUtils.writeString(os, 134L, Base64.concat(147,""));
				if (audioCodecConfig != null)
				{
					WebMWriterUtils.writeBytes(os, 25506L, audioCodecConfig);
				}
				WebMWriterUtils.writeString(os, 21358L, JSON.insert("", 61));
				
				WebMWriterUtils.popGroupStart(os, trackGroup);
			}
			
			// Video Track
			if (videoCodecId == 8 && videoDisplayWidth > 0 && videoDisplayHeight > 0)
			{
				WebMWriterGroupItem trackGroup = WebMWriterUtils.pushGroupStart(os, 174L);
				
				WebMWriterUtils.writeUnsignedInt(os, 215L, videoTrackNumber);
				WebMWriterUtils.writeUnsignedInt(os, 131L, 1);
				WebMWriterUtils.writeBytes(os, 29637L, WebMWriterUtils.generateUUID());
				
				// default duration of a single frame in nanoseconds
				if (videoFrameRate > 0.00)
					WebMWriterUtils.writeUnsignedLong(os, 2352003L, 1000000000000L/(long)(videoFrameRate*1000.0));
			
				WebMWriterGroupItem videoGroup = WebMWriterUtils.pushGroupStart(os, 224L);
				// Both pairs of size elements get the same display width and height.
				WebMWriterUtils.writeUnsignedInt(os, 176L, videoDisplayWidth);
				WebMWriterUtils.writeUnsignedInt(os, 186L, videoDisplayHeight);
				WebMWriterUtils.writeUnsignedInt(os, 21680L, videoDisplayWidth);
				WebMWriterUtils.writeUnsignedInt(os, 21690L, videoDisplayHeight);
				WebMWriterUtils.popGroupStart(os, videoGroup);
				WebMWriterUtils.writeString(os, 134L, Base64.concat(855,""));
				WebMWriterUtils.writeString(os, 21358L, Base64.concat(-65,""));
				
				WebMWriterUtils.popGroupStart(os, trackGroup);
				
			}
			WebMWriterUtils.popGroupStart(os, tracksGroup);
			
			// Set only when every write succeeded; otherwise the method returns null.
			metaData = os.getBuffer(true);
		}
		catch(Exception e)
		{
			// Only the stream's context string is logged, and null is returned.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.concat(-39,"")+stream.getContextStr()+"");
		}
		
		return metaData;
	}
	
	
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket videoCodecConfig)
	{
		MediaCodecInfoVideo videoCodec = null;
		// Skip FLV packet header
		int packetOffset = 5;
		byte[] pktBytes = videoCodecConfig.getData();
		
		// Packets of 5 bytes or fewer give null, which getWebMHeader treats as no video codec.
		if (pktBytes.length > packetOffset) 
		{
			videoCodec = webmTrackToVideoCodecConfig(pktBytes, packetOffset, pktBytes.length-packetOffset);
		}

		return videoCodec;
	}
	
	
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket audioCodecConfig)
	{
		MediaCodecInfoAudio audioCodec = null;
		// Skip FLV packet header
		int packetOffset = 2;
		byte[] pktBytes = audioCodecConfig.getData();
		
		// Packets of 2 bytes or fewer give null.
		if (pktBytes.length > packetOffset) 
		{
			audioCodec = webmTrackToAudioCodecConfig(pktBytes, packetOffset, pktBytes.length-packetOffset);
		}

		return audioCodec;
	}

	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] buffer, int offset, int length)
	{
		// Always returns a non-null object with codec id 8; values the parser never reports keep
		// their defaults.
		MediaCodecInfoVideo videoCodec = new MediaCodecInfoVideo();
		
		videoCodec.setCodecId(8);
		
		try
		{
			WebMRandomAccessReaderBuffer videoRAB = new WebMRandomAccessReaderBuffer(buffer,offset,offset+length);
			WebMReaderContext readerContext = new WebMReaderContext();
			// The anonymous listener cannot have a constructor, so init stores the target object
			// and returns this, which lets it be passed inline.
			readerContext.setParserListener(new WebMReaderParserNotifyBase()
			{
				private MediaCodecInfoVideo videoInfo;
				
				public WebMReaderParserNotifyBase init(MediaCodecInfoVideo videoInfo)
				{
					this.videoInfo = videoInfo;
					return this;
				}
				public void onTrackVideo(long interlaceFlag, long stereoMode, long pixelWidth, long pixelHeight, long[] displayValues, double frameRate, boolean colour) 
				{
					// Display size is copied from the pixel size, which is what getWebMHeader and
					// videoCodecConfigToWebMTrack later write.
					videoInfo.setVideoWidth((int)pixelWidth);
					videoInfo.setVideoHeight((int)pixelHeight);
					videoInfo.setDisplayWidth((int)pixelWidth);
					videoInfo.setDisplayHeight((int)pixelHeight);
					if (frameRate > 0)
						videoInfo.setFrameRate(frameRate);
				}
				public void onTrack(long trackUID, long trackOffset, byte[] trackTimecodeScale,long trackDefaultDuration,String trackName, String trackLanguage, byte[] trackCodecPrivate)
				{
					// Derives a rate from the default frame duration only when no positive rate
					// has been set.
					if (videoInfo.getFrameRate() <= 0 && trackDefaultDuration > 0)
					{
						// The long division runs first: 1e12 / 33,366,700 = 29970, then / 1000.0
						// gives 29.97, the reverse of getWebMHeader's calculation.
						double frameRate = 1000000000000L / trackDefaultDuration / 1000.0;
						videoInfo.setFrameRate(frameRate);
					}
				}
			}.init(videoCodec));
			WebMReaderParser.parseTracks(videoRAB, readerContext, length-offset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.concat(93,"")+e.toString());
		}
		
		return videoCodec;
	}
	
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] buffer, int offset, int length)
	{
		// Always returns a non-null object with codec id 9, even when parsing fails.
		MediaCodecInfoAudio audioCodec = new MediaCodecInfoAudio();
		audioCodec.setCodecId(9);
		try
		{
			WebMRandomAccessReaderBuffer videoRAB = new WebMRandomAccessReaderBuffer(buffer,offset,offset+length);
			WebMReaderContext readerContext = new WebMReaderContext();
			readerContext.setParserListener(new WebMReaderParserNotifyBase()
			{
				private MediaCodecInfoAudio audioInfo;
				
				public WebMReaderParserNotifyBase init(MediaCodecInfoAudio audioInfo)
				{
					this.audioInfo = audioInfo;
					return this;
				}
				public void onTrack(long trackUID, long trackOffset, byte[] trackTimecodeScale,long trackDefaultDuration,String trackName, String trackLanguage, byte[] trackCodecPrivate)
				{
					// This becomes the codec config that getWebMHeader and
					// audioCodecConfigToWebMTrack write back under id 25506.
					if (trackCodecPrivate != null)
						audioInfo.setCodecConfig(trackCodecPrivate);
				}
				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long tagBitDepth) 
				{
					// Non-positive values are ignored; a fractional rate is truncated, so 22050.5
					// becomes 22050.
					if (samplingFrequency > 0)
						audioInfo.setAudioSampleFrequency((int)samplingFrequency);
					if (channels > 0)
						audioInfo.setAudioChannels((int)channels);
				}
			}.init(audioCodec));
			WebMReaderParser.parseTracks(videoRAB, readerContext, length-offset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.concat(56,"")+e.toString());
		}
		
		return audioCodec;
	}
	

	/**
	 * Converts a MediaCodecInfoVideo to WebM video track binary information
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecConfig, int trackNumber, int writePosition)
	{
		// Only display dimensions are used, and they fill both pairs of size elements.
		int videoWidth = videoCodecConfig.getDisplayWidth();
		int videoHeight = videoCodecConfig.getDisplayHeight();
		double videoFrameRate = videoCodecConfig.getFrameRate();

		WebMWriterOutputStream os = new WebMWriterOutputStream(200);
		// A positive writePosition moves the stream's position before the first element; zero or
		// less leaves it unchanged.
		if (writePosition > 0)
			os.setPosition(writePosition);
		
		try
		{
			WebMWriterGroupItem trackGroup = WebMWriterUtils.pushGroupStart(os, 174L);
			
			WebMWriterUtils.writeUnsignedInt(os, 215L, trackNumber);
			WebMWriterUtils.writeUnsignedInt(os, 131L, 1);
			WebMWriterUtils.writeBytes(os, 29637L, WebMWriterUtils.generateUUID());
			
			// default duration of a single frame in nanoseconds
			if (videoFrameRate > 0.00)
				WebMWriterUtils.writeUnsignedLong(os, 2352003L, (int) (1000000000000L/(long)(videoFrameRate*1000.0)));
		
			WebMWriterGroupItem videoGroup = WebMWriterUtils.pushGroupStart(os, 224L);
			WebMWriterUtils.writeUnsignedInt(os, 176L, videoWidth);
			WebMWriterUtils.writeUnsignedInt(os, 186L, videoHeight);
			WebMWriterUtils.writeUnsignedInt(os, 21680L, videoWidth);
			WebMWriterUtils.writeUnsignedInt(os, 21690L, videoHeight);
			// Unlike getWebMHeader, the positive frame rate is also written inside the video
			// group.
			if (videoFrameRate > 0.00)
				WebMWriterUtils.writeDouble(os, 2327523L, videoFrameRate);
			WebMWriterUtils.popGroupStart(os, videoGroup);
			WebMWriterUtils.writeString(os, 134L, JSON.insert("", 3));
			WebMWriterUtils.writeString(os, 21358L, JSON.insert("", 110));
			
			WebMWriterUtils.popGroupStart(os, trackGroup);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.concat(663,"")+e.toString());
		}
		
		// The buffer is returned even after a logged failure, because this return sits outside the
		// try.
		return os.getBuffer(true);
	}
	
	/**
	 * Converts a MediaCodecInfoAudio to WebM audio track binary information
	 */
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecConfig, int trackNumber, int writePosition)
	{
		int audioChannels = audioCodecConfig.getAudioChannels();
		int sampleRate = audioCodecConfig.getAudioSampleFrequency();
		int bitDepth = 16;
		byte[] audioCodecConfigBytes = audioCodecConfig.getCodecConfig();
		
		// Room for the codec config is added to the base size: a 19-byte config gives 219.
		int osSize = 200;
		if (audioCodecConfigBytes != null)
			osSize += audioCodecConfigBytes.length;
		
		WebMWriterOutputStream os = new WebMWriterOutputStream(osSize);
		if (writePosition > 0)
			os.setPosition(writePosition);
		
		try
		{
			WebMWriterGroupItem trackGroup = WebMWriterUtils.pushGroupStart(os, 174L);
			
			WebMWriterUtils.writeUnsignedInt(os, 215L, trackNumber);
			WebMWriterUtils.writeUnsignedInt(os, 131L, 2);
			WebMWriterUtils.writeBytes(os, 29637L, WebMWriterUtils.generateUUID());
			
			WebMWriterGroupItem audioGroup = WebMWriterUtils.pushGroupStart(os, 225L);
			WebMWriterUtils.writeUnsignedInt(os, 159L, audioChannels);
			WebMWriterUtils.writeDouble(os, 181L, sampleRate);
			// Always 16 here; getWebMHeader's audio track has no such element.
			WebMWriterUtils.writeUnsignedInt(os, 25188L, bitDepth);
			WebMWriterUtils.popGroupStart(os, audioGroup);
			WebMWriterUtils.writeString(os, 134L, Base64.concat(4,""));
			
			if (audioCodecConfigBytes != null)
				WebMWriterUtils.writeBytes(os, 25506L, audioCodecConfigBytes);
			
			WebMWriterUtils.writeString(os, 21358L, Base64.concat(-87,""));
			
			WebMWriterUtils.popGroupStart(os, trackGroup);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.concat(61,"")+e.toString());
		}
		
		
		return os.getBuffer(true);
	}
	
}
