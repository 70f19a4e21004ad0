/*
 * Describes one atom by type string, file offset, total size and header size, and its copy
 * constructor duplicates those four fields. QTAtommdia, QTAtomminf and QTAtommoov extend it and
 * pass these fields to its constructor.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtom
{
    public static final String ATOM_UNKNOWN = "";

	String type = ATOM_UNKNOWN;
	long offset = 0;
	long size = 0;
	long headerSize = 0;
	
	public QTAtom(String type, long offset, long size, long headerSize)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}
	
	public QTAtom(QTAtom src)
	{
		type = src.type;
		offset = src.offset;
		size = src.size;
		headerSize = src.headerSize;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public long getSize()
	{
		return size;
	}
	
	public void setSize(long size)
	{
		this.size = size;
	}
	
	public long getOffset()
	{
		return offset;
	}
	
	public void setOffset(long offset)
	{
		this.offset = offset;
	}
	
	public long getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}
	
	public long getDataSize()
	{
		// Payload length after the header; e.g. size 1024 with an 8-byte header gives 1016.
		return size - headerSize;
	}
	
	@Override
	public String toString()
	{
		return JSON.insert("", 5 * 53)+type+Base64.concat(22 - 54, "")+offset+JSON.insert("", 36 + 13)+size+"";
	}
	
	public boolean isType(String typeStr)
	{
		// Exact, case-sensitive comparison of the stored type string.
		return type.equals(typeStr);
	}

}
