/*
 * Stores one stream's Smooth Streaming fragments in two views kept in step: a TreeMap keyed by
 * start timecode, used for lookups and range queries, and a list in insertion order, used to trim
 * the oldest first. duration is the sum of the durations of the fragments added and not yet
 * trimmed. Every change to these three goes through one lock, which getLock exposes to callers
 * that need to span several calls. Fragments come in through addFragment and trim bounds the
 * buffer. getFragmentBytes serves a fragment, and getTimeInfo and getStartStopTimecodes supply
 * timing for manifests.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SmoothStreamingFragments
{
	/**
	 * Pairs a fragment with its map key, so trim can remove the same entry from fragmentsByTime.
	 */
	class FragmentOrderHolder
	{
		Long				timecode			= null;
		SmoothStreamingFragment	fragment	= null;

		public FragmentOrderHolder(Long timecode, SmoothStreamingFragment fragment)
		{
			this.timecode = timecode;
			this.fragment = fragment;
		}
	}

	/**
	 * Entries must match fragmentOrder one to one; trim removes from both, and clear empties both.
	 */
	private SortedMap<Long, SmoothStreamingFragment>	fragmentsByTime	= new TreeMap<Long, SmoothStreamingFragment>();
	private List<FragmentOrderHolder>			fragmentOrder		= new ArrayList<FragmentOrderHolder>();
	private long				duration					= 0;
	private int					fragmentTotal				= 0;
	private Object				lock						= new Object();
	private int					streamId					= 0;
	private String				contextStr					= "";

	private int					smoothBufferTargetDuration	= 30000;														// duration
																															// in
																															// ms
	private int					smoothManifestTargetDuration		= 20000;														// duration
																															//in
																															// ms
	private int					smoothBufferMinFragmentCount		= 3;															// min
																															// fragment
																															// count

	private int					smoothManifestMinFragmentCount		= 3;															// min
																															// fragment
																															// count
	private long				lastTimecode			= -1;

	public SmoothStreamingFragments(int streamId)
	{
		this.streamId = streamId;
	}

	public Object getLock()
	{
		return this.lock;
	}

	public void clear()
	{
		synchronized (lock)
		{
			fragmentsByTime.clear();
			fragmentOrder.clear();
			duration = 0;
		}
	}

	public long getDuration()
	{
		synchronized (lock)
		{
			return duration;
		}
	}

	/**
	 * Taken from the fragment with the lowest timecode; null when nothing is stored.
	 */
	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized (lock)
		{
			if (fragmentsByTime.size() > 0)
			{
				SmoothStreamingFragment fragment = fragmentsByTime.get(fragmentsByTime.firstKey());
				return fragment.getMediaInfoAudio();
			}
		}
		return null;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized (lock)
		{
			if (fragmentsByTime.size() > 0)
			{
				SmoothStreamingFragment fragment = fragmentsByTime.get(fragmentsByTime.firstKey());
				return fragment.getMediaInfoVideo();
			}
		}
		return null;
	}

	/**
	 * Stop timecode of the fragment with the highest timecode, or -1 when empty.
	 */
	public long getLastStopTimecode()
	{
		synchronized (lock)
		{
			if (fragmentsByTime.size() > 0)
			{
				SmoothStreamingFragment fragment = fragmentsByTime.get(fragmentsByTime.lastKey());
				return fragment.getStopTimecode();
			}
		}
		return -1l;
	}

	public long getLastStartTimecode()
	{
		synchronized (lock)
		{
			if (fragmentsByTime.size() > 0)
			{
				SmoothStreamingFragment fragment = fragmentsByTime.get(fragmentsByTime.lastKey());
				return fragment.getStartTimecode();
			}
		}
		return -1l;
	}

	/**
	 * Returns null when empty; otherwise it returns the first start, the last stop, and the span
	 * from the fragment at index size minus targetDuration (floored at 0) to the last stop; with
	 * 10 fragments and targetDuration 3, the span starts at index 7.
	 */
	public long[] getStartStopTimecodes(int targetDuration)
	{
		synchronized (lock)
		{
			long ret[] = null;

			int size = fragmentsByTime.size();
			int startFind = size - targetDuration;
			if (startFind < 0)
				startFind = 0;

			if (size > 0)
			{
				SmoothStreamingFragment[] fragments = fragmentsByTime.values().toArray(new SmoothStreamingFragment[0]);
				ret = new long[3];
				ret[0] = fragmentsByTime.get(fragmentsByTime.firstKey()).getStartTimecode();
				ret[1] = fragmentsByTime.get(fragmentsByTime.lastKey()).getStopTimecode();
				ret[2] = ret[1] - fragments[startFind].getStartTimecode();
			}

			return ret;
		}
	}

	/**
	 * Drops the oldest fragments while more than smoothBufferMinFragmentCount remain and the
	 * remaining duration would still exceed smoothBufferTargetDuration times 10000; it stops at
	 * the first fragment that fails this test.
	 */
	public void trim(long timecode)
	{
		synchronized (lock)
		{
			int size = this.fragmentOrder.size();

			if (size > smoothBufferMinFragmentCount)
			{
				int remove = size - smoothBufferMinFragmentCount;
				for (int i = 0; i < remove; i++)
				{
					FragmentOrderHolder fragmentHolder = fragmentOrder.get(0);
					// With the default target, the limit is 30000 × 10000 = 300,000,000; a
					// fragment of 20,000,000 is dropped only if the total is above 320,000,000.
					if (duration - fragmentHolder.fragment.getDuration() > smoothBufferTargetDuration * 10000)
					{
						duration -= fragmentHolder.fragment.getDuration();
						fragmentOrder.remove(0);
						fragmentsByTime.remove(fragmentHolder.timecode);
					}
					else
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Adds to both views and to the running duration under one lock, so readers never see them
	 * disagree.
	 */
	public void addFragment(long timecode, SmoothStreamingFragment fragment)
	{
		synchronized (lock)
		{
			Long key = new Long(timecode);
			fragmentsByTime.put(key, fragment);
			fragmentOrder.add(new FragmentOrderHolder(key, fragment));
			duration += fragment.getDuration();
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return fragmentsByTime.size();
		}
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean stripHeader)
	{
		return getFragmentBytes(timecode, stripHeader, 0);
	}

	/**
	 * Tries an exact key first; on a miss with maxError above 0, it picks the nearest stored
	 * timecode, which must lie within maxError after dividing the distance by 10000; returns null
	 * if nothing qualifies.
	 */
	public PacketFragmentList getFragmentBytes(long timecode, boolean stripHeader, int maxError)
	{
		PacketFragmentList packetFragment = null;
		Long lowerTimecode = null;

		SmoothStreamingFragment fragment = null;

		synchronized (lock)
		{
			Long key = new Long(timecode);
			fragment = fragmentsByTime.get(key);

			if (fragment == null && maxError > 0)
			{
				SortedMap<Long, SmoothStreamingFragment> headMap = fragmentsByTime.headMap(key);
				SortedMap<Long, SmoothStreamingFragment> tailMap = fragmentsByTime.tailMap(key);

				if (headMap.size() > 0 || tailMap.size() > 0)
				{
					fragment = null;
					lowerTimecode = null;

					if (headMap.size() <= 0)
						lowerTimecode = tailMap.firstKey();
					else if (tailMap.size() <= 0)
						lowerTimecode = headMap.lastKey();
					else
					{
						Long upperTimecode = tailMap.firstKey();
						lowerTimecode = headMap.lastKey();

						// Ties go to the lower neighbour; for timecode 1,000,000 with neighbours
						// 980,000 and 1,030,000, the distances are 20,000 and 30,000, so 980,000
						// wins, and 20,000 / 10000 = 2 must be no more than maxError.
						if (Math.abs(timecode - upperTimecode.longValue()) < Math.abs(timecode - lowerTimecode.longValue()))
							lowerTimecode = upperTimecode;
					}

					if (lowerTimecode != null && Math.abs(timecode - lowerTimecode.longValue()) / 10000 <= maxError)
						fragment = fragmentsByTime.get(lowerTimecode);
				}
			}
		}

		if (fragment != null)
		{
			// Bytes are read after the lock is released, from the fragment object found inside it.
			packetFragment = fragment.getFragmentList();

			if (stripHeader)
			{
				// The stripped result holds only the first piece, shortened by 8 bytes at its end,
				// and is empty when that piece is 8 bytes or less.
				PacketFragmentList newFragment = new PacketFragmentList();

				List<IPacketFragment> fragments = packetFragment.getFragments();
				if (fragments.size() > 0)
				{
					IPacketFragment f = fragments.get(0);
					if (f.getLen() > 8)
						newFragment.addPacketFragment(new PacketFragment(f.getBuffer(), f.getOffset(), f.getLen() - 8));
				}

				packetFragment = newFragment;
			}
		}

		return packetFragment;
	}

	/**
	 * Works on a snapshot taken under the lock, so the trimming below runs unlocked.
	 */
	public List<long[]> getTimeInfo(long startTime, long endTime, int targetFragmentCount)
	{
		List<long[]> list = new ArrayList<long[]>();
		List<SmoothStreamingFragment> timeTemp = new ArrayList<SmoothStreamingFragment>();

		synchronized (this.lock)
		{
			timeTemp.addAll(this.fragmentsByTime.values());
		}

		int len = timeTemp.size();

		if (startTime >= 0)
		{
			// Drops leading fragments that stop at or before startTime, but never below
			// targetFragmentCount; the first one that stops after startTime is put back and ends
			// the loop.
			while (len > 0 && len > targetFragmentCount)
			{
				SmoothStreamingFragment info = timeTemp.remove(0);
				len--;
				if (info.getStopTimecode() > startTime)
				{
					timeTemp.add(0, info);
					len++;
					break;
				}
			}
		}

		// Same rule from the end: fragments that start at or after endTime are dropped; a negative
		// startTime or endTime skips its side.
		if (endTime >= 0)
		{
			while (len > 0 && len > targetFragmentCount)
			{
				SmoothStreamingFragment info = timeTemp.remove(len - 1);
				len--;
				if (info.getStartTimecode() < endTime)
				{
					timeTemp.add(info);
					len++;
					break;
				}
			}
		}

		// Each entry is a start and stop pair, in timecode order.
		for (SmoothStreamingFragment frag : timeTemp)
		{
			long info[] = new long[2];
			info[0] = frag.getStartTimecode();
			info[1] = frag.getStopTimecode();
			list.add(info);
		}

		return list;
	}

	public int getSmoothBufferTargetDuration()
	{
		return smoothBufferTargetDuration;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public int getSmoothBufferMinFragmentCount()
	{
		return smoothBufferMinFragmentCount;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public int getSmoothManifestTargetDuration()
	{
		return smoothManifestTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public int getSmoothManifestMinFragmentCount()
	{
		return smoothManifestMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
