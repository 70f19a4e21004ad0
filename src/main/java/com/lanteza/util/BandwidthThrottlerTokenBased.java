package com.lanteza.util;

/*
 * Token bucket throttler: a thread adds rate bytes per second (every fillFrequency ms) to a bucket that holds
 * at most maxBucketSize bytes; getByteAllocation takes from the bucket.
 */
public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	private long rate = 0;
	private long maxBucketSize = 0;
	private long fillFrequency = 100;
	private long bucket = 0;
	private long allocated = 0;
	private long throughput = 0;
	private volatile boolean running = true;

	public synchronized long getByteAllocation(long requested)
	{
		// Grants at most what the bucket holds, so the result may be less than requested or 0. A
		// negative request gives 0.
		long ret = Math.min(requested, bucket);
		if (ret < 0)
			ret = 0;
		bucket -= ret;
		allocated += ret;
		return ret;
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		long rateTime = last;
		long rateAllocated = 0;
		while (running)
		{
			try
			{
				Thread.sleep(fillFrequency);
			}
			catch (InterruptedException e)
			{
				// The interrupt from quit ends the loop at once.
				break;
			}
			long now = System.currentTimeMillis();
			synchronized (this)
			{
				// Tokens are added for the measured elapsed time, not fillFrequency, so a late
				// wakeup loses nothing. Example: rate 1,000,000 over 150 ms adds 150,000.
				bucket += rate * (now - last) / 1000;
				// With no maxBucketSize set, the cap is one second of rate.
				long max = maxBucketSize > 0 ? maxBucketSize : rate;
				if (bucket > max)
					bucket = max;
				if (now - rateTime >= 1000)
				{
					// Bytes granted per second over a window of at least 1000 ms. Example:
					// 2,000,000 bytes over 2000 ms gives 1,000,000.
					throughput = (allocated - rateAllocated) * 1000 / (now - rateTime);
					rateAllocated = allocated;
					rateTime = now;
				}
			}
			last = now;
		}
	}

	public void quit()
	{
		running = false;
		interrupt();
	}

	/*
	 * Bytes per second handed out over the last second or so.
	 */
	public synchronized long getThroughput()
	{
		return throughput;
	}

	/*
	 * Bytes in the bucket now.
	 */
	public synchronized long getBucketSize()
	{
		return bucket;
	}

	public long getRate()
	{
		return rate;
	}

	public void setRate(long rate)
	{
		this.rate = rate;
	}

	public long getMaxBucketSize()
	{
		return maxBucketSize;
	}

	public void setMaxBucketSize(long maxBucketSize)
	{
		this.maxBucketSize = maxBucketSize;
	}

	public long getFillFrequency()
	{
		return fillFrequency;
	}

	public void setFillFrequency(long fillFrequency)
	{
		// A zero or negative interval falls back to 100 ms.
		this.fillFrequency = fillFrequency > 0 ? fillFrequency : 100;
	}
}
