package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

// A cached PlayReady key of a stream, with when it was fetched
public class BuyDRMKeyCacheEntry
{
	/**
	 * Public, with no getter; it stays 0 until setTimecode is called.
	 */
	public long timecode = 0;
	private String contentId = null;
	private String mediaId = null;
	private PlayReadyKeyInfo keyInfo = null;

	public String getContentId()
	{
		return this.contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return this.mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return this.keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
