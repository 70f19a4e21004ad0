/*
 * Holds the shared state for writing one movie file: brand values, a movie timescale, a creation
 * time in seconds since 1904, the tracks, the offsets used in append mode, and the tmpOut file
 * that every track's sample tables spill into. Each track calls addPacket here with the packet
 * time already converted to the movie timescale. Once the time since the last flush reaches
 * flushInterval, every track writes its queued packets to the output as one chunk. A final
 * flush(out) also closes each track's tables. The duration is reported in the movie timescale as
 * that of the longest track.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediawriter.MediaWriterStatus;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{
	public static final long MAXVERSIONZERO_VALUE = 4294967296L;
	
	/**
	 * Handed out by getWorkBuffer; the same 64-byte array is returned on every call, so all
	 * callers share it.
	 */
	private byte[] workBuffer = new byte[64];
	private String majorBrand = JSON.insert("", 247);
	private int majorBrandVersion = 0x00;
	private String[] compatibleBrands = new String[] { Base64.concat(6, ""), JSON.insert("", 495), JSON.insert("", 90)};
	/**
	 * Keyed by track type (see getTrack), so the map holds at most one track per type; the list
	 * below gets every added track, in insertion order.
	 */
	private Map<Integer, QTWriterContextTrack> tracksById = new HashMap<Integer, QTWriterContextTrack>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>(); 
	
	/**
	 * Positions come back from popStartLoc in reverse order of pushing; popping more than was
	 * pushed throws EmptyStackException.
	 */
	private Stack<Long> startLocStack = new Stack<Long>();
	private long timescale = 90000;
	private long time = 0;
	
	
	/**
	 * -1 means no location has been set.
	 */
	private long mdatLocation = -1L;

	private long lastPacketTime = -1;
	/**
	 * Set once from the initial timescale, so packets are flushed about every 90000 movie units; a
	 * later setTimescale does not change it.
	 */
	private long flushInterval = timescale;
		
	private RandomAccessFile tmpOut = null;

	private boolean append = false;
	
	private QTWriterTmpItem moovAtomTmpItem = null;
	/**
	 * Both append offsets stay -1 until set, and isAppendLoaded and isMoovAboveMDat read -1 as not
	 * loaded.
	 */
	private long mdatAppendOffset = -1L;
	private QTAtom mdatAppendAtom = null;	
	
	private long moovAppendOffset = -1L;
	private long appendDuration = 0;
	
	private boolean debugLog = false;
	
	private String outPath = "";
	
	private int highestAtomVersion = 0;
	
	public QTWriterContext()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterContext.class);
		debugLog = logger.isDebugEnabled();
		
		Date date = new Date();
		time = date.getTime();
		// Milliseconds to whole seconds.
		time = (int)(time / 1000L);
		time += 2082844800L;	// seconds between 1904-01-01 (QuickTime epoch) and 1970-01-01
	}
	
	public void updateHighestAtomVersion(int version)
	{
		// Keeps the largest version reported so far.
		if (version>highestAtomVersion)
			this.highestAtomVersion = version;
	}
	
	public void setIsAppend(boolean append)
	{
		this.append = append;
	}

	public boolean isAppend()
	{
		return append;
	}
	
	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}
	
	public long getTime()
	{
		return time;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	/**
	 * Like the other typed getters, this creates and registers the track if none exists yet, which
	 * changes getTracks, getNextTrackId, flush and getDuration.
	 */
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}
	
	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}
	
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}
	
	public List<QTWriterContextTrack> getTracks()
	{
		return new ArrayList<QTWriterContextTrack>(tracks);
	}
	
	public void addTrack(QTWriterContextTrack track)
	{
		// Adding a track whose type is already present replaces the map entry, while the list
		// keeps both tracks.
		Integer trackTypeObj = new Integer(track.getTrackType());
		tracksById.put(trackTypeObj, track);
		tracks.add(track);
	}
	
	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer trackTypeObj = new Integer(trackType);
		QTWriterContextTrack track = tracksById.get(trackTypeObj);
		if (track == null)
		{
			track = new QTWriterContextTrack(this, trackType);
			tracksById.put(trackTypeObj, track);
			tracks.add(track);
		}
		return track;
	}

	/**
	 * bufferLen is not used. The first packet fixes the reference time. With the default interval,
	 * packets at 0 and 90000 trigger flush(out, false) at 90000, which writes the queued packets
	 * but not the tables; the reference moves only if that flush succeeded.
	 */
	public MediaWriterStatus addPacket(RandomAccessFile out, long bufferLen, long timestamp)
	{
	    MediaWriterStatus mwStatus = new MediaWriterStatus();
	    
		if (lastPacketTime < 0)
			lastPacketTime = timestamp;
		
	    if (timestamp - lastPacketTime >= flushInterval)
	    {
			mwStatus = flush(out, false);
			if (mwStatus.isSuccess())
				lastPacketTime = timestamp;
	    }
	    return mwStatus;
	}
 
	public MediaWriterStatus flush(RandomAccessFile out)
	{
		return flush(out, true);
	}
	
	public MediaWriterStatus flush(RandomAccessFile out, boolean flushTables)
	{
		MediaWriterStatus mwStatus = new MediaWriterStatus();
	    
		// Walks the map, not the list, and returns the status of the last track visited.
		Iterator<QTWriterContextTrack> iterator = tracksById.values().iterator();
		
		while(iterator.hasNext())
		{
			QTWriterContextTrack track = iterator.next();
			mwStatus = track.flush(out, flushTables);
		}
		
		return mwStatus;
	}
	
	public void pushStartLoc(long startLoc)
	{
		startLocStack.push(startLoc);
	}
	
	public long popStartLoc()
	{
		return startLocStack.pop();
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timeScale)
	{
		this.timescale = timeScale;
	}
	
	/**
	 * Each track converts its own duration to the movie timescale and the longest one wins; with
	 * no tracks the result is 0.
	 */
	public long getDuration()
	{
		long duration = 0;
		long trackDuration = 0;
		
		Iterator<QTWriterContextTrack> iterator = tracksById.values().iterator();
		while(iterator.hasNext())
		{
			QTWriterContextTrack track = iterator.next();
			trackDuration = track.getDuration(timescale);
			if (trackDuration > duration)
				duration = trackDuration;
		}
		return duration;
	}
	
	public int getNextTrackId()
	{
		// Ids run from 1 up to the number of distinct track types.
		return tracksById.size()+1;
	}

	public long getMdatLocation()
	{
		return mdatLocation;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long mbrAppendOffset)
	{
		this.moovAppendOffset = mbrAppendOffset;
	}
	
	public boolean isAppendLoaded()
	{
		boolean loaded = moovAppendOffset != -1 && mdatAppendOffset != -1L;
		return loaded;
	}
	
	public boolean isMoovAboveMDat()
	{
		// True only when both offsets are known and the moov offset is the smaller of the two.
		return  moovAppendOffset != -1 && mdatAppendOffset != -1L && moovAppendOffset < mdatAppendOffset;
	}

	
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// For example, appendDuration 180000 at timescale 90000 gives 2000 ms; a zero timescale
		// returns 0 instead of dividing.
		if (timescale != 0L)
			return appendDuration * 1000L / timescale;
		return 0L;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}
}
