/*
 * Describes a span of manifest entry indexes for one entry type, backed by an IndexRange. It
 * converts the span to and from a 13-byte binary form: a version byte, the type, the start index
 * and the end index. deserialize overwrites both the type and the range in place.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	/** The log class */
	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;

	/**
	 * Stays -1 until set by a constructor or by deserialize.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();

	DvrManifestEntryRange()
	{
	
	}

	DvrManifestEntryRange(int type)
	{
		// Passes -1 for both ends, giving an unset range.
		this (type,-1,-1);
	}

	public DvrManifestEntryRange(int type,int startIndex, int endIndex)
	{
		this.type = type;
		// An end before the start is raised to the start, so (5, 2) becomes 5..5. deserialize
		// skips this check and keeps the stored indexes as read.
		if (endIndex < startIndex)
			endIndex = startIndex;
		
		this.range = new IndexRange(startIndex, endIndex);
	}	

	public int getType()
	{
		return type;
	}

	public IndexRange getRange()
	{
		return range;
	}

	public void setRange(IndexRange newRange)
	{
		// The new range is stored as given, with no ordering check.
		this.range = newRange;
	}
	
	public int getStartIndex()
	{
		return range.getStartIndex();
	}
	
	public int getEndIndex()
	{
		return range.getEndIndex();
	}
	
	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}
	
	private final void serializeTo(DataOutputStream dout)
	{
		
		try
		{
			// 1 + 4 + 4 + 4 = 13 bytes in all.
			dout.writeByte(1);
			dout.writeInt(type);
			dout.writeInt(range.getStartIndex());
			dout.writeInt(range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.concat(-56 - 8, ""), e);
		}
		
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		serializeTo(new DataOutputStream(bout));
		return bout.toByteArray();
	}

	public void deserialize(byte[] byteArray)
	{
		deserializeFrom(ByteBuffer.wrap(byteArray));
	}
	
	private final void deserializeFrom(ByteBuffer byteBuffer)
	{
		try
		{
			// The value is read only to move past it; the version 1 layout is assumed.
			byteBuffer.get(); // version one
			
			type = byteBuffer.getInt();
			int startIndex = byteBuffer.getInt();
			int endIndex = byteBuffer.getInt();
			
			this.range = new IndexRange(startIndex,endIndex);
			
		}
		catch(Exception e)
		{
			// If reading fails after the type, the type has already changed while the range keeps
			// its old value.
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 49 - 26) + byteBuffer.capacity() + "" + byteBuffer.position() + Base64.concat(677 / 99, ""), e);
		}
	}
	
	public boolean isEmpty()
	{
		return range.isEmpty();
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.concat(13 * 47, ""), JSON.insert("", 76 - 14), type, range.getStartIndex(), range.getEndIndex());
	}

}
