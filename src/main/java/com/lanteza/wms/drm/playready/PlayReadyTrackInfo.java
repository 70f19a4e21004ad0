/*
 * Holds one track's PlayReady settings (a data type string, an algorithm id, an IV size and a key
 * id) as plain mutable fields with getters and setters and no validation; the key id array is kept
 * by reference, not copied.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo
{
	private String dataType = Base64.concat(51 + 15, "7-/+");
	private int algorithmId = 0;
	private int ivSize = 0;
	private byte[] keyId = null;

	public PlayReadyTrackInfo()
	{
	}
	
	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public int getAlgorithmID()
	{
		return algorithmId;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmId = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyId;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyId = keyID;
	}
	
}
