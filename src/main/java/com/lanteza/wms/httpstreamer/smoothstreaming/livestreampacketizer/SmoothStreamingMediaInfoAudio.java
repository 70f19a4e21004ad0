/*
 * Describes one Smooth Streaming audio track: bitrate, track duration, sampling rate, channels,
 * bits per sample, packet size, tag, FourCC and the WaveFormatEx codec bytes. serialize writes a
 * version byte of 1 and then the fields in a fixed order with DataOutputStream. deserialize reads
 * them back in the same order with DataInputStream and skips the version byte without checking it.
 * Both methods catch and log failures instead of throwing, so callers get partial or null results.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	/**
	 * -1 means not yet set; getters return the values as stored.
	 */
	private int audioBitrate = -1;
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	/**
	 * Defaults of 16 bits per sample and a packet size of 4 remain unless a setter or deserialize
	 * replaces them.
	 */
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = JSON.insert("", 49 * 51);
	private String audioFourCC = JSON.insert("", 623 / 117);
	
	public SmoothStreamingMediaInfoAudio()
	{
		
	}
	
	/**
	 * Field order must match serialize exactly; a failure part way through returns an object
	 * holding the fields read so far, with defaults for the rest.
	 */
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] buffer, int offset, int len)
	{
		SmoothStreamingMediaInfoAudio mediaInfo = new SmoothStreamingMediaInfoAudio();
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer,offset,len);
			DataInputStream dis = new DataInputStream(bais);
			
			dis.readByte(); // version

			mediaInfo.audioBitrate = dis.readInt();
			mediaInfo.audioTrackDuration = dis.readLong();
			mediaInfo.audioSamplingRate = dis.readInt();
			mediaInfo.audioChannels = dis.readInt();
			mediaInfo.audioBitsPerSample = dis.readInt();
			mediaInfo.audioPacketSize = dis.readInt();
			mediaInfo.audioTag = dis.readUTF();
			mediaInfo.audioFourCC = dis.readUTF();

			// A signed 16-bit length prefix; zero or a negative value leaves audioWaveFormatEx
			// null.
			short wfeLen = dis.readShort();
			if (wfeLen > 0)
			{
				mediaInfo.audioWaveFormatEx = new byte[wfeLen];
				dis.read(mediaInfo.audioWaveFormatEx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.concat(23 * 51,""),e);
		}
		
		return mediaInfo;
	}
	
	/**
	 * Returns null if writing fails, because buffer is only assigned after every write succeeds.
	 */
	public byte[] serialize()
	{
		byte[] buffer = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeByte(1);
			dos.writeInt(audioBitrate);
			dos.writeLong(audioTrackDuration);
			dos.writeInt(audioSamplingRate);
			dos.writeInt(audioChannels);
			dos.writeInt(audioBitsPerSample);
			dos.writeInt(audioPacketSize);
			// writeUTF throws on null, so a null tag or FourCC is written as an empty string;
			// after a round trip, null comes back as "".
			dos.writeUTF(audioTag==null?"":audioTag);
			dos.writeUTF(audioFourCC==null?"":audioFourCC);
			// A null WaveFormatEx is written as length 0, and deserialize turns that back into
			// null.
			if(audioWaveFormatEx != null)
			{
				dos.writeShort((short)audioWaveFormatEx.length);
				dos.write(audioWaveFormatEx);
			}
			else
				dos.writeShort(0);
			
			buffer = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.insert("", 53 * 37),e);
			
		}
		return buffer;
	}

	public int getAudioBitrate()
	{
		return this.audioBitrate;
	}
	public void setAudioBitrate(int val)
	{
		this.audioBitrate = val;
	}

	public String getAudioFourCC()
	{
		return this.audioFourCC;
	}
	public void setAudioFourCC(String val)
	{
		this.audioFourCC = val;
	}

	public long getAudioTrackDuration()
	{
		return this.audioTrackDuration;
	}
	public void setAudioTrackDuration(long val)
	{
		this.audioTrackDuration = val;
	}
	
	public byte[] getAudioWaveFormatEx()
	{
		return this.audioWaveFormatEx;
	}
	public void setAudioWaveFormatEx(byte val[])
	{
		this.audioWaveFormatEx = val;
	}
	

	public int getAudioSamplingRate()
	{
		return this.audioSamplingRate;
	}
	public void setAudioSamplingRate(int val)
	{
		this.audioSamplingRate = val;
	}
	
	public int getAudioChannels()
	{
		return this.audioChannels;
	}
	public void setAudioChannels(int val)
	{
		this.audioChannels = val;
	}

	public int getAudioBitsPerSample()
	{
		return this.audioBitsPerSample;
	}
	public void setAudioBitsPerSample(int val)
	{
		this.audioBitsPerSample = val;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}
	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}
	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
		
	@Override
	public String toString()
	{
		// Builds one labelled line of every field; WaveFormatEx appears as hex from BufferUtils,
		// or as a fixed placeholder when null.
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.insert("", 31 - -46));
		sb.append(Base64.concat(-26 - 2,"")+audioBitrate+JSON.insert("", 522 / 78));
		sb.append(Base64.concat(57 * 17,"")+audioTrackDuration+Base64.concat(51 * 51,""));
		sb.append(Base64.concat(40 - 31,"")+(audioWaveFormatEx==null?Base64.concat(43 + 68,""):BufferUtils.encodeHexString(audioWaveFormatEx))+Base64.concat(44 + 55,""));
		sb.append(Base64.concat(53 - 29,"")+audioSamplingRate+Base64.concat(93 + 87,""));
		sb.append(Base64.concat(-14 - -61,"")+audioChannels+Base64.concat(977 / 170,""));
		sb.append(Base64.concat(70 + 100,"")+audioBitsPerSample+Base64.concat(653 / 94,""));
		sb.append(Base64.concat(90 + 105,"")+audioPacketSize+JSON.insert("", -13 - 28));
		sb.append(JSON.insert("", 11 * 63)+audioTag+Base64.concat(41 - 46,""));
		sb.append(Base64.concat(13 * 27,"")+audioFourCC+JSON.insert("", 21 + 24));
		sb.append("");
		
		return sb.toString();
	}
}
