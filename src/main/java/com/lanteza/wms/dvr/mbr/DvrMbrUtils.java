package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;

/**
 * Picks the time scale on which the stores of a multi bitrate set are aligned.
 */
public class DvrMbrUtils
{
	/** Packet start times further apart than this (beyond the UTC spread) mean the stores have separate clocks. */
	public static final long PACKET_TIME_TOLERANCE = 10000L;

	/**
	 * Packet time when the stores' first chunks carry the same packet clock (their packet start times spread no more
	 * than their UTC start times), otherwise UTC time.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(Collection<IDvrStreamStore> stores)
	{
		// The extremes start inverted so that the first counted store sets both bounds of each
		// range.
		long minPt = Long.MAX_VALUE, maxPt = Long.MIN_VALUE, minUtc = Long.MAX_VALUE, maxUtc = Long.MIN_VALUE;
		int count = 0;
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
			{
				IDvrManifest manifest = store == null ? null : store.getManifest();
				if (manifest == null)
					continue;
				// A store with video (type 9) is compared by its first video chunk, any other by
				// its first audio chunk (type 8).
				DvrManifestEntry first = manifest.getFirstEntry(store.hasVideo() ? 9 : 8);
				if (first == null)
					continue;
				// Stores without a manifest or a first chunk are skipped and not counted.
				count++;
				minPt = Math.min(minPt, first.getPacketStartTime());
				maxPt = Math.max(maxPt, first.getPacketStartTime());
				minUtc = Math.min(minUtc, first.getUtcStartTime());
				maxUtc = Math.max(maxUtc, first.getUtcStartTime());
			}
		}
		// Fewer than two counted stores give packet time. Example: packet starts 0 and 25000 with
		// UTC starts 1000 and 2000 spread 25000 > 1000 + 10000, so UTC time wins.
		if (count < 2 || (maxPt - minPt) <= (maxUtc - minUtc) + PACKET_TIME_TOLERANCE)
			return IDvrConstants.DvrTimeScale.PACKET_TIME;
		return IDvrConstants.DvrTimeScale.UTC_TIME;
	}
}
