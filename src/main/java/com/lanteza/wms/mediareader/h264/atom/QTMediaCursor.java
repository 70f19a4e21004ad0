package com.lanteza.wms.mediareader.h264.atom;

import java.util.Arrays;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

// walks the samples of one track: file position, size, decode time, composition offset and sync flag of each (samples from 0)
public class QTMediaCursor
{
	private QTAtomtrak trak = null;
	private long timescale = 1000;
	private int sampleCount = 0;
	private long[] fileLocs = new long[0];
	private int[] sizes = new int[0];
	private long[] timecodes = new long[0];
	private int[] ctts = new int[0];
	private int[] descs = new int[0];
	private boolean[] sync = null;
	private long totalSize = 0;
	private int sample = 0;

	/**
	 * When the track or its media boxes are missing, the cursor has no samples and a timescale of
	 * 1000.
	 */
	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
			return;
		QTAtommdia mdia = trak.getMdiaAtom();
		// A timescale of zero or less is never used as a divisor; the 1000 default is kept.
		if (mdia.getTimescale() > 0)
			timescale = mdia.getTimescale();
		QTAtomstbl stbl = mdia.getMinfAtom().getStblAtom();
		if (stbl != null)
			load(stbl);
	}

	private void load(QTAtomstbl stbl)
	{
		IFastIntBuffer sizeTable = stbl.getSampleSizes();
		// The per-sample size table gives the count. With one fixed size for all samples, the
		// stored sample count is used instead.
		int count = sizeTable != null ? sizeTable.getEntryCount() : stbl.getSampleCount();
		IFastIntBuffer tts = stbl.getTimeToSample();
		// As a last resort, the count is the sum of the counts in the time-to-sample entries.
		if (count <= 0 && tts != null)
		{
			for (int i = 0; i < tts.getEntryCount(); i++)
				count += tts.get(i, 0);
		}
		if (count <= 0)
			return;
		sampleCount = count;
		fileLocs = new long[count];
		sizes = new int[count];
		timecodes = new long[count];
		ctts = new int[count];
		descs = new int[count];

		for (int i = 0; i < count; i++)
		{
			// Every sample gets the single fixed size when no size table exists.
			sizes[i] = sizeTable != null ? sizeTable.get(i, 0) : (int)stbl.getSampleSize();
			totalSize += sizes[i];
		}

		// decode times
		int s = 0;
		long time = 0;
		if (tts != null)
		{
			// Each entry is a count and a delta. For example, entries (3,512) and (1,1024) give
			// start times 0, 512, 1024 and 1536.
			for (int e = 0; e < tts.getEntryCount() && s < count; e++)
			{
				int n = tts.get(e, 0);
				int delta = tts.get(e, 1);
				for (int j = 0; j < n && s < count; j++)
				{
					timecodes[s++] = time;
					time += delta;
				}
			}
		}
		// Samples past the table get the end time, so timecodes never decreases, as the binary
		// search in timecodeToSample requires.
		while (s < count)
			timecodes[s++] = time;

		// composition offsets
		IFastIntBuffer cttsTable = stbl.getCttsValues();
		if (cttsTable != null)
		{
			s = 0;
			// Samples not covered by the table keep an offset of 0.
			for (int e = 0; e < cttsTable.getEntryCount() && s < count; e++)
			{
				int n = cttsTable.get(e, 0);
				int offset = cttsTable.get(e, 1);
				for (int j = 0; j < n && s < count; j++)
					ctts[s++] = offset;
			}
		}

		// file positions from sample-to-chunk and chunk offsets
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		IFastLongBuffer chunkOffsets = stbl.getChunkOffsets();
		if (stsc != null && chunkOffsets != null)
		{
			int chunks = chunkOffsets.getEntryCount();
			int entries = stsc.getEntryCount();
			s = 0;
			for (int e = 0; e < entries && s < count; e++)
			{
				int firstChunk = stsc.get(e, 0);
				int perChunk = stsc.get(e, 1);
				int desc = stsc.get(e, 2);
				// An entry covers chunks up to the one before the next entry's first chunk; the
				// last entry runs to the final chunk. Chunk numbers start at 1.
				int lastChunk = e + 1 < entries ? stsc.get(e + 1, 0) - 1 : chunks;
				for (int c = firstChunk; c <= lastChunk && c - 1 < chunks && s < count; c++)
				{
					long pos = chunkOffsets.get(c - 1, 0);
					for (int j = 0; j < perChunk && s < count; j++)
					{
						// Samples of a chunk lie back to back. A chunk at 1000 with sizes 200 and
						// 300 gives positions 1000 and 1200. Samples never reached keep position
						// 0.
						fileLocs[s] = pos;
						descs[s] = desc;
						pos += sizes[s];
						s++;
					}
				}
			}
		}

		// sync samples (numbered from 1); none listed: every sample is a sync sample
		IFastLongBuffer syncTable = stbl.getSyncSamples();
		if (syncTable != null)
		{
			// Sync numbers outside 1..count are ignored.
			sync = new boolean[count];
			for (int e = 0; e < syncTable.getEntryCount(); e++)
			{
				long n = syncTable.get(e, 0);
				if (n >= 1 && n <= count)
					sync[(int)(n - 1)] = true;
			}
		}
	}

	public QTAtomtrak getTrak()
	{
		return trak;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public int getSample()
	{
		return sample;
	}

	public boolean isAtEnd()
	{
		return sample >= sampleCount;
	}

	/**
	 * A negative position becomes 0. Returns false when the position is past the last sample.
	 */
	public boolean moveToSample(int sample)
	{
		this.sample = Math.max(sample, 0);
		return this.sample < sampleCount;
	}

	public boolean moveNextSample()
	{
		// Stops one past the last sample, which isAtEnd reports.
		if (sample < sampleCount)
			sample++;
		return sample < sampleCount;
	}

	public boolean movePrevSample()
	{
		// At 0 the position stays put. Returns whether the position is a sample.
		if (sample > 0)
			sample--;
		return sample < sampleCount;
	}

	public boolean isValidSample(long sample)
	{
		return sample >= 0 && sample < sampleCount;
	}

	/**
	 * Keeps reads inside the arrays. Callers test sampleCount == 0 first, since the range is empty
	 * then.
	 */
	private int clamp(long sample)
	{
		return (int)Math.max(0, Math.min(sample, sampleCount - 1));
	}

	public long getFileLoc()
	{
		return sampleCount == 0 ? 0 : fileLocs[clamp(sample)];
	}

	public long getSize()
	{
		return sampleCount == 0 ? 0 : sizes[clamp(sample)];
	}

	public long getTimecode()
	{
		return sampleToTimecode(sample);
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(getTimecode());
	}

	public long getCTTSMillis()
	{
		return sampleCount == 0 ? 0 : timecodeToTimeMillis(ctts[clamp(sample)]);
	}

	public int getSampleDesc()
	{
		return sampleCount == 0 ? 1 : descs[clamp(sample)];
	}

	/**
	 * Without a sync table every sample, in range or not, counts as a key frame.
	 */
	public boolean isKeyFrame(long sample)
	{
		return sync == null || (isValidSample(sample) && sync[(int)sample]);
	}

	public int getKeyFrameCount()
	{
		if (sync == null)
			return sampleCount;
		int count = 0;
		for (boolean key : sync)
			count += key ? 1 : 0;
		return count;
	}

	// sample of the index-th key frame
	public long getKeyFrameSample(int index)
	{
		// Without a sync table the index is the sample itself. Returns -1 when there are fewer key
		// frames than index + 1.
		if (sync == null)
			return index;
		for (int i = 0; i < sampleCount; i++)
		{
			if (sync[i] && index-- == 0)
				return i;
		}
		return -1;
	}

	// timecode to 100 ns units
	public long timecodeToTimeSL(long timecode)
	{
		// 90000 at timescale 90000 gives 10000000, which is one second.
		return (timecode * 10000000L) / timescale;
	}

	public long getTotalSize()
	{
		return totalSize;
	}

	// decode time of a sample; past the end: the end time
	public long sampleToTimecode(long sample)
	{
		if (sampleCount == 0)
			return 0;
		if (sample >= sampleCount)
		{
			int last = sampleCount - 1;
			// Past the end, the result is the last start plus the last delta; starts 0, 512, 1024
			// give 1536. A single sample gives its own start.
			return timecodes[last] + (last > 0 ? timecodes[last] - timecodes[last - 1] : 0);
		}
		return timecodes[clamp(sample)];
	}

	// last sample starting at or before the timecode
	public long timecodeToSample(long timecode)
	{
		// With ties, the first of the equal timecodes is returned. A time before the first sample
		// gives 0. With starts 0, 512, 1024, time 600 gives sample 1.
		if (sampleCount == 0)
			return 0;
		int i = Arrays.binarySearch(timecodes, 0, sampleCount, timecode);
		if (i < 0)
			i = -i - 2;
		else
			while (i > 0 && timecodes[i - 1] == timecode)
				i--;
		return Math.max(i, 0);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		// 45000 at timescale 90000 gives 500; the result truncates toward zero.
		return (timecode * 1000) / timescale;
	}

	public long timeMillisToTimecode(long millis)
	{
		return (millis * timescale) / 1000;
	}

	// mode 1: key frame at or before, 2: at or after, 3: nearest
	public long findKeySample(long sample, int mode)
	{
		// Mode 3 prefers the earlier key frame on a tie, and any mode other than 2 or 3 acts as 1.
		// If no key frame lies on the chosen side the other side is used, and the input sample
		// when there is none at all.
		if (sync == null || sampleCount == 0)
			return sample;
		int start = clamp(sample);
		int before = -1, after = -1;
		for (int i = start; i >= 0; i--)
		{
			if (sync[i])
			{
				before = i;
				break;
			}
		}
		for (int i = start; i < sampleCount; i++)
		{
			if (sync[i])
			{
				after = i;
				break;
			}
		}
		if (mode == 2)
			return after >= 0 ? after : (before >= 0 ? before : sample);
		if (mode == 3 && before >= 0 && after >= 0)
			return (sample - before) <= (after - sample) ? before : after;
		return before >= 0 ? before : (after >= 0 ? after : sample);
	}
}
