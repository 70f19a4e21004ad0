package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/*
 * An ordered list of packet fragments that together make one block of data (size is the sum of their lengths).
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int size = 0;
	private long startTime = -1;
	private long duration = 0;

	public PacketFragmentList()
	{
	}

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		// size is summed only here. Changing a fragment's length later, as trim does, or changing
		// the returned list directly, leaves size stale.
		size += fragment.getLen();
	}

	public void addPacketFragments(List<IPacketFragment> list)
	{
		if (list == null)
			return;
		for (IPacketFragment fragment : list)
			addPacketFragment(fragment);
	}

	public void addPacketFragments(PacketFragmentList list)
	{
		// Adds the same fragment objects, so both lists share them.
		if (list != null)
			addPacketFragments(list.getFragments());
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	// the list itself, not a copy
	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	public int size()
	{
		return size;
	}

	/*
	 * With canReuse, a list made of one whole buffer returns that buffer instead of a copy.
	 */
	public byte[] toByteArray(boolean canReuse)
	{
		if (canReuse && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			// The returned buffer is shared with the fragment, so writing to it changes the
			// fragment.
			if (fragment.getOffset() == 0 && fragment.getBuffer() != null && fragment.getLen() == fragment.getBuffer().length)
				return fragment.getBuffer();
		}
		return toByteArray();
	}

	public byte[] toByteArray()
	{
		// Expects every fragment to have a buffer and the lengths to add up to size, or arraycopy
		// throws.
		byte[] ret = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
