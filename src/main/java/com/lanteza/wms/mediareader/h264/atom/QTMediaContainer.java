package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;

// a parsed MP4/QuickTime file: the movie box and, for fragmented files, the sample tables gathered from the fragments
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public boolean isFragmented()
	{
		return fragmented;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Creates and registers the table on first use, so every fragment of one track id adds to the
	 * same object.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(trackId);
		if (data == null)
		{
			data = new QTFragmentTrakData(trackId);
			fragmentTrakData.put(trackId, data);
		}
		return data;
	}

	/**
	 * Wraps a table whose entries are entrySize bytes made of dataSize-byte fields; for example, 8
	 * and 4 give count/duration pairs.
	 */
	private static FastIntDirect intTable(byte[] data, int entrySize, int dataSize)
	{
		FastIntDirect buf = new FastIntDirect();
		buf.setEntrySize(entrySize);
		buf.setDataSize(dataSize);
		buf.setData(data);
		return buf;
	}

	// puts the tables gathered from the fragments into the tracks' sample table boxes
	public void flush()
	{
		// Only fragmented files with a movie box have gathered tables and tracks to put them in.
		if (!fragmented || moovAtom == null)
			return;
		for (QTFragmentTrakData data : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(data.getTrakId());
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			// Tracks that got no samples from any fragment keep the tables of their own sample
			// table box.
			if (stbl == null || data.getCurrentSample() <= 0)
				continue;
			stbl.setTimeToSample(intTable(data.getTimeToSample(), 8, 4));
			stbl.setSampleSizes(intTable(data.getSampleSizes(), 4, 4));
			stbl.setSampleCount(data.getCurrentSample());
			stbl.setSampleToChunk(intTable(data.getSampleToChunk(), 12, 4));
			byte[] ctts = data.getCTTS();
			// An empty composition table leaves any existing one in place.
			if (ctts.length > 0)
				stbl.setCttsValues(intTable(ctts, 8, 4));
			FastLongDirect offsets = new FastLongDirect();
			offsets.setEntrySize(8);
			offsets.setDataSize(8);
			offsets.setData(data.getChunkOffsets());
			stbl.setChunkOffsets(offsets);
			// The sync table is set only when some sample was marked as sync.
			byte[] sync = data.getSyncSamples();
			if (sync.length > 0)
			{
				FastLongDirect syncSamples = new FastLongDirect();
				syncSamples.setEntrySize(4);
				syncSamples.setDataSize(4);
				syncSamples.setData(sync);
				stbl.setSyncSamples(syncSamples);
			}
			trak.getMdiaAtom().incFragDuration(data.getDuration());
		}
	}
}
