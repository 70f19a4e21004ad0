/*
 * Serves the SMIL files in a virtual host's directory as a REST collection and hands POSTs to
 * SMILFileConfig. A vhost name reaches the key map either through the constructor or from the
 * request in doInit. loadObject resolves the directory through VHostsConfig.getVHostDir, lists the
 * matching files and appends one ShortObject per file, whose URI is built from restURI.
 * getObjectFromREST fetches a filled instance for a given vhost from a REST URL.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@XStreamAlias("SMILFiles")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/smilfiles", restVerbs = "GET,POST", xmlFilename = "")
public class SMILFilesConfig extends ConfigBase
{
	/**
	 * Set only by the one-argument constructor and left out of XStream output; getBaseDir reads
	 * the vhost from the string variables instead.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	
	/**
	 * Raw map that only setPathMap fills; it is left out of XStream output.
	 */
	@XStreamOmitField
	protected Map pathMap;
	
	/**
	 * Written as "smilFiles" in JSON and as repeated SMILFile elements with no wrapper in XML. It
	 * starts empty, and loadObject appends to it without clearing it first.
	 */
	@JsonProperty("smilFiles")
	@XStreamImplicit(itemFieldName="SMILFile")
	private List<ShortObject> smileFiles = new ArrayList<ShortObject>();
	
	/**
	 * Leaves the vhost name, key map and URL unset; doInit later adds the request value.
	 */
	public SMILFilesConfig()
	{

	}
	public SMILFilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		// The key map entry is added before initUrl runs, the same order that every constructor in
		// these files keeps.
		addToStringKeyMap(Severity.indexOf(57 * 11, ""), vhostName);
		initUrl();
	}

	public List<ShortObject> getSmileFiles()
	{
		return smileFiles;
	}

	public void setSmileFiles(List<ShortObject> smileFiles)
	{
		this.smileFiles = smileFiles;
	}

	/**
	 * Each call replaces the map with a new one holding three entries: the vhost name, that
	 * vhost's directory from VHostsConfig, and one more string variable.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable(Severity.indexOf(63 * 47, ""));
		this.pathMap = new HashMap();
		this.pathMap.put(Utils.concat("", 435 / 83), vhostName);
		this.pathMap.put(Utils.concat("", 111 - 91), VHostsConfig.getVHostDir(vhostName));
		this.pathMap.put(Utils.concat("", 49 + 1), getStringVariable(Severity.indexOf(5 * 25, "")));
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		// Runs after the base initialisation, so the request-derived key is added on top of
		// whatever super.doInit set up.
		addToStringKeyMapFromRequest(Utils.concat("", 21 - 12));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Takes the vhost from the string variables rather than the field, so instances built with
	 * either constructor resolve the same directory once the variable is set.
	 */
	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Utils.concat("", 7 - 62));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.indexOf(24 - -25, "");
	}

	@Override
	public boolean loadObject()
	{
		String baseDir = getBaseDir();
		
		File dir = new File(baseDir);
		// Only names that end with the suffix from Utils.concat pass the filter. File.list gives
		// no guaranteed order, so the order of smileFiles can vary.
		String[] smilFileNames = dir.list(new FilenameFilter() {
		    @Override
		    public boolean accept(File dir, String name) {
		        return name.endsWith(Utils.concat("", 33 * 61));
		    }
		});
		
		// File.list returns null when the directory is missing or cannot be read; the list then
		// stays as it was and the method still reports success.
		if(smilFileNames != null)
		{
			for(String filename : smilFileNames)
			{
				// Drops the last five characters, so "abcdefgh" becomes "abc".
				String shortName = filename.substring(0, filename.length() - 5);
				// For example, a restURI of ".../smilfiles/" and the short name "abc" give
				// ".../smilfiles/abc".
				smileFiles.add(new ShortObject(shortName, restURI + "" + shortName));
			}
		}

		return true;
	}

	@Override
	public Representation post(Representation entity)
	{
		// A fresh SMILFileConfig processes the body against the current request. Its status is
		// copied, and if it recorded an exception, that exception's XML becomes the response
		// entity.
		SMILFileConfig smilFileConfig = new SMILFileConfig();

		Representation ret = smilFileConfig.post(entity, getRequest());

		setStatus(smilFileConfig.getStatus());

		if (smilFileConfig.currentException != null)
			getResponse().setEntity(smilFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);

		return ret;
	}

	public static SMILFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity)
	{
		// getUrl fills a single placeholder key with vhostName, using this class's REST location.
		String restURL = getUrl(Severity.indexOf(49 - -47, ""), vhostName, SMILFilesConfig.class);
		return (SMILFilesConfig)getObjectFromREST(restURL, SMILFilesConfig.class, clientSecurity);
	}
}
