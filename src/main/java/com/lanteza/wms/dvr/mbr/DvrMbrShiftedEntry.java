/*
 * Holds a store's manifest entry together with an index and a start/stop pair in public mutable
 * fields; toString formats the index, times, stream name and the entry's manifest representation.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	public IDvrStreamStore store;
    public DvrManifestEntry entry;
    public long index;
    public long start;
    public long stop;
    
    public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		super();
		this.store = store;
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.concat(29 - 8, ""), index, start, stop, store.getStreamName(), entry.getManifestRepresentation());
	}
}
