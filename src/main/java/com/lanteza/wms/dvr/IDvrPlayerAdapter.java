package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;

import java.util.List;
import java.util.Map;

/**
 * Builds playlists and media from DVR stores for one HTTP streaming format.
 */
public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager streamManager, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest);
	/**
	 * Each query has a single-store and a list-of-stores overload.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> list, DvrPlaylistRequest playlistRequest);
	public int calcBitrate(IDvrStreamStore storage, int dvrLookupType, long startTime);
	public int calcBitrate(List<DvrManifestEntry> entries);
	/**
	 * Builds the request from query parameters. DvrTimeScaleUtils brings non-DVR time scales to
	 * DVR time.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, IDvrStreamStore recordStorage, Map<String, String> queryParams);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, List<IDvrStreamStore> recordStorage, Map<String, String> queryParams);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
