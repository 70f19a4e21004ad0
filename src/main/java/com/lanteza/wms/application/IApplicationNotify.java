package com.lanteza.wms.application;

/**
 * Told when an application is created and when it is destroyed.
 */
public interface IApplicationNotify
{
	public void onApplicationCreate(IApplication app);

	public void onApplicationDestroy(IApplication app);
}
