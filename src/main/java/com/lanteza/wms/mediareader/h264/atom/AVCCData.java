package com.lanteza.wms.mediareader.h264.atom;

/**
 * Codec data from one avcC sample description: profile, level and compatibility fields, plus the
 * raw bytes that are handed out as the codec specific bytes.
 */
public class AVCCData implements IQTCodecData
{
	private int profile = 0;
	private int level = 0;
	private int avcProfileCompat = 0;
	private byte[] codecSpecificBytes = null;

	public int getProfile()
	{
		return profile;
	}

	public void setProfile(int profile)
	{
		this.profile = profile;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public int getAvcProfileCompat()
	{
		return avcProfileCompat;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public byte[] getCodecSpecificBytes()
	{
		return codecSpecificBytes;
	}

	/**
	 * The array is kept as given, not copied.
	 */
	public void setCodecSpecificBytes(byte[] codecSpecificBytes)
	{
		this.codecSpecificBytes = codecSpecificBytes;
	}
}
