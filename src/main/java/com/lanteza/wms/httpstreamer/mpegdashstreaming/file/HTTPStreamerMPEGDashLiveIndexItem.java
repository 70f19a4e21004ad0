/*
 * Holds the metadata of one live MPEG-DASH rendition (frame size, bitrates, timescales, codec
 * details, encryption info and audio language) together with an ordered list of index items, and
 * passes every request for init segments and media chunks to an attached live packetizer. The
 * packetizer is attached with setLivePacketizer, and indexStream then hands this object to it so
 * the packetizer can fill it in. Each chunk getter calls the packetizer inside a try block. Any
 * exception, including the NullPointerException raised when no packetizer is attached, is logged
 * and turned into a null return, so callers must treat null as "chunk not available".
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMPEGDashLiveIndexItem
{
    /**
     * Used only as the logger key in the error paths of the chunk getters.
     */
    protected final static Class<HTTPStreamerMPEGDashLiveIndexItem> CLASS = HTTPStreamerMPEGDashLiveIndexItem.class;
    protected final static String CLASSNAME = "";

    protected String metaData = null;
    /**
     * Sizes and duration start at -1 and bitrates and timescales at 0, so callers can tell a value
     * the packetizer never set from a real one.
     */
    protected int width = -1;
    protected int height = -1;
    protected int displayWidth = -1;
    protected int displayHeight = -1;
    protected long duration = -1L;
    protected long bitrate = 0;
    protected long bitrateVideo = 0;
    protected long bitrateAudio = 0;
    protected long timescaleVideo = 0;
    protected long timescaleAudio = 0;
    protected double frameRate = 0;
    protected int sampleRate = 0;
    protected long calculatedBitrate = 0;
    protected int avcLevel = 0;
    protected int avcProfile = 0;
    protected String streamName = null;
    protected String mimeType = com.lanteza.util.Base64.concat(0x1f * 0x1d, "");
    /**
     * Positions in this list are the values addIndexItem returns, so items must not be removed or
     * reordered once those positions have been handed out.
     */
    protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
    /**
     * The owning live index; it is set only by the constructor.
     */
    protected HTTPStreamerMPEGDashLiveIndex index = null;
    protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
    protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
    protected boolean resolvePlayAlias = false;
    protected long playStart = 0;
    protected long playDuration = -1;
    protected long playSeek = 0;
    protected TimedTextRequest timedTextRequest = new TimedTextRequest();
    /**
     * Stays null until setLivePacketizer is called; indexStream and every chunk getter depend on
     * it.
     */
    protected LiveStreamPacketizerMPEGDash livePacketizerMPEGDash;
    protected String audioLang = null;
    protected CencInfo encInfo = null;

    public HTTPStreamerMPEGDashLiveIndexItem(HTTPStreamerMPEGDashLiveIndex index)
    {
        this.index = index;
    }

	/**
	 * Appends without any duplicate check and returns the new item's zero-based position, e.g. the
	 * third call on an empty list returns 2.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	public int getItemCount()
	{
		return items.size();
	}

	/**
	 * A position equal to or beyond getItemCount yields null rather than an exception.
	 */
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}

	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}

    public CencInfo getEncInfo()
    {
    	return encInfo;
    }

	public String getMimeType()
	{
		return mimeType;
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

    public long getTimescaleAudio()
    {
        return timescaleAudio;
    }

    public void setTimescaleAudio(long timescale)
    {
        this.timescaleAudio = timescale;
    }

    public long getTimescaleVideo()
    {
        return timescaleVideo;
    }

    public void setTimescaleVideo(long timescale)
    {
        this.timescaleVideo = timescale;
    }

    public double getFrameRate()
    {
        return frameRate;
    }

    public void setFrameRate(double frameRate)
    {
        this.frameRate = frameRate;
    }

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public String getAudioLang() {
		return audioLang;
	}

	public void setAudioLang(String audioLang) {
		this.audioLang = audioLang;
	}
    public LiveStreamPacketizerMPEGDash getLivePacketizer()
    {
        return livePacketizerMPEGDash;
    }

    public void setLivePacketizer(LiveStreamPacketizerMPEGDash livePacketizerMPEGDash)
    {
        this.livePacketizerMPEGDash = livePacketizerMPEGDash;
    }

    
    /**
     * Both arguments are ignored: indexing is left entirely to the packetizer, which receives this
     * object, and without a packetizer the call does nothing.
     */
    public void indexStream(IHTTPStreamerSession httpSession, String streamName)
    {
        if (livePacketizerMPEGDash != null)
            livePacketizerMPEGDash.indexStream(this);
    }

    protected int nextVideoTimecodeIndex = 0;
    protected int nextAudioTimecodeIndex = 0;
    

	
	/**
	 * Like every getter below, this returns null when the packetizer throws; the exception is
	 * logged and not passed on to the caller.
	 */
	public MPEGDashDashChunk getMediaInit(int chunkNum)
	{
    	MPEGDashDashChunk dashChunk=null;
		try
        {
        	dashChunk = livePacketizerMPEGDash.getMediaInit(chunkNum);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.Base64.concat(0x5, ""), e);
        }
       	return dashChunk;
	}

	/**
	 * Looks up a fragment of the combined media by its sequence number; getMediaChunkByTime below
	 * looks one up by time instead.
	 */
	public MPEGDashDashChunk getMediaChunk(int indexNum, long fragmentNum)
	{
    	MPEGDashDashChunk dashChunk=null;
        try
        {
        	dashChunk = livePacketizerMPEGDash.getMediaChunk(indexNum, fragmentNum);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.Base64.concat(0x5, ""), e);
        }
       	return dashChunk;
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(int indexNum, long fragmentTime)
	{
    	MPEGDashDashChunk dashChunk=null;
        try
        {
        	dashChunk = livePacketizerMPEGDash.getMediaChunkByTime(indexNum, fragmentTime);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.JSON.insert("",0x4), e);
        }
        
       	return dashChunk;
	}

	/**
	 * The video and audio getters serve the two tracks as separate streams, each with its own init
	 * segment and fragments, unlike the combined media getters above.
	 */
	public MPEGDashDashChunk getVideoInit(int chunkNum)
    {
		MPEGDashDashChunk dashChunk=null;
		try
        {
			dashChunk =livePacketizerMPEGDash.getVideoInit(chunkNum);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.Base64.concat(0x7f + 0x5, ""), e);
        }
       	return dashChunk;
    }

    public MPEGDashDashChunk getVideoChunk(int indexNum, long fragmentNum)
    {
    	MPEGDashDashChunk dashChunk=null;    	
        try
        {
           dashChunk =livePacketizerMPEGDash.getVideoChunk(indexNum, fragmentNum);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.Base64.concat(0x63 + 0x39, ""), e);
        }
       	return dashChunk;
    }
    
    /**
     * Video fragment looked up by time rather than by sequence number.
     */
    public MPEGDashDashChunk getVideoChunkByTime(int indexNum, long fragmentTime)
    {
    	MPEGDashDashChunk dashChunk=null;
        try
        {
           dashChunk = livePacketizerMPEGDash.getVideoChunkByTime(indexNum, fragmentTime);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.Base64.concat(0xa6 - 0xa4, ""), e);
        }
       	return dashChunk;
    }

    public MPEGDashDashChunk getAudioInit(int chunkNum)
    {
    	MPEGDashDashChunk  dashChunk=null;
        try
        {
        	dashChunk =livePacketizerMPEGDash.getAudioInit(chunkNum);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.Base64.concat(0xf * 0xb, ""), e);
        }
       	return dashChunk;
    }

    /**
     * Audio fragment looked up by sequence number; on failure it logs and returns null like the
     * others.
     */
    public MPEGDashDashChunk getAudioChunk(int indexNum, long fragmentNum)
    {
    	MPEGDashDashChunk  dashChunk=null;
        try
        {
        	dashChunk =livePacketizerMPEGDash.getAudioChunk(indexNum, fragmentNum);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.JSON.insert("",0x25), e);
        }
        
       	return dashChunk;
    }
    
    public MPEGDashDashChunk getAudioChunkByTime(int indexNum, long fragmentTime)
    {
    	MPEGDashDashChunk  dashChunk=null;
        try
        {
           dashChunk =livePacketizerMPEGDash.getAudioChunkByTime(indexNum, fragmentTime);
        }
        
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.JSON.insert("",0x5), e);
        }
        
       return dashChunk;
    }
	
}
