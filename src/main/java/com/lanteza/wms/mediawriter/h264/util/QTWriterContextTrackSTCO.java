/*
 * Keeps a chunk offset table with one full 8-byte file offset per chunk, saving a block to the
 * tmpOut file every 4096 rows.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "stco";
	
	/**
	 * Defaults to true; nothing in this class reads it.
	 */
	private boolean append64Bit = true;
	
	public QTWriterContextTrackSTCO(QTWriterContextTrack track)
	{
		super (track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addOffset(long offset)
	{
		BufferUtils.longToByteArray(offset, block, (currRow * bytesPerRow),  bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, JSON.insert("<$2=", 495), (currRow * bytesPerRow));
			currRow = 0;
		}
	}

	public boolean isAppend64Bit()
	{
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}	
}
