/*
 * Keeps a set of ID3v2 frames keyed by each frame's map id and writes them out as one tag. Every
 * read or change of the map happens while holding a single lock object, which getLock exposes so
 * callers can group several calls atomically. The list getters return copies taken under that
 * lock. serialize sizes a buffer from getSize plus an optional 10-byte header and footer, then
 * writes header, frames in map iteration order, and footer.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames 
{
	/**
	 * Written as the two-byte version field of both header and footer.
	 */
	public static final int ID3HEADER_VERSION		  		= (0x04)<<8;		// 0x0400
	public static final int ID3HEADER_SIZE			  		= 10;
	public static final int ID3FOOTER_SIZE			  		= 10;
	
	public static final int ID3HEADERFLAGS_DEFAULT		  	= 0x00;
	public static final int ID3HEADERFLAGS_UNSYNC         	= 0x80; /* Unsynchronisation       */
	public static final int ID3HEADERFLAGS_EXTENDED       	= 0x40; /* Extended header         */
	public static final int ID3HEADERFLAGS_EXPERIMENTAL	  	= 0x20; /* Experimental indicator  */
	public static final int ID3HEADERFLAGS_FOOTERPRESENT  	= 0x10; /* Footer present          */
	
    private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>();
    /**
     * Guards frames; Java monitors are reentrant, so serialize can call getSize and serializeTags
     * while already holding it.
     */
    private Object lock = new Object();
    
    public ID3Frames()
    {
    }
    
    public Object getLock()
    {
    	return lock;
    }
    
    public void clear()
    {
    	synchronized(lock)
    	{
    		frames.clear();
    	}
    }
    
    public boolean isEmpty()
    {
    	synchronized(lock)
    	{
    		return frames.size() <= 0;
    	}
    }

    public void putFrame(IID3V2Frame frame)
    {
    	synchronized(lock)
    	{
    		// A frame whose map id is already present replaces the earlier one; a null frame
    		// throws a NullPointerException here.
    		frames.put(frame.getMapIdStr(), frame);
    	}
    }
    
    public IID3V2Frame removeFrame(IID3V2Frame frame)
    {
    	synchronized(lock)
    	{
    		// Removes whatever frame has the same map id, not necessarily this object; returns
    		// null if none matched.
    		return frames.remove(frame.getMapIdStr());
    	}
    }
    
    public List<IID3V2Frame> getFrames()
    {
    	List<IID3V2Frame> framesList = new ArrayList<IID3V2Frame>();
    	synchronized(lock)
    	{
    		framesList.addAll(frames.values());
    	}
    	return framesList;
    }
    
    public List<String> getFrameMapIds()
    {
    	List<String> idList = new ArrayList<String>();
    	synchronized(lock)
    	{
    		idList.addAll(frames.keySet());
    	}
    	return idList;
    }
    
    /**
     * Sums only the frames' own sizes; header and footer bytes are not included.
     */
    public int getSize()
    {
    	int size = 0;
    	synchronized(lock)
    	{
	    	for(IID3V2Frame tag : frames.values())
	    	{
	    		size += tag.getSize();
	    	}
    	}
    	return size;
    }
    
    /**
     * Returns bytes written from offset; the buffer needs getSize() bytes of room there. If a
     * frame throws, the exception is logged and the count covers only the frames finished before
     * it.
     */
    public int serializeTags(byte[] buffer, int offset)
    {
    	int pos = 0;
    	
    	synchronized(lock)
    	{
    		try
    		{
		    	for(IID3V2Frame id3Frame : frames.values())
		    	{
		    		pos += id3Frame.serialize(buffer, offset+pos);
		    	}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.concat(29 + 11, ""), e);
    		}

    	}
    	
    	return pos;
    }
    
    /**
     * Writes 10 bytes: a 3-byte identifier, 2-byte version, 1 flag byte and a 4-byte size;
     * frameDataSize should exclude header and footer. On an exception the bytes written so far are
     * returned.
     */
    public static int serializeHeader(byte[] buffer, int offset, int flags, int frameDataSize)
    {
    	int pos = 0;
    	
		try
		{
			// ID3 id
			System.arraycopy(Base64.concat(1134 / 239, "").getBytes(), 0, buffer, offset+pos, 3);pos+=3;
			
			// ID3 Version
			BufferUtils.intToByteArray(ID3HEADER_VERSION, buffer, offset+pos, 2);pos+=2;
			
			// ID3 Flags
			buffer[offset+pos] = (byte)(flags & 0xff);pos++;
			
			// ID3 Size
			int tagSize = frameDataSize;
			ID3V2Utils.intToByteArraySafeSync(tagSize, buffer, offset+pos, 4);pos+=4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.concat(29 * 49, ""), e);
		}

		return pos;
    }
    
    /**
     * Same layout as serializeHeader; only the 3-byte identifier string differs.
     */
    public static int serializeFooter(byte[] buffer, int offset, int flags, int frameDataSize)
    {
    	int pos = 0;
    	
		try
		{
			// ID3 id
			System.arraycopy(Base64.concat(40 - 31, "").getBytes(), 0, buffer, offset+pos, 3);pos+=3;
			
			// ID3 Version
			BufferUtils.intToByteArray(ID3HEADER_VERSION, buffer, offset+pos, 2);pos+=2;
			
			// ID3 Flags
			buffer[offset+pos] = (byte)(flags & 0xff);pos++;
			
			// ID3 Size
			int tagSize = frameDataSize;
			ID3V2Utils.intToByteArraySafeSync(tagSize, buffer, offset+pos, 4);pos+=4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.insert("", -36 - -51), e);
		}

		return pos;
    }
    
    /**
     * Emits only the concatenated frames, with no header, no footer and no flags.
     */
    public byte[] serialize()
    {
    	return serialize(false, false, 0);
    }
    
    public byte[] serialize(boolean includeHeader, boolean includeFooter, int headerFlags)
    {
    	byte[] headerBuffer = null;
    	synchronized(lock)
    	{
        	try
        	{
        		// The footer-present flag is forced on whenever a footer is written, so header and
        		// footer carry the same flags.
        		if (includeFooter)
        			headerFlags |= ID3HEADERFLAGS_FOOTERPRESENT;
        		
        		int tagsSize = getSize();
	    		// Example: frames totalling 200 bytes with header and footer give a 220-byte
	    		// buffer, while both size fields record 200.
	    		int frameDataSize = tagsSize + (includeHeader ? ID3HEADER_SIZE : 0) + (includeFooter ? ID3FOOTER_SIZE : 0);
	    		headerBuffer = new byte[frameDataSize];
	    		int pos = 0;
    			
	    		// header
	    		if (includeHeader)
	    			pos += serializeHeader(headerBuffer, pos, headerFlags, tagsSize);
	    		
	    		// frames
	    		pos += serializeTags(headerBuffer, pos);
	    		
	    		// footer
	    		if (includeFooter)
	    			pos += serializeFooter(headerBuffer, pos, headerFlags, tagsSize);
        	}
        	catch(Exception e)
        	{
        		// After an exception the caller gets either null, if allocation had not happened,
        		// or a buffer that may be only partly filled.
        		WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.insert("", 59 - 52), e);
        	}
    	}
    	return headerBuffer;
    }
    
}
