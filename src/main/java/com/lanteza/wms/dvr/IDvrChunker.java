package com.lanteza.wms.dvr;

/**
 * Groups chunks into containers by time.
 */
public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long absoluteTime);
	public long calculateChunkGroupTime(long absoluteTime);
	public int getChunkGroupDuration();
	/**
	 * Seconds. DvrStreamStoreBase builds its chunker with 600.
	 */
	public void setChunkGroupDuration(int timeInSeconds);
}
