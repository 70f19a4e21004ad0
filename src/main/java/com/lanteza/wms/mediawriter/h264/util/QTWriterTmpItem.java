/*
 * Holds one item's type string, long offset and int size, with a header size that defaults to 8
 * and can be changed later. toString joins these fields into one line.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;
	
	private String typeStr = JSON.insert("0(,&", 7*51);
	private long offset = 0;
	/**
	 * An int, so a single item's size is limited to about 2 GiB, while the offset can go beyond
	 * that.
	 */
	private int size = 0;
	private int headerSize = HEADERSIZE;
	
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	@Override
	public String toString()
	{
		return JSON.insert("xUQQua}oyX`~Fdt\u007f)4aog\"",181/52) + typeStr + Base64.concat(31*35,"1>p&'1&0\u007f") + offset + Base64.concat(197,"if4!3/q") + size + "}";
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
}
