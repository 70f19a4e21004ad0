package com.lanteza.wms.drm.playready;

/**
 * Where the sample encryption entries of a fragment of a protected track are stored, and their settings.
 */
public class PlayReadySampleIndex
{
	/**
	 * File position and byte size of the fragment's entries. IV size defaults to 8.
	 */
	private long filePos = 0;
	private int size = 0;
	private int flags = 0;
	private int algorithmID = 0;
	private int ivSize = 8;
	private byte[] keyID = null;
	private boolean localKeyId = false;

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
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
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}
}
