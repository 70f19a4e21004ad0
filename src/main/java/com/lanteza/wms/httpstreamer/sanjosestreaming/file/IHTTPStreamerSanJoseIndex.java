package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import java.util.List;

/**
 * Per-session index of an HDS stream: rendition names and bitrates, manifest text, bootstrap data
 * and fragments.
 */
public interface IHTTPStreamerSanJoseIndex
{
	public List<String> getStreamNames();
	public List<Long> getBitrates();
	public void close();
	/**
	 * Maps a bitrate string from a request URL to a rendition's stream name. Callers treat null as
	 * no matching rendition.
	 */
	public String bitrateStrToStreamName(String bitrateStr);
	public void open();
	public void indexFile(IHTTPStreamerSession httpStreamerSession);
	/**
	 * The adapter passes -1 for playDuration and playSeek when the session and URL request none.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamPath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public boolean isReloadMediaList();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getPlaylistStr();
	/**
	 * streamId is the bitrate string from the bootstrap URL, or null when the URL carried none.
	 */
	public byte[] getABSTData(String streamId);
	/**
	 * A null result leaves the fragment request unanswered, which the adapter turns into 404.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int fragmentId, long time);
	public IHTTPStreamerApplicationContext getApplicationContext();
	public String getStreamName();
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	public long getPlaySeek();
	public void setPlaySeek(long playSeek);
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest timedTextRequest);
	public String getVODTranscodeNGRP();
	public void setVODTranscodeNGRP(String transcodeNGRPStr);
	public List<String> getStreamNamesRaw();
}
