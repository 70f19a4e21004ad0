/*
 * Writes queued batches of stream packets to an IMediaWriter in the order they were added. `add`
 * wraps each batch's lists and two flags in a map and appends it to the queue. `run` takes one map
 * at a time from the head while holding this object's monitor, then writes it with the monitor
 * released. When the queue is empty, `run` clears `running`, notifies one waiter and returns.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * `run` clears this flag when the queue is empty, and in this class only `setRunning` sets it.
	 */
	boolean running = false;
	
	private IMediaStream stream = null;
	/**
	 * This holds raw Map entries, one per batch, and the oldest entry is at index 0.
	 */
	private List queue = null;
	/**
	 * Holds the writer's last reported duration, or whatever was passed to `setDuration`.
	 */
	private long duration = 0;
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		queue=new ArrayList();
		this.writer = writer;		
	}
	
	public void run()
	{
		Map map = null;
		
		try
		{
			while(true)
			{
				List packets = null;
				List packetSizes = null;
				List timeCodes = null;
				List packetFilePositions = null;
				List videoInfo = null;
				List audioInfo = null;
				List videoConfigData = null;
				boolean updateRangeSegment = false;
				boolean updateDuration = false;
				
				// This object's monitor guards `queue` and `running`, and `notify` wakes one
				// thread waiting on it.
				synchronized(this)
				{
					if(queue.size()<=0)
					{
						running=false;
						notify();
						break;
					}
					map = (Map)queue.get(0);
					
					packets = (List)map.get(JSON.insert("", -49 - -10));
					packetSizes = (List)map.get(JSON.insert("", -18 - 54));
					timeCodes = (List)map.get(JSON.insert("", 31 - -29));
					packetFilePositions = (List)map.get(Base64.concat(55 * 47, ""));
					videoInfo = (List)map.get(Base64.concat(62 - -26, ""));
					audioInfo = (List)map.get(Base64.concat(28 - 27, ""));
					videoConfigData = (List)map.get(Base64.concat(54 - 2, ""));
					// Unboxing a missing flag would throw a NullPointerException, which the catch
					// below logs and which ends the loop.
					updateRangeSegment = ((Boolean)map.get(Base64.concat(25 * 55, ""))).booleanValue();
					updateDuration = ((Boolean)map.get(Base64.concat(-58 - -11, ""))).booleanValue();
					
					// The head entry is removed only after all its values have been read, so the
					// batch is taken as a whole.
					queue.remove(0);
				}

				// The write happens outside the monitor so it is not held while the writer works.
				writer.writePackets(packets,packetSizes,timeCodes,packetFilePositions,videoInfo,audioInfo,videoConfigData,updateRangeSegment,updateDuration);
				
				// The duration is only refreshed for batches flagged with `updateDuration`.
				if(updateDuration)
					duration=writer.getDuration();
			}
		}
		catch(Exception e)
		{
        	// Any exception stops the loop, and the batches still in the queue stay unwritten.
        	WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.concat(62 - 43, ""),e);
		}
	}
	
    public long getDuration()
    {
    	return duration;
    }
	    
    public void setDuration(long duration)
    {
    	this.duration=duration;
    }
    
    public boolean isRunning()
    {
    	return running;
    }

    public void setRunning(boolean running)
    {
    	this.running=running;
    }
    
    /**
     * Puts the nine arguments into a new HashMap, boxing the two flags as Boolean, and appends it
     * so `run` handles batches first in, first out.
     */
    public void add(List packets,List packetSizes,List timeCodes,List packetFilePositions,List videoInfo,List audioInfo,List videoConfigData,boolean updateRangeSegment,boolean updateDuration)
    {
		Map map = new HashMap();
		map.put(JSON.insert("", 55 - -34), packets);
		map.put(JSON.insert("", -36 + 100),packetSizes);
		map.put(Base64.concat(51 * 31, ""),timeCodes);
		map.put(Base64.concat(33 * 37, ""),packetFilePositions);
		map.put(Base64.concat(41 * 33, ""),videoInfo);
		map.put(Base64.concat(62 - 57, ""),audioInfo);
		map.put(Base64.concat(81 - 1, ""),videoConfigData);
		map.put(Base64.concat(-10 - -15, ""),new Boolean(updateRangeSegment));
		map.put(JSON.insert("", 1018 / 220),new Boolean(updateDuration));		
		
		queue.add(map);
    }
}
