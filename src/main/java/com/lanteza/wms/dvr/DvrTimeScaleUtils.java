package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or UTC time to DVR time.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null || store.getManifest() == null)
			return request;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		// A request already in DVR time is returned as the same object.
		if (request == null || timeMap == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;
		DvrPlaylistRequest ret = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		// A start of zero or less is kept unconverted. The end is converted only when one was
		// specified.
		ret.setPlaylistStart(request.getPlaylistStart() <= 0 ? request.getPlaylistStart() : timeMap.toDvr(request.getPlaylistStart(), request.getTimeScale()));
		ret.setPlaylistEnd(request.hasSpecifiedEnd() ? timeMap.toDvr(request.getPlaylistEnd(), request.getTimeScale()) : request.getPlaylistEnd());
		return ret;
	}
}
