package com.lanteza.wms.dvr;

/**
 * The result of storing one chunk set: its index and its start times per track (-1 index when nothing was stored).
 */
public class DvrChunkStorageInfo
{
	public long index;
	/**
	 * Start and packet times stay -1 until set for that track.
	 */
	public long vDvrStartTime = -1;
	public long aDvrStartTime = -1;
	public long dDvrStartTime = -1;
	public long vPacketTime = -1;
	public long aPacketTime = -1;
	public long dPacketTime = -1;

	public DvrChunkStorageInfo(long index)
	{
		this.index = index;
	}

	@Override
	public String toString()
	{
		return "DvrChunkStorageInfo[index:" + index + " v:" + vDvrStartTime + " a:" + aDvrStartTime + " d:" + dDvrStartTime + "]";
	}
}
