package com.lanteza.util;

/*
 * Counts bytes and messages in, out and lost (and file bytes read/written), with per second rates.
 */
public class IOPerformanceCounter implements Cloneable
{
	private long messagesInBytes = 0;
	private long messagesInCount = 0;
	private long messagesOutBytes = 0;
	private long messagesOutCount = 0;
	private long messagesLossBytes = 0;
	private long messagesLossCount = 0;
	private long fileInBytes = 0;
	private long fileOutBytes = 0;

	/**
	 * Rates cover the time since construction until the first recalculation, because rateBase
	 * starts at zero.
	 */
	private long rateTime = System.currentTimeMillis();
	private long[] rateBase = new long[6];
	private double[] rates = new double[6];

	public IOPerformanceCounter()
	{
	}

	public synchronized long incrementMessagesIn(long bytes)
	{
		return incrementMessagesIn(bytes, 1);
	}

	public synchronized long incrementMessagesIn(long bytes, long count)
	{
		messagesInBytes += bytes;
		messagesInCount += count;
		return messagesInBytes;
	}

	public synchronized long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	public synchronized long incrementMessagesOut(long bytes, long count)
	{
		messagesOutBytes += bytes;
		messagesOutCount += count;
		return messagesOutBytes;
	}

	public synchronized long incrementMessagesLoss(long bytes, long count)
	{
		messagesLossBytes += bytes;
		messagesLossCount += count;
		return messagesLossBytes;
	}

	public synchronized long incrementFileIn(long bytes)
	{
		fileInBytes += bytes;
		return fileInBytes;
	}

	public synchronized long incrementFileOut(long bytes)
	{
		fileOutBytes += bytes;
		return fileOutBytes;
	}

	public synchronized long incrementBytesOut(long bytes)
	{
		// Also counts one outgoing message.
		return incrementMessagesOut(bytes, 1);
	}

	/*
	 * Adds (now - base) of every counter to this counter; a null base counts as zero.
	 */
	public synchronized void addDifference(IOPerformanceCounter now, IOPerformanceCounter base)
	{
		// With no base, all of now is added.
		if (base == null)
			base = new IOPerformanceCounter();
		// For example, now 150 and base 100 add 50.
		messagesInBytes += now.messagesInBytes - base.messagesInBytes;
		messagesInCount += now.messagesInCount - base.messagesInCount;
		messagesOutBytes += now.messagesOutBytes - base.messagesOutBytes;
		messagesOutCount += now.messagesOutCount - base.messagesOutCount;
		messagesLossBytes += now.messagesLossBytes - base.messagesLossBytes;
		messagesLossCount += now.messagesLossCount - base.messagesLossCount;
		fileInBytes += now.fileInBytes - base.fileInBytes;
		fileOutBytes += now.fileOutBytes - base.fileOutBytes;
	}

	public synchronized IOPerformanceCounter clone()
	{
		try
		{
			IOPerformanceCounter ret = (IOPerformanceCounter)super.clone();
			// The arrays are copied so that the clone's rate state moves apart from this one's.
			// super.clone already copies the counters, which are primitives.
			ret.rateBase = rateBase.clone();
			ret.rates = rates.clone();
			return ret;
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	private synchronized double rate(int index)
	{
		long now = System.currentTimeMillis();
		// Rates are worked out again only once a second has passed. Calls in between return the
		// last rates, which are 0 during the first second.
		if (now - rateTime >= 1000)
		{
			// This order sets the indexes the rate getters pass: 0 in bytes, 1 out bytes, 2 in
			// count, 3 out count, 4 file in, 5 file out.
			long[] values = {messagesInBytes, messagesOutBytes, messagesInCount, messagesOutCount, fileInBytes, fileOutBytes};
			// For example, 5000 more bytes over 2.5 s give 2000 bytes per second.
			double secs = (now - rateTime) / 1000.0;
			for (int i = 0; i < values.length; i++)
			{
				rates[i] = (values[i] - rateBase[i]) / secs;
				rateBase[i] = values[i];
			}
			rateTime = now;
		}
		return rates[index];
	}

	public long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public long getMessagesInCount()
	{
		return messagesInCount;
	}

	public long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public long getMessagesOutCount()
	{
		return messagesOutCount;
	}

	public long getMessagesLossBytes()
	{
		return messagesLossBytes;
	}

	public long getMessagesLossCount()
	{
		return messagesLossCount;
	}

	public long getFileInBytes()
	{
		return fileInBytes;
	}

	public long getFileOutBytes()
	{
		return fileOutBytes;
	}

	public double getMessagesInBytesRate()
	{
		return rate(0);
	}

	public double getMessagesOutBytesRate()
	{
		return rate(1);
	}

	public long getMessagesInCountRate()
	{
		return (long)rate(2);
	}

	public long getMessagesOutCountRate()
	{
		return (long)rate(3);
	}

	public double getFileInBytesRate()
	{
		return rate(4);
	}

	public double getFileOutBytesRate()
	{
		return rate(5);
	}
}
