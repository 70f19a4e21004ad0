/*
 * Converts between three time scales (DVR time, packet timecode and UTC) using the time-map
 * entries recorded in the inherited channel manifest, each of which pins one point on all three
 * scales. Each conversion first finds the governing TimeMapRecord, then adds the offset from that
 * record's point on the source scale to its point on the target scale, giving -1 when no record
 * applies. UTC input to utcToDvr is first moved into a covered span by mapUTCToClosestUTC. The
 * list getters hold this object's monitor while walking the manifest maps, but the conversion
 * lookups do not.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
	private static final Class<DvrTimeMap> logClass = DvrTimeMap.class;


	public DvrTimeMap()
	{
		super(998, false, 1, 0);
	}


	@Override
	public List<TimeMapRecord> getTimeMap() 
	{
		ArrayList<TimeMapRecord> result = new ArrayList<>();
		
		// The monitor on this is held for the whole walk over the recorded index map. Any
		// exception is logged, and the records gathered before it are returned, so callers get a
		// possibly partial list rather than an error.
		synchronized(this)
		{
			try
			{
				for (DvrManifestEntry entry : getRecordedIndexMap().values())
				{
					// Only time-map entries contribute. Other manifest entries in the same map are
					// skipped.
					if (entry instanceof DvrManifestTimeMapEntry)
					{
						result.add(((DvrManifestTimeMapEntry)entry).getTimeMapping());
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 42 + 77), Base64.concat(1527 / 238, ""), contextStr, type), e);
			}
		}		
		
		return result;
	}
	
	/**
	 * Same walk as getTimeMap, but it returns the entries themselves rather than their
	 * TimeMapRecords.
	 */
	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries() 
	{
		ArrayList<DvrManifestTimeMapEntry> result = new ArrayList<>();
		
		synchronized(this)
		{
			try
			{
				for (DvrManifestEntry entry : getRecordedIndexMap().values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
						result.add((DvrManifestTimeMapEntry)entry);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 1295 / 222), JSON.insert("", -45 - 41), contextStr), e);
			}
		}
		
		return result;
	}

	/**
	 * Same filtering, but only over the manifest tail from startDvrTime that
	 * getRecordedTimeMapTail returns.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startDvrTime)
	{
		List<DvrManifestTimeMapEntry> result = new ArrayList<>();
		
		synchronized(this)
		{
			try 
			{
				for (DvrManifestEntry entry : getRecordedTimeMapTail(startDvrTime, true).values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
						result.add((DvrManifestTimeMapEntry)entry);
				}
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(23 + 50, ""), Base64.concat(31 * 43, ""), contextStr, type, startDvrTime, e.getMessage()), e);				
			}
		}
		
		return result;
	}
	
	/**
	 * Same filtering over the sub map between startDvrTime and endDvrTime that
	 * getRecordedTimeSubMap returns.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startDvrTime, long endDvrTime)
	{
		List<DvrManifestTimeMapEntry> result = new ArrayList<>();
		
		synchronized(this)
		{
			try 
			{
				for (DvrManifestEntry entry : getRecordedTimeSubMap(startDvrTime, true, endDvrTime, false).values())
				{
					if (entry instanceof DvrManifestTimeMapEntry)
						result.add((DvrManifestTimeMapEntry)entry);
				}
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(856 / 227, ""), JSON.insert("", -39 - 47), contextStr, type, startDvrTime, endDvrTime, e.getMessage()), e);
			}
		}
		return result;
	}

	/**
	 * Snaps the UTC value, finds the latest record starting at or before it, and adds the UTC
	 * offset to that record's DVR time.
	 */
	@Override
	public long utcToDvr(long utc) 
	{
		long result = -1;
		
		utc = mapUTCToClosestUTC(utc);
		
		TimeMapRecord record = getTimeMappingByUtc(utc);
		if (record != null)
		{
			// E.g. a record with dvrTime 0 and utcTimecode 1000, for utc 1200, gives DVR time 0 +
			// 200 = 200.
			long utcDelta = utc - record.utcTimecode;
			result = record.dvrTime + utcDelta;
		}
		
		return result;
	}
	
	/**
	 * This method maps a UTC value to the closest UTC time in the timemap if not included in the map.
	 * @param utc: UTC time
	 * @return The same utc input if found in the timemap or the closest UTC time from the timemap with the minimum distance in time. 
	 */
	public long mapUTCToClosestUTC(long utc)
	{	
		TimeMapRecord prev = null;
		TimeMapRecord current = null;
		
		// The nearest-edge choice below relies on entries coming in rising DVR and UTC order, as
		// the manifest lists them.
		for (DvrManifestEntry entry  : getRecordedEntries())
		{
			if (!(entry instanceof DvrManifestTimeMapEntry))
				continue;
			
			current = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
			
			long diff;
			if (prev == null)
			{
				// A UTC at or before the first record snaps forward to it, so with the first
				// utcTimecode at 1000 an input of 800 returns 1000.
				if (utc <= current.getUtcTimecode())
					return current.getUtcTimecode();

				// else, wait for the second iteration
				diff = -1;
			}
			else
			{
				// dvr duration covered by the previous record
				long deltaUTC = current.getDvrTime() - prev.getDvrTime();
				// E.g. prev at utc 1000, dvr 0 and current at dvr 500 give covered UTC 1000..1500,
				// and any utc inside is returned unchanged.
				long endTimeRecordFromPrev = prev.utcTimecode + deltaUTC;
				
				if (utc >= prev.utcTimecode && utc <= endTimeRecordFromPrev)
					return utc;

				// At this point, utc time is not included in the timemap
				if (utc <= current.getUtcTimecode())
				{
					diff = current.getUtcTimecode() - utc;
					
					// In the gap, the nearer edge wins. With coverage ending at 1500 and current
					// at 2000, utc 1600 returns 1500 (100 < 400), while 1900 returns 2000. A tie
					// goes to current.
					if ((utc - endTimeRecordFromPrev) < diff)
						return endTimeRecordFromPrev;
					else
						return current.getUtcTimecode();
				}
			}
			
			prev = current;
		}

		// Past the last record's start, or with no time-map entries at all, the input comes back
		// unchanged.
		return utc;
	}
	
	@Override
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale) {
		// DVR_TIME, and any other scale, is returned as is.
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			return utcToDvr(time);
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			return ptToDvr(time);
		}
		else 
		{
			return time;
		}
	}
	
	@Override
	public long ptToDvr(long pt) 
	{
		long result = -1;
		
		// E.g. a record with packetTimecode 5000 and dvrTime 0, for pt 5100, gives 100.
		TimeMapRecord record = getTimeMappingByPacketTime(pt);
		if (record != null)
		{
			long ptDelta = pt - record.packetTimecode;
			result = record.dvrTime + ptDelta;
		}
		
		return result;
	}

	@Override
	public long dvrToUtc(long dvrTime) 
	{
		long result = -1;
		// The offset from the entry found at or before dvrTime is carried onto UTC. E.g. dvrTime 0
		// / utc 1000 with input 250 gives 1250.
		TimeMapRecord record = getTimeMappingByDvrTime(dvrTime);
		if (record != null)
		{
			long deltaDvrTime = dvrTime - record.dvrTime;
			result = record.utcTimecode + deltaDvrTime;
		}
		return result;
	}

	@Override
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale) 
	{
		// UTC is not snapped here, so a UTC before the first record reports false even though
		// utcToDvr would snap it and convert.
		return getTimeMapping(time, timeScale) != null;
	}
		
	@Override
	public long dvrToPt(long dvrTime) 
	{
		long result = -1;
		// Same lookup as dvrToUtc, with the offset added to the packet timecode instead.
		TimeMapRecord record = getTimeMappingByDvrTime(dvrTime);
		if (record != null)
		{
			long deltaDvrTime = dvrTime - record.dvrTime;
			result = record.packetTimecode + deltaDvrTime;
		}
		return result;
	}
	
	protected TimeMapRecord getTimeMappingByDvrTime(long dvrTime)
	{
		DvrManifestTimeMapEntry entry = (DvrManifestTimeMapEntry)getRecordedEntryStartingBeforeTime(dvrTime, true);

		// A null here becomes the -1 result of the dvrTo* callers.
		if (entry == null)
			return null;
		
		return entry.getTimeMapping();
	}
	
	protected TimeMapRecord getTimeMapping(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
		{
			return getTimeMappingByDvrTime(time);
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			return getTimeMappingByPacketTime(time);
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			return getTimeMappingByUtc(time);
		}
		else
		{
			return null;
		}
	}

	protected TimeMapRecord getTimeMappingByPacketTime(long packetTimecode)
	{
		List<DvrManifestEntry> entries = getRecordedEntries();
		// Reversed so the newest record is checked first.
		Collections.reverse(entries);
		
		TimeMapRecord prev = null;
		for (DvrManifestEntry e : entries)
		{
			if (e instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord r = ((DvrManifestTimeMapEntry)e).getTimeMapping();
				
				if (prev == null)
				{
					// The newest record is open-ended: it matches any packet time at or after its
					// own.
					if (r.getPacketTimecode() <= packetTimecode)
						return r;
				}
				else
				{
					// An earlier record covers up to the next record's DVR start. E.g. r at pt
					// 5000, dvr 0 with the next one at dvr 300 covers pt 5000..5300, and a value
					// in a gap matches nothing.
					long deltaDvrTime = prev.getDvrTime() - r.getDvrTime();
					long pt = r.getPacketTimecode();
					if (packetTimecode >= pt && packetTimecode <= (pt + deltaDvrTime))
						return r;
				}
				prev = r;
			}
		}
		return null;
	}
	
	protected TimeMapRecord getTimeMappingByUtc(long utc)
	{
		TimeMapRecord prev = null;
		List<DvrManifestEntry> entries = getRecordedEntries();
		for (DvrManifestEntry e : entries)
		{
			if (e instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord r = ((DvrManifestTimeMapEntry)e).getTimeMapping();
				// Returns the last record whose UTC is at or below utc. A value before the first
				// record gives null, and a value past all of them gives the last record.
				if (utc < r.getUtcTimecode())
					return prev;
				
				prev = r;
			}
		}
		return prev;
	}
}
