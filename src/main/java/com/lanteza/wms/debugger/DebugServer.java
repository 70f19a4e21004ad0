package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/*
 * Debug settings of the server, filled from the debug config file.
 */
public class DebugServer
{
	/**
	 * Starts empty, so getProperties never returns null.
	 */
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
