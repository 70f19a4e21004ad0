/*
 * Exposes fixed build metadata: a build timestamp, build number 11149, and project and version
 * strings, held in static fields or returned as constants.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;

import java.util.Date;

public class ReleaseInfo
{
	private static Date buildDate = new Date(1397499806824L);

	public final static Date getBuildDate()
	{
		return buildDate;
	}

	public final static int getBuildNumber()
	{
		return 11149;
	}

	private static String project = JSON.insert("", -5 - 62);
	public final static String getProject()
	{
		return project;
	}
	
	private static String version = JSON.insert("", 93 + 83);
	public final static String getVersion()
	{
		return version;
	}
}
