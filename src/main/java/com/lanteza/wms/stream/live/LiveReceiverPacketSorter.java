package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Puts audio, video and data packets that arrive out of order back into timecode order. A packet is released
 * once a packet with the same or a later timecode has waited the sort time.
 */
public class LiveReceiverPacketSorter
{
	/**
	 * Entry keeps the arrival time and an insertion sequence number, which breaks ties between
	 * packets with equal timecodes.
	 */
	static class Entry
	{
		AMFPacket packet;
		long arrivalTime;
		long order;

		Entry(AMFPacket packet, long arrivalTime, long order)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
			this.order = order;
		}
	}

	private static final Comparator<Entry> TIMECODE_ORDER = new Comparator<Entry>()
	{
		public int compare(Entry a, Entry b)
		{
			long ta = a.packet.getAbsTimecode();
			long tb = b.packet.getAbsTimecode();
			if (ta != tb)
				return ta < tb ? -1 : 1;
			// Equal timecodes keep the order in which they were added.
			return a.order < b.order ? -1 : (a.order == b.order ? 0 : 1);
		}
	};

	private List<Entry> pending = new ArrayList<Entry>();
	private long order = 0;

	public synchronized void addPacket(AMFPacket packet, long arrivalTime)
	{
		// The sequence number only grows; clear() empties the list but never resets it.
		pending.add(new Entry(packet, arrivalTime, order++));
	}

	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public synchronized List<AMFPacket> getPackets(long currentTime, int sortTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		boolean found = false;
		long limit = 0;
		for (Entry e : pending)
		{
			// The limit is the highest timecode among packets that have waited at least sortTime.
			// Example: with currentTime 1000 and sortTime 100, a packet that arrived at 850 with
			// timecode 40 qualifies, giving limit 40.
			if (currentTime - e.arrivalTime >= sortTime && (!found || e.packet.getAbsTimecode() > limit))
			{
				limit = e.packet.getAbsTimecode();
				found = true;
			}
		}
		// If no packet has waited long enough, the result is empty and pending is unchanged.
		if (!found)
			return ret;

		List<Entry> release = new ArrayList<Entry>();
		List<Entry> keep = new ArrayList<Entry>();
		for (Entry e : pending)
		{
			// Packets at or below the limit leave even if they are younger than sortTime. In the
			// example, a packet that arrived at 950 with timecode 20 is released along with
			// timecode 40.
			if (e.packet.getAbsTimecode() <= limit)
				release.add(e);
			else
				keep.add(e);
		}
		pending = keep;
		Collections.sort(release, TIMECODE_ORDER);
		for (Entry e : release)
			ret.add(e.packet);
		return ret;
	}

	public synchronized int size()
	{
		return pending.size();
	}

	public synchronized void clear()
	{
		pending.clear();
	}
}
