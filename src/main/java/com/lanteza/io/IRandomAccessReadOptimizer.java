package com.lanteza.io;

/*
 * Collects read requests (position, length, target buffer) and carries them out in few large reads.
 */
public interface IRandomAccessReadOptimizer
{
	/**
	 * Fills length bytes from position into buffer at bufferOffset, at the latest by the next
	 * flushReads.
	 */
	public void addRequest(long position, int length, byte[] buffer, int bufferOffset);

	public void flushReads();

	public String getContextStr();

	public void setContextStr(String contextStr);

	public int getBufferSize();

	public void setBufferSize(int bufferSize);

	public void setDebugLog(boolean debugLogging);

	public IRandomAccessReader getReader();

	public void setReader(IRandomAccessReader reader);
}
