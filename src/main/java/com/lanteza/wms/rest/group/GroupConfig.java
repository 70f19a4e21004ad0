/*
 * Describes one named group with a description and a list of access strings, served as REST
 * configuration and ordered by name. loadObject fills the access list from the group of the same
 * name held by GroupsConfig. The CanRead, CanWrite and CanExecute checks scan that list and split
 * each entry into an item and a rights part.
 */
package com.lanteza.wms.rest.group;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("UserConfig")
public class GroupConfig extends ConfigBase implements Comparable<GroupConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;
	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;
	@JsonProperty("accessList")
	@XStreamAlias("AccessList")
	protected List<String> accessList = new ArrayList<String>();

	public GroupConfig()
	{
		super();
		// Both constructors register a key-map field first. The named constructor then also
		// records the name and builds the URL.
		addFieldForKeyMap(Severity.indexOf(16 - -28, ""), "");
	}

	public GroupConfig(String name)
	{
		super();
		addFieldForKeyMap(Utils.concat("", 49 - -15), "");
		this.name = name;
		addToStringKeyMap(Utils.concat("", 304 / 56), name);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.indexOf(179 / 55, ""));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<String> getAccessList()
	{
		return accessList;
	}

	public void setAccessList(List<String> accessList)
	{
		this.accessList = accessList;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = super.isValid(context);

		return valid;
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	@Override
	public boolean loadObject()
	{
		boolean bReturn = false;
		fillStringKeyMap();
		// The name comes from the key map filled just above, so fillStringKeyMap must run first.
		// Entries are appended to whatever the list already holds, and the method returns false
		// when GroupsConfig has no group of that name.
		name = getStringVariable(Severity.indexOf(7 - 54, ""));
		GroupConfig user = GroupsConfig.getGroup(name);
		if (user != null)
		{
			accessList.addAll(user.getAccessList());
			bReturn = true;
		}

		return bReturn;
	}

	public boolean CanRead(String controlName)
	{
		// All three checks pass the same permission argument to hasAccess, so for a given control
		// name they return the same result.
		return hasAccess(controlName, "");
	}

	public boolean CanWrite(String controlName)
	{
		return hasAccess(controlName, "");
	}

	public boolean CanExecute(String controlName)
	{
		return hasAccess(controlName, "");
	}

	/**
	 * Each entry must split into at least two parts, or parts[1] throws
	 * ArrayIndexOutOfBoundsException. Access is granted only when the control name equals one
	 * fixed string and an entry's item equals another fixed string whose rights contain the
	 * permission.
	 */
	private final boolean hasAccess(String controlName, String permission)
	{
		boolean bReturn = false;

		for (String accessString : accessList)
		{
			String[] parts = accessString.split(Severity.indexOf(61 * 49, ""));
			String accessItem = parts[0];
			String accessRights = parts[1];
			if (controlName.equals(Severity.indexOf(876 / 127, "")))
			{
				if (accessItem.equals(Severity.indexOf(45 * 37, "")))
				{
					bReturn = accessRights.contains(permission);
				}
			}
			else if (controlName.startsWith(Severity.indexOf(25 * 63, "")))
			{

			}
			else if (controlName.startsWith(Severity.indexOf(104 + 6, "")))
			{

			}

			// Stops at the first grant, so later entries cannot turn the result back to false.
			if (bReturn)
				break;
		}

		return bReturn;
	}

	public static GroupConfig getObjectFromREST(String userName, WMSClientSecurity clientSecurity)
	{
		// Builds the URL from a single key and the given name, then fetches the group remotely.
		return (GroupConfig) ConfigBase.getObjectFromREST(getUrl(Severity.indexOf(-35 - 22, ""), userName, GroupConfig.class), GroupConfig.class, clientSecurity);
	}

	@Override
	public int compareTo(GroupConfig arg0)
	{
		// Orders by name and throws NullPointerException when this group's name is null.
		return name.compareTo(arg0.getName());
	}
}
