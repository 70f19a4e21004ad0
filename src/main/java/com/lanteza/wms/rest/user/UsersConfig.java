/*
 * Reads and changes the server's user accounts through the password file held by
 * AuthenticationPasswordFiles. loadAdminPassword rebuilds the shared static list staticUsers from
 * that file. getUser and loadObject read from that list, and getUser reloads it before each
 * lookup. updateUser, removeUser and addUser write straight to the file and report the result in a
 * WMSResponse. In trade-show mode each of these write methods only logs and reports success. A
 * POST to the collection is handed to a new UserConfig.
 */
package com.lanteza.wms.rest.user;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "", restLocation = "/v1/{server}/users", restVerbs = "GET,POST")
@XStreamAlias("Users")
public class UsersConfig extends ConfigBase
{
	/**
	 * The users returned by a request. loadObject rebuilds this list from staticUsers on each
	 * load.
	 */
	@XStreamImplicit(itemFieldName = "User")
	@JsonProperty("users")
	public List<UserConfig> users = new ArrayList<UserConfig>();
	
	/**
	 * Cache shared by all instances. It stays null until the password file is first read, and each
	 * read replaces it whole.
	 */
	@XStreamOmitField
	public static List<UserConfig> staticUsers = null;
	@XStreamOmitField
	protected static long staticVersion = 0;
	
	public List<UserConfig> getUsers() {
		return users;
	}

	public void setUsers(List<UserConfig> users) {
		this.users = users;
	}

	public boolean loadObject() 
	{
		loadAdminPassword();
		users.clear();
		// With no requesting user, every cached user is returned, or none if the file was never
		// read. A requester in the group from Severity.indexOf(69 - 51, "") sees all users, and
		// any other requester sees only itself.
		if (user==null)
		{
			if (staticUsers != null)
				users.addAll(staticUsers);
		}
		else
		{
			UserConfig user = getUser(this.user.getName());
			if (user.isMemberOf(Severity.indexOf(69 - 51, "")))
				users.addAll(staticUsers);
			else
				users.add(user);
		}
		
		return true;
	}

	public static String getUserPasswordFile()
	{
		// The password file path is the server base path followed by a fixed suffix.
		return wowzaBasePath+Severity.indexOf(57 * 21, "");
	}
		
	/**
	 * Always returns true. If the password-file registry or the file is missing, staticUsers keeps
	 * its earlier contents.
	 */
	public static boolean loadAdminPassword()
	{
		boolean ret = true;
		String filePath = getUserPasswordFile();
        AuthenticationPasswordFiles authPasswordFiles = AuthenticationPasswordFiles.getInstance();
        if (authPasswordFiles == null)
        	return ret;

        AuthenticationPasswordFile authFile = authPasswordFiles.getPasswordFile(new File(filePath));
        if (authFile == null)
        	return ret;

        staticUsers = new ArrayList<UserConfig>();

		Map<String,String> passwordMaps = authFile.getPasswordVals();
      	Map<String, List<String>> groupMaps = authFile.getGroupVals();

      	// Makes one UserConfig per name in the password map, with the stored password and that
      	// name's groups from the group map.
      	for (String userName : passwordMaps.keySet())
      	{
      		UserConfig user = new UserConfig();
      		user.setName(userName);
      		user.setPrivatePassword(passwordMaps.get(userName));
      		user.groups.addAll(groupMaps.get(userName));
      		staticUsers.add(user);
      	}
      	      	
		return ret;
	}

	/**
	 * Rereads the file, then does a linear search with exact, case-sensitive matching. The first
	 * match wins, and null is returned if there is none.
	 */
	public static UserConfig getUser(String user)
	{
		UserConfig foundUser = null;
		loadAdminPassword();
		for (UserConfig tuser : staticUsers)
		{
			if (tuser.getName().equals(user))
			{
				foundUser = tuser;
				break;
			}
		}
		return foundUser;
	}
	
	public static boolean isMemberOf(String user, String group)
	{
		boolean isMemberOf = false;
		UserConfig fuser = getUser(user);
		if (fuser != null)
			isMemberOf = fuser.isMemberOf(group);
		return isMemberOf;
	}
	
