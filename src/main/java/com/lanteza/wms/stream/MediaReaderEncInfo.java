package com.lanteza.wms.stream;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

/**
 * Encryption information of a media file being read.
 */
public class MediaReaderEncInfo
{
	/**
	 * 0 until set.
	 */
	private int encMethod = 0;
	/**
	 * Null until set by the reader.
	 */
	private PlayReadyKeyInfo playReadyDecryptorKey = null;

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return playReadyDecryptorKey;
	}

	public void setPlayReadyDecryptorKey(PlayReadyKeyInfo playReadyDecryptorKey)
	{
		this.playReadyDecryptorKey = playReadyDecryptorKey;
	}
}
