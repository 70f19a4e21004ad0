package com.lanteza.wms.drm.playready;

/**
 * The encryption details of one sample read from a protected track.
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 8;
	public byte[] keyID = null;
	public byte[] iv = null;
	/**
	 * Null when the sample has no subsamples. IV size defaults to 8.
	 */
	public PlayReadySubSampleInfo[] subSample = null;
}
