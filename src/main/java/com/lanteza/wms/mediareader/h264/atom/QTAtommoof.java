package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// movie fragment box: per track fragment headers
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * A LinkedHashMap keeps tracks in first-seen order. setMdatFileOffset relies on that order to
	 * place runs back to back.
	 */
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom src)
	{
		super(src);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * Creates and registers an entry on first request, so this never returns null.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(trackId);
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			fragmentTrakData.put(trackId, data);
		}
		return data;
	}

	// runs without a known data offset: their data follows one another from the media data start
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer container)
	{
		long pos = mdatFileOffset;
		for (QTFragmentMfhdData mfhd : fragmentTrakData.values())
		{
			QTFragmentTrakData trakData = container.getFragmentTrakData(mfhd.trakId);
			// Clearing the flag stops a later call from adding the same chunk offset twice.
			if (mfhd.doFileoffset)
			{
				trakData.addChunkFileOffset(pos);
				mfhd.doFileoffset = false;
			}
			// Every track's samples move pos forward, even when that track's offset was already
			// known.
			pos += trakData.getSamplesSize(mfhd.startSampleOffset, mfhd.trunSampleOffset);
		}
	}
}
