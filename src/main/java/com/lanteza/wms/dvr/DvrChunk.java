package com.lanteza.wms.dvr;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * One stored DVR chunk: its fragment bytes plus the times read from its header.
 */
public class DvrChunk
{
	protected byte[] bytes = null;
	protected long dvrStart = 0;
	protected long utcStart = 0;
	protected long packetStart = 0;
	protected long packetStart90 = 0;
	protected int duration = 0;
	protected int bitrate = 0;
	protected DvrEncryptionInfoHolder encrypts = null;
	protected MediaCodecInfoAudio mediaInfoAudio = null;
	protected MediaCodecInfoVideo mediaInfoVideo = null;

	public DvrChunk()
	{
	}

	/**
	 * The bytes are cloned. The encryption holder and media infos are shared with the other chunk.
	 */
	public void deepCopy(DvrChunk other)
	{
		this.bytes = other.bytes == null ? null : other.bytes.clone();
		this.dvrStart = other.dvrStart;
		this.utcStart = other.utcStart;
		this.packetStart = other.packetStart;
		this.packetStart90 = other.packetStart90;
		this.duration = other.duration;
		this.bitrate = other.bitrate;
		this.encrypts = other.encrypts;
		this.mediaInfoAudio = other.mediaInfoAudio;
		this.mediaInfoVideo = other.mediaInfoVideo;
	}

	/**
	 * Times, duration and bitrate, then the encryption infos (when asked for) and the fragment bytes.
	 */
	public byte[] serialize(boolean withEncryption)
	{
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeLong(dvrStart);
			dout.writeLong(utcStart);
			dout.writeLong(packetStart);
			dout.writeLong(packetStart90);
			dout.writeInt(duration);
			dout.writeInt(bitrate);
			// An empty holder, or withEncryption false, writes length 0.
			byte[] enc = (withEncryption && encrypts != null && !encrypts.isEmpty()) ? encrypts.serialize() : null;
			dout.writeInt(enc == null ? 0 : enc.length);
			if (enc != null)
				dout.write(enc);
			dout.writeInt(bytes == null ? 0 : bytes.length);
			if (bytes != null)
				dout.write(bytes);
			dout.flush();
			return bout.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Reads the serialize layout. Short data throws BufferUnderflowException. With encryption
	 * length 0 the current holder is kept, not cleared. Media infos are left unchanged.
	 */
	public void deserialize(byte[] data)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		dvrStart = bb.getLong();
		utcStart = bb.getLong();
		packetStart = bb.getLong();
		packetStart90 = bb.getLong();
		duration = bb.getInt();
		bitrate = bb.getInt();
		int encLen = bb.getInt();
		if (encLen > 0)
		{
			byte[] enc = new byte[encLen];
			bb.get(enc);
			encrypts = new DvrEncryptionInfoHolder();
			encrypts.deserialize(enc);
		}
		int len = bb.getInt();
		bytes = new byte[len];
		bb.get(bytes);
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public long getDvrStart()
	{
		return dvrStart;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public long getUtcStart()
	{
		return utcStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public long getPacketStart()
	{
		return packetStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public long getPacketStart90()
	{
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public DvrEncryptionInfoHolder getEncrypts()
	{
		return encrypts;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encrypts = encrypts;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
}
