package com.lanteza.wms.mediacaster.shoutcast;

/**
 * Registers metadata listeners. Removing one returns whether it was registered.
 */
public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify listener);

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
