/*
 * REST resource for one stream name group inside a transcoder template XML file. The name,
 * description, stream name and member list are bound to xpaths keyed by the group name. Path
 * values come from the constructor arguments or, in doInit, from the request, and loadObject
 * copies three key-map values into the vhost, template and group fields before delegating to
 * ConfigBase. Existence is checked by loading the whole template and scanning its groups. Deletion
 * removes one node unless trade-show mode is on.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@XStreamAlias("StreamNameGroup")
@WMSConfig(
	restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/streamnamegroups/{groupName}",
	restVerbs="GET,PUT,POST,DELETE",
	xmlFilename="{templateName}.xml"
	)
@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderStreamNameGroupConfig extends ConfigBase implements Comparable<TranscoderStreamNameGroupConfig>
{	
	/**
	 * Registers three key-map fields: the first maps to an empty string, and the other two each
	 * map a key to itself.
	 */
	public TranscoderStreamNameGroupConfig()
	{
		super();
		addFieldForKeyMap(Utils.concat("", 18 - 14), "");
		
		String key = Utils.concat("", 63 * 9);
		addFieldForKeyMap(key, key);
		
		String key2 = Utils.concat("", 9 + 35);
		addFieldForKeyMap(key2, key2);
	}

	/**
	 * This constructor registers only one key-map field, stores the three names, adds each to the
	 * string key map and calls initUrl last.
	 */
	public TranscoderStreamNameGroupConfig(String vhostName, String templateName, String groupName)
	{
		String key = Utils.concat("", -12 - 8);
		addFieldForKeyMap(key, key);
		
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.groupName = groupName;

		addToStringKeyMap(Utils.concat("", -28 - -24), vhostName);
		
		addToStringKeyMap(Severity.indexOf(54 - 13, ""), templateName);

		addToStringKeyMap(Utils.concat("", 694 / 128), groupName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Three request-derived keys are added after the parent's doInit has run.
		addToStringKeyMapFromRequest(Severity.indexOf(70 - 3, ""));
		addToStringKeyMapFromRequest(Utils.concat("", 29 * 23));
		addToStringKeyMapFromRequest(Utils.concat("", 53 * 39));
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

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	/**
	 * Omitted from XStream output; within this class only its accessors touch it.
	 */
	@XStreamOmitField
	protected boolean removed;

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean value)
	{
		this.removed = value;
	}

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Name/text()")
	public String groupName;

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Description/text()")
	public String description;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/StreamName/text()")
	public String streamName;

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * Each member entry is identified by the Member/MemberName child under this group's Members
	 * node, with memberName as the key name.
	 */
	@JsonProperty("Members")
	@XStreamAlias("Members")
	@WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members", keyxpath = "/Member/MemberName", keyName = "memberName")
	protected List<TranscoderMemberConfig> members;

	public List<TranscoderMemberConfig> getMembers()
	{
		return members;
	}

	public void setMembers(List<TranscoderMemberConfig> members)
	{
		this.members = members;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Adds no checks of its own, so the result is exactly the parent's validation.
		boolean valid = true;
		valid &= super.isValid(context);
		return valid;
	}	
	
	@Override
	public boolean hasWarnings()
	{
		// Always reports no warnings.
		boolean hasWarnings = false;
		return hasWarnings;
	}

	/**
	 * Builds the single-group URL from vhost, template and group names stored under generated
	 * keys, then fetches and casts the remote object.
	 */
	public static TranscoderStreamNameGroupConfig getObjectFromREST(String vhostName, String templateName, String groupName, WMSClientSecurity security)
	{
		HashMap<String, String> stringMap = new HashMap<String, String>();
		
		stringMap.put(Utils.concat("", 29 * 57), vhostName);
		
		stringMap.put(Utils.concat("", 77 - 44), templateName);
		
		stringMap.put(Utils.concat("", 55 * 49), groupName);
		
		String url = ConfigBase.getUrl(stringMap, TranscoderStreamNameGroupConfig.class);
		return ((TranscoderStreamNameGroupConfig) ConfigBase.getObjectFromREST(url, TranscoderStreamNameGroupConfig.class, security));
	}
	
	@Override
	public int compareTo(TranscoderStreamNameGroupConfig anotherStreamNameGroupConfig)
	{
		// Orders groups by name using case-sensitive String.compareTo; a null groupName on this
		// object throws NullPointerException.
		return this.groupName.compareTo(anotherStreamNameGroupConfig.groupName);
	}
	
	protected String getBaseDir()
	{
		// Side effect: vhostName is overwritten from a string variable before the vhost directory
		// is looked up and a fixed suffix is appended.
		this.vhostName = this.getStringVariable(Utils.concat("", 113 + 117));
		String transcoderDir = VHostsConfig.getVHostDir(this.vhostName);
		return transcoderDir + Utils.concat("", 77 + 41);
	}

	@Override
	public String getFilename()
	{
		// The empty string adds nothing, so any separator between directory and file name must
		// already be part of getBaseDir's result.
		return this.getBaseDir() + "" + this.getXMLFilename();
	}
	
	// True only if the template file exists and contains this group
	@Override
	protected boolean exists()
	{
		boolean exists = false;
		try
		{
			// Any exception while building the path or checking the file leaves exists false.
			String filename = this.getFilename();
			exists = new File(filename).exists();
		}
		catch(Exception e)
		{
		}
		if(exists)
		{
			// File existence alone is not enough: the flag is reset and set again only if the
			// loaded template holds a group with exactly this name.
			exists = false;
			TranscoderTemplateConfig templateConfig = this.getNewTemplate(this.templateName);
			// If the template fails to load, the result stays false.
			if(templateConfig.loadObject())
			{
				for (TranscoderStreamNameGroupConfig tempSNG : templateConfig.getStreamNameGroups())
				{
					// equals is called on the stored group's name, so a stored group with a null
					// name would throw here.
					if (tempSNG.groupName.equals(this.groupName))
					{
						exists = true;
						break;
					}
				}
			}
		}
		return exists;
	}

	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// Subclasses can override this to supply a different template object to exists.
		TranscoderTemplateConfig templateConfig = new TranscoderTemplateConfig(this.vhostName, templateName);
		return templateConfig;
	}
	@Override
	public boolean loadObject()
	{
		// The three fields are refreshed from the key map so they match the current key values
		// before ConfigBase loads the object.
		this.vhostName = super.stringKeyMap.get(Severity.indexOf(35 * 25, ""));
		this.templateName = super.stringKeyMap.get(Utils.concat("", 43 * 35));
		this.groupName = super.stringKeyMap.get(Severity.indexOf(108 - 4, ""));
		return super.loadObject();
	}

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		// In trade-show mode nothing is removed: a warning is logged and success is reported with
		// a message.
		if (inTradeShowMode)
		{
		  log.warn(Utils.concat("", 624 / 198) + getStringVariable(Severity.indexOf(-66 - -59, "")) + Utils.concat("", 54 - 7));
		  response.success = true;
		  response.message = Severity.indexOf(946 / 241, "");
		  return response;
		}
		// When removeNode returns false, success stays false and a message is set instead.
		if (removeNode(Severity.indexOf(-13 - -58, "")))
			response.success = true;
		else
			response.message = Severity.indexOf(41 - 35, "");
		return response;
	}
}
