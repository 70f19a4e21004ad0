package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

/**
 * Aligns the chunk indexes of the stores of one multi bitrate playlist.
 */
public interface IDvrMbrPlaylistAlignment
{
	public WMSProperties getProperties();
	public void add(DvrPlaylistAlignmentEntry alignmentEntry);
	public DvrPlaylistAlignmentEntry get(String streamName);
	public int size();
	/**
	 * Converts an index in the preferred store into the shared playlist index.
	 */
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore prefStore, long storeIndex);
	/**
	 * Looks up the aligned entry for a chunk index of the given store.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore originalStore, long originalStoreIndex);
	/**
	 * The same lookup, by a UTC time code of the given store.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore originalStore, long originalUtcTimeCode);
	public void recalculateHighwater();
	public void recalculateAlignment(boolean forceRebuild);
	public String getId();
	public int getAlignmentType();
	public Set<Long> getBitRates();
	public Set<Long> getLowerBitRates(Long bitrate);
	public Set<Long> getHigherBitRates(Long bitrate);
	public IDvrStreamStore getStore(Long bitrate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate);
	/**
	 * Time scale the stores are aligned on, packet or UTC time.
	 */
	public IDvrConstants.DvrTimeScale getTimeScale();
	public int getMinimumGapSize();
}
