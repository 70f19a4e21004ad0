/*
 * Collects sync sample numbers for a QuickTime track as 4-byte rows and flushes each block of rows
 * when it fills.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "stss";
	
	public QTWriterContextTrackSTSS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addSyncSample(long sampleNumber)
	{
		// A full block of 4096 rows is 16384 bytes. count keeps the running total while currRow
		// restarts at 0.
		BufferUtils.longToByteArray(sampleNumber, block, currRow*bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, JSON.insert("kmih",39-15), currRow*bytesPerRow);
			currRow=0;
		}			
	}
	
}
