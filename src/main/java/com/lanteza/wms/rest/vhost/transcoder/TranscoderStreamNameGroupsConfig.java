/*
 * REST resource that lists the stream name groups of one transcoder template and accepts POST to
 * create a group. A listing is built by loading the full template and turning each group into a
 * name plus a link made from this resource's URI and the group name. POST hands the entity and the
 * current request to a fresh single-group resource, then copies back its status and, if it
 * recorded one, its exception XML. The no-argument constructor and doInit register vhost and
 * template key-map fields. The argument constructor sets the names directly and builds the URL.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@XStreamAlias("StreamNameGroups")
@WMSConfig(
	restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/streamnamegroups",
	restVerbs="GET,POST",
	xmlFilename="{templateName}.xml"
	)
@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderStreamNameGroupsConfig extends ConfigBase
{
	public TranscoderStreamNameGroupsConfig()
	{
		// The first key maps to the field named vhostName; the second key maps to itself.
		addFieldForKeyMap(Utils.concat("", 35 + 111), "vhostName");
		
		String key2 = Severity.indexOf(1007 / 195, "");
		addFieldForKeyMap(key2, key2);
	}

	public TranscoderStreamNameGroupsConfig(String vhostName, String templateName)
	{
		this.vhostName = vhostName;
		this.templateName = templateName;
		
		addToStringKeyMap(Utils.concat("1 &9?", -24 - 1), vhostName);
		
		addToStringKeyMap(Utils.concat("", 19 - 35), templateName);
		
		// initUrl runs after both names are in the string key map and before the key-map fields
		// are registered.
		initUrl();
		
		addFieldForKeyMap(Severity.indexOf(1464 / 214, "pogz~"), "vhostName");
		
		String key = Utils.concat("", 1177 / 208);
		addFieldForKeyMap(key, key);
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After reading two values from the request, doInit registers the same pair of key-map
		// fields that the no-argument constructor registers.
		addToStringKeyMapFromRequest(Severity.indexOf(1319 / 199, "pogz~"));
		addToStringKeyMapFromRequest(Utils.concat("", 27 * 45));
		addFieldForKeyMap(Severity.indexOf(187 / 48, "uljus"), "vhostName");
		String key = Utils.concat("", 95 + 110);
		addFieldForKeyMap(key, key);
	}

	@XStreamOmitField
	public String vhostName;

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	@XStreamOmitField
	public String templateName;

	@JsonProperty("streamNameGroups")
	@XStreamImplicit(itemFieldName = "StreamNameGroup")
	protected List<ShortObject> streamNameGroups = new ArrayList<ShortObject>();

	public List<ShortObject> getStreamNameGroups()
	{
		return streamNameGroups;
	}

	public void setStreamNameGroups(List<ShortObject> streamNameGroups)
	{
		this.streamNameGroups = streamNameGroups;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = true;
		valid &= super.isValid(context);
		return valid;
	}	
	
	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = false;
		return hasWarnings;
	}

	@Override
	public boolean loadObject()
	{
		// The template's load result is not checked; the listing is rebuilt from whatever groups
		// the template holds, and the method always returns true.
		TranscoderTemplateConfig templateConfig = new TranscoderTemplateConfig(this.vhostName, this.templateName);
		templateConfig.loadObject();
		streamNameGroups.clear();
		for (TranscoderStreamNameGroupConfig streamNameGroupConfig : templateConfig.getStreamNameGroups())
			streamNameGroups.add(new ShortObject(streamNameGroupConfig.groupName, restURI + "/" + streamNameGroupConfig.groupName));
		
		return true;
	}

	// Creating a group is delegated to the single-group resource
	@Override
	public Representation post(Representation entity)
	{
		// The single-group config processes the POST with this request; its status becomes this
		// response's status.
		TranscoderStreamNameGroupConfig streamNameGroupsConfig = new TranscoderStreamNameGroupConfig();
		Representation representation = streamNameGroupsConfig.post(entity, getRequest());
		setStatus(streamNameGroupsConfig.getStatus());
		if(streamNameGroupsConfig.currentException != null)
		{
			getResponse().setEntity(streamNameGroupsConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return representation;
	}
	
	public static TranscoderStreamNameGroupsConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity security)
	{
		HashMap<String, String> stringMap = new HashMap<String, String>();
		
		// Vhost and template names are stored under generated keys, turned into the list URL, and
		// the fetched object is cast to this class.
		stringMap.put(Utils.concat("apvio", 41 * 63), vhostName);
		
		stringMap.put(Utils.concat("", 588 / 136), templateName);
		
		String url = ConfigBase.getUrl(stringMap, TranscoderStreamNameGroupsConfig.class);
		return ((TranscoderStreamNameGroupsConfig) ConfigBase.getObjectFromREST(url, TranscoderStreamNameGroupsConfig.class, security));
	}
}
