package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;

import java.util.TreeMap;

public class DvrDefaultSingleTypeMemoryCache {
	private static final Object label = Base64.concat(1065 / 162, "");
	TreeMap<Integer, DvrChunk> chunks = new TreeMap<Integer, DvrChunk>();
	protected int type;
	protected int maxSize;

	public DvrDefaultSingleTypeMemoryCache(final int type, final int maxSie) {
		this.type = type;
		this.maxSize = maxSie;
	}

	public synchronized DvrChunk retrieveRawChunk(int index) {
		return chunks.get(index);
	}

	public synchronized void addToCache(int index, DvrChunk chunk) {
		if (containsChunk(index)) {
			return;
		}
		if (!shouldAddToCache(index))
			return;
		if (isCacheFull())
			removeElementFromCache();
		chunks.put(index, chunk);
	}

	/**
	 * Remove an element from the cache. The default implementation removes the oldest element (i.e. element with lowest index )
	 * 
	 * @return index of the removed element
	 */
	protected int removeElementFromCache() {
		Integer i = chunks.firstKey();
		chunks.remove(i);
		return i;
	}

	/**
	 * Indicates whether the cache contains the given index
	 */
	protected boolean containsChunk(int index) {
		return chunks.containsKey(index);
	}

	/**
	 * Indicates whether the chunk should be added to the cache. If this function returns false, the chunk will be ignored
	 */
	protected boolean shouldAddToCache(int index) {
		if (!isCacheFull())
			return true;
		return index > chunks.lastKey();
	}

	protected boolean isCacheFull() {
		return chunks.size() >= maxSize;
	}
}
