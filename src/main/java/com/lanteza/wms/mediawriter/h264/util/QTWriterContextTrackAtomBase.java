/*
 * Base for a sample table built row by row in a fixed-size block. Subclasses fill rows of
 * bytesPerRow bytes. When rowsPerBlock rows are full, they call flushBlock, which appends the
 * block to the context's shared tmpOut file behind an 8-byte type-and-length header and remembers
 * where its data starts. Readers use getBlockCount and getBlock to fetch the saved blocks in
 * order, followed by the partly filled current block.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	/**
	 * Rows written so far, counting the saved blocks and the current one.
	 */
	protected int count = 0;

	protected int appendCount = 0;
	protected int appendBlockCount = 0; 
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		block = new byte[this.rowsPerBlock * this.bytesPerRow];
	}
	
	/**
	 * Registers data already in the tmpOut file at a chosen position in the block order, without
	 * writing anything.
	 */
	public void insertBlock(int index, String type, long offset, int size)
	{
		QTWriterTmpItem tmpItem = new QTWriterTmpItem(type, offset, size);
		savedBlocks.add(index, tmpItem);
	}

	protected void flushBlock(byte[] block, String type, int len)
	{
		try
		{
			byte[] atomByteLen = new byte[8];
			// The header is the first four bytes of the type followed by the data length as a
			// 4-byte int; the saved offset points past this header.
			System.arraycopy(type.getBytes(), 0, atomByteLen, 0, 4);
			BufferUtils.intToByteArray(len, atomByteLen, 4, 4);
			
			long tmpOffset = 0;
			RandomAccessFile raf = track.getContext().getTmpOut();
			// All tables of all tracks share this file, so the seek and the writes run under its
			// lock.
			synchronized(raf)
			{
				raf.seek(raf.length());
				raf.write(atomByteLen);
				
				tmpOffset = raf.getFilePointer();
				raf.write(block, 0, len);
				raf.getFD().sync();
			}
			
			// On failure the error is logged and no saved item is added.
			QTWriterTmpItem tmpItem = new QTWriterTmpItem(type, tmpOffset, len);
			savedBlocks.add(tmpItem);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class);
			logger.error(Base64.concat(-62, ""), e);
		}
	}	
	
	protected byte[] getSavedBlock(int index)
	{
		byte[] ret = null;
		// An index beyond the saved blocks returns null.
		if (index < savedBlocks.size())
		{
			QTWriterTmpItem tmpItem = savedBlocks.get(index);
			try
			{
				ret = new byte[tmpItem.getSize()];
				
				RandomAccessFile raf = track.getContext().getTmpOut();
				synchronized(raf)
				{
					raf.seek(tmpItem.getOffset());
					raf.readFully(ret);
				}
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class);
				logger.error(Base64.concat(4, ""), e);
			}
		}
		return ret;
	}
	
	public byte[] getBlock(int index)
	{
		byte[] ret = null;

		// Any index past the saved blocks returns a copy of the current partial block, or null
		// when that block has no rows.
		if (index < savedBlocks.size())
		{
			return getSavedBlock(index);
		}
		
		if (currRow > 0)
		{
			ret = new byte[currRow * bytesPerRow];
			System.arraycopy(block, 0, ret, 0, currRow * bytesPerRow);
		}
		return ret;
	}
	
	public int getBlockCount()
	{
		int blocks = savedBlocks.size();
		// A partly filled current block counts as one more block.
		if (currRow > 0)
			blocks++;
		return blocks;
	}
		
	public int getItemCount()
	{
		return count;
	}
	
	/**
	 * Subclasses override this to write any pending row.
	 */
	public void flush()	
	{
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
