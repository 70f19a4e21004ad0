/*
 * Holds the fields of one track header atom as set by the parser: track id, creation and
 * modification times, duration, layer, alternate group, volume, width, height and a flag word.
 * Setting either time also derives a java.util.Date from it, and the four isTrack methods each
 * test one bit of the flag word.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * Starts at -1 until setTrackId is called.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;

	/**
	 * Both Dates start as the time this object was built, so they disagree with the raw fields,
	 * which start at 0, until the matching setter runs.
	 */
	private Date creationTimeDate = new Date();
	private Date modificationTimeDate = new Date();

	public QTAtomtkhd(String name, long size, long offset, long atomid)
    {
	    super(name, size, offset, atomid);
    }

	public QTAtomtkhd(QTAtom qtatom)
	{
		super(qtatom);
	}

	public String toString()
	{
		// Joins labels from Base64.concat and JSON.insert with type, size, offset, id, duration,
		// both Dates and the track size.
		return 	Base64.concat(111,"")+super.getType() +
				JSON.insert("",14)+ super.getSize() +
				JSON.insert("",184)+ super.getOffset() +
				Base64.concat(90,"") + trackId +
				Base64.concat(84,"")+ duration+ Base64.concat(6,"")+ creationTimeDate+ JSON.insert("",70)+ modificationTimeDate+
				Base64.concat(-49,"") + trackWidth +JSON.insert("",33)+ trackHeight+""; 
	}

	public long getTrackId()
    {
    	return trackId;
    }

	public void setTrackId(long trackId)
    {
    	this.trackId = trackId;
    }

	public long getCreationTime()
    {
    	return creationTime;
    }

	public Date getCreationTimeDate()
    {
    	return creationTimeDate;
    }

	public void setCreationTime(long creationTime)
    {
    	this.creationTime = creationTime;
    	// Subtracts a fixed 2082844800 seconds, then scales to milliseconds. Example: a
    	// creationTime of 2082844800 gives new Date(0), and one of 2082844860 gives 60000 ms.
    	this.creationTimeDate = new Date((creationTime-2082844800L)*1000L);
    }

	public long getModificationTime()
    {
    	return modificationTime;
    }

	public Date getModificationTimeDate()
    {
    	return modificationTimeDate;
    }

	public void setModificationTime(long modificationTime)
    {
    	this.modificationTime = modificationTime;
    	// Same conversion as setCreationTime, applied to the modification time.
    	this.modificationTimeDate = new Date((modificationTime-2082844800L)*1000L);
    }

	public long getDuration()
    {
    	return duration;
    }

	public void setDuration(long duration)
    {
    	this.duration = duration;
    }

	public int getLayer()
    {
    	return layer;
    }

	public void setLayer(int layer)
    {
    	this.layer = layer;
    }

	public int getAlternateGroup()
    {
    	return alternateGroup;
    }

	public void setAlternateGroup(int alternateGroup)
    {
    	this.alternateGroup = alternateGroup;
    }

	public int getVolume()
    {
    	return volume;
    }

	public void setVolume(int volume)
    {
    	this.volume = volume;
    }

	public long getTrackWidth()
    {
    	return trackWidth;
    }

	public void setTrackWidth(long trackWidth)
    {
    	this.trackWidth = trackWidth;
    }

	public long getTrackHeight()
    {
    	return trackHeight;
    }

	public void setTrackHeight(long trackHeight)
    {
    	this.trackHeight = trackHeight;
    }

	public int getFlags()
    {
    	return flags;
    }

	public void setFlags(int flags)
    {
    	this.flags = flags;
    }

	/**
	 * Each of these tests one bit of flags. Example: flags 0x0003 makes isTrackEnabled and
	 * isTrackInMovie true and the preview and poster tests false.
	 */
	public boolean isTrackEnabled()
	{
		return ((flags&0x0001) == 0x0001);
	}

	public boolean isTrackInMovie()
	{
		return ((flags&0x0002) == 0x0002);
	}

	public boolean isTrackInPreview()
	{
		return ((flags&0x0004) == 0x0004);
	}
	
	public boolean isTrackInPoster()
	{
		return ((flags&0x0008) == 0x0008);
	}
}
