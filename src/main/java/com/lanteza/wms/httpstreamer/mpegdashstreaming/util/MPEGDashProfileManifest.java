package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

// A generated MPEG-DASH manifest (MPD) text
public class MPEGDashProfileManifest
{
	private String manifest = null;

	/**
	 * Returns null until setManifest has been called.
	 */
	public String getManifest()
	{
		return this.manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
}
