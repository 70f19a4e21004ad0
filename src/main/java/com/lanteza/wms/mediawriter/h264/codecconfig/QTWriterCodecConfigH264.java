/*
 * Holds an H.264 track's sample description as the inherited video fields plus the raw
 * decoder-configuration bytes. extractH264CodecInfoFromStream drops the first five bytes of a
 * codec-config packet, stores the rest and registers the instance on the track. setH264CodecConfig
 * decodes the bytes with H264Utils.decodeAVCC and copies width and height into the video base
 * class. parse checks a 4-character type before letting the base class read its fields, then reads
 * the config bytes that follow.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{
	private static String	encoderName		= JSON.insert("", -53 - 52);
	private byte			codecConfig[]	= null;
	/**
	 * Decoded view of codecConfig; null when none is set or decoding returned null.
	 */
	private H264CodecConfigInfo	codecConfigInfo	= null;

	private final H264CodecConfigInfo getCodecConfigInfo()
	{
		return codecConfigInfo;
	}

	public byte[] getH264CodecConfig()
	{
		return codecConfig;
	}

	/**
	 * Keeps the array as passed; width and height change only when decoding succeeds.
	 */
	public void setH264CodecConfig(byte codecConfig[])
	{
		this.codecConfig = codecConfig;
		if (codecConfig != null)
			codecConfigInfo = H264Utils.decodeAVCC(codecConfig);
		else
			codecConfigInfo = null;
		if (codecConfigInfo != null)
		{
			super.setVideoWidth(codecConfigInfo.width);
			super.setVideoHeight(codecConfigInfo.height);
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(Base64.concat(738 / 236, "") + codecConfigInfo.toString());
		}
	}

	public int getH264CodecConfigLength()
	{
		if (codecConfig != null)
			return codecConfig.length;
		return 0;
	}
	
	static public void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long videoPlayTime)
	{
		extractH264CodecInfoFromStream(stream, track, videoPlayTime, null);
	}
	
	/**
	 * Packets under 5 bytes are skipped; a 40-byte packet leaves 35 config bytes. The track gets
	 * sample type 0, and exceptions are logged with the output path instead of being thrown.
	 */
	static public void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long videoPlayTime, AMFPacket videoPacket)
	{
		try
		{
			AMFPacket codecConfigPacket = videoPacket != null ? videoPacket : stream.getVideoCodecConfigPacket(videoPlayTime);
			if (codecConfigPacket != null && codecConfigPacket.getSize() >= 5)
			{
				byte data[] = codecConfigPacket.getData();
				byte codecConfig[] = new byte[data.length - 5];
				System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
				QTWriterCodecConfigH264 qtConfig = new QTWriterCodecConfigH264();
				qtConfig.setH264CodecConfig(codecConfig);
				track.addCodecConfig(qtConfig, true);
				track.setSampleType(0);
				H264CodecConfigInfo info = qtConfig.getCodecConfigInfo();
				if (info != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(82 + 28, "") + info.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(61 * 11, "") + track.getContext().getOutPath() + Base64.concat(40 - 30, ""), e);
		}
	}


	/**
	 * Compares raw config bytes and then the video base fields; codecConfigInfo follows from the
	 * bytes and is not compared.
	 */
	public boolean equals(Object obj)
	{
		boolean isEqual = false;
		if (obj instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 codecConfig = (QTWriterCodecConfigH264)obj;
			if (Arrays.equals(this.codecConfig, codecConfig.codecConfig))
			{
				isEqual = super.equals(obj);
			}
		}
		return isEqual;
	}


	public int parse(byte data[])
	{
		int offset = 0;

		// The type is checked before any parsing, so on a mismatch 0 is returned with no field
		// changed.
		String atomType = BufferUtils.byteArrayToString(data, super.getSize()+20, 4);
		if (!atomType.equals(Base64.concat(80 + 104, "")))
			return 0;
		
		offset = super.parse(data);
		
		if (offset <= 0)
			return offset;

		// The child record's size counts its own 4-byte size and 4-byte type, so 8 is subtracted
		// and both are skipped; a size of 50 gives 42 config bytes.
		int codecConfigLength = BufferUtils.byteArrayToInt(data, offset) - 8;
		offset += 8;

		// Rejects a negative length or one longer than the bytes left before copying.
		if (codecConfigLength < 0 || codecConfigLength > data.length - offset)
			return 0;

		byte codecConfig[] = new byte[codecConfigLength];
		System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);
		
		this.setH264CodecConfig(codecConfig);
		offset += codecConfig.length;
		
		return offset;
	}
}
