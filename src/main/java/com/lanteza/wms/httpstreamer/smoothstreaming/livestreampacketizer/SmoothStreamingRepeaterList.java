package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

// The repeater items of one track (8 audio, 9 video), numbered in the order they were added
public class SmoothStreamingRepeaterList
{
	/**
	 * The lock is shared with the caller, and items and lastSequence are only touched while
	 * holding it.
	 */
	private Object lock = null;
	private int type = 0;
	private long lastSequence = -1;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder holder)
	{
		synchronized (this.lock)
		{
			// The first item gets sequence 0 and each later add gets the next number. Any sequence
			// already set on the holder is overwritten.
			this.lastSequence++;
			holder.setSequence(this.lastSequence);
			this.items.add(holder);
		}
	}

	/**
	 * -1 until something is added. trim does not reset it, so numbering continues after a trim.
	 */
	public long getRepeaterLastSeqence()
	{
		synchronized (this.lock)
		{
			return this.lastSequence;
		}
	}

	// items after lastSeq (all when lastSeq < 0)
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> out, long lastSeq)
	{
		// Pass the last sequence a reader has seen to get only newer items, in order.
		synchronized (this.lock)
		{
			for (SmoothStreamingRepeaterHolder holder : this.items)
			{
				if (holder.getSequence() > lastSeq)
					out.add(holder);
			}
		}
	}

	// drops whole fragments that started more than targetDuration (ms) before the reference time,
	// keeping at least minFragmentCount fragments
	public void trim(int minFragmentCount, int targetDuration, long referenceTimecode)
	{
		synchronized (this.lock)
		{
			// Indexes of the REPEATER_START items; each start opens one fragment.
			List<Integer> starts = new ArrayList<Integer>();
			for (int i = 0; i < this.items.size(); i++)
			{
				if (this.items.get(i).getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_START)
					starts.add(i);
			}
			int cut = 0;
			// The loop stops while minFragmentCount starts still lie beyond f, so at least that
			// many fragments survive. For example, with starts at [0,5,9] and a minimum of 1, at
			// most items 0..8 are dropped.
			for (int f = 0; f + minFragmentCount < starts.size(); f++)
			{
				SmoothStreamingRepeaterHolder next = this.items.get(starts.get(f + 1));
				// Fragment f is dropped only if the fragment after it started more than
				// targetDuration ago. ms × 10000 gives 100 ns units: 6000 ms becomes 60,000,000,
				// so times must be in those units.
				if (referenceTimecode - next.getStartTime() <= (long)targetDuration * 10000L)
					break;
				// Cutting up to the next start also removes any items that come before the first
				// START.
				cut = starts.get(f + 1);
			}
			if (cut > 0)
				this.items.subList(0, cut).clear();
		}
	}
}
