package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IMediaReaderSmoothStreamer
{
	/**
	 * Set these before open, so the track flags are in place when the file is opened.
	 */
	public void setSmoothVideo(boolean isSmoothVideo);
	public void setSmoothAudio(boolean isSmoothAudio);
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
	public void open(String filePath, String streamName);
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);
	/**
	 * getTime is a key of the entry's fragment map, in 100-nanosecond units. The result is null
	 * when no fragment starts at or after it.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry,long getTime,int bitrate);
	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry,long getTime,int bitrate);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);
	public int getSmoothStreamingMediaMajorVersion();
	public int getSmoothStreamingMediaMinorVersion();
	public boolean isSmoothVideo();
	public boolean isSmoothAudio();
	public IHTTPStreamerSession getHttpStreamerSession();
}
