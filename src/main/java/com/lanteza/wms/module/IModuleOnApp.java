package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Hooks run when an application instance starts and when it stops.
 */
public interface IModuleOnApp
{
	public void onAppStart(IApplicationInstance appInstance);

	public void onAppStop(IApplicationInstance appInstance);
}
