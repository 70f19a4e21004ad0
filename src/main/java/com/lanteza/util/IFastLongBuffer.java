package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/*
 * A table of fixed size entries of big endian long fields (e.g. an MP4 sample table), held in memory or read on demand.
 */
public interface IFastLongBuffer
{
	public void setName(String name);

	public String getName();

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	/**
	 * Holds the whole table in memory; the reader setters below are the read on demand
	 * alternative.
	 */
	public void setData(byte[] data);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void setTotalSize(int totalSize);

	public void allocateBuffer();

	/**
	 * Counts entries, not bytes or fields.
	 */
	public int getEntryCount();

	/*
	 * Field (0 based) of entry (0 based).
	 */
	public long get(int entry, int field);

	public byte[] toByteArray();

	/*
	 * Prepares the table for lookups.
	 */
	public void generateIndex();
}
