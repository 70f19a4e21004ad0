package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheSourceBasicPerSourceInfo
{
	/**
	 * Name of one per-source record passed to the listener.
	 */
	public String getName();

	public void setName(String name);
}
