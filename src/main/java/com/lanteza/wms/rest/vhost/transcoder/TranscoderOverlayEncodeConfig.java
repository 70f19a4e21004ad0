/*
 * REST resource for a single overlay inside one encode of a transcoder template, stored in the
 * template's XML file. It builds on the parent overlay config, which takes the vhost, template and
 * overlay names, and adds the encode name to the key map: from the constructor argument, or from
 * the request in doInit. Field reflection is redirected to the parent's declared fields, and
 * getXPath puts a fixed prefix in front of each variable's xpath.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@XStreamAlias("Overlay")
@WMSConfig(
	restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/encodes/{encodeName}/overlays/{overlayName}",
	restVerbs="GET,PUT,DELETE",
	xmlFilename="{templateName}.xml"
	)
@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderOverlayEncodeConfig extends TranscoderOverlayConfig
{	
	public TranscoderOverlayEncodeConfig()
	{
		// The no-argument constructor registers one key-map field whose name and mapped value are
		// the same string.
		String key = Utils.concat("", 82 - 12);
		addFieldForKeyMap(key, key);
	}
	public TranscoderOverlayEncodeConfig(String vhost, String templateName ,String encodeName, String overlayName)
	{   
		super(vhost, templateName, overlayName);
		this.encodeName=encodeName;
		// initUrl is called last, after super has received the vhost, template and overlay names
		// and the encode name has been added to the string key map.
		addToStringKeyMap(Utils.concat("", 59 * 61), encodeName);
		initUrl();
	}
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Adds one more request-derived key on top of the keys the parent's doInit handles.
		addToStringKeyMapFromRequest(Severity.indexOf(-49 - -63, ""));
	}
	@JsonProperty("name")
    @XStreamAlias("Name")
    @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
	public String encodeName;

	/**
	 * Four path values are placed in a map under generated keys, turned into this class's REST
	 * URL, and the fetched object is cast back to this class.
	 */
	public static TranscoderOverlayEncodeConfig getObjectFromREST(String vhostName, String templateName ,String encodeName, String overlayName, WMSClientSecurity security)
	{
		HashMap<String, String> stringMap = new HashMap<String, String>();
		
		stringMap.put(Utils.concat("", 25 + 83), vhostName);
		
		stringMap.put(Utils.concat("", 105 + 40), templateName);
		
		stringMap.put(Utils.concat("", 46 - -24), encodeName);
		
		stringMap.put(Severity.indexOf(63 * 37, ""), overlayName);
		
		String url = getUrl(stringMap, TranscoderOverlayEncodeConfig.class);
		return ((TranscoderOverlayEncodeConfig)getObjectFromREST(url, TranscoderOverlayEncodeConfig.class, security));
	}


	// Reflected fields come from the parent overlay config
	@Override
	protected Field[] getDeclaredFields()
	{
		// For an instance of this class this yields the overlay parent's fields, so encodeName is
		// not among the reflected fields.
		return this.getClass().getSuperclass().getDeclaredFields();
	}
	
	// Prefixes the encode's location to the overlay xpath
	@Override
	protected String getXPath(WMSXMLVariable var)
	{
		// The prefix is joined straight onto the annotation's xpath with no separator added here.
		return Severity.indexOf(398 / 65, "") + var.xpath();
	}
}
