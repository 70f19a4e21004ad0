package com.lanteza.wms.mediareader.h264.atom;

// decoder config descriptor fields of an esds box
public class ESDSData implements IQTCodecData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	// decoder specific info (AudioSpecificConfig for AAC)
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}

	/**
	 * Returns the same array as getSpecData, and null until specData is set.
	 */
	public byte[] getCodecSpecificBytes()
	{
		return specData;
	}
}
