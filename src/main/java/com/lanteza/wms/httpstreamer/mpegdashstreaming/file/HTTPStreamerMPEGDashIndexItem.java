/*
 * Holds the metadata and ordered chunk list for one MPEG-DASH file stream, and serves init
 * segments and media chunks from it. Callers add chunk entries with addIndexItem, call open to get
 * a reader, then call indexFile to hand this item to that reader. After that they request init
 * data, or chunks by 1-based number or by timecode. Each request looks up CENC key info for the
 * chunk and stores it on the chunk entry. It then asks the shared reader, guarded by
 * mediaReaderLock, to fill a new MPEGDashDashChunk. Timecode lookups keep separate video and audio
 * cursors, so each request resumes right after the previous match.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HTTPStreamerMPEGDashIndexItem
{
	protected static final Class<HTTPStreamerMPEGDashIndexItem> CLASS = HTTPStreamerMPEGDashIndexItem.class;
	protected static final String CLASSNAME = "";

	protected String metaData = null;
	/**
	 * Dimensions start at -1 and stay so until a setter runs; display sizes and duration use the
	 * same -1 default.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long bitrateVideo = 0;
	protected long bitrateAudio = 0;
	protected long timescaleVideo = 0;
	protected long timescaleAudio = 0;
	protected double frameRate =0;
	protected int sampleRate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = JSON.insert("", 321 / 60);
	/**
	 * Chunk entries in play order; position p serves chunk number p+1, because the chunk getters
	 * subtract one from the requested number.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	protected HTTPStreamerMPEGDashIndex index = null;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected String vodTranscodeNGRP = null;
	protected String audioLang = null;
	protected CencInfo encInfo = null;
	
	// where the next timecode lookup starts searching, per track
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;
	
	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex ix)
	{
		index = ix;
	}
	
	public HTTPStreamerMPEGDashIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Appends the entry and returns its zero-based position, so the first entry added returns 0
	 * and is later served as chunk 1.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem ci)
	{
		items.add(ci);
		return items.size()-1;
	}
	
	public int getItemCount()
	{
		return items.size();
	}

	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int position)
	{
		// Only positions at or past the end yield null; a negative position reaches List.get and
		// throws IndexOutOfBoundsException.
		if (position >= items.size())
		{
			return null;
		}
		return items.get(position);
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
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

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public long getTrimmedDuration()
	{
		// Spans from the first entry's start timecode to the last entry's stop timecode, e.g.
		// entries 0..10000 and 50000..60000 give 60000; with no entries the stored duration is
		// returned, -1 if never set.
		if(items.size() > 0)
		{
			IHTTPStreamerMPEGDashIndexItem firstItem = items.get(0);
			IHTTPStreamerMPEGDashIndexItem lastItem = items.get(items.size() - 1);
			return lastItem.getStopTimecode() - firstItem.getStartTimecode();
		}
			
		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}
	
	public CencInfo getEncInfo()
	{
		return encInfo;
	}
	
	/**
	 * Every access to mediaReader in this class happens while holding this lock.
	 */
	protected Object mediaReaderLock = new Object();
	protected IMediaReaderMPEGDash mediaReader = null;
	
	public void indexFile(IHTTPStreamerSession httpSession, String absoluteFilePath)
	{
		synchronized(mediaReaderLock)
		{
			// Indexing is delegated to the reader, so open must have produced one first; without a
			// reader this step is skipped and only the key lookup below runs.
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		// Chunk index -1 asks for file-level key info; a valid result is logged with its key ID
		// and replaces encInfo.
		CencInfo enc = MPEGDashUtils.getCencInfo(index.appInstance, absoluteFilePath, httpSession, index, -1, encInfo);
		if (enc != null && enc.isValid())
		{			
			// add full path to file name
			String mediaFilePath = index.appInstance.getApplication().getName() + "" + index.appInstance.getName() + "" + absoluteFilePath;
			WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 61 * 63) + mediaFilePath + Base64.concat(-60 - 51, "") + enc.getKID());	
			encInfo = enc;
		}
	}

	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				// Cleared only if close returns normally; if it throws, the reference stays and
				// the error is logged.
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 1 + 80), e);
		}
		
	}

	public void open()
	{
		synchronized(mediaReaderLock)
		{
			// Java monitors are reentrant, so calling close while already holding mediaReaderLock
			// does not block.
			if(mediaReader!=null)
				close();
			mediaReader = null;
		}
	
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String reader = Base64.concat(1 + 89, "");
			String fileName = streamName;
			// With alias resolution on, the name is resolved through the application instance; a
			// null result skips opening, leaving no reader.
			if (resolvePlayAlias)
				fileName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(fileName, index.getHttpStreamerSession());
			if(fileName!=null)
			{
				// The decoded pair replaces both the file name and the reader type chosen above.
				String[] parts = ModuleUtils.decodeStreamExtension(fileName, reader);
				fileName = parts[0];
				reader = parts[1];
				boolean skipCheck = fileName.indexOf(Base64.concat(248 / 47, "")) >= 0;
				int subFileNameStart = fileName.indexOf("");
				if(!skipCheck && subFileNameStart >= 0)
				{
					fileName = fileName.substring(0, subFileNameStart);
				}
				{
					reader = reader + Base64.concat(55 + 20, "");
					// The reader comes from the vhost's registered media readers; a null result
					// leaves mediaReader null, so later chunk requests return null.
					IMediaReader mediaReader1 = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), reader);
					if(mediaReader1!=null)
					{
						String storageDir = appInstance.getStreamStoragePath();
						mediaReader1.init(appInstance, index.getStream(), reader, storageDir, fileName);
						mediaReader1.open(storageDir, fileName);
						// The reader is opened before this type check and published under the lock
						// only if it can fill DASH chunks; otherwise it is closed again so it is
						// not left open.
						if(mediaReader1 instanceof IMediaReaderMPEGDash)
						{
							synchronized(mediaReaderLock)
							{
								mediaReader = (IMediaReaderMPEGDash)mediaReader1;
							}
						}
						else
						{
							mediaReader1.close();
							WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 117 - 106)+index.getStreamExt()+""+streamName);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(63 * 13, ""), e);
		}
		
	}
	
	// track types: 0 = muxed, 1 = video, 2 = audio
	private final long findIndexByTimecode(int trackType, long timecode)
	{
		// Stays -1 when no entry starts at the requested time, and the callers' range check turns
		// that into a null chunk.
		long timecodeScaled = -1L;
		long timecodeMS = 0;

		int ix = 0;
		if (trackType == 1 || trackType == 0)
		{ 
			// Converts the timecode to milliseconds with the track's timescale, e.g. 180000 at a
			// video timescale of 90000 gives 2000; muxed requests use the video timescale and
			// cursor.
			timecodeMS = Math.round((timecode * 1000.0) / timescaleVideo);
			ix = nextVideoTimecodeIndex;
		}
		else
		{
			timecodeMS = Math.round((timecode * 1000.0) / timescaleAudio);
			ix = nextAudioTimecodeIndex;
		}
			
		int len = items.size();
		// Visits every entry once, starting at the cursor and wrapping to 0 after the last, so
		// in-order requests usually match on the first step.
		for (int i = 0; i < len; i++)
		{
			IHTTPStreamerMPEGDashIndexItem item = items.get(ix);
			long chunkStartTimecodeMS = item.getStartTimecode();
			// The cursor moves before the comparison, so after a match it points past the match;
			// with 5 entries and a match at position 4 it wraps to 0.
			ix = (ix == (len - 1)) ? 0 : ix + 1;

			if (chunkStartTimecodeMS == timecodeMS)
			{
				// Returns the entry's own chunk index, not its position in the list.
				timecodeScaled = item.getIndex();
				break;
			}
		}
		
		// The cursor is saved even on a miss; after a full loop it is back where it started.
		if (trackType == 1 || trackType == 0)
			nextVideoTimecodeIndex = ix;
		else
			nextAudioTimecodeIndex = ix;
		
		return timecodeScaled;
	}
	
	private final void updateEncInfo(IHTTPStreamerSession httpSession, String absoluteFilePath, IHTTPStreamerMPEGDashIndexItem dashItem, long chunkIndex)
	{

		// Copies the current key before the lookup, so the comparison below checks against the key
		// in effect before this call. It stays null when there is no valid info, so any new key
		// counts as changed.
		byte[] oldKey = null;
		if (encInfo != null && encInfo.isValid())
			oldKey = encInfo.getEncKeyBytes().clone();
		
		CencInfo enc = MPEGDashUtils.getCencInfo(index.appInstance, absoluteFilePath, httpSession, index, chunkIndex, encInfo);
		if (enc != null && enc.isValid())
		{
			// Every valid result is attached to the chunk entry, but encInfo and the log line
			// change only when the key bytes differ.
			dashItem.setEncInfo(enc);
			
			if (!Arrays.equals(enc.getEncKeyBytes(), oldKey))
			{
				// add full path to file name
				String mediaFilePath = index.appInstance.getApplication().getName() + "" + index.appInstance.getName() + "" + absoluteFilePath;
				WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(22 + 55, "") + mediaFilePath + Base64.concat(16 + 40, "") + chunkIndex + JSON.insert("", 55 - 28) + enc.getKID());	
				encInfo = enc;			
			}
		}
	}
	
	public MPEGDashDashChunk getMediaInit(IHTTPStreamerSession httpSession, String absoluteFilePath, int trackType)
	{
		MPEGDashDashChunk dashChunk = null;
		
		try
		{
			// An empty list makes get(0) throw; the exception is logged and null is returned,
			// since dashChunk is not yet assigned.
			IHTTPStreamerMPEGDashIndexItem dashItem = items.get(0);
			// Track type 0 as in findIndexByTimecode; init requests pass -1 where chunk requests
			// pass the 1-based chunk number.
			dashChunk = new MPEGDashDashChunk(0, -1);
			// Runs before fillChunk so the entry carries current key info by the time the reader
			// fills the chunk.
			updateEncInfo(httpSession, absoluteFilePath, dashItem, -1);

			synchronized(mediaReaderLock)
			{
				// A closed or never-opened reader yields null rather than an unfilled chunk.
				if (mediaReader != null)
					mediaReader.fillChunk(this, dashItem, dashChunk);
				else
					dashChunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 15 * 53), e);
		}

		return dashChunk;
	}
	
	public MPEGDashDashChunk getMediaChunk(IHTTPStreamerSession httpSession, String absoluteFilePath, int trackType, long index)
	{
		MPEGDashDashChunk dashChunk = null;
		
		try
		{
			// Chunk numbers are 1-based: 1 maps to items.get(0) and items.size() to the last
			// entry; 0, negatives and larger values return null without touching the reader.
			if (index <= items.size() && index >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem dashItem = items.get((int) (index-1));
				dashChunk = new MPEGDashDashChunk(0, index);
				updateEncInfo(httpSession, absoluteFilePath, dashItem, index);
				
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, dashItem, dashChunk);
					else
						dashChunk = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(9 - -41, ""), e);
		}
		
		return dashChunk;
	}

	public MPEGDashDashChunk getMediaChunkByTime(IHTTPStreamerSession httpSession, String absoluteFilePath, int trackType, long timecode)
	{
		MPEGDashDashChunk dashChunk = null;
		
		try
		{
			// Muxed timecodes are looked up with the video timescale and cursor.
			long index = findIndexByTimecode(0, timecode);
			if (index <= items.size() && index >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem dashItem = items.get((int) (index - 1L));
				dashChunk = new MPEGDashDashChunk(0, index);
				updateEncInfo(httpSession, absoluteFilePath, dashItem, index);
				
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, dashItem, dashChunk);
					else
						dashChunk = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 43 * 25), e);
		}
		
		return dashChunk;
	}

	public MPEGDashDashChunk getVideoInit(IHTTPStreamerSession httpSession, String absoluteFilePath, int trackType)
	{
		MPEGDashDashChunk dashChunk = null;
		
		try
		{
			IHTTPStreamerMPEGDashIndexItem dashItem = items.get(0);
			// Same flow as getMediaInit, with track type 1 for video.
			dashChunk = new MPEGDashDashChunk(1, -1);
			updateEncInfo(httpSession, absoluteFilePath, dashItem, -1);

			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, dashItem, dashChunk);
				else
					dashChunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 21 - 9), e);
		}

		return dashChunk;
	}
	
	public MPEGDashDashChunk getVideoChunk(IHTTPStreamerSession httpSession, String absoluteFilePath, int trackType, long index)
	{
		MPEGDashDashChunk dashChunk = null;
		
		try
		{
			if (index <= items.size() && index >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem dashItem = items.get((int) (index-1));
				// Track type 1; the number range rules match getMediaChunk.
				dashChunk = new MPEGDashDashChunk(1, index);
				updateEncInfo(httpSession, absoluteFilePath, dashItem, index);
				
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, dashItem, dashChunk);
					else
						dashChunk = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 52 - -30), e);
		}
		
		return dashChunk;
	}

	public MPEGDashDashChunk getVideoChunkByTime(IHTTPStreamerSession httpSession, String absoluteFilePath, int trackType, long timecode)
	{
		MPEGDashDashChunk dashChunk = null;
		
		try
		{
			// Uses the video cursor, which muxed lookups share, so interleaving the two can cost
			// extra search steps.
			long index = findIndexByTimecode(1, timecode);
			if (index <= items.size() && index >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem dashItem = items.get((int) (index-1));
				dashChunk = new MPEGDashDashChunk(1, index);
				updateEncInfo(httpSession, absoluteFilePath, dashItem, index);

				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, dashItem, dashChunk);
					else
						dashChunk = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 4 - 3), e);
		}
		
		return dashChunk;
	}

	public MPEGDashDashChunk getAudioInit(IHTTPStreamerSession httpSession, String absoluteFilePath, int trackType)
	{
		MPEGDashDashChunk dashChunk = null;
		
		try
		{
			IHTTPStreamerMPEGDashIndexItem dashItem = items.get(0);
			// Same flow as getMediaInit, with track type 2 for audio.
			dashChunk = new MPEGDashDashChunk(2, -1);
			updateEncInfo(httpSession, absoluteFilePath, dashItem, -1);

			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, dashItem, dashChunk);
				else
					dashChunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 37 + 73), e);
		}

		return dashChunk;
	}
	
	public MPEGDashDashChunk getAudioChunk(IHTTPStreamerSession httpSession, String absoluteFilePath, int trackType, long index)
	{
		MPEGDashDashChunk dashChunk = null;
		
		try
		{
			if (index <= items.size() && index >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem dashItem = items.get((int) (index-1));
				dashChunk = new MPEGDashDashChunk(2, index);
				updateEncInfo(httpSession, absoluteFilePath, dashItem, index);
				
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, dashItem, dashChunk);
					else
						dashChunk = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 27 * 39), e);
		}
		
		return dashChunk;
	}

	public MPEGDashDashChunk getAudioChunkByTime(IHTTPStreamerSession httpSession, String absoluteFilePath, int trackType, long timecode)
	{
		MPEGDashDashChunk dashChunk = null;
		
		try
		{
			// Only audio lookups use the audio timescale and their own cursor.
			long index = findIndexByTimecode(2, timecode);
			if (index <= items.size() && index >= 1)
			{
				// The cast applies before subtracting one; the result equals the other getters'
				// because the check above keeps index within int range.
				IHTTPStreamerMPEGDashIndexItem dashItem = items.get((int) index-(1));
				dashChunk = new MPEGDashDashChunk(2, index);
				updateEncInfo(httpSession, absoluteFilePath, dashItem, index);

				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, dashItem, dashChunk);
					else
						dashChunk = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 732 / 133), e);
		}
		
		return dashChunk;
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
	/**
	 * Despite the parameter name, this sets the single mimeType field that getMimeType returns.
	 */
	public void setMimeType(String mimeTypeVideo) {
		this.mimeType = mimeTypeVideo;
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
	public void setDisplayWidth(int width)
	{
		displayWidth = width;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}
	public void setDisplayHeight(int height)
	{
		displayHeight = height;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public long getBitrateVideo() {
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo) {
		this.bitrateVideo = bitrateVideo;
	}

	public long getBitrateAudio() {
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio) {
		this.bitrateAudio = bitrateAudio;
	}

	public long getTimescaleAudio() {
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescaleAudio) {
		this.timescaleAudio = timescaleAudio;
	}

	public long getTimescaleVideo() {
		return timescaleVideo;
	}

	public void setTimescaleVideo(long timescaleVideo) {
		this.timescaleVideo = timescaleVideo;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	
	/**
	 * Starts as a fresh TimedTextRequest, so this is non-null unless a caller sets null.
	 */
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public String getAudioLang() {
		return audioLang;
	}

	public void setAudioLang(String audioLang) {
		this.audioLang = audioLang;
	}

}
