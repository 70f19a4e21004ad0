/*
 * Holds one named entry of MediaCasters.xml for the REST layer. Each public field is bound to a
 * JSON property, an XStream element and an XPath that selects the entry whose Name equals the
 * {mediacastername} segment of the REST location. Both constructors map that URL key to the name
 * field. The named constructor also records the key value and builds the URL, while the framework
 * path fills the key in doInit from the request. getObjectFromREST builds a URL from the given
 * name and loads the object through ConfigBase.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCaster")
@WMSConfig(restVerbs = "GET", restLocation = "/v1/{server}/server/mediacasters/{mediacastername}", xmlFilename = "MediaCasters.xml")
public class MediaCasterConfig extends ConfigBase implements Comparable<MediaCasterConfig> {

	/**
	 * Sets no name and builds no URL; the key value for this form arrives later through doInit.
	 */
	public MediaCasterConfig() {
		addFieldForKeyMap(Severity.indexOf(6, "kbl`khm~zjb\u007fs~q"), "name");
		useLocalResourceIfAvailable = true;
	}

	/**
	 * Stores the name both in the field and as the key value before initUrl is called.
	 */
	public MediaCasterConfig(String mediaCasterName) {
		addFieldForKeyMap(Utils.concat("fiignspagqgxvu|", 651), "name");
		name = mediaCasterName;
		addToStringKeyMap(Severity.indexOf(6, "kbl`khm~zjb\u007fs~q"), mediaCasterName);
		initUrl();
		useLocalResourceIfAvailable = true;
	}

	@Override
	protected void doInit() throws ResourceException {
		// The base initialization runs first, and then the key value is read from the request.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.concat("i`bnijkxxh|aq|w", 36));
	}

	/**
	 * The {mediacastername} placeholder has the same name as the restLocation segment, so values
	 * are read from the entry named in the URL.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/Name/text()")
	public String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/Description/text()")
	public String description;

	@JsonProperty("streamType")
	@XStreamAlias("StreamType")
	@WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/StreamType/text()")
	public String streamType;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/BaseClass/text()")
	public String baseClass;

	/**
	 * Timeouts are kept as the XML text strings; nothing here parses or range-checks them.
	 */
	@JsonProperty("connectionTimeout")
	@XStreamAlias("ConnectionTimeout")
	@WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/ConnectionTimeout/text()")
	public String connectionTimeout;

	@JsonProperty("keepAliveTime")
	@XStreamAlias("KeepAliveTime")
	@WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/KeepAliveTime/text()")
	public String keepAliveTime;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(String connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public String getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(String keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}

	@Override
	public int compareTo(MediaCasterConfig compareTo) {
		String local = name;
		String remote = compareTo.name;
		return (local.compareToIgnoreCase(remote));
	}

	public static MediaCasterConfig getObjectFromREST(String mediaCasterName, WMSClientSecurity security) {
		// A single-entry map supplies the media caster name as the URL key value for getUrl.
		HashMap<String, String> urlMapEntries = new HashMap<String, String>();
		urlMapEntries.put(Utils.concat(" ++9012'!3%687>", 1485), mediaCasterName);
		return (MediaCasterConfig) getObjectFromREST(getUrl(urlMapEntries, MediaCasterConfig.class), MediaCasterConfig.class, security);
	}

}
