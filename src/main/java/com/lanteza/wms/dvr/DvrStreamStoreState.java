/*
 * Holds five flags describing a DVR stream store and packs them into two bytes: a format byte of
 * 1, then a bit mask. The bits are recording 0x01, paused 0x02, live 0x04, canRecord 0x08 and
 * canPlay 0x10. `deserialize` reverses this, so a recording, playable store round-trips as bytes
 * {1, 0x11}.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> loggerClass = DvrStreamStoreState.class;
	
	private boolean recording = false;
	private boolean recordingPaused = false;
	private boolean live = false;
	private boolean canRecord = false;
	private boolean canPlay = false;
	
    public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
    	this.recording = recording;
    	this.recordingPaused = recordingPaused;
    	this.live = live;
    	this.canRecord = canRecord;
    	this.canPlay = canPlay;
	}	
    
    /**
     * `isCanRecord` and `canRecord` return the same field, as do `isCanPlay` and `canPlay`.
     */
    public boolean isCanRecord()
    {
    	return canRecord;
    }
    
    /**
     * Indicates whether the associated store supports the ability to record DVR content.
     */
    public void setCanRecord(boolean b)
    {
    	canRecord = b;
    }
    
    public boolean isCanPlay()
    {
    	return canPlay;
    }
    
    /**
     * Indicates whether the associated store supports the ability to play back recorded DVR content.
     */
    public void setCanPlay(boolean b)
    {
    	canPlay = b;
    }
    
    public void setRecording(boolean b)
    {
    	recording = b;
    }
    
    public void setRecordingPaused(boolean b)
    {
    	recordingPaused = b;
    }
    
    public void setLive(boolean b)
    {
    	live = b;
    }
    
    public boolean isRecording()
    {
    	return recording;
    }
    
    public boolean isRecordingPaused()
    {
    	return recordingPaused;
    }
    
    public boolean isLive()
    {
    	return live;
    }
    
    public boolean canRecord()
    {
    	return canRecord;
    }
    
    public boolean canPlay()
    {
    	return canPlay;
    }
    
    public byte[] serialize()
    {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	// If writing fails, the error is only logged and the returned array may hold fewer than
    	// two bytes.
    	serialize(new DataOutputStream(bos));
    	return bos.toByteArray();
    }	
    
    public void serialize(DataOutputStream dos)
    {
		try
		{
			dos.writeByte(1);
			dos.writeByte((byte) ((recording ? 0x01 : 0) + (recordingPaused ? 0x02 : 0) + (live ? 0x04 : 0) + (canRecord ? 0x08 : 0) + (canPlay ? 0x10 : 0)));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(82 + 42, ""), ex);
		}    	
    }
    
    public static DvrStreamStoreState deserialize(byte[] entry)
    {
    	return deserialize(ByteBuffer.wrap(entry));
    }
    
    public static DvrStreamStoreState deserialize(ByteBuffer bb)
    {
    	try
    	{
    		// skip the version byte
    		bb.get();
    		// The buffer's position advances by two, so a state can be read from inside a larger
    		// buffer; the format byte's value is not checked.
    		byte typeCode = bb.get();
    		DvrStreamStoreState dssh = new DvrStreamStoreState((typeCode & 0x01) != 0, (typeCode & 0x02) != 0, (typeCode & 0x04) != 0, (typeCode & 0x08) != 0, (typeCode & 0x10) != 0);
    		return dssh;
    	}
    	catch(Exception e)
    	{
    		// A buffer shorter than two bytes ends up here and the method returns null, so callers
    		// must handle null.
    		WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 683 / 164), e);
    	}
    	
    	return null;
    }
    
    @Override
    public String toString()
    {
    	return String.format(JSON.insert("", 40 + 70), recording, recordingPaused, live, canRecord, canPlay);
    }

}
