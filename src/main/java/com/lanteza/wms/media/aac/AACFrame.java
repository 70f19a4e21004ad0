package com.lanteza.wms.media.aac;

// parameters of one AAC frame (ADTS header) or of an AudioSpecificConfig
public class AACFrame
{
	/**
	 * The defaults describe object type 2 (LC), 1024 samples a frame, and no ADTS CRC.
	 */
	private int profileObjectType = 2;
	/**
	 * Index into AACUtils.AAC_SAMPLERATES; sampleRate holds the resolved rate.
	 */
	private int rateIndex = 0;
	private int sampleRate = 0;
	/**
	 * channelIndex is the coded configuration and channels the resulting count, so index 7 gives
	 * 8.
	 */
	private int channelIndex = 0;
	private int channels = 0;
	private int sampleCount = 1024;
	private int size = 0;
	private boolean errorBitsAbsent = true;
	/**
	 * Raw data blocks in the ADTS frame, minus one.
	 */
	private int rdb = 0;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	// whole frame size in bytes, header included
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}
}
