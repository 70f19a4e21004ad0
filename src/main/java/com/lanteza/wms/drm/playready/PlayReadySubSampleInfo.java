package com.lanteza.wms.drm.playready;

/**
 * One subsample entry of a protected sample: clear bytes followed by encrypted bytes.
 */
public class PlayReadySubSampleInfo
{
	/**
	 * Byte counts. PlayReadySampleData writes the clear count in 16 bits and the encrypted count
	 * in 32 bits.
	 */
	public int bytesClear = 0;
	public int bytesEncrypted = 0;

	public PlayReadySubSampleInfo()
	{
	}

	public PlayReadySubSampleInfo(int bytesClear, int bytesEncrypted)
	{
		this.bytesClear = bytesClear;
		this.bytesEncrypted = bytesEncrypted;
	}
}
