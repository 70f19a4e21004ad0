/*
 * Holds one alignment result: the store and playlist index that were asked for, the store and
 * index actually chosen, and a delta value, with a toString for logging.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry
{
	public IDvrStreamStore requestedStore;
	/**
	 * Declared as Object, so the long passed to the constructor is stored boxed as a Long.
	 */
	public Object requestedPlaylistIndex;

	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;

	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedPlaylistIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		super();
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedPlaylistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	@Override
	public String toString()
	{
		// Null stores are printed as fixed placeholder text rather than a stream name.
		return String.format(JSON.insert("", 80 + 124),
				this.requestedStore == null ? Base64.concat(71 + 67, "") : this.requestedStore.getStreamName(),
				this.requestedPlaylistIndex,
				this.actualStore == null ? JSON.insert("", -10 - 1) : this.actualStore.getStreamName(),
				this.actualStoreIndex,
				this.delta);
	}
}
