/*
 * Represents one application's configuration on a vhost as a REST resource, mapped to JSON, to
 * XStream XML and to xpath locations in Application.xml, and also carries the lifecycle actions on
 * that application. loadObject first fills httpStreamersOptions from the running vhost's HTTP
 * streamer definitions, so that isValid can later check and normalize httpStreamers against that
 * list. saveNewObject creates the application directory, seeds its file from the vhost's template
 * and saves it. deleteObject shuts the application down, zips it to a backup and removes its
 * directories, and copyAction clones the directory under a new name. Save, create, copy and delete
 * all keep the ApplicationsConfig info cache in step.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.drm.DRMConfig;
import com.lanteza.wms.rest.application.dvr.DVRConfig;
import com.lanteza.wms.rest.application.modules.ModulesConfig;
import com.lanteza.wms.rest.application.security.SecurityConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.application.transcoder.TranscoderAppConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Application")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}", restVerbs="GET,POST,PUT,DELETE", xmlFilename="Application.xml")
public class ApplicationConfig extends ApplicationConfigBase
{	
	/**
	 * Each persisted field carries three mappings: a JSON property name, an XStream element alias,
	 * and the xpath in Application.xml that the field is read from and written to.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/Application/Name/text()")
	protected String name;
	
	@JsonProperty("appType")
	@XStreamAlias("AppType")
	@WMSXMLVariable(xpath="/Root/Application/AppType/text()")
	protected String appType;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Application/Description/text()")
	protected String description;
	
	@JsonProperty("applicationTimeout")
	@XStreamAlias("ApplicationTimeout")
	@WMSXMLVariable(xpath="/Root/Application/ApplicationTimeout/text()")
	protected int applicationTimeout;
	
	@JsonProperty("pingTimeout")
	@XStreamAlias("PingTimeout")
	@WMSXMLVariable(xpath="/Root/Application/PingTimeout/text()")
	protected int pingTimeout;
	
	/**
	 * The repeater values sit under a nested Repeater element in the XML but are flat fields here,
	 * with the prefix kept in their names.
	 */
	@JsonProperty("repeaterOriginURL")
	@XStreamAlias("RepeaterOriginURL")
	@WMSXMLVariable(xpath="/Root/Application/Repeater/OriginURL/text()")
	protected String repeaterOriginURL;
	
	@JsonProperty("repeaterQueryString")
	@XStreamAlias("RepeaterQueryString")
	@WMSXMLVariable(xpath="/Root/Application/Repeater/QueryString/text()")
	protected String repeaterQueryString;

	
	@JsonProperty("clientStreamReadAccess")
	@XStreamAlias("ClientStreamReadAccess")
	@WMSXMLVariable(xpath="/Root/Application/Client/Access/StreamReadAccess/text()")
	protected String clientStreamReadAccess;
	
	@JsonProperty("clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath="/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;
	
	/**
	 * Holds the selected HTTP streamer names; isValid trims, de-duplicates and sorts this list in
	 * place, so it must be a mutable list.
	 */
	@JsonProperty("httpStreamers")
	@XStreamAlias("HTTPStreamers")
	@WMSXMLVariable(xpath="/Root/Application/HTTPStreamers/text()")
	protected List<String> httpStreamers;
	
	@JsonProperty("mediaCacheSourceList")
	@XStreamAlias("MediaCacheSourceList")
	@WMSXMLVariable(xpath="/Root/Application/MediaCache/MediaCacheSourceList/text()")
	protected List<String> mediaCacheSourceList;

	/**
	 * Unlike the xpath-mapped fields, this one is addressed by a root element plus a property
	 * name, and it carries a default used when the property is absent. Here the default is an
	 * empty string; the two boolean properties below default to "false".
	 */
	@JsonProperty("mediaReaderRandomAccessReaderClass")
	@XStreamAlias("MediaReaderRandomAccessReaderClass")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "randomAccessReaderClass", defaultValue="")
	protected String mediaReaderRandomAccessReaderClass;
	
	@JsonProperty("httpOptimizeFileReads")
	@XStreamAlias("HTTPOptimizeFileReads")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "httpOptimizeFileReads", defaultValue="false")
	protected boolean httpOptimizeFileReads;
	
	@JsonProperty("mediaReaderBufferSeekIO")
	@XStreamAlias("MediaReaderBufferSeekIO")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "bufferSeekIO", defaultValue="false")
	protected boolean mediaReaderBufferSeekIO;
		
	@JsonProperty("captionLiveIngestType")
	@XStreamAlias("CaptionLiveIngestType")
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "captionLiveIngestType", defaultValue="")
	protected String captionLiveIngestType;
	
	@JsonProperty("vodTimedTextProviders")
	@XStreamAlias("VODTimedTextProviders")
	@WMSXMLVariable(xpath="/Root/Application/TimedText/VODTimedTextProviders/text()")
	protected List<String> vodTimedTextProviders;

	@XStreamOmitField
	protected List<String> httpStreamersOptions;

	/**
	 * The nested config objects are serialized with this object but have no xpath mapping of their
	 * own here.
	 */
	@JsonProperty("securityConfig")
	@XStreamAlias("SecuirtyConfig")
	protected SecurityConfig securityConfig;
	
	@JsonProperty("streamConfig")
	@XStreamAlias("StreamConfig")
	protected StreamConfig streamConfig;
	
	@JsonProperty("dvrConfig")
	@XStreamAlias("DVRConfig")
	protected DVRConfig dvrConfig;
	
	@JsonProperty("drmConfig")
	@XStreamAlias("DRMConfig")
	protected DRMConfig drmConfig;

	@JsonProperty("transcoderConfig")
	@XStreamAlias("TranscoderConfig")
	protected TranscoderAppConfig transcoderConfig;

	@JsonProperty("modules")
	@XStreamAlias("Modules")
	protected ModulesConfig modules;

	public ApplicationConfig()
	{
		super();
	}
	
	/**
	 * The base class keeps its own vhost and application name, which later actions read through
	 * super.appName; the local name field is set too, so getName and validation see the same
	 * value.
	 */
	public ApplicationConfig(String vhost, String name)
	{
		super(vhost, name);
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAppType()
	{
		return appType;
	}

	public void setAppType(String appType)
	{
		this.appType = appType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public StreamConfig getStreamConfig()
	{
		return streamConfig;
	}

	public void setStreamConfig(StreamConfig streamConfig)
	{
		this.streamConfig = streamConfig;
	}

	public SecurityConfig getSecurityConfig()
	{
		return securityConfig;
	}

	public void setSecurityConfig(SecurityConfig securityConfig)
	{
		this.securityConfig = securityConfig;
	}

	public DRMConfig getDrmConfig()
	{
		return drmConfig;
	}

	public TranscoderAppConfig getTranscoderConfig()
	{
		return transcoderConfig;
	}

	public void setTranscoderConfig(TranscoderAppConfig transcoderConfig)
	{
		this.transcoderConfig = transcoderConfig;
	}

	public void setDrmConfig(DRMConfig drmConfig)
	{
		this.drmConfig = drmConfig;
	}

	public String getRepeaterOriginURL()
	{
		return repeaterOriginURL;
	}

	public void setRepeaterOriginURL(String repeaterOriginURL)
	{
		this.repeaterOriginURL = repeaterOriginURL;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public DVRConfig getDvrConfig()
	{
		return dvrConfig;
	}

	public void setDvrConfig(DVRConfig dvrConfig)
	{
		this.dvrConfig = dvrConfig;
	}

	public List<String> getHttpStreamers()
	{
		return httpStreamers;
	}

	public void setHttpStreamers(List<String> httpStreamers)
	{
		this.httpStreamers = httpStreamers;
	}

	public List<String> getHttpStreamersOptions()
	{
		return httpStreamersOptions;
	}

	public void setHttpStreamersOptions(List<String> httpStreamersOptions)
	{
		this.httpStreamersOptions = httpStreamersOptions;
	}

	public String getClientStreamReadAccess()
	{
		return clientStreamReadAccess;
	}

	public void setClientStreamReadAccess(String clientStreamReadAccess)
	{
		this.clientStreamReadAccess = clientStreamReadAccess;
	}

	public String getClientStreamWriteAccess()
	{
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess)
	{
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public String getMediaReaderRandomAccessReaderClass()
	{
		return mediaReaderRandomAccessReaderClass;
	}

	public List<String> getMediaCacheSourceList()
	{
		return mediaCacheSourceList;
	}

	public void setMediaCacheSourceList(List<String> mediaCacheSourceList)
	{
		this.mediaCacheSourceList = mediaCacheSourceList;
	}

	public void setMediaReaderRandomAccessReaderClass(String mediaReaderRandomAccessReaderClass)
	{
		this.mediaReaderRandomAccessReaderClass = mediaReaderRandomAccessReaderClass;
	}

	public boolean isMediaReaderBufferSeekIO()
	{
		return mediaReaderBufferSeekIO;
	}

	public void setMediaReaderBufferSeekIO(boolean mediaReaderBufferSeekIO)
	{
		this.mediaReaderBufferSeekIO = mediaReaderBufferSeekIO;
	}

	public boolean isHttpOptimizeFileReads()
	{
		return httpOptimizeFileReads;
	}

	public void setHttpOptimizeFileReads(boolean httpOptimizeFileReads)
	{
		this.httpOptimizeFileReads = httpOptimizeFileReads;
	}

	public String getCaptionLiveIngestType()
	{
		return captionLiveIngestType;
	}
	
	public void setCaptionLiveIngestType(String captionLiveIngestType)
	{
		this.captionLiveIngestType = captionLiveIngestType;
	}
	
	public List<String> getVodTimedTextProviders()
	{
		return vodTimedTextProviders;
	}

	public void setVodTimedTextProviders(List<String> vodTimedTextProviders)
	{
		this.vodTimedTextProviders = vodTimedTextProviders;
	}

	public ModulesConfig getModules()
	{
		return modules;
	}

	public void setModules(ModulesConfig modules)
	{
		this.modules = modules;
	}

	/**
	 * Builds httpStreamersOptions as the sorted key set of the vhost's HTTP streamer definitions.
	 * If the vhost has no instance, the list stays as it was, possibly null. Keys {"b","a"} become
	 * ["a","b"].
	 */
	private final void loadHttpStreamersOptions()
	{
		try
		{
			// Class.forName is used only as a presence check: if the class is missing, the catch
			// below leaves the options untouched, and isValid then skips streamer checking.
			@SuppressWarnings("unused")
			Class<?> checkExists = Class.forName(Severity.indexOf(39 * 47, ""));
			
			IVHost vhostInst = VHostSingleton.getInstance(vhost);
			if (vhostInst != null)
			{
				httpStreamersOptions = new ArrayList<String>();
				Set<String> set = vhostInst.getHTTPStreamerList().getHTTPStreamerDefs().keySet();
				for (String httpStreamerName : set)
				{
					httpStreamersOptions.add(httpStreamerName);
				}
				// Sorting gives a stable order for clients, because a Set gives no order.
				Collections.sort(httpStreamersOptions);
			}
		}
		catch (ClassNotFoundException e)
		{
			// required class not available; leave the http streamers options unset
		}
	}

	@Override
	public boolean loadObject()
	{
		// The options must be loaded before the base load so they are ready for any validation
		// that follows.
		loadHttpStreamersOptions();
		return super.loadObject();
	}
	
    @Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
    	// The cache is updated before the base save runs, so the cache entry changes even when the
    	// save then throws ConfigBaseException.
    	ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
		return super.saveObject();
	}

	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse wmsResponse = new WMSResponse();
		// In trade-show mode, creation reports success without touching disk or the cache.
		if (inTradeShowMode)
		{
			log.warn(Severity.indexOf(37 * 49, "")+name+Utils.concat("", 125 - 90));
			wmsResponse.success = true;
			wmsResponse.message = Severity.indexOf(71 + 15, "");
			return wmsResponse;
		}

		String appNameNew = this.name;
		// The vhost name is read from a config variable, not from the inherited field, and is then
		// used for the template path, stats and cache.
		String vhostName = this.getStringVariable(Severity.indexOf(21 - -26, ""));
		
		String appFilePath = this.getFilename();
		// appDirPath is the parent directory of the application's XML file.
		String appDirPath = appFilePath.substring(0, appFilePath.lastIndexOf('/'));
		// File.mkdir creates only one level, so the enclosing applications directory (appDirPath
		// with a segment removed) is made first, then the application directory itself. Both calls
		// ignore failure and an existing directory.
		File appsDir = new File(appDirPath.replace(Utils.concat("", 9 * 33), ""));
		appsDir.mkdir();
		File appDir = new File(appDirPath);
		appDir.mkdir();
		
		try
		{
			String vhostDir = VHostsConfig.getVHostDir(vhostName);
			// The new file starts as a copy of the vhost-level template with the same XML
			// filename; saveObject then writes this object's values into it.
			String sourceFile = vhostDir+Severity.indexOf(41 * 25, "")+this.getXMLFilename();
			String destFile = this.getFilename();
			copyFile(sourceFile, destFile);
			
			// saveObject replaces the response, so the success flag and the message below come
			// from the save.
			wmsResponse = saveObject();
			
			if (wmsResponse.isSuccess())
			{
				IStatsManager statsManager = StatsManager.getInstance();
				if (statsManager.isEnabled())
				{
					// When stats are enabled, this asks for the new application's stats database,
					// presumably so it exists from creation onward.
					statsManager.getStatsDatabaseManager().applicationGetDatabase(vhostName, appNameNew);
				}
				
				wmsResponse.message = Severity.indexOf(45 * 49, "")+appNameNew+Severity.indexOf(35 * 41, "");

				ApplicationsConfig.updateAppplicationInfoCache(vhostName, appNameNew, this);
			}
		}
		catch (ConfigBaseException e)
		{
			wmsResponse.message = e.getMessage();
			log.warn(Severity.indexOf(47 * 3, ""),e);
		}
		catch (FileNotFoundException e)
		{
			wmsResponse.message = e.getMessage();
			log.warn(Severity.indexOf(-12 - 33, ""),e);
		}
		catch (IOException e)
		{
			wmsResponse.message = e.getMessage();
			log.warn(Utils.concat("", 21 * 33),e);			
		}
			
		return wmsResponse;
	}

	@Override
	public WMSResponse deleteObject()
	{
		// These locals shadow the inherited vhost and appName with values read from config
		// variables; all of the deletion below uses the locals.
		String appName = this.getStringVariable(Severity.indexOf(61 * 7, ""));
		String vhost = this.getStringVariable(Utils.concat("", -53 - -14));
		
		WMSResponse wmsResponse = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Utils.concat("", 57 + 16)+appName+Severity.indexOf(646 / 97, ""));
			wmsResponse.success = true;
			wmsResponse.message = Severity.indexOf(17 * 21, "");
			return wmsResponse;
		}

		try
		{
			@SuppressWarnings("unused")
			Class<?> checkExists = Class.forName(Utils.concat("", -28 - -33));
			
			IVHost vhostInst = VHostSingleton.getInstance(vhost);
			if (vhostInst != null)
			{
				// The application is shut down before its files are zipped and removed, so a
				// running instance is not left reading deleted files.
				vhostInst.shutdownApplication(appName, true);
				
				String appFilePath = this.getFilename();
				String appDirPath = appFilePath.substring(0, appFilePath.lastIndexOf('/'));
								
				// The backup name is the application name plus the current time in a formatted
				// pattern plus a suffix, so repeated deletes of the same name give distinct
				// archives.
				String zipFileName = appName+""+DateTime.now().toString(Utils.concat("", -10 - -50))+Severity.indexOf(598 / 160, "");
				
				String backupPath = vhostInst.getHomePath()+Utils.concat("", 58 - 25);

				// If zipping fails, only an error is logged; the directories are still deleted.
				if (!ZipUtils.zipDirectory(appDirPath, backupPath, zipFileName))
				{
					log.error(Utils.concat("", 7 * 19)+appName+Utils.concat("", 1222 / 214)+backupPath+""+zipFileName);
				}

				deleteFolder(new File(appDirPath));
				
				// After the application directory is gone, the derived enclosing directory is also
				// passed to deleteFolder.
				File appsDir = new File(appDirPath.replace(Utils.concat("", 33 + 57), ""));
				deleteFolder(appsDir);
								
				wmsResponse.success=true;
				wmsResponse.message = Utils.concat("", 53 - 28)+appName+Severity.indexOf(24 + 72, "");

				// The cache entry is removed only on the path where the vhost instance existed and
				// the deletion ran.
				ApplicationsConfig.deleteAppplicationInfoCache(vhost, appName);
			}
			else
			{
				wmsResponse.message = Severity.indexOf(-66 - -35, "");
			}
		}
		catch (Exception e)
		{
			wmsResponse.success=false;
			wmsResponse.message = e.getMessage();
		}	

		// Success and failure are logged at different levels, each with the final message.
		if (wmsResponse.isSuccess())
		{
			log.info(Utils.concat("", 92 + 74)+wmsResponse.message);
		}
		else
		{
			log.error(Utils.concat("", 118 + 53)+wmsResponse.message);			
		}
		return wmsResponse;
	}

	/**
	 * Fetches a remote copy of an application's config: the vhost and application name go into a
	 * parameter map, getUrl builds the request URL from that map and this class, and the generic
	 * fetch result is cast back to ApplicationConfig.
	 */
	public static ApplicationConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap <String,String>paramMap = new HashMap<String, String>();
		paramMap.put(Severity.indexOf(31 * 17, ""), vhost);
		paramMap.put(Severity.indexOf(954 / 196, ""), appName);
		String restURL = getUrl(paramMap, ApplicationConfig.class);
		ApplicationConfig restObject = (ApplicationConfig)getObjectFromREST(restURL, ApplicationConfig.class, wmsClientSecurity);
		return restObject;
	}
	

	/**
	 * A field is checked only when saveFieldList is null, meaning every field, or when it names
	 * that field, so partial updates are not warned about fields they do not touch.
	 */
	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = super.hasWarnings();
		if ((saveFieldList == null || saveFieldList.contains(Severity.indexOf(1084 / 202, ""))))
		{
			if (this.name == null)
			{
			}
		}

		if ((saveFieldList == null || saveFieldList.contains(Utils.concat("", -18 - -20))))
		{
			if (this.description != null)
			{
				// A description starting with a fixed prefix raises a warning here; isValid checks
				// a prefix of its own with the same pattern.
				if (this.description != null && this.description.startsWith(Utils.concat("", 12 + 40)))
				{
					addWarningMessage(Severity.indexOf(998 / 150, ""), "");
					hasWarnings = true;
				}
			}
		}

		return hasWarnings;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintValidatorContext)
	{
		boolean isValid = super.isValid(constraintValidatorContext);
		// Streamer checking runs only when both the selection and the allowed options exist; if
		// the options were never loaded, the selection is kept exactly as given.
		if ((saveFieldList == null || saveFieldList.contains(Utils.concat("", 584 / 173))))
		{
			if (this.httpStreamers != null)
			{
				if (this.httpStreamersOptions != null)
				{
					// validate and de-dupe
					List<String> validatedItems = new ArrayList<String>();
					// make sure all the httpStreamers are valid
					for(String str : httpStreamers)
					{
						// Blank entries are dropped. Each remaining entry is trimmed, flagged as
						// an error if it is not among the options, and kept once in first-seen
						// order; the list is then sorted. For example, ["b"," a","b",""] with both
						// names allowed becomes ["a","b"].
						if (str.trim().length() > 0)
						{
							if (this.httpStreamersOptions != null)
							{
								if (!this.httpStreamersOptions.contains(str.trim()))
								{
									// The error text appends the untrimmed entry, so any
									// surrounding spaces show in the message.
									addErrorMessage(constraintValidatorContext, Severity.indexOf(22 + 58, ""), Utils.concat("", 18 + 100)+str);
									isValid = false;
								}
							}

							if(!validatedItems.contains(str.trim()))
								validatedItems.add(str.trim());
						}
					}
					// The list is rewritten in place rather than replaced, so any holder of the
					// same list reference sees the normalized contents.
					this.httpStreamers.clear();
					this.httpStreamers.addAll(validatedItems);
					Collections.sort(this.httpStreamers);
				}
			}
		}

		
		if ((saveFieldList == null || saveFieldList.contains(Severity.indexOf(-59 - -45, ""))))
		{
			// A name that is null, empty or only whitespace makes the object invalid.
			if (this.name == null || this.name.trim().length()==0)
			{
				addErrorMessage(constraintValidatorContext, Utils.concat("", 19 * 17), "");
				isValid = false;
			}
		}

		if ((saveFieldList == null || saveFieldList.contains(Utils.concat("", 19 + 76))))
		{
			if (this.description != null)
			{
				if (this.description != null && this.description.startsWith(Utils.concat("", 126 + 16)))
				{
					addErrorMessage(constraintValidatorContext, Utils.concat("", 55 + 8), "");
					isValid = false;
				}
			}
		}
		
		return isValid;
	}

	/**
	 * Deletes depth first, because File.delete removes only empty directories. Return values are
	 * ignored, so a file that cannot be deleted leaves its parent directories in place without any
	 * error. listFiles returns null for a non-directory or on an I/O error, and then only the
	 * folder itself is attempted.
	 */
	public static void deleteFolder(File folder)
	{
	    File[] files = folder.listFiles();
	    if(files!=null)
	    {
	        for(File f: files)
	        {
	            if(f.isDirectory())
	            {
	                deleteFolder(f);
	            }
	            else
	            {
	                f.delete();
	            }
	        }
	    }
	    folder.delete();
	}

	public WMSResponse copyAction(String inputAppName)
	{
		WMSResponse wmsResponse = new WMSResponse();

		try
		{
			// The new name arrives URL-encoded and is decoded before any path is built, so an
			// encoded separator or ".." is already literal when the check below runs.
			String appNameNew = URLDecoder.decode(inputAppName, Severity.indexOf(-54 + 66, ""));
			String vhostName = this.getStringVariable(Severity.indexOf(286 / 87, ""));

			String vhostPath = VHostsConfig.getVHostDir(vhostName);
			String srcPath = vhostPath+Utils.concat("", 55 * 29)+this.name;
			String appsPath = vhostPath+Utils.concat("", 261 / 39);
			String destPath = appsPath+appNameNew;
			File srcFile = new File(srcPath);
			File destFile = new File(destPath);
			File appsDir = new File(appsPath);
			
			// Canonical paths resolve ".." and links. The destination must lie strictly inside the
			// applications directory, which the trailing separator ensures, so a decoded name such
			// as "../x", or one resolving to the applications directory itself, is rejected.
			if (!destFile.getCanonicalPath().startsWith(appsDir.getCanonicalPath()+File.separator))
			{
				wmsResponse.message = "Invalid application name: "+appNameNew;
			}
			else if (destFile.exists())
			{
				wmsResponse.message = Severity.indexOf(47 + 28, "")+appNameNew+Severity.indexOf(-109 + 121, "");
			}
			else if (!srcFile.exists())
			{
				wmsResponse.message = Utils.concat("", 1383 / 222)+this.name+Utils.concat("", 33 * 29);
			}
			else 
			{
				// Only the directory tree is copied; the directory derived from destPath by
				// removing a segment is then created, and mkdir ignores whether it already exists.
				copyDirectory(srcFile, destFile);
				destFile = new File(destPath.replace(Severity.indexOf(66 + 106, ""), ""));
				destFile.mkdir();

				wmsResponse.success = true;
				wmsResponse.message = Severity.indexOf(551 / 96, "")+appNameNew+Severity.indexOf(33 * 57, "");

				// The copy's config is loaded from the copied files and saved back, then cached. A
				// ConfigBaseException here is only logged, so the response still reports the copy
				// as successful.
				ApplicationConfig new_application = new ApplicationConfig(super.vhost,appNameNew);
				try
				{
					new_application.loadObject();
					new_application.saveObject();
					
					ApplicationsConfig.updateAppplicationInfoCache(vhostName, appNameNew, new_application);
				}
				catch (ConfigBaseException e)
				{
					log.warn(Severity.indexOf(48 + 12, ""),e);
				}
			}
		}
		catch (IOException e)
		{
			wmsResponse.message = e.getMessage();
			log.warn(Utils.concat("", 293 / 47),e);
		}
		catch (SecurityException e)
		{
			wmsResponse.message = e.getMessage();
			log.warn(Utils.concat("", 922 / 163),e);
		}
		

		if (wmsResponse.isSuccess())
			log.info(Utils.concat("", 245 / 73)+wmsResponse.message);
		else
			log.error(Severity.indexOf(6 + 12, "")+wmsResponse.message);
				
		return wmsResponse;
	}
	
	/**
	 * Starts the application instance named by the inherited appName on the running vhost;
	 * inInstanceName is not consulted. A missing vhost instance or an exception leaves success
	 * unset and puts the reason in the message.
	 */
	public WMSResponse startAction(String inInstanceName)
	{
		WMSResponse wmsResponse = new WMSResponse();
		
		try
		{
			@SuppressWarnings("unused")
			Class<?> checkExists = Class.forName(Utils.concat("", 277 / 85));
			
			IVHost vhostInst = VHostSingleton.getInstance(super.vhost);
			if (vhostInst != null)
			{
				vhostInst.startApplicationInstance(super.appName);
				wmsResponse.success = true;
				wmsResponse.message = Utils.concat("", 51 - -64)+super.appName+Severity.indexOf(49 * 3, "");
			}
			else
			{
				wmsResponse.message = Utils.concat("", -55 - 22);
			}
		}
		catch (ClassNotFoundException e)
		{
			// Unlike shutdownAction, a missing class is logged here with its stack trace before
			// the fixed message is set.
			log.error(Utils.concat("", 33 - 52),e);
			wmsResponse.message = Utils.concat("", 48 - 27);
		}
		catch (Exception e)
		{
			log.error(Severity.indexOf(21 * 33, ""),e);
			wmsResponse.message = e.getMessage();
		}

		// Only success is logged; failures are returned to the caller without a log line.
		if (wmsResponse.isSuccess())
			log.info(Utils.concat("", 141 / 34)+wmsResponse.message);
				
		return wmsResponse;
	}

	public WMSResponse restartAction(String inInstanceName)
	{
		// Returns shutdownAction's result as is; no start call follows within this method.
		return shutdownAction(inInstanceName);
	}

	/**
	 * Shuts down the application named by the inherited appName on the running vhost. Every
	 * failure path sets a message and leaves success unset, and the outcome is logged at info or
	 * error level.
	 */
	public WMSResponse shutdownAction(String inInstanceName)
	{
		WMSResponse wmsResponse = new WMSResponse();
		try
		{
			@SuppressWarnings("unused")
			Class<?> checkExists = Class.forName(Severity.indexOf(27 * 37, ""));
			
			IVHost vhostInst = VHostSingleton.getInstance(super.vhost);
			if (vhostInst != null)
			{
				vhostInst.shutdownApplication(super.appName);
				wmsResponse.success = true;
				wmsResponse.message = Severity.indexOf(916 / 132, "")+super.appName+Utils.concat("", 1054 / 165);
			}
			else
			{
				wmsResponse.message = Utils.concat("", 102 - 45);
			}
		}
		catch (ClassNotFoundException e)
		{
			wmsResponse.message = Severity.indexOf(39 - 16, "");
		}
		catch (Exception e)
		{
			wmsResponse.message = e.getMessage();
		}

		if (wmsResponse.isSuccess())
			log.info(Severity.indexOf(106 - 100, "")+wmsResponse.message);
		else
			log.error(Utils.concat("", 55 * 41)+wmsResponse.message);
				
		return wmsResponse;
	}

}
