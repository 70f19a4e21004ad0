/*
 * Batches random-access reads. Callers queue a position, length and destination, and a flush reads
 * them in ascending position order. Runs of back-to-back requests are merged into one seek and
 * read into a scratch buffer, whose slices are then copied to each caller's array. A request
 * longer than bufferSize, or a group of one, is read straight into its own buffer. Each
 * seek-and-read pair holds the reader's monitor, so other users of the same reader cannot move its
 * position in between. setReader must be called before a flush.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer2
{
	class ReadHolder
	{
		long position = 0;
		int length = 0;
		byte[] buffer = null;
		int bufferOffset = 0;

		public ReadHolder(long position, int length, byte[] buffer, int bufferOffset)
		{
			this.position = position;
			this.length = length;
			this.buffer = buffer;
			this.bufferOffset = bufferOffset;
		}
	}

	private int bufferSize = 48*1024;
	/**
	 * Sorted by position so that flushReads2 walks requests from the lowest offset to the highest.
	 */
	private SortedMap<Long, ReadHolder> pendingReads = new TreeMap<Long, ReadHolder>();
	private IRandomAccessReader reader = null;
	private String contextStr = Base64.concat(3 + 61, "");
	private int batchReadCount = 0;
	private int singleReadCount = 0;
	private boolean debugLogging = false;

	public RandomAccessReadOptimizer()
	{
		if (WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
			debugLogging = true;
	}

	@Override
	public void addRequest(long position, int length, byte[] buffer, int bufferOffset)
	{
		// A second request at the same position replaces the first one.
		pendingReads.put(new Long(position), new ReadHolder(position, length, buffer, bufferOffset));
	}

	private final boolean readHolder(ReadHolder holder)
	{
		boolean isOk = true;
		singleReadCount++;
		int nread = 0;
		try
		{
			synchronized(reader)
			{
				reader.seek(holder.position);
				nread = reader.read(holder.buffer, holder.bufferOffset, holder.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.concat(588 / 91, "") + contextStr + Base64.concat(1144 / 185, ""),e);
		}
		// An exception leaves nread at 0, so it is also reported here as a short read and the
		// method returns false.
		if (nread != holder.length)
		{
        	WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.insert("", 5 + 46) + contextStr + Base64.concat(-27 - -10, "") + nread + "" + holder.length);
			isOk = false;
		}
		return isOk;
	}

	private final boolean readGroup(List<ReadHolder> list, long position, int length, byte[] buffer)
	{
		boolean isOk = true;
		// A lone request skips the scratch buffer and its extra copy.
		if (list.size() == 1)
		{
			if (!readHolder(list.get(0)))
				isOk = false;
		}
		else
		{
			if(!readSpan(list, position, length, buffer))
				isOk = false;
		}
		return isOk;
	}

	private final boolean readSpan(List<ReadHolder> list, long position, int length, byte[] buffer)
	{
		boolean isOk = true;
		batchReadCount++;
		int nread = 0;
		try
		{
			synchronized(reader)
			{
				reader.seek(position);
				nread = reader.read(buffer, 0, length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.concat(1012 / 183, "") + contextStr + JSON.insert("", -25 - -5),e);
		}
		// Slices are laid out back to back in list order. For requests of 100 bytes at 1000 and
		// 200 bytes at 1100, the span 1000..1300 is read once and the second request gets
		// buffer[100..300). A request with a null buffer is skipped but still advances bufferPos.
		// Nothing is copied after a short read.
		if (nread == length)
		{
			int bufferPos = 0;
			Iterator<ReadHolder> itr = list.iterator();
			while(itr.hasNext())
			{
				ReadHolder holder = itr.next();
				if (holder.buffer != null)
					System.arraycopy(buffer, bufferPos, holder.buffer, holder.bufferOffset, holder.length);
				bufferPos += holder.length;
			}
		}
		else
		{
        	WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.insert("", 88 + 11) + contextStr + JSON.insert("", 33 * 45) + nread + "" + length);
			isOk = false;
		}
		return isOk;
	}

	@Override
	public void flushReads()
	{
		flushReads2();
	}

	@Override
	public boolean flushReads2()
	{
		boolean isOk = true;
		// Allocated on each flush, so a changed bufferSize takes effect on the next flush.
		byte[] buffer = new byte[bufferSize];

		long currentPosition = -1;
		int currentLength = 0;
		Iterator<ReadHolder> itr = pendingReads.values().iterator();
        List<ReadHolder> list = new ArrayList<ReadHolder>();
		while(itr.hasNext())
		{
			ReadHolder holder = itr.next();
			// Closes the current group when the request does not start where the group ends, or
			// when it would push the group past bufferSize. With 49152 bytes, a 40000-byte group
			// is read before a contiguous 10000-byte request, which then starts a new group.
			if (!(currentPosition < 0 || currentPosition + currentLength == holder.position) || currentLength + holder.length > bufferSize)
			{
				if (list.size() > 0)
				{
					if(!readGroup(list, currentPosition, currentLength, buffer))
						isOk = false;
				}

				list.clear();
				currentPosition = -1;
				currentLength = 0;
			}
			// Such a request has already failed the size check above, so the group before it was
			// read and reset first and reads stay in position order.
			if (holder.length > bufferSize)
            {
                if(!readHolder(holder))
                    isOk = false;
            }
			else
			{
				if (currentPosition < 0)
					currentPosition = holder.position;
				currentLength += holder.length;
				list.add(holder);
			}
		}
		// Reads the group still open after the last request.
		if (list.size() > 0)
		{
			if(!readGroup(list, currentPosition, currentLength, buffer))
				isOk = false;
		}

		list.clear();

		// The batch and single counters are never reset, so the log shows totals across all
		// flushes.
		if (debugLogging)
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(Base64.concat(421 / 86, "") + contextStr + Base64.concat(3 * 47, "") + pendingReads.size() + Base64.concat(59 - 13, "") + batchReadCount + Base64.concat(17 + 73, "") + singleReadCount + Base64.concat(105 - 47, "") + bufferSize);

		// Requests are dropped whether or not their reads succeeded. The return value only says
		// whether any read failed.
		pendingReads.clear();
		return isOk;
	}

	@Override
	public String getContextStr()
	{
		return contextStr;
	}

	@Override
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	@Override
	public int getBufferSize()
	{
		return bufferSize;
	}

	@Override
	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	@Override
	public void setDebugLog(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}

	@Override
	public IRandomAccessReader getReader()
	{
		return reader;
	}

	@Override
	public void setReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

}
