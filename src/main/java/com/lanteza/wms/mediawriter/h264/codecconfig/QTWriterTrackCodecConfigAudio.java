package com.lanteza.wms.mediawriter.h264.codecconfig;

// sound sample entry fields: vendor, channel count, sample size, compression id, packet size, sample rate (16.16)
public abstract class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig
{
	/**
	 * Vendor 4, channel count 2, sample size 2, compression id 2, packet size 2 and sample rate 4
	 * add up to 16 bytes.
	 */
	private static final int OWN_SIZE = 16;

	private int audioChannelCount = 2;
	private int audioSampleSize = 16;
	private int audioSampleRate = 44100;

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	@Override
	public int getSize()
	{
		// The generated form is 4 + 16 = 20 bytes.
		return super.getSize() + OWN_SIZE;
	}

	@Override
	public byte[] getBytes()
	{
		if (isPreFormatted())
			return super.getBytes();
		byte[] base = super.getBytes();
		// The array starts zeroed, so vendor, compression id and packet size are written as 0.
		byte[] data = new byte[getSize()];
		System.arraycopy(base, 0, data, 0, base.length);
		int pos = base.length + 4; // vendor 0
		data[pos++] = (byte)(audioChannelCount >> 8);
		data[pos++] = (byte)audioChannelCount;
		data[pos++] = (byte)(audioSampleSize >> 8);
		data[pos++] = (byte)audioSampleSize;
		pos += 4; // compression id, packet size
		// 16.16 fixed point. Example: 44100 (0xAC44) is written as AC 44 00 00.
		long rate = ((long)audioSampleRate) << 16;
		data[pos++] = (byte)(rate >> 24);
		data[pos++] = (byte)(rate >> 16);
		data[pos++] = (byte)(rate >> 8);
		data[pos] = (byte)rate;
		return data;
	}

	@Override
	public int parse(byte[] data)
	{
		int offset = super.parse(data);
		// Returns 0 when the data is too short, but version and revision may already have been
		// updated by super.parse.
		if (offset <= 0 || data.length < offset + OWN_SIZE)
			return 0;
		offset += 4;
		audioChannelCount = ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
		audioSampleSize = ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
		// Skips the sample size, compression id and packet size words. Only the integer half of
		// the 16.16 rate is read.
		offset += 8;
		audioSampleRate = ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
		// Returns the offset after the entry fields: 20 + 16 = 36.
		return offset + 4;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof QTWriterTrackCodecConfigAudio))
			return false;
		QTWriterTrackCodecConfigAudio other = (QTWriterTrackCodecConfigAudio)obj;
		// super.equals also compares version, revision and raw bytes.
		return audioChannelCount == other.audioChannelCount && audioSampleSize == other.audioSampleSize && audioSampleRate == other.audioSampleRate && super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		return audioSampleRate * 31 + audioChannelCount;
	}
}
