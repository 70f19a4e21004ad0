/*
 * Base for per-application config resources. The vhost and application names are kept as fields
 * and in the string key map. getFilename uses them to find the application's XML file, giving null
 * for a path that leaves the vhost directory. Each doInit adds the request keys and then rebuilds
 * pathMap from them.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename="")
public class ApplicationConfigBase extends ConfigBase
{
	/**
	 * Excluded from XStream output; vhost and appName are set only by the two-argument
	 * constructor.
	 */
	@XStreamOmitField	protected String vhost;
	@XStreamOmitField	protected String appName;
	@XStreamOmitField	protected Map pathMap;


	public ApplicationConfigBase()
	{
		super();
	}
	
	public ApplicationConfigBase(String vhostName, String appName)
	{
		super();
		this.vhost = vhostName;
		this.appName = appName;
		// The keys are stored before initUrl so it can use them.
		addToStringKeyMap(Utils.concat("", 323 / 105), appName);
		addToStringKeyMap(Utils.concat("", 19 * 63), vhostName);
		this.initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.concat("", 17 * 31));
		addToStringKeyMapFromRequest(Severity.indexOf(18 - -57, ""));
		
		// Called after the keys are added from the request, because setPathMap reads them.
		setPathMap();
	}

	@Override
	public String getFilename()
	{
		String vhost = getStringVariable(Utils.concat("", 72 + 63));
		String appName = getStringVariable(Utils.concat("", 53 * 63));
		// When the trimmed name equals the constant, the file sits directly in the vhost
		// directory. Otherwise the name goes between the directory and the XML filename, and a
		// result outside the directory gives null.
		if (appName.trim().equals(Utils.concat("", 33 * 25)))
			return VHostsConfig.getVHostDir(vhost)+Utils.concat("", 27 * 43)+this.getXMLFilename();
		else
		{
			String vhostDir = VHostsConfig.getVHostDir(vhost);
			String filename = vhostDir+Severity.indexOf(216 / 61, "")+appName.trim()+""+this.getXMLFilename();
			if (!isInsideDir(String.valueOf(vhostDir), filename))
				return null;
			return filename;
		}
	}

	/**
	 * Normalizes both absolute paths and requires the file to be strictly below the base by whole
	 * name elements. An invalid path gives false.
	 */
	private static boolean isInsideDir(String baseDir, String filename)
	{
		try
		{
			Path base = Paths.get(baseDir).toAbsolutePath().normalize();
			Path file = Paths.get(filename).toAbsolutePath().normalize();
			return file.startsWith(base) && !file.equals(base);
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}

	/**
	 * Only delegates, so any ConfigBaseException from the superclass passes through unchanged.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		return super.saveObject();
	}

	public void setPathMap()
	{
		String appName = getStringVariable(Utils.concat("", 818 / 155));
		
		// A new map replaces the old one, so entries from an earlier call do not carry over.
		pathMap = new HashMap();
		pathMap.put(Severity.indexOf(27 + 30, ""), appName);
		pathMap.put(Severity.indexOf(24 + 56, ""), VHostsConfig.getVHostDir(appName));
		pathMap.put(Severity.indexOf(39 * 43, ""), getStringVariable(Utils.concat("", 35 * 31)));
	}

}
