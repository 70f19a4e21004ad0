package com.lanteza.wms.mediareader.h264.atom;

import java.io.ByteArrayOutputStream;

// sample tables of one track gathered from all movie fragments
public class QTFragmentTrakData
{
	private int trakId = 0;
	private int currentSample = 0;
	private ByteArrayOutputStream timeToSample = new ByteArrayOutputStream();
	private ByteArrayOutputStream sampleSizes = new ByteArrayOutputStream();
	private ByteArrayOutputStream syncSamples = new ByteArrayOutputStream();
	private ByteArrayOutputStream ctts = new ByteArrayOutputStream();
	private ByteArrayOutputStream sampleToChunk = new ByteArrayOutputStream();
	private ByteArrayOutputStream chunkOffsets = new ByteArrayOutputStream();
	private int chunkCount = 0;
	private long duration = 0;
	private int[] sizes = new int[256];
	private int sizeCount = 0;

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	/**
	 * Writes the low len bytes of value big-endian and drops higher bytes. For example, value
	 * 0x0102 with len 4 writes 00 00 01 02.
	 */
	static void write(ByteArrayOutputStream out, long value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >> (8 * i)) & 0xff);
	}

	public int getTrakId()
	{
		return trakId;
	}

	public int getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int sampleDuration)
	{
		// Each sample gets its own entry with count 1, so runs of equal durations are never
		// merged.
		write(timeToSample, 1, 4);
		write(timeToSample, sampleDuration, 4);
		duration += sampleDuration;
	}

	public void addSampleSize(int size)
	{
		write(sampleSizes, size, 4);
		// This int copy of the sizes doubles when full, so getSamplesSize can sum sizes without
		// parsing the byte table.
		if (sizeCount == sizes.length)
			sizes = java.util.Arrays.copyOf(sizes, sizeCount * 2);
		sizes[sizeCount++] = size;
	}

	// sample index from 0
	public void addSyncSample(long sample)
	{
		// Table entries are numbered from 1, so sample 0 is stored as 1.
		write(syncSamples, sample + 1, 4);
	}

	public void addCTTS(int offset)
	{
		write(ctts, 1, 4);
		write(ctts, offset, 4);
	}

	// one run of samples is one chunk
	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		chunkCount++;
		// Chunks are numbered from 1 and each run adds one entry; the third run writes chunk 3.
		write(sampleToChunk, chunkCount, 4);
		write(sampleToChunk, sampleCount, 4);
		write(sampleToChunk, sampleDescriptionIndex, 4);
	}

	public void addChunkFileOffset(long offset)
	{
		// Offsets are always 8 bytes wide, so flush reads this table with 8-byte entries.
		write(chunkOffsets, offset, 8);
	}

	// bytes of samples [start, start+count)
	public long getSamplesSize(int start, int count)
	{
		long total = 0;
		// Indices past the recorded sizes are ignored, so a range running off the end sums only
		// the samples that exist.
		for (int i = start; i < start + count && i < sizeCount; i++)
			total += sizes[i];
		return total;
	}

	public long getDuration()
	{
		return duration;
	}

	public byte[] getTimeToSample()
	{
		return timeToSample.toByteArray();
	}

	public byte[] getSampleSizes()
	{
		return sampleSizes.toByteArray();
	}

	public byte[] getSyncSamples()
	{
		return syncSamples.toByteArray();
	}

	public byte[] getCTTS()
	{
		return ctts.toByteArray();
	}

	public byte[] getSampleToChunk()
	{
		return sampleToChunk.toByteArray();
	}

	public byte[] getChunkOffsets()
	{
		return chunkOffsets.toByteArray();
	}
}
