package com.lanteza.wms.mediacaster;

/**
 * Generator of the ids a VHost gives its media casters.
 */
public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int startId)
	{
		this.mediaCasterId = startId;
	}

	/**
	 * Returns the current id, then increments it, so the first call returns startId. This method
	 * has no synchronization.
	 */
	public int incMediaCasterID()
	{
		return mediaCasterId++;
	}
}
