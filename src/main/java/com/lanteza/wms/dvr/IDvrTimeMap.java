package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Maps between DVR time, packet time and UTC time.
 */
public interface IDvrTimeMap extends IDvrChannelManifest
{
	public List<TimeMapRecord> getTimeMap();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries();
	public long utcToDvr(long utc);
	public long ptToDvr(long pt);
	public long dvrToUtc(long dvrTime);
	public long dvrToPt(long dvrTime);
	/**
	 * Converts from the scale named by timeScale; the other converters each take one fixed scale.
	 */
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);
}
