/*
 * Describes one track source of a Smooth Streaming index, with its stream name, extension, bitrate
 * label, audio and video flags, per-track bitrates, fragment maps and play window, and owns the
 * media reader that serves its fragments. open() builds a disconnected stream named after the
 * entry and gets a reader by name from the factory. If that reader is a Smooth Streamer reader,
 * open() configures and opens it, passes this entry to it and publishes it under mediaReaderLock.
 * getAudioFragment and getVideoFragment read through that reader under the same lock and return
 * null until it is published. close() drops it again.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{

	protected boolean isVideo = false;
	protected boolean isAudio = false;
	
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	protected int entryType = 9;
	
	/**
	 * The media info and codec info objects are created eagerly, so their getters return a
	 * non-null object before anything else is set.
	 */
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	
	/**
	 * Codec info has no setter here; open() hands these same instances to the VOD transcode
	 * session.
	 */
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
		
	/**
	 * The fragment maps stay null until a caller sets them; the SortedMap keeps its Long keys in
	 * ascending order.
	 */
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
	
	protected IMediaStream stream = null;
	/**
	 * baseReader and mediaReader point to the same reader once open() succeeds. Both are set
	 * together and cleared together under mediaReaderLock, and isOpen() tests only mediaReader.
	 */
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;	
	protected Object mediaReaderLock = new Object();
	
	protected int index = 0;
	
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	
	protected boolean isPlayReadyDecrypt = false;
	
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;

	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Compares only name and extension, so two entries of the same file with different bitrate
	 * labels still match. It returns false when this entry's name or extension is null, and the
	 * argument must not be null.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
        if (streamName == null)
        	return false;
        if (streamExt == null)
        	return false;
		return(streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt));
	}
	
	public String getStreamName() 
	{
		return streamName;
	}
	
	public void setStreamName(String streamName) 
	{
		this.streamName = streamName;
	}

	public String getStreamExt() 
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt) 
	{
		this.streamExt = streamExt;
	}
	
	public String getBitrate() 
	{
		return bitrate;
	}
	
	public void setBitrate(String bitrate) 
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo() 
	{
		return isVideo;
	}
	
	public void setVideo(boolean video) 
	{
		this.isVideo = video;
	}
	
	public boolean isAudio() 
	{
		return isAudio;
	}
	
	public void setAudio(boolean audio) 
	{
		this.isAudio = audio;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags() 
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags) 
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags() 
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags) 
	{
		this.audioFrags = audioFrags;
	}
	
	/**
	 * A failing baseReader.close() is swallowed so both references are still cleared. A second
	 * call finds baseReader null and only clears the references again.
	 */
	public void close() 
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (baseReader != null)
				{
	  				try
	  				{
	  					baseReader.close();
	  				}
	  				catch(Exception e){}
				}
				baseReader = null;
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.concat(1514/235, ""),e);
		}
	}

	public boolean isOpen()
	{
		synchronized(mediaReaderLock)
		{
			return mediaReader != null;
		}
	}
	
	/**
	 * Only the final publication of the reader is locked, so a concurrent getter sees either no
	 * reader or a fully opened one. On an exception the error is logged, and the audio and video
	 * flags keep whatever values they had.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothStreamingMajorVersion, int smoothStreamingMinorVersion)
	{
        try
        {
            String streamName = getStreamName();
            String streamExt = getStreamExt();

    		MediaStreamMap streams = appInstance.getStreams();
    		// The stream is a disconnected stream tied to the application's stream map and the
    		// HTTP session, and it carries this entry's name and extension for the reader.
    		stream = new MediaStreamDisconnected();
    		stream.init(streams, 0, new WMSProperties());
    		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
    		stream.setHTTPStreamerSession(httpSession);

        	
        	IMediaReader baseMediaReader = null;
        	IMediaReaderSmoothStreamer mediaReader = null;
            
            // The reader name is the extension plus a looked-up suffix. The factory resolves it
            // against the virtual host's registered readers, and a null result leaves the entry
            // without a reader.
            String mediaReaderName = streamExt + Base64.concat(51 - -25, "");
            baseMediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderName);

            if (baseMediaReader != null)
            {
                // A reader that is not a Smooth Streamer reader is not used, and control falls
                // through to the flag clearing below.
                if (baseMediaReader instanceof IMediaReaderSmoothStreamer)
                {
                	String baseStreamPath = appInstance.getStreamStoragePath();
                	
                	mediaReader = (IMediaReaderSmoothStreamer)baseMediaReader;
                	
                	// Track flags and the Smooth Streaming version are given to the reader before
                	// init and open.
                	mediaReader.setSmoothVideo(isVideo);
                	mediaReader.setSmoothAudio(isAudio);

                	mediaReader.setSmoothStreamingMediaMajorVersion(smoothStreamingMajorVersion);
                	mediaReader.setSmoothStreamingMediaMinorVersion(smoothStreamingMinorVersion);

                	mediaReader.setHttpStreamerSession(httpSession);

                	mediaReader.init(appInstance, stream, mediaReaderName, baseStreamPath, streamName);
                    mediaReader.open(baseStreamPath, streamName);
                    
                    // The bitrate checks that follow read entryBitrateAudio and entryBitrateVideo
                    // as they stand after this call.
                    mediaReader.indexEntry(this);
                    
                    TranscoderVODSession vodTranscodeSession = httpSession.getTranscoderVODSession();
                    if (vodTranscodeSession != null)
                    {
                    	// A zero bitrate means that track's codec info is not passed to the
                    	// transcode session.
                    	if (entryBitrateAudio > 0)
                    		vodTranscodeSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);
                    	
                    	if (entryBitrateVideo > 0)
                    		vodTranscodeSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);

                    }
                    
                    synchronized(mediaReaderLock)
                    {
                    	this.baseReader = baseMediaReader;
                    	this.mediaReader = mediaReader;
                    }

                }
            }
            
            // With no reader, both flags are cleared, so the entry reports neither audio nor
            // video.
            boolean entryHasReader = false;
			synchronized(mediaReaderLock)
			{
				entryHasReader = this.mediaReader != null;
			}
            if (!entryHasReader)
            {
            	setVideo(false);
            	setAudio(false);
            }
                	
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.concat(59*53, ""),e);
        }
		
	}

	// keeps only the first fragment, without its last 8 bytes
	private final PacketFragmentList trimFragmentHeader(PacketFragmentList fragmentList)
	{
		PacketFragmentList newFragmentList = new PacketFragmentList();
		List<IPacketFragment> fragments = fragmentList.getFragments();
		if (fragments.size() > 0)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getLen() > 8)
				newFragmentList.addPacketFragment(new PacketFragment(fragment.getBuffer(),fragment.getOffset(), fragment.getLen() - 8));
		}
		return newFragmentList;
	}
	
	/**
	 * Returns null when no reader is open. With strip set, the returned object's fragmentList is
	 * replaced by its trimmed form after the lock is released.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(long baseTime, int duration, boolean strip) 
	{
		SmoothStreamerFileFragmentList chunkInfo = null;
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				chunkInfo = mediaReader.getAudioFragment(this, baseTime, duration);
		}
		
		if (strip && chunkInfo != null)
			chunkInfo.fragmentList = trimFragmentHeader(chunkInfo.fragmentList);
		
		return chunkInfo;
	}

	/**
	 * Same locking, null result and stripping as getAudioFragment, but for video.
	 */
	public SmoothStreamerFileFragmentList getVideoFragment(long baseTime, int duration, boolean strip)
	{
		SmoothStreamerFileFragmentList chunkInfo = null;
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				chunkInfo = mediaReader.getVideoFragment(this, baseTime, duration);
		}
		if (strip && chunkInfo != null)
			chunkInfo.fragmentList = trimFragmentHeader(chunkInfo.fragmentList);
		return chunkInfo;
	}

	public int getIndex() 
	{
		return index;
	}

	public void setIndex(int index) 
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() 
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) 
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}
	
	/**
	 * An empty string is stored as null, so getPlaylistBitrate returns either null or a non-empty
	 * value.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate=null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo() 
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo) 
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex() 
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex) 
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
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

	public boolean isPlayReadyDecrypt() 
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt) 
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() 
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() 
	{
		return codecInfoAudio;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
}
