package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import java.util.List;

/**
 * Per-stream index shared by its entries. Entries read the application context, session, PlayReady
 * key info and the video start timecode from it.
 */
public interface IHTTPStreamerSmoothStreamerIndex
{
	public void close();
	/**
	 * Value is in milliseconds. Video keyframe indexing sets it, and audio indexing of a seeked
	 * play reads it so audio fragments start near the same time.
	 */
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);
	public IHTTPStreamerSession getHttpStreamerSession();
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	public boolean isReloadMediaList();
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext httpContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP);
	public void open();
	public void indexFile();
	public IHTTPStreamerApplicationContext getAppContext();
	public long getIndexVideoStartTimecode();
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
	public List<String> getStreamNames();
	public String getPlaylistStr();
	public SmoothStreamerFileFragmentList getFragment(int mediaType, int playlistBitrate, long timecode, boolean isClient);
	public String getTitleStr();
	public void setTitleStr(String titleStr);
	public String getStreamName();
}
