package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * Turns a playlist request's query parameters into a DVR playlist request. This base gives the whole
 * recording as a live request; subclasses read start/duration parameters.
 */
public class DvrBasePlaylistRequestDelegate
{
	/**
	 * Query parameters are ignored; the request always uses the DVR time scale.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, Map<String, String> queryParams)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> dvrStreamStores, Map<String, String> queryParams)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStores);
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appCtx)
	{
		// A missing context, instance or DVR property set gives an empty property set, never null.
		IApplicationInstance appInstance = appCtx == null ? null : appCtx.getAppInstance();
		WMSProperties props = appInstance == null ? null : appInstance.getDvrProperties();
		return props == null ? new WMSProperties() : props;
	}

	/**
	 * From the start of the store's recording (its first video, else audio entry) to live.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		if (store != null && store.getManifest() != null)
		{
			// 9 selects video and 8 audio, the same type numbers the chunk parser uses. With no
			// manifest or no entry, the start stays unset.
			DvrManifestEntry first = store.getManifest().getFirstEntry(store.hasVideo() ? 9 : 8);
			if (first != null)
				request.setPlaylistStart(first.getStartTimecode());
		}
		return request;
	}

	/**
	 * Only the first store sets the start. A null or empty list gives a request with no start.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		if (stores != null && !stores.isEmpty())
			request.setPlaylistStart(getDefaultPlaylistRequest(timeScale, stores.get(0)).getPlaylistStart());
		return request;
	}
}
