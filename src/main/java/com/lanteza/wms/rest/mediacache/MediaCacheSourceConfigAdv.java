/*
 * Binds the advanced settings of one media cache source, picked by source name, to locations in
 * the media cache XML file, and serves them through a REST resource that accepts GET, PUT and
 * POST. Each setting field is left out of XStream output. Each is bound either to an XPath element
 * or to a named property under the source node, and carries a section name that separates general,
 * file-source and HTTP-source options. Default values come from a sibling instance chosen by
 * source name, then by type, and the XML filename also depends on the source name.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSourceAdv")
@WMSConfig(
	    restLocation = "/v1/{server}/mediacache/sources/{sourceName}/adv", 
	    restVerbs = "GET,PUT,POST", 
	    xmlFilename="MediaCache.xml")

public class MediaCacheSourceConfigAdv  extends ConfigBaseAdv{

	/**
	 * The {sourceName} placeholder in every XPath and property root of this class is filled from
	 * the string key map, which either the name constructor or doInit populates.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	public String sourceName;
	

	@XStreamOmitField
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	public String type;

	/**
	 * Kept as a String, while the remaining numeric settings are ints.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheSource", name = "defaultBlockSize")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/DefaultBlockSize/text()")
	public String defaultBlockSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheSource", name = "readAhead")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAhead/text()")
	public boolean  readAhead ;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheSource", name = "readAheadThreshold")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAheadThreshold/text()")
	public int  readAheadThreshold ;

	/**
	 * From here on, settings use WMSXMLProperty, which names a property under the source node
	 * instead of a fixed child element; the section name marks this one as a file-source option
	 * and the rest as HTTP-source options.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "FileSource", name = "fileReadRetries")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="fileReadRetries")
	public int fileReadRetries;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpReadTimeout")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpReadTimeout")
	public int httpReadTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "maxPoolSize")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="maxPoolSize")
	public int maxPoolSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpConnectionTimeout")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpConnectionTimeout")
	public int httpConnectionTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpReadRetries")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpReadRetries")
	public int httpReadRetries;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpSendBufferSize")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpSendBufferSize")
	public int httpSendBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpReceiveBufferSize")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="httpReceiveBufferSize")
	public int httpReceiveBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "closeConnectOnBadContentLength")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="closeConnectOnBadContentLength")
	public boolean closeConnectOnBadContentLength;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "proxyHost")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="proxyHost")
	public String proxyHost;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "proxyPort")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="proxyPort")
	public int proxyPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "requestFullURL")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name="requestFullURL")
	public boolean requestFullURL;

	/**
	 * Leaves sourceName null; getDefaultConfigBaseAdv and getDefalutXMLFilename call
	 * sourceName.equals, so a name must be assigned before either of them runs.
	 */
	public MediaCacheSourceConfigAdv(){
		super();
	}
	
	/**
	 * Stores the name, registers the key field and the name as its string key value, and only then
	 * calls initUrl, so the URL is built after the key map is filled.
	 */
	public MediaCacheSourceConfigAdv(String sourceName){
		super();
		this.sourceName = sourceName;
		addFieldForKeyMap(Severity.indexOf(55 - 62, ""),Severity.indexOf(55 - 62, ""));
		addToStringKeyMap(Utils.concat("", 1403 / 234),sourceName);
		this.initUrl();
	}
	
	/**
	 * Used on the REST request path: after base initialisation, the key value is read from the
	 * incoming request instead of being passed to a constructor.
	 */
	@Override
	protected void doInit() throws ResourceException {
    	super.doInit();
    	addToStringKeyMapFromRequest(Severity.indexOf(345 / 80, ""));
    }
	
	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	
	/**
	 * Assigns a fresh list after the base call, so any paths the base class put there are dropped
	 * and only this single path is searched for undocumented properties.
	 */
	@Override
	protected void subConstructor(boolean newConfig){
		super.subConstructor(newConfig);
		pathsForUndocumentedProperties = new ArrayList<>();
		pathsForUndocumentedProperties.add(
				Utils.concat("", 452 / 74));
	}
	
    @Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

    /**
     * Starts from the base default and overrides it at most once: the source-name test runs first
     * and wins over every type test, the type tests are tried in order, and the first match builds
     * a new instance with that branch's name. If nothing matches, the base default is returned
     * unchanged. When the name test fails, type is dereferenced, so it must be non-null.
     */
    @Override
    protected ConfigBaseAdv getDefaultConfigBaseAdv(){
    	ConfigBaseAdv aDefaultConfigBaseAdv = super.getDefaultConfigBaseAdv();	
		if(sourceName.equals(Utils.concat("", 832 / 128)))
			aDefaultConfigBaseAdv = new MediaCacheSourceConfigAdv(Severity.indexOf(-52 - 61, ""));
		else if(type.equals(Utils.concat("", -14 - 31)))
			aDefaultConfigBaseAdv = new MediaCacheSourceConfigAdv(Severity.indexOf(151 / 43, ""));
		else if(type.equals(Severity.indexOf(335 / 94, "")))
			aDefaultConfigBaseAdv = new MediaCacheSourceConfigAdv(Severity.indexOf(32 - -12, ""));
		else if(type.equals(Utils.concat("", 543 / 95)))
			aDefaultConfigBaseAdv = new MediaCacheSourceConfigAdv(Utils.concat("", 548 / 150));
		return aDefaultConfigBaseAdv;
	}
    
    /**
     * Only the one fixed source name keeps the base class's XML filename; every other source name
     * gets the fixed alternate returned below.
     */
    @Override
    protected String getDefalutXMLFilename(){
    	if(sourceName.equals(Severity.indexOf(48 - 18, ""))){
    		return super.getDefalutXMLFilename();    		
    	}else	
    		return Severity.indexOf(19 - -56, "");    		
    }
    
	/**
	 * Builds the resource URL from the key and the given name, fetches it with the client
	 * credentials, and casts the result to this class.
	 */
	public static MediaCacheSourceConfigAdv getObjectFromREST(String sourceName,WMSClientSecurity clientSecurity){
		return (MediaCacheSourceConfigAdv)getObjectFromREST(getUrl(Utils.concat("", 503 / 109), sourceName, MediaCacheSourceConfigAdv.class), 
													   MediaCacheSourceConfigAdv.class, clientSecurity);
		}
    	
	public static MediaCacheSourceConfigAdv getObjectFromREST(String sourceName,String configPath, WMSClientSecurity clientSecurity){
		String url = getUrl(Utils.concat("", 99 + 17), sourceName, MediaCacheSourceConfigAdv.class);
		// A null or empty configPath leaves the URL as built; any other value is appended
		// verbatim, so a configPath of "/x" yields the built URL followed by "/x".
		if(configPath != null && !configPath.isEmpty())
			url += configPath;
		return (MediaCacheSourceConfigAdv)getObjectFromREST(url, MediaCacheSourceConfigAdv.class, clientSecurity);
	}

}
