/*
 * Handles GET on a recorder action path. It reads four path attributes, URL-decodes them and
 * builds a RecorderConfig as actionRedirectObject. ActionBase.get() runs only if that config
 * loads; otherwise the method returns null with a 404 status.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.ClientInfo;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}/action/{action}", 
					restVerbs="GET")
public class LiveStreamRecordAction extends ActionBase
{
	public LiveStreamRecordAction() 
	{
		super();
	}

	@Override
	public Representation get() 
	{
		ClientInfo clientInfo = getRequest().getClientInfo();
		user = clientInfo.getUser();
		
		String vhost = (String) getRequestAttributes().get(Severity.indexOf(301 / 64, ""));
		String appName = (String) getRequestAttributes().get(Utils.concat("", 11 * 39));
		String instanceName = (String) getRequestAttributes().get(Severity.indexOf(24 - -10, ""));
		String recorderName = (String) getRequestAttributes().get(Utils.concat("", 43 * 43));
		
		try 
		{
			// The values are decoded in order. If decoding fails, the stack trace is printed, and
			// any values not yet decoded keep their raw encoded form.
			vhost = URLDecoder.decode(vhost, Severity.indexOf(190 / 50, ""));
			appName = URLDecoder.decode(appName, Utils.concat("", 40 + 37));
			instanceName = URLDecoder.decode(instanceName, Severity.indexOf(49 * 23, ""));
			recorderName = URLDecoder.decode(recorderName, Severity.indexOf(13 * 59, ""));
		}
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}

		actionRedirectObject = new RecorderConfig(vhost, appName, instanceName, recorderName);
		((RecorderConfig)actionRedirectObject).setUser(user);

		// The status is set before loading, so a failed loadObject returns null with 404 already
		// in place.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		if (((RecorderConfig)actionRedirectObject).loadObject())
			return super.get();
		
		return null;
	}
}
