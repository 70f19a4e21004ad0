package com.lanteza.wms.rest.restserver;

import org.apache.log4j.Logger;

// logger of the REST server
public class WMSRestLogger
{
	private static Logger logger = Logger.getLogger(WMSRestLogger.class);

	/**
	 * Does nothing. The logger is created once, in the static field.
	 */
	public WMSRestLogger()
	{
	}

	public static Logger getLogger()
	{
		return logger;
	}
}
