/*
 * Acts as the recording side of a media stream by handing packet data, publishing control, codec
 * ids and recorded length and size to a RecordReceiver that it creates in the constructor. Each
 * add and missing-count method copies the stream's shared size and timecode under `lock`, then
 * calls the receiver outside the lock. In play mode, `length`, `size` and logging use the base
 * class instead. The `reset`, `trim` and `resetNoLookup` overrides do nothing, and `play` always
 * returns false.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	/**
	 * The receiver is created in the constructor, so it exists before `init` or any other method
	 * is called.
	 */
	private RecordReceiver recordReceiver = null;

	public MediaStreamRecord()
	{
		recordReceiver = new RecordReceiver(this);		
	}
	
	@Override
	public void init(MediaStreamMap streamMap, int index, WMSProperties props)
	{
    	// The base class is initialised first so that `getProperties()` returns this stream's
    	// properties.
    	super.init(streamMap,index,props);

        // Both flags default to false when the property is absent, and they must be set before
        // `recordReceiver.init()` runs so that init sees them.
        boolean versionFile = getProperties().getPropertyBoolean(JSON.insert("", 6 + 126), false);
        boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(Base64.concat(-9 - -48, ""), false);
    	recordReceiver.setVersionFile(versionFile);
    	recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
    	recordReceiver.init();
	}

	public void resetRecord()
	{
    	recordReceiver.resetRecord();
	}

	public void addVideoData(byte[] rawdata, int offset, int length)
	{
        int size = 0;
        long videoTC = 0;
		// The size and timecode are copied together under the lock so they form a consistent pair,
		// and the receiver is called after the lock is released.
		synchronized(lock)
		{
            size = videoSize;
            videoTC = this.videoTC;
		}

    	recordReceiver.addVideoData(rawdata, offset, length, size, videoTC);
    }

    public void addDataData(byte[] rawdata, int offset, int length)
    {
        int size=0;
        long dataTC=0;
		synchronized(lock)
		{
	        size = dataSize;
	        dataTC = this.dataTC;
		}
    	recordReceiver.addDataData(rawdata, offset, length, size, dataTC);
    }

    public void addAudioData(byte[] rawdata, int offset, int length)
    {
        int size=0;
        long audioTC=0;
		synchronized(lock)
		{
			size = audioSize;
			audioTC = this.audioTC;
		}
    	recordReceiver.addAudioData(rawdata, offset, length, size, audioTC);
    }

    public int getAudioMissing()
    {
        int size = 0;
		synchronized(lock)
		{
			size = audioSize;
		}
		// The receiver works out the missing count from the `audioSize` value copied above.
		return recordReceiver.getAudioMissing(size);
    }

    public int getVideoMissing()
    {
        int size = 0;
		synchronized(lock)
		{
			size = videoSize;
		}
		return recordReceiver.getVideoMissing(size);
    }	

    public int getDataMissing()
    {
        int size = 0;
		synchronized(lock)
		{
			size = dataSize;
		}
		return recordReceiver.getDataMissing(size);
    }	

    public void publish()
    {
    	recordReceiver.publish();
    	// The base `reset` is called directly because this class's own `reset` override is empty.
    	super.reset();
    }

	public boolean play()
	{
		return false;
	}

    public void resetNoLookup()
    {
    }

    /**
     * This override is empty, so the base-class reset only runs through `publish`.
     */
    @Override
    public void reset()
    {
	}
    
    public void trim()
    {
    	
    }
    
    @Override
    public void updateLoggingValues()
    {
    	super.updateLoggingValues();
        // The receiver only updates its logging values when the stream is recording, not playing.
        if(!isPlay())
        	recordReceiver.updateLoggingValues();
    }
    
    @Override
    public double length()
    {
        double length = 0.0;
        // In play mode the base class reports the length, and otherwise the receiver reports how
        // much has been recorded.
        if(isPlay())
        	length = super.length();
        else
        	length = recordReceiver.length();
        return length;
    }
    
    @Override
    public long size()
    {
    	long size = 0;
        // This uses the same play-or-record choice as `length`.
        if(isPlay())
        	size = super.size();
        else
        	size = recordReceiver.size();
        return size;
    }
    
 	public void startPublishing()
 	{
 		recordReceiver.startPublishing();
 	}

 	public void stopPublishing()
 	{
 		recordReceiver.stopPublishing();
 	}
    
 	/**
 	 * Calling this after `init` overrides the value that was read from the properties.
 	 */
 	public void setVersionFile(boolean versionFile)
 	{
 		recordReceiver.setVersionFile(versionFile);
 	}

 	public void startAudioPacket()
 	{
 		recordReceiver.startAudioPacket();
 	}
 	
 	public void startVideoPacket()
 	{
 		recordReceiver.startVideoPacket();
 	}

 	public void startDataPacket()
 	{
 		recordReceiver.startDataPacket();
 	}
 	
    /**
     * The codec ids are stored in the receiver, so these getters and setters only forward to it.
     */
    public int getPublishVideoCodecId()
    {
    	return recordReceiver.getVideoCodecId();
    }
    
    public int getPublishAudioCodecId()
    {
    	return recordReceiver.getAudioCodecId();
    }
    
    public void setPublishVideoCodecId(int codecId)
    {
    	recordReceiver.setVideoCodecId(codecId);
    }
    
    public void setPublishAudioCodecId(int codecId)
    {
    	recordReceiver.setAudioCodecId(codecId);
    }
}
