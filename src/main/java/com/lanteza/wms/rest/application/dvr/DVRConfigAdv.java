/*
 * Holds the advanced DVR settings of one application, served at a REST path ending in dvr/adv and
 * stored in Application.xml. Each setting field is bound by annotations to a DVR-section advanced
 * entry with a default and to its XML location, and is left out of XStream output. After a
 * successful base load, loadObject removes three entries whose names match properties DVRConfig
 * maps directly, and subConstructor sets a single undocumented property path. The
 * getObjectFromREST overloads build the URL from vhost and appName and can append a query string.
 */
package com.lanteza.wms.rest.application.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ApplicationAdv")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/dvr/adv", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class DVRConfigAdv extends ApplicationConfigAdvBase
{

	@XStreamOmitField
	protected String name;
	
	public DVRConfigAdv()
	{
		super();
	}
	
	public DVRConfigAdv(String vhost, String appName)
	{
		super(vhost, appName);
	}
	
    /**
     * Every setting field below pairs an advanced-setting entry in the DVR section, with the
     * default used when none is set, and a property location under /Root/Application/DVR, and is
     * omitted from XStream output.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="streamTimeout", hasDefault=true, defaultInt=300000)
    @WMSXMLProperty(root="/Root/Application/DVR", name="streamTimeout")
    protected int streamTimeout;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="dvrMinimumAvailableChunks", hasDefault=true, defaultInt=3)
    @WMSXMLProperty(root="/Root/Application/DVR", name="dvrMinimumAvailableChunks")
    protected int dvrMinimumAvailableChunks;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="dvrChunkGroupingSeconds", hasDefault=true, defaultInt=600)
    @WMSXMLProperty(root="/Root/Application/DVR", name="dvrChunkGroupingSeconds")
    protected int dvrChunkGroupingSeconds;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="dvrAppendDiscontinuityDelta", hasDefault=true, defaultInt=0)
    @WMSXMLProperty(root="/Root/Application/DVR", name="dvrAppendDiscontinuityDelta")
    protected int dvrAppendDiscontinuityDelta;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="dvrMaxChunkLogCount", hasDefault=true, defaultInt=10)
    @WMSXMLProperty(root="/Root/Application/DVR", name="dvrMaxChunkLogCount")
    protected int dvrMaxChunkLogCount;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="dvrMaxRecountDurationLogCount", hasDefault=true, defaultInt=30)
    @WMSXMLProperty(root="/Root/Application/DVR", name="dvrMaxRecountDurationLogCount")
    protected int dvrMaxRecountDurationLogCount;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="dvrAudioOnlyChunkTargetDuration", hasDefault=true, defaultInt=2000)
    @WMSXMLProperty(root="/Root/Application/DVR", name="dvrAudioOnlyChunkTargetDuration")
    protected int dvrAudioOnlyChunkTargetDuration;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="dvrChunkDurationMinimum", hasDefault=true, defaultInt=1500)
    @WMSXMLProperty(root="/Root/Application/DVR", name="dvrChunkDurationMinimum")
    protected int dvrChunkDurationMinimum;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="dvrWaitForCodecTime", hasDefault=true, defaultInt=8000)
    @WMSXMLProperty(root="/Root/Application/DVR", name="dvrWaitForCodecTime")
    protected int dvrWaitForCodecTime;
    
    /**
     * The three record flags are the only boolean settings in this class, and all default to true.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="recordVideo", hasDefault=true, defaultBoolean=true)
    @WMSXMLProperty(root="/Root/Application/DVR", name="recordVideo")
    protected boolean recordVideo;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="recordAudio", hasDefault=true, defaultBoolean=true)
    @WMSXMLProperty(root="/Root/Application/DVR", name="recordAudio")
    protected boolean recordAudio;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="recordData", hasDefault=true, defaultBoolean=true)
    @WMSXMLProperty(root="/Root/Application/DVR", name="recordData")
    protected boolean recordData;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="dvrAllowableAVPacketDelta", hasDefault=true, defaultInt=2000)
    @WMSXMLProperty(root="/Root/Application/DVR", name="dvrAllowableAVPacketDelta")
    protected int dvrAllowableAVPacketDelta;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="dvrPacketSortTime", hasDefault=true, defaultInt=0)
    @WMSXMLProperty(root="/Root/Application/DVR", name="dvrPacketSortTime")
    protected int dvrPacketSortTime;
    
    /**
     * The two string settings carry a string default in the annotation instead of an int or
     * boolean one.
     */
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="dvrPlaylistRequestDelegate", hasDefault=true, defaultString="")
    @WMSXMLProperty(root="/Root/Application/DVR", name="dvrPlaylistRequestDelegate")
    protected String dvrPlaylistRequestDelegate;
    
    @XStreamOmitField
    @WMSXMLAdvSetting(sectionName="DVR", name="dvrSanJosePlaylistVersion", hasDefault=true, defaultString="2.0")
    @WMSXMLProperty(root="/Root/Application/DVR", name="dvrSanJosePlaylistVersion")
    protected String dvrSanJosePlaylistVersion;
    
	@Override
	protected void subConstructor(boolean asSettings) 
	{
		super.subConstructor(asSettings);
		// The base setup runs first; the list is then replaced by a new one holding a single path
		// computed at run time, so any entries the base placed there are dropped.
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Severity.indexOf(1570 / 245, ")Ugf~$M}~cyrsg}zx8\\OH"));
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean loadObject() {
		// The three settings are removed only after a successful base load; their names match
		// properties that DVRConfig maps under the same /Root/Application/DVR root.
		boolean ret = super.loadObject();
		if(ret)
		{
			// Each call's section argument is computed at run time, while the setting name is
			// given as plain text.
			removeAdvSetting(Utils.concat("C^[", 74 - 35), "dvrEncryptionSharedSecret");
			removeAdvSetting(Severity.indexOf(975 / 223, "@ST"), "startRecordingOnStartup");
			removeAdvSetting(Severity.indexOf(43 * 3, "ETQ"), "dvrMediaCacheEnabled");
		}
		return ret;
	}

	public static DVRConfigAdv getObjectFromREST(String vhost, String appName, WMSClientSecurity security)
	{
		// Passing an empty query means no query string is appended to the URL.
		return getObjectFromREST(vhost, appName, "", security);
	}
	
	public static DVRConfigAdv getObjectFromREST(String vhost, String appName, String query, WMSClientSecurity security)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		// Both map keys are computed at run time and paired with vhost and appName for getUrl.
		params.put(Utils.concat("6)-00", (60 - -36)), vhost);
		params.put(Utils.concat("0\"#\u001a4;2", (11 * 19)), appName);

		String url = getUrl(params, DVRConfigAdv.class);
		// A null or empty query leaves the URL as built; otherwise it is added after a question
		// mark exactly as given, with no encoding here, so a query of a=1 turns the URL into the
		// built URL followed by ?a=1.
		if (query != null && !query.isEmpty())
		{
			url += "?" + query;
		}
		// The fetched object is cast to DVRConfigAdv, the class passed to the fetch.
		return(DVRConfigAdv)getObjectFromREST(url, DVRConfigAdv.class, security);
	}
}
