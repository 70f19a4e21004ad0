/*
 * Tracks repeater items keyed by sequence number, plus a map from DVR chunk number to the sequence
 * stored when that chunk was added, so items can be dropped as chunks expire. `addItem` fills both
 * maps, `purgeItems` trims both, and `getRepeaterItems` copies items out. These methods and the
 * sequence counter all synchronize on one private lock. Two static helpers find the lowest start
 * index among type 8 or 9 manifest entries.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class DvrRepeaterItemsHolder
{
	private static final Class<DvrRepeaterItemsHolder> loggerClass = DvrRepeaterItemsHolder.class; 
	
	/**
	 * The next value handed out by `getNextRepeaterSequence`, starting at 0.
	 */
	public long repeaterSeq = 0;
	public TreeMap<Long, DvrRepeaterHolder> repeaterItems = new TreeMap<Long, DvrRepeaterHolder>();
	public TreeMap<Long, Long> chunkToRepeaterMap = new TreeMap<Long, Long>();
	
	private Object lock = new Object();
	private String loggingContext = "";
	private boolean debug = false;
	private boolean logToSysout = false;  
	
	public long getRepeaterLastSequence()
	{
		long lastSeq = -1;
		
		synchronized(lock)
		{
			// Returns -1 when no items are held.
			if (!repeaterItems.isEmpty())
			{
				Long l = repeaterItems.lastKey();
				
				if (l == null)
					lastSeq = -1;
				else
					lastSeq = l.longValue();
			}
		}
		
		return lastSeq;
	}
	
	public void addItem(long dvrLastChunkAdded, DvrRepeaterHolder repeaterItem)
	{
		synchronized(lock)
		{
			long seqNum = repeaterItem.getSequence(); 
			
			repeaterItems.put(seqNum, repeaterItem);
			
			// An item added with a negative chunk gets no chunk mapping; it is removed only when a
			// purge reaches a mapped item with a higher sequence.
			if (dvrLastChunkAdded >= 0)
				chunkToRepeaterMap.put(dvrLastChunkAdded, seqNum);
		}
	}
	
	/**
	 * Removes any holder item keyed to a DVR chunk less than the specified value
	 */
	public void purgeItems(long dvrChunkNum)
	{
		if (dvrChunkNum < 0)
			return;
		
		synchronized(lock)
		{
			// Copies are taken because removal happens from the source maps. Example: mappings
			// {3→10, 5→14, 8→20} and `purgeItems(6)` give chunks {3, 5}; chunk 5 maps to 14, so
			// items with sequences 0 to 14 and chunk keys 3 and 5 are removed, and 8→20 stays.
			TreeMap<Long, Long> chunkMap = TreeMapUtils.subMapCopy(chunkToRepeaterMap, 0L, true, dvrChunkNum, false);
			
			if (chunkMap.isEmpty())
				return;
			
			Long highKeyChunkMap = chunkMap.lastKey();
			Long highKeySeqMap = chunkToRepeaterMap.get(highKeyChunkMap);
			
			TreeMap<Long, DvrRepeaterHolder> seqMap = TreeMapUtils.subMapCopy(repeaterItems, 0L, true, highKeySeqMap, true);
			
	    	for(Long seq : seqMap.keySet())
	    		repeaterItems.remove(seq);
	    	
	    	for(Long chunk : chunkMap.keySet())
	    		chunkToRepeaterMap.remove(chunk);			
		}
	}
	
	/**
	 * Adds repeater items with sequence numbers greater than or equal to the specified value
	 * to a list; a negative value adds all items
	 */
	public void getRepeaterItems(List<DvrRepeaterHolder> repeaterItemList, long afterRepeaterSeqNum)
	{
		synchronized(lock)
		{
			if (afterRepeaterSeqNum < 0)
			{
				DvrRepeaterHolder h = null; 
				
				if (debug)
				{
					for(Long seqNum : repeaterItems.keySet())
					{
						h = repeaterItems.get(seqNum);
		            	log(String.format(JSON.insert("", 35 - 30), loggingContext, h));
					}
				}
				
				// Items are appended in ascending sequence order; the caller's list is not
				// cleared.
				repeaterItemList.addAll(repeaterItems.values());
			}
			else
			{
				if (repeaterItems.size() > 0)
				{
					DvrRepeaterHolder h = null;
				    
					// `tailMap` includes the key itself, so an item whose sequence equals the
					// argument is returned.
					Set<Long> keySet = repeaterItems.tailMap(afterRepeaterSeqNum).keySet();
					
				    for(Long seqNum : keySet)
				    {
				    	h = repeaterItems.get(seqNum);
				    	
				    	if (debug)
				    		log(String.format(JSON.insert("", 797 / 126), loggingContext, seqNum, h));
				    	
				    	repeaterItemList.add(h);
				    }
				}
			}
		}
	}
	
    public void setLoggingContext(String loggingContext)
    {
    	this.loggingContext = loggingContext;
    }
    
    public void setDebug(boolean debug)
    {
    	this.debug = debug;
    }
    
    public void setLogToSysout(boolean logToSysout)
    {
    	this.logToSysout = logToSysout;
    }	
    
	public long getNextRepeaterSequence()
	{
		long repeaterSeqNum = 0;
		
		synchronized(lock)
		{
			// The counter's value is returned before it is incremented, so the first call yields
			// 0.
			repeaterSeqNum = repeaterSeq;
			repeaterSeq++;
		}
		
		return repeaterSeqNum;
	}
	
	public static long getLowestAVIndex(DvrManifestEntryRangeGroup rangeEntry)
	{
		if (rangeEntry == null || rangeEntry.isEmpty())
			return -1L;
		
		// `Long.MAX_VALUE` marks "none found", which is turned into -1 below.
		long lowestIndex = Long.MAX_VALUE;
		
		for(DvrManifestEntryRange range : rangeEntry.ranges)
		{
			// only the audio (8) and video (9) types count
			if (range.getType() != 8 && range.getType() != 9)
				continue;
			
			lowestIndex = Math.min(lowestIndex, range.getStartIndex());
		}
		
		if (lowestIndex == Long.MAX_VALUE)
			return -1L;
		
		return lowestIndex;
	}	
	
	/**
	 * Same search over individual entries; null entries are skipped and each entry's index field
	 * is compared.
	 */
	public static long getLowestAVIndex(List<DvrManifestEntry> entryList)
	{
		if (entryList == null || entryList.isEmpty())
			return -1L;
		
		long lowestIndex = Long.MAX_VALUE;
		
		for(DvrManifestEntry el : entryList)
		{
			if (el == null)
				continue;
			
			if (el.getType() != 8 && el.getType() != 9)
				continue;
			
			lowestIndex = Math.min(lowestIndex, el.index);				
		}
		
		if (lowestIndex == Long.MAX_VALUE)
			return -1L;
		
		return lowestIndex;
	}
	
    private final void log(String logStr)
    {
    	// `logToSysout` sends debug output to standard output instead of the logger.
    	if (logToSysout)
    		System.out.println(logStr);
    	else
    		WMSLoggerFactory.getLogger(loggerClass).info(logStr);
    }	
	

}
