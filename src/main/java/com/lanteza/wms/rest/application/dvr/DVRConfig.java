/*
 * Holds one application's DVR settings and maps each field to JSON, XStream and Application.xml
 * through annotations, served at a REST path under dvr for GET and PUT. loadXMLNode first fills
 * licenseType and inUse from the current thread's server status, and only when a class lookup
 * succeeds, then runs the normal XML load. saveObject rereads vhost and appName, updates the
 * application info cache with this object, and then lets the base class write it.
 * getObjectFromREST builds the URL from vhost and appName and fetches a DVRConfig with the given
 * security.
 */
package com.lanteza.wms.rest.application.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVR")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/dvr", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class DVRConfig extends ApplicationConfigBase
{
	/**
	 * Has no XML mapping annotation; the only code here that sets it is loadXMLNode, from the
	 * server status, and it still travels in JSON and XStream output.
	 */
	@JsonProperty("licenseType")
    @XStreamAlias("LicenseType")
	protected String licenseType;
	
	/**
	 * Also has no XML mapping; loadXMLNode copies it from the server status whenever the status
	 * class is found.
	 */
	@JsonProperty("inUse")
    @XStreamAlias("InUse")
	protected boolean inUse;
	
    /**
     * Read from the Manager section, not the DVR section most other properties use, with false
     * when absent.
     */
    @JsonProperty("dvrEnable")
    @XStreamAlias("DVREnable")
    @WMSXMLProperty(root="/Root/Application/Manager", name="DVREnable", defaultValue="false")
	protected boolean dvrEnable;
    
    /**
     * The WMSXMLVariable string fields hold the text content of their DVR elements as given; this
     * class applies no checks to them.
     */
    @JsonProperty("recorders")
    @XStreamAlias("Recorders")
    @WMSXMLVariable(xpath="/Root/Application/DVR/Recorders/text()")
	protected String recorders;

    @JsonProperty("store")
    @XStreamAlias("Store")
    @WMSXMLVariable(xpath="/Root/Application/DVR/Store/text()")
	protected String store;
    
    /**
     * Held as an int, so a newly constructed object holds 0 until a value is loaded.
     */
    @JsonProperty("windowDuration")
    @XStreamAlias("WindowDuration")
    @WMSXMLVariable(xpath="/Root/Application/DVR/WindowDuration/text()")
	protected int windowDuration;

    @JsonProperty("storageDir")
    @XStreamAlias("StorageDir")
    @WMSXMLVariable(xpath="/Root/Application/DVR/StorageDir/text()")
	protected String storageDir;
    
    @JsonProperty("archiveStrategy")
    @XStreamAlias("ArchiveStrategy")
    @WMSXMLVariable(xpath="/Root/Application/DVR/ArchiveStrategy/text()")
	protected String archiveStrategy;
    
    /**
     * Like dvrEnable, this lives in the Manager section, with false when absent.
     */
    @JsonProperty("dvrOnlyStreaming")
    @XStreamAlias("DVROnlyStreaming")
    @WMSXMLProperty(root="/Root/Application/Manager", name="DVROnlyStreaming", defaultValue="false")
	protected boolean dvrOnlyStreaming;

    /**
     * Unlike the other boolean properties in this class, its default is true.
     */
    @JsonProperty("startRecordingOnStartup")
    @XStreamAlias("StartRecordingOnStartup")
    @WMSXMLProperty(root="/Root/Application/DVR", name="startRecordingOnStartup", defaultValue="true")
	protected boolean startRecordingOnStartup;

    @JsonProperty("dvrEncryptionSharedSecret")
    @XStreamAlias("DVREncryptionSharedSecret")
    @WMSXMLProperty(root="/Root/Application/DVR", name="dvrEncryptionSharedSecret", defaultValue="")
	protected String dvrEncryptionSharedSecret;

    @JsonProperty("dvrMediaCacheEnabled")
    @XStreamAlias("DVRMediaCacheEnabled")
    @WMSXMLProperty(root="/Root/Application/DVR", name="dvrMediaCacheEnabled", defaultValue="false")
	protected boolean dvrMediaCacheEnabled;

    @JsonProperty("httpRandomizeMediaName")
    @XStreamAlias("HTTPRandomizeMediaName")
    @WMSXMLProperty(root="/Root/Application/DVR", name="httpRandomizeMediaName", defaultValue="false")
	protected boolean httpRandomizeMediaName;

	public DVRConfig()
	{
		super();
	}
	
	/**
	 * Ties the configuration to a known virtual host and application; the no-argument form leaves
	 * both to the base class.
	 */
	public DVRConfig(String vhost, String appName)
	{
		super(vhost, appName);
	}

	public String getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseType(String licenseType)
	{
		this.licenseType = licenseType;
	}

	public boolean isInUse()
	{
		return inUse;
	}

	public void setInUse(boolean inUse)
	{
		this.inUse = inUse;
	}

	public boolean isDvrEnable()
	{
		return dvrEnable;
	}

	public void setDvrEnable(boolean dvrEnable)
	{
		this.dvrEnable = dvrEnable;
	}

	public String getRecorders()
	{
		return recorders;
	}

	public void setRecorders(String recorders)
	{
		this.recorders = recorders;
	}

	public String getStore()
	{
		return store;
	}

	public void setStore(String store)
	{
		this.store = store;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public boolean isDvrOnlyStreaming()
	{
		return dvrOnlyStreaming;
	}

	public void setDvrOnlyStreaming(boolean dvrOnlyStreaming)
	{
		this.dvrOnlyStreaming = dvrOnlyStreaming;
	}

	public boolean isStartRecordingOnStartup()
	{
		return startRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean startRecordingOnStartup)
	{
		this.startRecordingOnStartup = startRecordingOnStartup;
	}

	public String getDvrEncryptionSharedSecret()
	{
		return dvrEncryptionSharedSecret;
	}

	public void setDvrEncryptionSharedSecret(String dvrEncryptionSharedSecret)
	{
		this.dvrEncryptionSharedSecret = dvrEncryptionSharedSecret;
	}
	
	public boolean isDvrMediaCacheEnabled()
	{
		return dvrMediaCacheEnabled;
	}

	public void setDvrMediaCacheEnabled(boolean dvrMediaCacheEnabled)
	{
		this.dvrMediaCacheEnabled = dvrMediaCacheEnabled;
	}

	public boolean isHttpRandomizeMediaName()
	{
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName)
	{
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	/**
	 * Adds no checks of its own; validation and warnings are exactly those of
	 * ApplicationConfigBase.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Both names are refreshed from stored variables, with keys computed at run time, so the
		// cache update and the save that follow use those values rather than what the fields held
		// before.
		vhost = getStringVariable(Severity.indexOf(-19 - -36, "gz|ga"));
		appName = getStringVariable(Utils.concat("9)*\u0015=0;", 12 - 20));
		// The cache entry for this vhost and appName is given this object before the base class
		// writes it.
		ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
		return super.saveObject();
	}

	@Override
	public boolean loadXMLNode(Node n, String path) {
		
		// License info is only filled in when the status class can be loaded
		try
		{
			// The lookup only tests that the named class is present; if it is absent, the
			// exception is caught below and licenseType and inUse keep whatever values they
			// already had.
			Class.forName(Severity.indexOf(796 / 162, "gjk)\u007ff}qm#ybc?avfcse6J\u007fijxl"));
			// The status comes from the current thread, so the values copied depend on what that
			// thread's status object holds.
			ServerStatusConfig serverStatus = ServerStatusConfig.getThreadLocalObject();
			// A licensed DVR reports the server's license type; otherwise a fixed text computed at
			// run time is stored instead.
			if(serverStatus.isDvrLicensed())
				licenseType = serverStatus.getLicenseType();
			else
				licenseType = Severity.indexOf(85 + 95, "Zzb[qz\u007fuoxz");
			// Copied whether or not the DVR is licensed.
			inUse = serverStatus.isDvrInUse();
		}
		catch (ClassNotFoundException e)
		{
		}
			
		// The normal XML load runs after the license step in every case, and its result is this
		// method's result.
		return super.loadXMLNode(n, path);
	}
	
	/**
	 * Pairs two keys computed at run time with vhost and appName, turns the map into a URL with
	 * ConfigBase.getUrl, fetches the object over REST with the given security and casts it to
	 * DVRConfig.
	 */
	public static DVRConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Severity.indexOf(-20 - -38, "d{{fb"), vhost);
		params.put(Severity.indexOf(3 * 61, "vhiTzqx"), appName);

		String url = ConfigBase.getUrl(params, DVRConfig.class);
		return(DVRConfig)ConfigBase.getObjectFromREST(url, DVRConfig.class, security);
	}
}
