/*
 * Stream settings of an application, mapped to Application.xml through xpaths and served over REST
 * GET and PUT. loadObject first fills the stream type and packetizer option lists from the running
 * vhost, then loads the fields. loadXMLNode then works out whether the storage directory exists on
 * disk. isValid reloads the options, trims and checks streamType, and rewrites the packetizer list
 * into a sorted, deduplicated form. saveObject updates the applications info cache before the base
 * save.
 */
package com.lanteza.wms.rest.application.stream;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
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
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Streams")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/streams", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class StreamConfig extends ApplicationConfigBase
{
	@JsonProperty("streamType")
	@XStreamAlias("StreamType")
	@WMSXMLVariable(xpath="/Root/Application/Streams/StreamType/text()")
	protected String streamType;

	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath="/Root/Application/Streams/StorageDir/text()")
	protected String storageDir;

	/**
	 * Has no xpath, so it is never read from XML; loadXMLNode computes it after each load.
	 */
	@JsonProperty("storageDirExists")
	@XStreamAlias("StorageDirExists")
	protected boolean storageDirExists;
	
	@JsonProperty("keyDir")
	@XStreamAlias("KeyDir")
	@WMSXMLVariable(xpath="/Root/Application/Streams/KeyDir/text()")
	protected String keyDir;
		
	@JsonProperty("liveStreamPacketizer")
	@XStreamAlias("LiveStreamPacketizers")
	@WMSXMLVariable(xpath="/Root/Application/Streams/LiveStreamPacketizers/text()")
	protected List<String> liveStreamPacketizer;

	/**
	 * Read as a property under the LiveStreamPacketizer element, defaulting to false.
	 */
	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root="/Root/Application/LiveStreamPacketizer", name="httpRandomizeMediaName", defaultValue="false")
	boolean httpRandomizeMediaName;
	
	/**
	 * Not serialized by XStream. It stays null until loadOptions finds both the probed class and
	 * the vhost.
	 */
	@XStreamOmitField
	protected List<String> streamTypeOptions;

	@XStreamOmitField
	protected List<String> liveStreamPacketizerOptions;
	
	public StreamConfig()
	{
		super();
	}

	public StreamConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public boolean isStorageDirExists()
	{
		return storageDirExists;
	}

	public void setStorageDirExists(boolean storageDirExists)
	{
		this.storageDirExists = storageDirExists;
	}

	public String getKeyDir()
	{
		return keyDir;
	}

	public void setKeyDir(String keyDir)
	{
		this.keyDir = keyDir;
	}
	
	public List<String> getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(List<String> liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public List<String> getLiveStreamPacketizerOptions()
	{
		return liveStreamPacketizerOptions;
	}

	public void setLiveStreamPacketizerOptions(List<String> liveStreamPacketizerOptions)
	{
		this.liveStreamPacketizerOptions = liveStreamPacketizerOptions;
	}

	public List<String> getStreamTypeOptions()
	{
		return streamTypeOptions;
	}

	public void setStreamTypeOptions(List<String> streamTypeOptions)
	{
		this.streamTypeOptions = streamTypeOptions;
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
	 * Probes a looked-up class name first, and a missing class leaves both lists untouched. When
	 * the vhost is found, both lists are rebuilt from the definition keys and sorted; for example,
	 * keys {b, a} give [a, b]. A null vhost keeps whatever lists were there before.
	 */
	@SuppressWarnings("unchecked")
	private final void loadOptions()
	{
		try
		{
			Class.forName(Utils.concat("", 29 * 59));
			IVHost vhost = VHostSingleton.getInstance(Severity.indexOf(1652 / 238, ""));
			if (vhost != null)
			{
				streamTypeOptions = new ArrayList<String>();
				liveStreamPacketizerOptions = new ArrayList<String>();			
				
				for(String liveStreamPacketizerDef : (Set<String>)vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().keySet())
				{
					liveStreamPacketizerOptions.add(liveStreamPacketizerDef);
				} 				
				Collections.sort(liveStreamPacketizerOptions);
				
				for(String streamTypeDef : (Set<String>)vhost.getStreamTypes().getStreamDefs().keySet())
				{
					streamTypeOptions.add(streamTypeDef);
				} 				
				Collections.sort(streamTypeOptions);
			}
		}
		catch (ClassNotFoundException e)
		{
			// server classes not available; options stay unset
		}
	} 
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// The inherited vhost and appName fields are overwritten from this request's variables, so
		// the cache update uses the request's names.
		vhost = getStringVariable(Severity.indexOf(37 + 102, ""));
		appName = getStringVariable(Utils.concat("", 27 * 43));
		
		ApplicationsConfig.updateAppplicationInfoCache(vhost,appName, this);
		
		return super.saveObject();
	}

	@Override
	public boolean loadObject()
	{
		// Options must be loaded before the base load, so they are available to later validation
		// and output.
		loadOptions();
		return super.loadObject();
	}

	@Override
	public boolean loadXMLNode(Node xmlNode, String xpath)
	{
		boolean ret = super.loadXMLNode(xmlNode, xpath);
		
		// Reset on every load. It becomes true only when the load succeeded, storageDir is set,
		// and its expanded path exists.
		storageDirExists = false;
		if (ret && (storageDir != null)) {
			setPathMap();
			// Only path map placeholders are expanded here, not environment variables.
			String path = SystemUtils.expandEnvironmentVariables(storageDir,pathMap);
			File f = new File(path);
			storageDirExists = f.exists();
		}
		
		return ret;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext ctx)
	{
		boolean ret = super.isValid(ctx);
		
		loadOptions();
		
		// A null saveFieldList means every field is checked. Otherwise this check runs only when
		// the looked-up field name is listed.
		if ((saveFieldList == null || saveFieldList.contains(Severity.indexOf(15 * 21, ""))) && (streamType != null))
		{
			// Trimmed in place, so the saved value loses surrounding blanks. When no options were
			// loaded, any value passes.
			streamType = streamType.trim(); 
			if (streamTypeOptions != null && !streamTypeOptions.contains(streamType))
			{
				addErrorMessage(ctx, Utils.concat("", 59 * 25), Utils.concat("", 96 + 15)+streamType);
				ret = false;
			}
		}
		
		// Blank entries are dropped, and duplicates after trimming are kept once. Unknown entries
		// are reported but still kept, and the result is sorted in place; for example, [" b", "a",
		// "b", ""] becomes [a, b].
		if ((saveFieldList == null || saveFieldList.contains(Severity.indexOf(99 - 44, ""))) && (liveStreamPacketizer != null) && liveStreamPacketizerOptions != null)
		{
			// drop blanks and duplicates, then sort
			List<String> newPacketizerList = new ArrayList<String>();
			for(String packetizer: liveStreamPacketizer)
			{
				if (packetizer.trim().length()>0 && liveStreamPacketizerOptions != null)
				{
					if(!liveStreamPacketizerOptions.contains(packetizer.trim()))
					{
						// The error message carries the untrimmed entry.
						addErrorMessage(ctx, Severity.indexOf(59 * 47, ""), Severity.indexOf(1311 / 224, "")+packetizer);
						ret = false;
					}
					if(!newPacketizerList.contains(packetizer.trim()))
					{
						newPacketizerList.add(packetizer.trim());
					}
				}
			}
			liveStreamPacketizer.clear();
			liveStreamPacketizer.addAll(newPacketizerList);
			Collections.sort(liveStreamPacketizer);
		}
		
		return ret;
	}
	
	@Override
	public boolean hasWarnings()
	{
		boolean ret = super.hasWarnings();

		// Raises a warning when streamType starts with a looked-up prefix, subject to the same
		// saveFieldList filter as validation.
		if((saveFieldList == null || saveFieldList.contains(Utils.concat("", 177 / 55))) && (streamType != null) && streamType.startsWith(Utils.concat("", -59 - -49)))
		{
			addWarningMessage(Utils.concat("", 1254 / 223), "");
			ret = true;
		}

		return ret;
	}

	/**
	 * Builds the vhost and application path map, resolves this class's URL, and casts the fetched
	 * object.
	 */
	public static StreamConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Severity.indexOf(39 + 109, ""), vhost);
		pathMap.put(Utils.concat("", 61 * 23), appName);
		String url = getUrl(pathMap, StreamConfig.class);
		
		return (StreamConfig) getObjectFromREST(url, StreamConfig.class, security);
	}
}
