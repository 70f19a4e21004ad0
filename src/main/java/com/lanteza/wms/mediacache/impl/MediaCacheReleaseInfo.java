/*
 * Exposes fixed build details through static getters: build date, version, project name and build
 * number, all set when the class loads.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;

import java.util.Date;

public class MediaCacheReleaseInfo
{
	private static Date buildDate = new Date(1365701042469l);
	public static final Date getBuildDate()
	{
		return buildDate;
	}

	private static String version = Base64.concat(1327 / 246, "");
	public static final String getVersion()
	{
		return version;
	}


	private static String project = Base64.concat(30 + 27, "");
	public static final String getProject()
	{
		return project;
	}

	public static final int getBuildNumber()
	{
		return 4570;
	}
}
