/*
 * Builds and parses the stream-description payload for an AAC audio track. The payload is a track
 * id followed by a nested descriptor chain that holds buffer size, bitrates and the raw AAC
 * codec-config bytes. extractAACCodecInfoFromStream takes a stream's codec-config packet, drops
 * its first two bytes and registers a new instance on the track. setAACCodecConfig decodes those
 * bytes and pushes channel count and sample rate into the audio base class. getESDSData writes the
 * fields in a fixed order and parse reads them back in that same order through
 * parseDecodeSpecificInfo, so the two layouts must change together.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio
{
	/**
	 * Written as the first four bytes of getESDSData and refilled by parse.
	 */
	private int				trackId							= 0;	// 32 bit
	private String			typ								= Base64.concat(30 - 34, "");	// 32 bit - list type
	/**
	 * Raw AAC codec-config bytes; its length plus two header bytes is what codecConfigLength adds
	 * to the payload size.
	 */
	private byte[]			codecConfig						= null;
	/**
	 * Decoded form of codecConfig; null when codecConfig is null or decoding returned null.
	 */
	private AACFrame		codecConfigInfo					= null;
	/**
	 * Filled by parse, while getESDSData writes its ESID argument in this position instead.
	 */
	private short			parsedESID						= 0;
	private byte			ESFlags							= 0;
	private byte			objectTypeIndicator				= (byte) 0x40;
	private byte			streamType						= (byte) 0x15;	// audio
	private int				bufferSize						= 0;
	private int				maxBitrate						= 0;
	private int				avgBitrate						= 0;
	private byte			profile							= (byte) 2;
    /**
     * Fixed bytes of getESDSData apart from the config block: 4 track id, 2 tag/length, 2 ESID, 1
     * flags, 2 tag/length, 1 object type, 1 stream type, 3 buffer size, 8 bitrates and 3 trailing
     * bytes, totalling 27.
     */
    static private int		baseLength						= 27;

	public AACFrame getAACCodecConfigInfo()
	{
		return codecConfigInfo;
	}


	public byte[] getAACCodecConfig()
	{
		return codecConfig;
	}

	/**
	 * Keeps the array as passed and decodes it from offset 0; only a successful decode updates
	 * channel count and sample rate, so null or undecodable input leaves the base-class audio
	 * values as they were.
	 */
	public void setAACCodecConfig(byte codecConfig[])
	{
		this.codecConfig = codecConfig;
		if (codecConfig != null)
			codecConfigInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		else
			codecConfigInfo = null;
		if (codecConfigInfo != null)
		{
			super.setAudioChannelCount(codecConfigInfo.getChannels());
			super.setAudioSampleRate(codecConfigInfo.getSampleRate());
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).debug(Base64.concat(-2 - -37, "") + codecConfigInfo.toString());
		}
	}

	/**
	 * Passes a null packet so that the stream is asked for the config in effect at audioPlayTime.
	 */
	static public void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long audioPlayTime)
	{
		extractAACCodecInfoFromStream(stream, track, audioPlayTime, null);
	}
	
	/**
	 * Packets under 4 bytes are skipped silently; otherwise the first two data bytes are dropped,
	 * e.g. a 6-byte packet yields a 4-byte config. The track gets sample type 1, and any exception
	 * is logged with the output path instead of being thrown.
	 */
	static public void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long audioPlayTime, AMFPacket audioPacket)
	{
		try
		{
			AMFPacket codecConfigPacket = audioPacket != null ? audioPacket : stream.getAudioCodecConfigPacket(audioPlayTime);
			if (codecConfigPacket != null && codecConfigPacket.getSize() >= 4)
			{
				byte data[] = codecConfigPacket.getData();
				byte codecConfig[] = new byte[data.length - 2];
				System.arraycopy(data, 2, codecConfig, 0, codecConfig.length);
				QTWriterCodecConfigAAC codecConfigAAC = new QTWriterCodecConfigAAC();
				codecConfigAAC.setAACCodecConfig(codecConfig);
				track.addCodecConfig(codecConfigAAC, true);
				track.setSampleType(1);
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(60 + 20, "") + codecConfigAAC.getAudioSampleRate() + JSON.insert("", 273 / 64) + codecConfigAAC.getAudioChannelCount());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(-98 + 106, "") + track.getContext().getOutPath() + JSON.insert("", 67 + 26), e);
		}
	}
	
	/**
	 * Length fields are single bytes, so the casts keep only the low eight bits. Example with a
	 * 2-byte config: codecConfigLength is 4, esds_size is 31, the first length byte is 25 and the
	 * second is 17.
	 */
	public byte[] getESDSData(int ESID)
	{
		int esds_size = baseLength + (codecConfigLength());
		byte esds_array[] = new byte[esds_size];

		int pos = 0;
		BufferUtils.intToByteArray(trackId, esds_array, pos, 4);
		pos += 4;
		esds_array[pos++] = (byte) 0x03;
		// Everything after the track id and these two bytes: 31 - 6 = 25 in the example.
		esds_array[pos++] = (byte) (esds_size - 6);
		BufferUtils.intToByteArray(ESID, esds_array, pos, 2);
		pos += 2;
		esds_array[pos++] = ESFlags;
		esds_array[pos++] = (byte) 0x04; // tag data type
		// 13 covers object type, stream type, buffer size and both bitrates; the config block is
		// added, and the trailing three bytes are excluded.
		esds_array[pos++] = (byte) (13 + (codecConfigLength()));
		esds_array[pos++] = objectTypeIndicator;
		esds_array[pos++] = streamType;
		BufferUtils.intToByteArray(bufferSize, esds_array, pos, 3);
		pos += 3;
		BufferUtils.intToByteArray(maxBitrate, esds_array, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(avgBitrate, esds_array, pos, 4);
		pos += 4;

		// With no config the array is exactly 27 bytes and goes straight to the trailing bytes.
		if (codecConfigLength() != 0)
		{
			esds_array[pos++] = (byte) 0x05;
			esds_array[pos++] = (byte) codecConfig.length;
			System.arraycopy(codecConfig, 0, esds_array, pos, codecConfig.length);
			pos += codecConfig.length;
		}

		// The trailing three bytes are always written; parse accepts them only as 0x06, 0x01 and
		// profile 2.
		esds_array[pos++] = (byte) 0x06;
		esds_array[pos++] = (byte) 0x01;
		esds_array[pos++] = profile;

		return esds_array;
	}

	
	// private methods
	private final int codecConfigLength()
	{
		// Counts the config block as a tag byte, a length byte and the config itself; 0 when none
		// is set.
		if (codecConfig != null)
			return codecConfig.length + 2;
		return 0;
	}

	/**
	 * Reads the layout getESDSData writes, starting after the track id, and returns the offset
	 * past it or 0 on a mismatch. Fields read before a failed check stay overwritten. dsilen and
	 * dcdLength are read but never used for positioning.
	 */
	private final int parseDecodeSpecificInfo(byte data[], int offset)
	{
		byte tag = data[offset++];
		byte dsilen = data[offset++];
		if (tag != 0x03)
			return 0;
		parsedESID = (short) BufferUtils.byteArrayToShort(data, offset);
		offset += 2;
		ESFlags = data[offset++];
		byte dcdTypeTag = data[offset++];
		byte dcdLength = data[offset++];
		objectTypeIndicator = data[offset++];
		streamType = data[offset++];
		// Accepts only the same tag, object type and stream type values this class writes by
		// default.
		if (!(dcdTypeTag == 0x04 && (objectTypeIndicator == 0x40 && streamType == 0x15)))
		{
			return 0;
		}
		bufferSize = BufferUtils.byteArrayToInt(data, offset, 3);
		offset += 3;
		maxBitrate = BufferUtils.byteArrayToInt(data, offset);
		offset += 4;
		avgBitrate = BufferUtils.byteArrayToInt(data, offset);
		offset += 4;
		byte dsiTag = data[offset++];
		byte dsiLen = data[offset++];
		if (dsiTag != 0x05)
			return 0;
		// A length byte above 127 is negative as a Java byte and is rejected here, as is any
		// length longer than the bytes left.
		if (dsiLen < 0 || dsiLen > data.length - offset)
			return 0;
		byte codecConfig[] = new byte[dsiLen];
		System.arraycopy(data, offset, codecConfig, 0, dsiLen);
		// Also updates channel count and sample rate through the decoded config.
		setAACCodecConfig(codecConfig);
		offset += dsiLen;

		byte sltag = data[offset++];
		byte slen = data[offset++];
		profile = data[offset++];
		// A profile other than 2 fails the parse even though it has already been stored.
		if (!(sltag == 0x06 && (slen == 0x01 && profile == 0x02)))
		{
			return 0;
		}
		return offset;
	}


	/**
	 * Instances match only when decoded info, raw bytes and the audio base fields all agree.
	 */
	public boolean equals(Object obj)
	{
		boolean isEqual = false;
		if (obj instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC codecConfig = (QTWriterCodecConfigAAC)obj;
			if (this.codecConfigInfo.equals(codecConfig.codecConfigInfo))
			{
				if (Arrays.equals(this.codecConfig, codecConfig.codecConfig))
				{
					isEqual = super.equals(obj);
				}
			}
		}
		return isEqual;
	}


	/**
	 * The audio base class consumes its part first, and a non-positive result is returned
	 * unchanged. Then a 4-byte size and a 4-character atom type follow; only the expected type
	 * goes on to the track id and descriptor chain, and any other type returns 0.
	 */
	public int parse(byte data[])
	{
		int offset = 0;
		offset = super.parse(data);
		if (offset <= 0)
			return offset;

		// The size value is read and discarded; only the offset advances.
		BufferUtils.byteArrayToInt(data, offset);
		offset += 4;
		String atomType = BufferUtils.byteArrayToString(data, offset, 4);
		offset += 4;

		if (atomType.equals(Base64.concat(29 * 55, "")))
		{
			trackId = BufferUtils.byteArrayToInt(data, offset);
			offset += 4;
			offset = parseDecodeSpecificInfo(data, offset);
			return offset;
		}
		
		return 0;
	}

}
