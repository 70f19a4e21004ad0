/*
 * Holds a list of typed index ranges and answers whether an entry type and index fall in any of
 * them. It also converts the whole list to and from bytes. serialize writes a one-byte marker, the
 * range count, then each range's own serialized bytes with a length before them; deserialize reads
 * that same layout back and appends the decoded ranges. Adding, querying and the private read and
 * write helpers all lock the group, so these steps do not interleave with each other.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> loggerClass = DvrManifestEntryRangeGroup.class;
	
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
	
	public DvrManifestEntryRangeGroup()
	{
	}

	public synchronized void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}
	
	/**
	 * A match needs both the same type and an index inside that range. The first matching range
	 * ends the scan, and an empty list gives false.
	 */
	public synchronized boolean isInRange(int entryType, int index)
	{
		for(DvrManifestEntryRange range : ranges)
		{
			if (range.getType() == entryType && range.isInRange(index))
				return true;
		}
		return false;
	}

	/**
	 * True when there are no ranges or when every range reports itself empty; one non-empty range
	 * makes the group non-empty.
	 */
	public synchronized boolean isEmpty()
	{
		if (ranges.isEmpty())
			return true;
		
		for(DvrManifestEntryRange range : ranges)
		{
			if (!range.isEmpty())
				return false;
		}
		return true;
	}
	
	/**
	 * A write failure is logged and swallowed, so serialize can return a partial byte array
	 * instead of throwing.
	 */
	private final synchronized void writeRanges(DataOutputStream out)
	{
		try
		{
			// Layout is a marker byte, a big-endian int count, then for each range an int length
			// followed by that many bytes; readRanges expects exactly this order.
			out.writeByte(1);
			out.writeInt(ranges.size());
			
			for(DvrManifestEntryRange range : ranges)
			{
				byte[] data = range.serialize();
				out.writeInt(data.length);
				out.write(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 691 / 99), e);
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(baos);

		this.writeRanges(dataOut);
		
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		this.readRanges(ByteBuffer.wrap(data));
	}

	/**
	 * Decoded ranges are appended to the current list, which is not cleared first. A count of zero
	 * or less stops early, and a length of zero or less skips that entry without reading any
	 * bytes. An underflow or a range decode error is logged with the buffer's capacity and
	 * position, and ranges decoded before the failure stay in the list.
	 */
	private final synchronized void readRanges(ByteBuffer data)
	{
		try
		{
			// Skips the marker byte written by writeRanges without checking its value.
			data.get();

			int rangeCount = data.getInt();
			if (rangeCount <= 0)
				return;

			for(int i = 0; i < rangeCount; i++)
			{
				int rangeLen = data.getInt();
				if (rangeLen <=0)
					continue;
				
				byte[] rangeBytes = new byte[rangeLen];
				data.get(rangeBytes,0,rangeBytes.length);

				DvrManifestEntryRange range = new DvrManifestEntryRange();
				range.deserialize(rangeBytes);
				ranges.add(range);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 27 * 13) + data.capacity() + "" + data.position() + Base64.concat(-56 - -4, ""), e);
		}

	}
	
	@Override
	public String toString()
	{
		String str = "";
		for(DvrManifestEntryRange range : ranges)
		{
			str += String.format(JSON.insert("", 86 + 12), range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		
		return String.format(Base64.concat(106 - 46, ""), str);
	}
}
