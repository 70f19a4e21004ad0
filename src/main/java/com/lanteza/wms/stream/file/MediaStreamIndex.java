/*
 * Maps whole seconds of media time to long positions, with slot i holding the position for second
 * i, in an array that grows in steps of 3600 slots. length counts used slots and is set to key+1
 * on every write, so writing in rising key order keeps all earlier slots valid. indexFileShrink
 * trims spare capacity after building; hitEnd is a flag that is only stored and copied.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long[] index = null;
	private int length = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}
	
	@Override
	public MediaStreamIndex clone()
	{
		MediaStreamIndex streamIndex = new MediaStreamIndex();
		streamIndex.setLength(0);
		streamIndex.setHitEnd(hitEnd);
		if (index != null)
		{
			long[] newIndex = new long[index.length];
			System.arraycopy(index, 0, newIndex, 0, newIndex.length);
			streamIndex.setIndex(newIndex);
			// The copy's length becomes the array's full capacity, so it matches this index's
			// length only after indexFileShrink has trimmed the array.
			streamIndex.setLength(newIndex.length);
		}
		return streamIndex;
	}

	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.concat(699/135, "")+length);
		for(int i=0; i<length; i++)
		{
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(JSON.insert("", 72)+i+Base64.concat(-13, "")+index[i]);
		}
	}

	/**
	 * Only grows; existing entries are kept and new slots start at zero.
	 */
	public void indexFileIncSize(int newLength)
	{
		int len = index == null ? 0 : index.length;
		if (newLength > len)
		{
			long[] newIndex = new long[newLength];
			if (index != null)
				System.arraycopy(index, 0, newIndex, 0, index.length);
			index = newIndex;
		}
	}

	public void indexFileShrink()
	{
		if (index == null)
			return;
		
		if (length == 0)
		{
			// With nothing recorded the array is dropped, so indexFileGet and indexFileLast then
			// return -1.
			index = null;
			return;
		}
		
		if (length != index.length)
		{
			long[] newIndex = new long[length];
			System.arraycopy(index, 0, newIndex, 0, length);
			index = newIndex;
		}
	}

	public void indexFileSet(int key, long pos)
	{
		int len = index == null ? 0 : index.length;
		// Growth is capacity plus 3600: on an empty index, key 10 makes 3600 slots, but key 5000
		// also makes only 3600, and the check below then skips the write.
		if (key >= len)
			indexFileIncSize(len + 3600);
		
		if (key < index.length)
		{
			index[key] = pos;
			length = key+1;
		}
	}

	public long indexFileGet(long ms)
	{
		if (ms < 0)
			ms = 0;
		
		// For example 2500 ms gives slot 2; a time past the last entry is clamped to slot
		// length-1, and negative times read slot 0.
		int idx = (int)(ms / 1000);
		if (index != null)
		{
			if (idx >= length)
				idx = length-1;
			return index[idx];
		}

		return -1;
	}

	public long indexFileLast()
	{
		if (index != null)
			return index[length-1];

		return -1;
	}

	public long get(int i)
	{
		return index[i];
	}
	
	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long[] index)
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}
}
