/*
 * Runs as a thread that delays and interleaves audio, video and data packets of many named streams
 * before sending them. The add*SubmitTimecode methods record packet timecodes against the
 * wall-clock time they were submitted. Each add*Packet call stamps its packet from that record and
 * appends it to a per-stream, per-kind queue under the shared lock. Every flushInterval
 * milliseconds, run calls flush, which drains packets whose stamp is older than bufferSize
 * milliseconds, merges queue heads in packet-timecode order, sends them outside the lock and wakes
 * the session's sort-adder workers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread {

	/**
	 * Per-stream queues, one per packet kind, each created lazily on the first packet of that
	 * kind.
	 */
	class SorterStream {
		LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
		LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
		LinkedList<TranscoderPacketSorterHolder> dataPackets = null;

		String name = null;

		SorterStream(String name) {
			this.name = name;
		}

		/**
		 * Copies into new lists holding the same packet holder objects, so the queues are
		 * independent but the packets are shared.
		 */
		@Override
		public SorterStream clone() {
			SorterStream ti = new SorterStream(this.name);

			if (this.audioPackets != null) {
				ti.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
				ti.audioPackets.addAll(this.audioPackets);
			}

			if (this.videoPackets != null) {
				ti.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
				ti.videoPackets.addAll(this.videoPackets);
			}

			if (this.dataPackets != null) {
				ti.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
				ti.dataPackets.addAll(this.dataPackets);
			}

			return ti;
		}
	}

	/**
	 * Bounded record of submitted timecodes: the timecodes list keeps insertion order for
	 * eviction, while the sorted map serves nearest-key lookups. Both are guarded by mapLock, not
	 * the session lock.
	 */
	class SorterTimecodeMap {
		List<Long> timecodes = new ArrayList<Long>();
		SortedMap<Long, Long> timecodeMap = new TreeMap<Long, Long>();
		Object mapLock = new Object();
		boolean debug = false;

		/**
		 * Stamps the timecode with the current time and evicts the oldest insertions once the map
		 * exceeds the session's timcodeMapCount. With the default of 500, the 501st distinct
		 * timecode pushes out the first one added.
		 */
		final void addTimecode(long timecode) {
			long timestamp = System.currentTimeMillis();
			Long t = new Long(timestamp);
			Long timecode2 = new Long(timecode);

			if (this.debug)
				System.out.println(Base64.concat(-32 - 53, "") + timecode2.longValue() + Base64.concat(6 + 21, "") + t.longValue());

			synchronized (this.mapLock) {
				this.timecodes.add(timecode2);
				this.timecodeMap.put(timecode2, t);
				while (this.timecodeMap.size() > TranscoderPacketSorterSession.this.timcodeMapCount) {
					Long t2 = this.timecodes.remove(0);
					this.timecodeMap.remove(t2);
				}
			}
		}

		/**
		 * An exact match is looked up first; otherwise the closest key wins. For example, with
		 * keys 100 and 200, a query of 160 gives 200 (distance 40 against 60), while a tie at 150
		 * goes to the lower key, 100. An empty map returns -1.
		 */
		final long findNearestTimecode(long timecode) {
			long oTimecode = -1;
			Long l = null;

			Long tct = new Long(timecode);
			synchronized (this.mapLock) {
				l = this.timecodeMap.get(tct);
				if (l == null && this.timecodeMap.size() > 0) {
					SortedMap<Long, Long> sm1 = this.timecodeMap.tailMap(tct);
					SortedMap<Long, Long> sm2 = this.timecodeMap.headMap(tct);

					// If nothing lies below, the smallest key above is used; if nothing lies
					// above, the largest key below.
					if (sm2.size() <= 0)
						l = sm1.firstKey();
					else if (sm1.size() <= 0)
						l = sm2.lastKey();
					else {
						Long plus = sm1.firstKey();
						Long minus = sm2.lastKey();
						long pvalue = Math.abs(timecode - plus.longValue());
						long mvalue = Math.abs(timecode - minus.longValue());
						if (pvalue < mvalue)
							l = plus;
						else
							l = minus;
					}
				}
			}

			if (l != null)
				oTimecode = l.longValue();
			return oTimecode;
		}
	}

	/**
	 * Pairs one live packet queue with its stream and kind so flush can merge the queues of all
	 * streams as one set.
	 */
	class SorterListHolder {
		LinkedList<TranscoderPacketSorterHolder> entries = null;
		SorterStream stream = null;
		int kind = 0;

		public SorterListHolder(SorterStream stream, int kind, LinkedList<TranscoderPacketSorterHolder> entries) {
			this.stream = stream;
			this.kind = kind;
			this.entries = entries;
		}
	}

	class SorterItemHolder {
		SorterListHolder listHolder = null;
		TranscoderPacketSorterHolder packetHolder = null;

		public SorterItemHolder(SorterListHolder listHolder, TranscoderPacketSorterHolder packetHolder) {
			this.listHolder = listHolder;
			this.packetHolder = packetHolder;
		}
	}

	/**
	 * Keyed by stream name and only touched while holding lock.
	 */
	protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();
	protected Object lock = new Object();
	/**
	 * Upper bound on entries kept in each timecode map, read on every insert.
	 */
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	/**
	 * Milliseconds a packet is held after its submit stamp before flush may send it.
	 */
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;
	/**
	 * Round counter: the add methods stamp packets with its current value, and each flush
	 * increments it.
	 */
	protected long addIndex = 0;

	protected TranscoderSession transcoderSession = null;

	public static final int TIMECODEMAPCOUNT = 500;
	public static final int DEFAULTBUFFERSIZE = 750;
	public static final int DEFAULTFLUSHINTERVAL = 75;

	public TranscoderPacketSorterSession(TranscoderSession transcoderSession) {
		this.transcoderSession = transcoderSession;
		this.videoTimecodeMap.debug = false;
	}

	public void shutdown() {
		synchronized (lock) {
			this.running = false;
		}
	}

	public void addVideoSubmitTimecode(long timecode) {
		this.videoTimecodeMap.addTimecode(timecode);
	}

	public void addAudioSubmitTimecode(long timecode) {
		this.audioTimecodeMap.addTimecode(timecode);
	}

	public void addDataSubmitTimecode(long timecode) {
		this.dataTimecodeMap.addTimecode(timecode);
	}

	public void addVideoPacket(String streamName, TranscoderPacketSorterHolder sorterHolder) {
		// A result of -1 means no submit timecode is recorded yet, so the caller's submitTimecode
		// is kept.
		long oTimecode = this.videoTimecodeMap.findNearestTimecode(sorterHolder.packetTimecode);
		if (oTimecode >= 0)
			sorterHolder.submitTimecode = oTimecode;

		synchronized (this.lock) {
			SorterStream sorter = this.sorterStreams.get(streamName);

			if (sorter == null) {
				sorter = new SorterStream(streamName);
				this.sorterStreams.put(streamName, sorter);
			}

			if (sorter.videoPackets == null)
				sorter.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();

			// Clamping to the last queued stamp keeps each queue non-decreasing in submitTimecode,
			// which flush relies on when it checks only the head. For example, a stamp of 900
			// behind a tail of 1000 becomes 1000.
			if (sorter.videoPackets.size() > 0) {
				TranscoderPacketSorterHolder psh = sorter.videoPackets.get(sorter.videoPackets.size() - 1);
				if (sorterHolder.submitTimecode < psh.submitTimecode)
					sorterHolder.submitTimecode = psh.submitTimecode;
			}

			sorterHolder.addIndex = this.addIndex;
			sorter.videoPackets.add(sorterHolder);
		}
	}

	public void addAudioPacket(String streamName, TranscoderPacketSorterHolder sorterHolder) {
		// Same stamping and clamping as addVideoPacket, against the audio map and queue.
		long oTimecode = this.audioTimecodeMap.findNearestTimecode(sorterHolder.packetTimecode);
		if (oTimecode >= 0)
			sorterHolder.submitTimecode = oTimecode;

		synchronized (this.lock) {
			SorterStream sorter = this.sorterStreams.get(streamName);

			if (sorter == null) {
				sorter = new SorterStream(streamName);
				this.sorterStreams.put(streamName, sorter);
			}

			if (sorter.audioPackets == null)
				sorter.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();

			if (sorter.audioPackets.size() > 0) {
				TranscoderPacketSorterHolder psh = sorter.audioPackets.get(sorter.audioPackets.size() - 1);
				if (sorterHolder.submitTimecode < psh.submitTimecode)
					sorterHolder.submitTimecode = psh.submitTimecode;
			}

			sorterHolder.addIndex = this.addIndex;
			sorter.audioPackets.add(sorterHolder);
		}
	}

	public void addDataPacket(String streamName, TranscoderPacketSorterHolder sorterHolder) {
		// Same stamping and clamping as addVideoPacket, against the data map and queue.
		long oTimecode = this.dataTimecodeMap.findNearestTimecode(sorterHolder.packetTimecode);
		if (oTimecode >= 0)
			sorterHolder.submitTimecode = oTimecode;

		synchronized (this.lock) {
			SorterStream sorter = this.sorterStreams.get(streamName);

			if (sorter == null) {
				sorter = new SorterStream(streamName);
				this.sorterStreams.put(streamName, sorter);
			}

			if (sorter.dataPackets == null)
				sorter.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();

			if (sorter.dataPackets.size() > 0) {
				TranscoderPacketSorterHolder psh = sorter.dataPackets.get(sorter.dataPackets.size() - 1);
				if (sorterHolder.submitTimecode < psh.submitTimecode)
					sorterHolder.submitTimecode = psh.submitTimecode;
			}

			sorterHolder.addIndex = this.addIndex;
			sorter.dataPackets.add(sorterHolder);
		}
	}

	public int getTimcodeMapCount() {
		return this.timcodeMapCount;
	}

	public void setTimcodeMapCount(int timcodeMapCount) {
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize() {
		return this.bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval() {
		return this.flushInterval;
	}

	public void setFlushInterval(int flushInterval) {
		this.flushInterval = flushInterval;
	}

	public String getSorterName() {
		return this.sorterName;
	}

	public void setSorterName(String sorterName) {
		this.sorterName = sorterName;
	}

	public void flush() {
		// Cut-off in wall-clock time: with now at 10,000 and bufferSize 750, heads stamped before
		// 9,250 are due.
		long currentTime = System.currentTimeMillis() - this.bufferSize;
		long idx = -1;
		LinkedList<SorterListHolder> ll = new LinkedList<SorterListHolder>();
		// The snapshot holds the live queues, so packets appended to them during this flush are
		// still seen, but streams or kinds created afterwards wait for the next call.
		synchronized (this.lock) {
			// kinds are FLV tag types: 18 data, 8 audio, 9 video
			for (SorterStream sorterStream : this.sorterStreams.values()) {
				if (sorterStream.dataPackets != null)
					ll.add(new SorterListHolder(sorterStream, 18, sorterStream.dataPackets));
				if (sorterStream.audioPackets != null)
					ll.add(new SorterListHolder(sorterStream, 8, sorterStream.audioPackets));
				if (sorterStream.videoPackets != null)
					ll.add(new SorterListHolder(sorterStream, 9, sorterStream.videoPackets));
			}

			idx = this.addIndex++;
		}

		if (ll.size() <= 0)
			return;

		LinkedList<SorterItemHolder> sortedList = new LinkedList<SorterItemHolder>();
		while (true) {
			boolean needsWork = false;

			synchronized (this.lock) {
				// Work continues while at least one head is due. Checking only heads is enough
				// because the add methods keep each queue ordered by stamp.
				for (SorterListHolder sorterHolder : ll) {
					if (sorterHolder.entries.size() > 0) {
						TranscoderPacketSorterHolder sorter = sorterHolder.entries.peek();
						if (sorter.submitTimecode < currentTime) {
							needsWork = true;
							break;
						}
					}
				}
			}

			if (!needsWork)
				break;

			long timecode = -1;
			LinkedList<SorterListHolder> ll2 = new LinkedList<SorterListHolder>();

			synchronized (this.lock) {

				// Collects every queue whose head has the lowest packetTimecode. Once any queue
				// has a due head, heads that are not yet due can be taken too, so streams stay
				// interleaved by timecode.
				for (SorterListHolder sorterHolder : ll) {
					if (sorterHolder.entries.size() <= 0)
						continue;
					TranscoderPacketSorterHolder sorter = sorterHolder.entries.peek();

					if (timecode < 0 || sorter.packetTimecode < timecode) {
						timecode = sorter.packetTimecode;
						ll2.clear();
					}

					if (sorter.packetTimecode == timecode)
						ll2.add(sorterHolder);
				}

			}

			// Empty only if all queues drained between steps, which ends the pass.
			if (ll2.size() <= 0)
				break;

			synchronized (this.lock) {
				for (SorterListHolder sorterHolder : ll2) {
					TranscoderPacketSorterHolder sorter = sorterHolder.entries.remove();
					sortedList.add(new SorterItemHolder(sorterHolder, sorter));
				}
				ll2.clear();
			}

		}

		// Sending and waking the workers happen outside the lock, so slow sends do not block the
		// add methods.
		if (sortedList.size() > 0) {

			for (SorterItemHolder sorterItem : sortedList) {
				sorterItem.packetHolder.send();
			}

			for (TranscoderWorkerSortAdder sortAdderWorker : this.transcoderSession.getSortAdderWorkers()) {
				sortAdderWorker.runIfNeeded();
			}
		}
	}

	@Override
	public void run() {
		// Exceptions from flush are logged and the loop goes on. running is checked before and
		// after the sleep, so shutdown takes effect within one flushInterval, and an interrupted
		// sleep just starts the next pass early.
		while (true) {

			try {
				flush();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(Base64.concat(11 - 52, "") + this.sorterName + Base64.concat(547 / 104, "") + e.toString());
			}

			synchronized (this.lock) {
				if (!this.running)
					break;
			}

			try {
				Thread.sleep(this.flushInterval);
			} catch (Exception e) {
			}

			synchronized (this.lock) {
				if (!this.running)
					break;
			}

		}
	}
}
