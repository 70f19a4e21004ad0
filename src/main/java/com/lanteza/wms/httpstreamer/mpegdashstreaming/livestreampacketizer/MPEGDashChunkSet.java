/*
 * Stores finished DASH chunks for three tracks: video, audio and combined media. Each track has a
 * TreeMap from chunk id to chunk and a second TreeMap from timecode to chunk id, plus an init
 * segment and a mime type. The put methods fill both maps, trim drops the lowest ids from both,
 * and lookups go by exact id or by nearest timecode. No method here synchronizes; the lock is only
 * held for callers through getLock and setLock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.SortedMap;
import java.util.TreeMap;

public class MPEGDashChunkSet 
{
	protected static final Class<MPEGDashChunkSet> CLASS = MPEGDashChunkSet.class;
	protected static final String CLASSNAME = "";
	
	private TreeMap<Long,MPEGDashDashChunk> videoChunks = new TreeMap<Long,MPEGDashDashChunk>();
	private TreeMap<Long,MPEGDashDashChunk> audioChunks = new TreeMap<Long,MPEGDashDashChunk>();
	private TreeMap<Long,MPEGDashDashChunk> mediaChunks = new TreeMap<Long,MPEGDashDashChunk>();
	
	protected TreeMap<Long,Long> videoTimeToIndex = new TreeMap<Long,Long>();
	protected TreeMap<Long,Long> audioTimeToIndex = new TreeMap<Long,Long>();
	protected TreeMap<Long,Long> mediaTimeToIndex = new TreeMap<Long,Long>();

	protected MPEGDashDashChunk videoInit = null;
	protected MPEGDashDashChunk audioInit = null;
	protected MPEGDashDashChunk mediaInit = null;

	protected Object lock = new Object();
	/**
	 * These mime types are defaults until the setters replace them.
	 */
	protected String videoMimeType = Base64.concat(-18 - -59, "");
	protected String audioMimeType = Base64.concat(20 + 51, "");
	protected String mediaMimeType = JSON.insert("", 53 * 11);
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * If two chunks share a timecode, the time map points at the later id. Putting a new chunk
	 * under an existing id leaves the old chunk's timecode entry in place.
	 */
	public void putVideoChunk(Long index, MPEGDashDashChunk chunk)
	{
		Long timeCode = new Long(chunk.getTimecode());
		videoChunks.put(index, chunk);
		videoTimeToIndex.put(timeCode, index);
	}
	
	public void putAudioChunk(Long index, MPEGDashDashChunk chunk)
	{
		Long timeCode = new Long(chunk.getTimecode());
		audioChunks.put(index, chunk);
		audioTimeToIndex.put(timeCode, index);
	}
	
	public void putMediaChunk(Long index, MPEGDashDashChunk chunk)
	{
		Long timeCode = new Long(chunk.getTimecode());
		mediaChunks.put(index, chunk);
		mediaTimeToIndex.put(timeCode, index);
	}


	
	public MPEGDashDashChunk getVideoInit()
	{
		return videoInit;
	}

	public void setVideoInit(MPEGDashDashChunk videoInit)
	{
		this.videoInit = videoInit;
	}
	
	public MPEGDashDashChunk getAudioInit()
	{
		return audioInit;
	}

	public void setAudioInit(MPEGDashDashChunk audioInit)
	{
		this.audioInit = audioInit;
	}

	public MPEGDashDashChunk getMediaInit()
	{
		return mediaInit;
	}

	public void setMediaInit(MPEGDashDashChunk mediaInit)
	{
		this.mediaInit = mediaInit;
	}



	/**
	 * Removes the lowest ids in each track until at most maxChunks remain, deleting each chunk's
	 * timecode entry too. For example, ids 0 to 11 with maxChunks 10 leaves ids 2 to 11.
	 */
	protected void trim(int maxChunks)
	{
		while(videoChunks.size()>maxChunks)
		{
			Long index = videoChunks.firstKey();
			MPEGDashDashChunk chunk = videoChunks.get(index);
			if (chunk != null)
			{
				Long timeCode = new Long(chunk.getTimecode());
				videoTimeToIndex.remove(timeCode);
				videoChunks.remove(index);
			}
		}

		while(audioChunks.size()>maxChunks)
		{
			Long index = audioChunks.firstKey();
			MPEGDashDashChunk chunk = audioChunks.get(index);
			if (chunk != null)
			{
				Long timeCode = new Long(chunk.getTimecode());
				audioTimeToIndex.remove(timeCode);
				audioChunks.remove(index);
			}
		}


		while(mediaChunks.size()>maxChunks)
		{
			Long index = mediaChunks.firstKey();
			MPEGDashDashChunk chunk = mediaChunks.get(index);
			if (chunk != null)
			{
				Long timeCode = new Long(chunk.getTimecode());
				mediaTimeToIndex.remove(timeCode);
				mediaChunks.remove(index);
			}
		}

	}

	// Returns the chunk whose timecode is nearest to timeCode; on a tie the earlier chunk wins.
	private final MPEGDashDashChunk findNearestChunk(String debugStr, TreeMap<Long,Long> chunkTimeToIndex,TreeMap<Long,MPEGDashDashChunk> chunksMap,long timeCode)
	{
		MPEGDashDashChunk requestedChunk = null;
				
		if(chunksMap.size()<=0)
		{
			requestedChunk=null;
		}
		else if(chunksMap.size()==1)
		{
			// With a single chunk, it is returned whatever timeCode is asked for.
			requestedChunk = chunksMap.get(chunksMap.firstKey());
		}
		else
		{
			Long lowKey = null;
			Long highKey = null;
			Long timecodeL = new Long(timeCode);

			// tailMap includes an exact match and headMap holds only earlier times. For example,
			// with timecodes 0 and 4000, a request for 2000 is a tie and gives 0, while a request
			// for 2500 gives 4000.
			SortedMap<Long,Long> aboveMap = chunkTimeToIndex.tailMap(timecodeL);	
			SortedMap<Long,Long> belowMap = chunkTimeToIndex.headMap(timecodeL);
			
			if(!aboveMap.isEmpty())
			{
				Long aboveKey =	aboveMap.firstKey();
				if(aboveKey.longValue()!=timeCode)
				{
					if(!belowMap.isEmpty())
					{
						Long belowKey =	belowMap.lastKey();
						if(java.lang.Math.abs(timeCode-belowKey.longValue())<=java.lang.Math.abs(timeCode-aboveKey.longValue()))
						{
							lowKey = belowKey;
						}
						else
						{
							highKey = aboveKey;
						}
					}
					else
					{
						highKey = aboveKey;
					}
				}
				else
				{
					// An exact timecode match is taken directly.
					highKey = aboveKey;	
				}
			}
			else 
			{
				if(!belowMap.isEmpty())
				{
					Long belowKey =	belowMap.lastKey();
					lowKey = belowKey;
				}
				else
				{
					requestedChunk=null;
				}
			}
			if(lowKey!=null)
				requestedChunk = chunksMap.get(chunkTimeToIndex.get(lowKey));								
			else if(highKey!=null)
				requestedChunk = chunksMap.get(chunkTimeToIndex.get(highKey));								
		}
		
		return requestedChunk;
	}

	public MPEGDashDashChunk getAudioChunkByTime(long timeCode)
	{
		return findNearestChunk(JSON.insert("", 41 * 7),audioTimeToIndex,audioChunks,timeCode);
	}

	public MPEGDashDashChunk getVideoChunkByTime(long timeCode)
	{
		return findNearestChunk(Base64.concat(771 / 114, ""),videoTimeToIndex,videoChunks,timeCode);
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(long timeCode)
	{
		return findNearestChunk(JSON.insert("", 56 - 14),mediaTimeToIndex,mediaChunks,timeCode);
	}

	public MPEGDashDashChunk getAudioChunk(long chunkId)
	{
		// Returns null for an id that was trimmed or never added.
		return audioChunks.get(new Long(chunkId));
	}
	
	
	public MPEGDashDashChunk getVideoChunk(long chunkId)
	{
		return videoChunks.get(new Long(chunkId));	
	}
	
	public MPEGDashDashChunk getMediaChunk(long chunkId)
	{
		return mediaChunks.get(new Long(chunkId));
	}
	


	public int getChunkCount()
	{
		// Reports the largest count among the three tracks.
		return Math.max(Math.max(videoChunks.size(),audioChunks.size()),mediaChunks.size());
	}

	public long getVideoChunkIDFirst()
	{
		// The first and last id getters return -1 when their track is empty.
		if(videoChunks.size()>0)
			return videoChunks.firstKey();
		return -1;
	}
	
	public long getVideoChunkIDLast()
	{
		if(videoChunks.size()>0)
			return videoChunks.lastKey();
		return -1;
	}
	
	public long getMediaChunkIDFirst()
	{
		if(mediaChunks.size()>0)
			return mediaChunks.firstKey();
		return -1;
	}
	
	public long getMediaChunkIDLast()
	{
		if(mediaChunks.size()>0)
			return mediaChunks.lastKey();
		return -1;
	}
	
	
	public long getAudioChunkIDFirst()
	{
		if(audioChunks.size()>0)
			return audioChunks.firstKey();
		return -1;
	}
	
	public long getAudioChunkIDLast()
	{
		if(audioChunks.size()>0)
			return audioChunks.lastKey();
		return -1;
	}

	public String getVideoMimeType() {
		return videoMimeType;
	}

	public void setVideoMimeType(String videoMimeType) {
		this.videoMimeType = videoMimeType;
	}

	public String getAudioMimeType() {
		return audioMimeType;
	}

	public void setAudioMimeType(String audioMimeType) {
		this.audioMimeType = audioMimeType;
	}

	public String getMediaMimeType() {
		return mediaMimeType;
	}

	public void setMediaMimeType(String mediaMimeType) {
		this.mediaMimeType = mediaMimeType;
	}
	
	
	
}