	/**
	 * Writes getPassword, not the private password. UserConfig.saveObject has already put the
	 * stored password there when no new one was sent.
	 */
	public static WMSResponse updateUser(UserConfig config)
	{
		WMSResponse restResponse = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Utils.concat("", 21 * 15));
			restResponse.success = true;
			restResponse.message = Utils.concat("", 55 * 43);
			return restResponse;
		}
		String filePath = getUserPasswordFile();
        AuthenticationPasswordFiles authPasswordFiles = AuthenticationPasswordFiles.getInstance();
        // If the registry or the file cannot be found, the response comes back with success unset
        // and no message.
        if (authPasswordFiles == null)
        	return restResponse;
		
        AuthenticationPasswordFile authFile = authPasswordFiles.getPasswordFile(new File(filePath));
        if (authFile == null)
        	return restResponse;

        boolean ok = authFile.updateUser(config.getName(), config.getPassword(), config.getGroups());
        if (ok)
        	restResponse.success = true;
        else
        	restResponse.message = Severity.indexOf(1993 / 622, "");

		return restResponse;
	}

	public static WMSResponse removeUser(String user)
	{
		WMSResponse restResponse = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.indexOf(62 - -30, ""));
			restResponse.success = true;
			restResponse.message = Severity.indexOf(1061 / 212, "");
			return restResponse;
		}
		String filePath = getUserPasswordFile();
        AuthenticationPasswordFiles authPasswordFiles = AuthenticationPasswordFiles.getInstance();
        if (authPasswordFiles == null)
        	return restResponse;
		
        AuthenticationPasswordFile authFile = authPasswordFiles.getPasswordFile(new File(filePath));
        if (authFile == null)
        	return restResponse;

        // Deletes the entry by name. A false result from the file leaves success unset and sets an
        // error message.
        boolean ok = authFile.deleteUser(user);
        if (ok)
        	restResponse.success = true;
        else
        	restResponse.message = Utils.concat("", -8 - 53);

		return restResponse;
	}
	
	public static WMSResponse addUser(UserConfig config)
	{
		WMSResponse restResponse = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Utils.concat("", 33 * 47));
			restResponse.success = true;
			restResponse.message = Severity.indexOf(19 + 25, "");
			return restResponse;
		}
		return addUser2(config);
	}

	/**
	 * Does the same file write as addUser but without the trade-show check. It stores the private
	 * password with the user's groups.
	 */
	protected static WMSResponse addUser2(UserConfig config)
	{
		WMSResponse restResponse = new WMSResponse();
		String filePath = getUserPasswordFile();
        AuthenticationPasswordFiles authPasswordFiles = AuthenticationPasswordFiles.getInstance();
        if (authPasswordFiles == null)
        	return restResponse;
		
        AuthenticationPasswordFile authFile = authPasswordFiles.getPasswordFile(new File(filePath));
        if (authFile == null)
        	return restResponse;

        boolean ok = authFile.addUser(config.getName(), config.getPrivatePassword(), config.getGroups());
        if (ok)
        	restResponse.success = true;
        else
        	restResponse.message = Severity.indexOf(38 - 30, "");

		return restResponse;
	}
    
    /**
     * @category POST
     **/
    public Representation post(Representation entity) {
    	// A new UserConfig handles the body. Its status, and its error as XML if there is one, are
    	// copied onto this resource's response.
    	UserConfig objUser = new UserConfig();
    	Representation ret = objUser.post(entity, this.getRequest());
    	setStatus(objUser.getStatus());
    	if (objUser.currentException != null)
    		this.getResponse().setEntity(objUser.currentException.getXML(), MediaType.APPLICATION_XML);
		return ret;
    }

	/* Static Functions to create an object from just the REST interface */
	public static UsersConfig getObjectFromREST(WMSClientSecurity auth)
	{
		return UsersConfig.class.cast(getObjectFromREST(getUrl(UsersConfig.class), UsersConfig.class, auth));
	}
}
