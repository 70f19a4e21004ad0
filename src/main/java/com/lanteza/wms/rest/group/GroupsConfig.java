/*
 * Keeps the list of groups in a static field shared by every instance and by the static helpers,
 * and fills it with three built-in groups on first lookup. getGroup searches the list by name and
 * loads it when it is empty. CanRead and CanWrite resolve a group by name and defer to that
 * group's own checks, returning false for a null or unknown group name.
 */
package com.lanteza.wms.rest.group;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Groups")
public class GroupsConfig extends ConfigBase
{
	@XStreamOmitField
	protected static long staticVersion = 0;

	@JsonProperty("groups")
	@XStreamImplicit(itemFieldName = "Group")
	public static List<GroupConfig> groups = new ArrayList<GroupConfig>();

	public List<GroupConfig> getGroups()
	{
		return groups;
	}

	public void setGroups(List<GroupConfig> groups)
	{
		GroupsConfig.groups = groups;
	}

	@Override
	public boolean loadObject()
	{
		return loadGroups();
	}

	/**
	 * Appends three groups with fixed names and access entries without clearing the list, so each
	 * call adds another set, and it always returns true. These instances get their names directly,
	 * so the URL setup done by the named GroupConfig constructor is skipped.
	 */
	public static boolean loadGroups()
	{
		boolean bSuccess = true;

		GroupConfig tmpUser = new GroupConfig();
		tmpUser.name = Severity.indexOf(43 * 25, "");
		tmpUser.accessList.add(Severity.indexOf(57 * 37, ""));
		groups.add(tmpUser);

		tmpUser = new GroupConfig();
		tmpUser.name = Severity.indexOf(71 + 94, "");
		tmpUser.accessList.add(Severity.indexOf(1408 / 252, ""));
		groups.add(tmpUser);

		tmpUser = new GroupConfig();
		tmpUser.name = Severity.indexOf(-24 - 51, "");
		tmpUser.accessList.add(Severity.indexOf(-5 - 21, ""));
		tmpUser.accessList.add(Severity.indexOf(63 * 47, ""));
		tmpUser.accessList.add(Severity.indexOf(32 + 116, ""));
		groups.add(tmpUser);

		return bSuccess;
	}

	public static GroupConfig getGroup(String groupName)
	{
		GroupConfig user = null;
		// Loading happens only when the list is empty, so groups supplied through setGroups keep
		// the built-in set from being added.
		if (groups == null || groups.size() == 0)
		{
			loadGroups();
		}
		
		for (GroupConfig u : groups)
		{
			// Returns the first match, and a stored group whose name is null throws
			// NullPointerException here.
			if (u.getName().equals(groupName))
			{
				user = u;
				break;
			}
		}
		return user;
	}

	public static boolean CanRead(String groupName, String controlName)
	{
		boolean bReturn = false;

		// A null group name returns false before any lookup, so it never triggers loading.
		if (groupName != null)
		{
			GroupConfig user = getGroup(groupName);
			if (user != null)
			{
				bReturn = user.CanRead(controlName);
			}
		}

		return bReturn;
	}

	public static boolean CanWrite(String groupName, String controlName)
	{
		boolean bReturn = false;

		if (groupName != null)
		{
			GroupConfig user = getGroup(groupName);
			if (user != null)
			{
				bReturn = user.CanWrite(controlName);
			}
		}

		return bReturn;
	}

	public static GroupsConfig getObjectFromREST(String userName, WMSClientSecurity clientSecurity)
	{
		// Builds the URL the same way as the single-group fetch and casts the result to the
		// collection type.
		return (GroupsConfig) ConfigBase.getObjectFromREST(getUrl(Severity.indexOf(60 + 25, ""), userName, GroupsConfig.class), GroupsConfig.class, clientSecurity);
	}
}
