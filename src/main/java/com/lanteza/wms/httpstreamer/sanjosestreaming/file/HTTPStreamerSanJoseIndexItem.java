/*
 * Describes one media item for segmented HTTP delivery: display and codec metadata, bitrates, play
 * window, an ordered list of sub-items, and an optional media reader. open() resolves the stream
 * name and asks MediaReaderFactory for a reader keyed by the extension plus a fixed suffix,
 * keeping the reader only if it is an IMediaReaderSanJose. indexFile passes this item to that
 * reader, then forwards audio and video info to any transcoder session. getChunk maps a chunk
 * number onto a sub-item and has the reader fill a new chunk from it. mediaReaderLock guards every
 * read and write of the reader across these calls.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem {
	
	protected String metaData = null;
	protected byte[] metaDataBytes = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	/**
	 * Both stay -1 unless set; indexFile forwards each to the transcoder session only when it is
	 * above zero.
	 */
	protected int audioBitrate = -1;
	protected int videoBitrate = -1;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = Base64.concat(176 / 38, "");
	protected HTTPStreamerSanJoseIndex index = null;
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * Ordered sub-items. A position in this list is what addIndexItem returns and what getChunk
	 * reaches as the chunk number minus one.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Keeps open, close, indexFile and getChunk from seeing mediaReader change mid-call. Java
	 * monitors are reentrant, so open can call close while already holding this lock.
	 */
	protected Object mediaReaderLock = new Object();
	 
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Appends the item and returns its position, e.g. 0 for the first item and 2 for the third;
	 * the same item added twice is stored twice.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
		
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Returns null at or past the list size. A negative index goes to List.get and throws
	 * IndexOutOfBoundsException.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		if(index < items.size())
			return items.get(index);
		return null;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public long getBitrate() {
		return bitrate;
	}

	public void setBitrate(long bitrate) {
		this.bitrate = bitrate;
	}
	
	/**
	 * With sub-items, the result spans from the first item's start timecode to the last item's
	 * stop timecode, e.g. start 2000 and stop 62000 give 60000. With none, it falls back to the
	 * duration field, which is -1 until set.
	 */
	public long getTrimmedDuration()
	{
		if(items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem sf = items.get(0);
			IHTTPStreamerSanJoseIndexItem ef = items.get(items.size()-1);

			return ef.getStopTimecode() - sf.getStartTimecode();
		}
		else
			return duration;
	}
	
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	/**
	 * httpStreamerSession must be non-null. The reader step is skipped when no reader is open, but
	 * the transcoder step still runs with whatever bitrates and codec info this item holds.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized(mediaReaderLock) {
			if(mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		// save audio/video information to the Transcoder VOD session
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		if(transcoderVODSession != null) {
			if(audioBitrate > 0)
				transcoderVODSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if(videoBitrate > 0)
				transcoderVODSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}

	}
	
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock) {
				if(mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.insert("", -15-18), e);
		}
	}
	
	public void open()
	{
		// Drops any earlier reader first, so each open starts with mediaReader null.
		synchronized(mediaReaderLock) {
			if(mediaReader != null)
				close();
			mediaReader = null;
		}
		
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
	        
			String separator = Base64.concat(-35 + 49, "");
	        // Works on a local copy, so the streamName field keeps its original value, which the
	        // error log below prints.
	        String streamName = this.streamName;
	        String streamExtension = "";
	        String extraPath = "";
	       	
	        // Alias resolution happens only after setResolvePlayAlias(true). A null result skips
	        // reader creation and leaves mediaReader null.
	        if(resolvePlayAlias)
	        	streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
	        
	        if(streamName != null) {
 
	        	String[] s = ModuleUtils.decodeStreamExtension(streamName, separator);
	        	streamName = s[0];
	        	streamExtension = s[1];
	        	
	        	boolean hasQueryStr = false;	        	
	        	// A match for this marker sets hasQueryStr, which keeps the name from being cut at
	        	// extraPathIndex.
	        	if(streamName.indexOf(JSON.insert("", -38 - -47)) >= 0)
	        		hasQueryStr = true;

	        	int extraPathIndex = streamName.indexOf("");
	        	if(!hasQueryStr && extraPathIndex >=0) {
	        		extraPath = streamName.substring(extraPathIndex+1);
	        		streamName = streamName.substring(0,extraPathIndex);
	        	}
	        			        	
	        	// The factory key is the decoded extension followed by a fixed suffix.
	        	String modulePackageName = streamExtension;
	        	modulePackageName += Base64.concat(124 - 44, "");
	        	
	        	// The reader is created and opened outside the lock, so a slow open does not block
	        	// other calls on this item. Only the final assignment is locked.
	        	IMediaReader mr = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), modulePackageName);
	        	if(mr != null) {
	    			String streamStoragePath = appInstance.getStreamStoragePath();
	    			mr.init(appInstance, index.getStream(), modulePackageName, streamStoragePath, streamName);
	    			mr.open(streamStoragePath, streamName);
	    			if(mr instanceof IMediaReaderSanJose) {
	    				synchronized(mediaReaderLock) {
	    					mediaReader = (IMediaReaderSanJose)mr;
	    				}
	    			}
	    			else {
	    				// A reader of any other type is closed and logged, leaving mediaReader
	    				// null.
	    				mr.close();
	                   	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.concat(59 * 17, "") + index.getStreamExt() + "" + this.streamName);
	    			}
	        	}
	        	
	        }
		}
		catch (Exception e)
		{
			// Any exception is logged rather than rethrown. Because the assignment is the last
			// step, mediaReader stays null on failure.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.insert("", 29 * 45), e);
		}
	}

	/**
	 * Returns null when the chunk number is past the last sub-item, when no reader is open, or on
	 * any exception, which is logged.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumber, int version) {

		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			// Chunk numbers are 1-based. With three sub-items, chunk 3 maps to index 2, and chunk
			// 4 gives index 3, which fails the size check and returns null. Chunk 0 gives -1,
			// whose List.get throws and is caught below.
			int itemIndex = (int)(chunkNumber-1);
			
			if(itemIndex < items.size()) {
				IHTTPStreamerSanJoseIndexItem indexItem = items.get(itemIndex);			
				chunk = new LiveStreamPacketizerSanJoseChunk(itemIndex);
				// If the reader was closed before this lock was taken, the new chunk is dropped
				// and null is returned.
				synchronized(mediaReaderLock) {
					if (mediaReader != null)
							mediaReader.fillChunk(this, indexItem, chunk, version);
					else
						chunk = null;
				}
				// Runs outside the lock because the chunk is local to this call.
				if(chunk != null)
					chunk.addMDATHeader();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.concat(41 * 51, ""), e);
		}
		
		return chunk;
	}

	public int getAvcLevel() {
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel) {
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile() {
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile) {
		this.avcProfile = avcProfile;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public boolean isResolvePlayAlias() {
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias) {
		this.resolvePlayAlias = resolvePlayAlias;
	}
	
	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}
	
	public long getPlaySeek() {
		return playSeek;
	}

	public void setPlaySeek(long playSeek) {
		this.playSeek = playSeek;
	}

	public TimedTextRequest getCaptionRequest() {
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest) {
		this.timedTextRequest = timedTextRequest;
	}
	
	public int getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}
	
    public String getVODTranscodeNGRP() {
        return this.vodTranscodeNGRP;
    }

    public void setVODTranscodeNGRP(String vodTranscodeNGRPStr) {
    	this.vodTranscodeNGRP = vodTranscodeNGRPStr;
    }

	public byte[] getMetaDataBytes() {
		return metaDataBytes;
	}

	public void setMetaDataBytes(byte[] metaDataBytes) {
		this.metaDataBytes = metaDataBytes;
	}

}
