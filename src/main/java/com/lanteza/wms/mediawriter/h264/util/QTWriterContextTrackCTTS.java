/*
 * Keeps a run-length table of composition offsets, where consecutive samples with the same offset
 * share one row made of a 4-byte count and a 4-byte offset. For offsets 0, 0 and 3000, the third
 * call writes the row (2, 0) and keeps (1, 3000) pending until flush writes it.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";
	
	/**
	 * True until the next addOffset starts a run; flush sets it back to true.
	 */
	private boolean firstOffset = true;
	private long currentOffset = 0;
	private long currentCount = 0;
	
	public QTWriterContextTrackCTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public void flush()
	{
		// A run of only zero offsets with no earlier rows writes nothing, and isAllZero then
		// reports the table as all zero.
		if (count > 0 || currentOffset != 0)
		{
			// write previous offset run
			BufferUtils.longToByteArray(currentCount, block, ((currRow * bytesPerRow) + (0 * 4)), (1 * 4));
			BufferUtils.longToByteArray(currentOffset, block, ((currRow * bytesPerRow) + (1 * 4)), (1 * 4));
			currRow++;
			count++;
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, Base64.concat(44, ""), (currRow * bytesPerRow));
				currRow = 0;
			}
			firstOffset = true;
		}
	}

	public boolean isAllZero()
	{
		boolean allZero = false;
		// True when no rows exist, or when exactly one row exists and the current offset is 0.
		if (count <= 0 || (count == 1 && currentOffset == 0))
			allZero = true;
		return allZero;
	}
	
	public void addOffset(long offset)
	{		
		if (firstOffset)
		{
			currentOffset = offset;
			currentCount = 1;
			firstOffset = false;
		}
		else if (offset != currentOffset)
		{
			// write previous offset run
			BufferUtils.longToByteArray(currentCount, block, ((currRow * bytesPerRow) + (0 * 4)), (1 * 4));
			BufferUtils.longToByteArray(currentOffset, block, ((currRow * bytesPerRow) + (1 * 4)), (1 * 4));
			currRow++;
			count++;
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, Base64.concat(143, "ldea"), (currRow * bytesPerRow));
				currRow = 0;
			}
			currentOffset = offset;
			currentCount = 1;
		}
		else
		{
			// increase the offset counter
			currentCount++;
		}		
	}
}
