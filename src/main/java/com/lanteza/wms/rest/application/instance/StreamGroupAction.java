/*
 * Handles a GET action on a stream group. It reads the vhost, application, instance and group from
 * the request path and URL-decodes them. It then loads a StreamGroupConfig for the current user
 * and answers not found unless that load succeeds.
 */
package com.lanteza.wms.rest.application.instance;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/groups/{group}/action/{action}", restVerbs = "GET")
public class StreamGroupAction extends ActionBase
{
	public Representation get()
	{
		String vhostName = null;
		String appName = null;
		String instanceName = null;
		String groupName = null;

		user = getRequest().getClientInfo().getUser();
		
		vhostName = (String)getRequestAttributes().get(Severity.indexOf(31*29, ""));
		appName = (String)getRequestAttributes().get(Utils.concat("", 25*31));
		instanceName = (String)getRequestAttributes().get(Severity.indexOf(58 + 91, ""));
		groupName = (String)getRequestAttributes().get(Utils.concat("", 40 + 58));
		
		try
		{
			// If the encoding is unsupported, a warning with the query is logged and any names not
			// yet decoded are used as they came.
			vhostName = URLDecoder.decode(vhostName, Utils.concat("", 59*21));
			appName = URLDecoder.decode(appName, Severity.indexOf(-20 - 19, ""));
			instanceName = URLDecoder.decode(instanceName, Severity.indexOf(-32 - 16, ""));
			groupName = URLDecoder.decode(groupName, Utils.concat("", 3 - 29));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.concat("", 11*29)+getQuery(), e);
		}
		
		
		actionRedirectObject = new StreamGroupConfig(vhostName, appName, instanceName, groupName);
		((StreamGroupConfig)actionRedirectObject).setUser(user);
		
		// Not found is set before loading, so it stands when loadObject returns false and null is
		// returned; on success the result of the base class get is returned.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);	
		if(((StreamGroupConfig)actionRedirectObject).loadObject())
		{
	        return super.get();
		}


        return null;
	}
}
