package com.lanteza.wms.application;

/**
 * Told when an application instance is created and when it is destroyed.
 */
public interface IApplicationInstanceNotify
{
	public void onApplicationInstanceCreate(IApplicationInstance appInstance);

	public void onApplicationInstanceDestroy(IApplicationInstance appInstance);
}
